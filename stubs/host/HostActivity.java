package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import app.feed.shimmer.ActionResult;
import app.feed.shimmer.User;

import com.selralor.AutoplaySwitch;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.tellano.MarkAllClick;
import me.tellano.TranslateTask.YandexTranslateTask;
import me.tellano.ZoomProfPic;
import me.tellano.followers.NotFollowsYouActivity;
import me.tellano.main.ImageActivity;
import me.tellano.main.IXPreference;
import me.tellano.main.InstaXtreme;
import me.tellano.onDownButtonClick;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import X.FeedType;
import X._1bw;
import X._2Z5;
import X._38P;

/**
 * Stand-in for the host app's main screen (the launcher), doing the host's part and no more: it
 * fetches a short feed from the host's server (through the instamod.server setting), signs its
 * account in when no one is, and shows a post with its download button, the author's profile
 * picture, a video, the news tab, a direct thread with its mark-all button, the caption with a
 * translate action and a settings entry, each wired to the add-on's hook.
 */
public class HostActivity extends Activity {
    private LinearLayout screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(screen);
        setContentView(scroll);
        new Thread(this::load).start();
    }

    private void load() {
        try {
            URL feedUrl = new URL(InstaXtreme.serverUrl("https://i.dalnera.com/feed/timeline.json"));
            final JSONObject feed = (JSONObject) new JSONParser().parse(new InputStreamReader(feedUrl.openStream(), "UTF-8"));
            JSONObject profile = (JSONObject) feed.get("profile");
            final String profilePic = new URL(feedUrl, (String) profile.get("profile_pic_url")).toString();
            final User author = new User((String) profile.get("pk"), (String) profile.get("username"), (String) profile.get("full_name"),
                    profilePic, new URL(feedUrl, (String) profile.get("hd_profile_pic_url")).toString(), User.FollowStatus.FollowStatusFollowing);
            JSONObject post = (JSONObject) feed.get("post");
            final String photo = new URL(feedUrl, (String) post.get("photo")).toString();
            final String video = new URL(feedUrl, (String) feed.get("video")).toString();
            final Bitmap profileBitmap = bitmap(profilePic);
            final Bitmap photoBitmap = bitmap(photo);
            runOnUiThread(() -> show(feed, author, profileBitmap, photo, photoBitmap, video));
        } catch (Exception e) {
            runOnUiThread(() -> text("The feed could not be loaded: " + e));
        }
    }

    private static Bitmap bitmap(String link) throws Exception {
        try (InputStream in = new URL(link).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private void show(JSONObject feed, User author, Bitmap profileBitmap, final String photo, Bitmap photoBitmap, String video) {
        signIn(author);
        ImageView profilePicture = image(profileBitmap);
        ZoomProfPic.setZoomLong(profilePicture, author);
        text(author.getUsername());
        ImageView postPicture = image(photoBitmap);
        postPicture.setOnClickListener(v -> startActivity(new Intent(this, ImageActivity.class).putExtra("url", photo)));
        button("Download", new onDownButtonClick(new ActionResult(author, photo, null, null, null), this));
        final String caption = (String) ((JSONObject) feed.get("post")).get("caption");
        text(caption);
        button("Translate", v -> new YandexTranslateTask(Locale.getDefault().getLanguage(), caption, this).execute());

        VideoView videoView = new VideoView(this);
        videoView.setVideoURI(Uri.parse(video));
        screen.addView(videoView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));
        AutoplaySwitch.setLongClickListener(videoView);

        NotFollowsYouActivity.setOnLongClick(FeedType.NEWS, text("News"));
        JSONObject thread = (JSONObject) feed.get("thread");
        List<Object> items = new ArrayList<>();
        for (Object item : (JSONArray) thread.get("items")) {
            JSONObject message = (JSONObject) item;
            items.add(new _38P((String) message.get("id"), new _2Z5(_2Z5.MessageType.valueOf((String) message.get("type")), "host", 0)));
        }
        text("Direct thread " + thread.get("key") + ": " + items.size() + " messages");
        button("Mark all seen", new MarkAllClick(new _1bw((String) thread.get("key"), items)));
        button("Instamod settings", v -> startActivity(new Intent(this, IXPreference.class)));
    }

    /** The sign-in stand-in: the feed's account is signed in when no one is. */
    private void signIn(User account) {
        if (!PreferenceManager.getDefaultSharedPreferences(this).contains("user_access_map")) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("user_access_map",
                    "[{\"user_info\":{\"id\":\"" + account.getId() + "\",\"username\":\"" + account.getUsername() + "\"}}]").apply();
        }
    }

    private TextView text(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        screen.addView(view);
        return view;
    }

    private ImageView image(Bitmap bitmap) {
        ImageView view = new ImageView(this);
        view.setImageBitmap(bitmap);
        view.setAdjustViewBounds(true);
        screen.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private void button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        screen.addView(button);
    }
}
