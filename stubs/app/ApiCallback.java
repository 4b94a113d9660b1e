package app;

/**
 * Stand-in for the host app's API callback: ApiExecutor calls one of the two on the main thread.
 */
public class ApiCallback {
    public void onSuccess(Object response) {
    }

    public void onFail(ApiError error) {
    }
}
