package X;

/**
 * Stand-in for the host app's feed types, one per tab whose views it hands to the add-on.
 */
public enum FeedType {
    MAIN, EXPLORE, NEWS, PROFILE
}
