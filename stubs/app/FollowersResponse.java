package app;

import java.util.ArrayList;

/**
 * Stand-in for the host app's page of a followers list: its users and the next page's id.
 */
public class FollowersResponse {
    private final ArrayList<Object> users;
    private final String nextMaxId;

    FollowersResponse(ArrayList<Object> users, String nextMaxId) {
        this.users = users;
        this.nextMaxId = nextMaxId;
    }

    public ArrayList<Object> getUsers() {
        return users;
    }

    public boolean hasNextPage() {
        return nextMaxId != null;
    }

    public String getNextMaxId() {
        return nextMaxId;
    }
}
