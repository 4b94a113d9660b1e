package app;

/**
 * Stand-in for the host app's API request factory.
 */
public class RequestFactory {
    /** A request for one page of a followers list; the other filters are not used here. */
    public static ApiRequest createFollowersRequest(UserSession session, String path, String query, String rankToken, String maxId, String order) {
        return new ApiRequest(session, path, maxId);
    }
}
