package app;

/**
 * Stand-in for the host app's API request: an API path, the page to start at and its callback.
 */
public class ApiRequest {
    public final UserSession session;
    public final String path;
    public final String maxId;
    public ApiCallback callback;

    ApiRequest(UserSession session, String path, String maxId) {
        this.session = session;
        this.path = path;
        this.maxId = maxId;
    }
}
