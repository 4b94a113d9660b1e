package host;

import app.feed.shimmer.User;

/**
 * Stand-in for the host app's live broadcast: the user who broadcasts.
 */
public class LiveBroadcast {
    public final User user;

    public LiveBroadcast(User user) {
        this.user = user;
    }
}
