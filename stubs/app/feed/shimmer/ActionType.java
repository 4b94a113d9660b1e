package app.feed.shimmer;

/**
 * Stand-in for the host app's feed action types.
 */
public class ActionType {
    public static final int HIDE_POST = 1;
    public static final int HIDE_POSTS_FROM_ACCOUNT = 2;
}
