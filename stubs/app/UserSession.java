package app;

/**
 * Stand-in for the host app's signed-in session: the account's id and username.
 */
public class UserSession {
    private final String userId;
    public final String username;

    protected UserSession(String userId, String username) {
        this.userId = userId;
        this.username = username;
    }

    public String getUserId() {
        return userId;
    }
}
