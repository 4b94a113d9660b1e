package app.feed.shimmer;

import android.content.Context;

import java.util.List;

import host.Live;
import host.UserContext;

/**
 * Stand-in for the host app's post model: its author, its photo or video link, the items of a
 * carousel and, for a live replay, the broadcast's DASH manifest.
 */
public class ActionResult {
    private final User user;
    private final String photoUrl;
    private final String videoUrl;
    public final List<ActionResult> mediaList;
    private final Live live;

    public ActionResult(User user, String photoUrl, String videoUrl, List<ActionResult> mediaList, Live live) {
        this.user = user;
        this.photoUrl = photoUrl;
        this.videoUrl = videoUrl;
        this.mediaList = mediaList;
        this.live = live;
    }

    public User getUser(UserContext userContext) {
        return user;
    }

    public String getPhotoUrl(Context context) {
        return photoUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean isVideo() {
        return videoUrl != null;
    }

    public Live getLive() {
        return live;
    }
}
