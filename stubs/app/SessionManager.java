package app;

import X.Session;

/**
 * Stand-in for the host app's session manager.
 */
public class SessionManager {
    /** The signed-in account; throws a RuntimeException when no one is signed in. */
    public static UserSession getActiveSession() {
        return Session.getInstance();
    }
}
