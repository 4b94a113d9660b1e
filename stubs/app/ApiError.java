package app;

/**
 * Stand-in for the host app's API error: what made the request fail.
 */
public class ApiError {
    public final Exception exception;

    public ApiError(Exception exception) {
        this.exception = exception;
    }
}
