package app.feed.shimmer;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host app's store of known users, by id.
 */
public class UserStore {
    private final Map<String, User> users = new HashMap<>();

    public void put(User user) {
        users.put(user.getId(), user);
    }

    public User getUser(String id) {
        return users.get(id);
    }
}
