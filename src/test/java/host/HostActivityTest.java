/*
 * Launches HostActivity under Robolectric against the Harness stub server and flattens its view
 * tree into text, picture and video views. The tests check what the screen shows and where each
 * view's click or long press leads. open() is the shared entry point: it starts the server, builds
 * the activity and polls until exactly eleven views exist. Both tests therefore index the same
 * ordered list, so index 0 to 10 in eachPartReachesTheAddOn means the same entries asserted in
 * start.
 */
package host;

import static host.Harness.app;
import static host.Harness.freshStatics;
import static host.Harness.grantStorage;
import static host.Harness.runStartedServices;
import static host.Harness.server;
import static host.Harness.settle;
import static host.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import X._2ya;
import me.tellano.downloader.Downloader;
import me.tellano.main.ImageViewer;
import me.tellano.main.InstaXtreme;

/**
 * The start: `mvn -B test -Dtest=HostActivityTest#start` launches the host's screen under
 * Robolectric with the stub server and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HostActivityTest {
    /**
     * Walks the tree depth-first and adds a view before its children, so the list follows layout
     * order. Buttons are collected because Button extends TextView. VideoView needs its own check
     * because it is not an ImageView. A ViewGroup that is none of these types is only descended
     * into.
     */
    private static void collect(View view, List<View> views) {
        if (view instanceof TextView || view instanceof ImageView || view instanceof VideoView) views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
        }
    }

    /** The screen's views in order, once the feed has come. */
    private static List<View> open() {
        server();
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        List<View> views = new ArrayList<>();
        // The feed arrives asynchronously, so each poll walks the tree again from scratch. The
        // list is cleared first; without that, counts from earlier polls would pile up and reach
        // eleven too early.
        waitFor(() -> {
            views.clear();
            collect(activity.findViewById(android.R.id.content), views);
            return views.size() == 11;
        });
        return views;
    }

    private static String describe(View view) {
        // Button must be tested before TextView because every Button is a TextView; with the order
        // reversed, buttons would print as plain text.
        if (view instanceof Button) return "[button] " + ((Button) view).getText();
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof ImageView) {
            // Assumes every collected ImageView holds a BitmapDrawable once the feed has loaded;
            // any other drawable makes this cast throw ClassCastException.
            return "[picture " + ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().getWidth() + " px]";
        }
        return "[video]";
    }

    @Test
    public void start() {
        List<String> shown = new ArrayList<>();
        for (View view : open()) shown.add(describe(view));
        System.out.println("The host's screen, fed by " + server() + ", shows:\n  " + String.join("\n  ", shown));
        assertEquals(Arrays.asList("[picture 64 px]", "alice", "[picture 64 px]", "[button] Download", "Morning light over the lake",
                "[button] Translate", "[video]", "News", "Direct thread t1: 2 messages", "[button] Mark all seen",
                "[button] Instamod settings"), shown);
    }

    private static String started() {
        // Pops the next started-activity intent from the shadow application, so each call consumes
        // one launch. Without a preceding launch, the intent is null and getComponent() throws.
        return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void eachPartReachesTheAddOn() throws Exception {
        // Resets statics, grants storage and empties the shared _2ya.marked list, so results from
        // earlier tests cannot satisfy the assertions.
        freshStatics();
        grantStorage();
        _2ya.marked.clear();
        List<View> views = open();
        // Index 10 is the settings button, the last entry in start's expected list.
        views.get(10).performClick();
        assertEquals("me.tellano.main.IXPreference", started());
        // The Download button only starts the service, so runStartedServices drives Downloader
        // before the test polls for the saved file in the user's folder.
        views.get(3).performClick();
        runStartedServices(Downloader.class);
        waitFor(() -> new File(InstaXtreme.defaultDownloadDir, "alice/alice_photo.png").exists());
        // Index 0 is the first picture; a long press on it must be handled and must open an
        // ImageViewer dialog.
        assertTrue(views.get(0).performLongClick());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ImageViewer);
        // Clicking the post picture at index 2 starts an activity whose "url" extra is the media
        // link on the stub server.
        views.get(2).performClick();
        Intent image = shadowOf(app()).getNextStartedActivity();
        assertEquals(server() + "/media/photo.png", image.getStringExtra("url"));

        // A long press on the video toggles autoplay and reports the new state by toast.
        views.get(6).performLongClick();
        assertEquals("Video autoplay off", ShadowToast.getTextOfLatestToast());
        views.get(7).performLongClick();
        assertEquals("me.tellano.followers.NotFollowsYouActivity", started());
        views.get(9).performClick();
        // Thread t1 holds two messages: the mark-all button records m1 as seen and m2 as expiring.
        assertEquals(Arrays.asList("seen t1/m1 shouldMark=true", "expiring t1/m2"), _2ya.marked);
        views.get(5).performClick();
        // The translation finishes asynchronously; settle() waits so the alert dialog exists
        // before its message is read.
        settle();
        assertEquals("[en] Morning light over the lake", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
