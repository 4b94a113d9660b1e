package app.feed.shimmer;

/**
 * Stand-in for the host app's callback for the result of a feed action on a post.
 */
public interface ActionResultCallback {
    void onResult(ActionResult result, Integer type);
}
