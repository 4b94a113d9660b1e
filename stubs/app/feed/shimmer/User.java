package app.feed.shimmer;

/**
 * Stand-in for the host app's user model: a profile with its picture links and the viewer's
 * follow status.
 */
public class User {
    /** The viewer's follow status; its text is what the add-on stores, e.g. FollowStatusFollowing. */
    public enum FollowStatus { FollowStatusFollowing, FollowStatusNotFollowing }

    /** The profile's HD picture. */
    public static class Picture {
        private final String url;

        public Picture(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private final String id;
    private final String username;
    private final String fullName;
    private final String profilePicUrl;
    public final Picture profilePicture;
    public final FollowStatus followStatus;

    public User(String id, String username, String fullName, String profilePicUrl, String hdPicUrl, FollowStatus followStatus) {
        this.id = id;
        this.username = username;
        this.fullName = fullName;
        this.profilePicUrl = profilePicUrl;
        this.profilePicture = new Picture(hdPicUrl);
        this.followStatus = followStatus;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }
}
