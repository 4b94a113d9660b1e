/*
 * Drives the screen that lists accounts the signed-in user follows who don't follow back. Each
 * test signs in against the harness's local server and waits for the loading spinner to go away.
 * Through serverUnfollow(a, b) a test makes account a unfollow b on that server, which answers 200
 * if a was following b and 400 if not. That lets a test arrange the server's state first and,
 * afterwards, prove which unfollows the app really made.
 */
package me.tellano.followers;

import static host.Harness.app;
import static host.Harness.crowdedServer;
import static host.Harness.pressUnfollow;
import static host.Harness.serverUnfollow;
import static host.Harness.signedInHost;
import static host.Harness.usernames;
import static host.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.instamod.android.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import X.FeedType;

@RunWith(RobolectricTestRunner.class)
public class NotFollowsYouActivityTest {
    @Before
    public void setUp() throws Exception {
        signedInHost();
    }

    /** Opens the screen and waits until it shows its list or its empty text. */
    private static NotFollowsYouActivity open() {
        NotFollowsYouActivity activity = Robolectric.buildActivity(NotFollowsYouActivity.class).setup().get();
        // The progress bar is hidden whether the check ends with rows, with none, or with a failed
        // request, so this wait also covers the error cases.
        waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return activity;
    }

    private static RecyclerView list(NotFollowsYouActivity activity) {
        return activity.findViewById(R.id.followers_list);
    }

    @Test
    public void longPressOnTheNewsTabOpensTheScreen() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        View news = new View(host);
        // Only the news tab gets the long press that opens this screen.
        NotFollowsYouActivity.setOnLongClick(FeedType.NEWS, news);
        assertTrue(news.performLongClick());
        assertEquals(NotFollowsYouActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        View feed = new View(host);
        NotFollowsYouActivity.setOnLongClick(FeedType.MAIN, feed);
        // Other feed tabs get no long-click handler at all, not one that does nothing.
        assertFalse(feed.isLongClickable());
    }

    @Test
    public void listsWhoDoesNotFollowBackAndUnfollowsOne() throws Exception {
        NotFollowsYouActivity activity = open();
        assertEquals(View.VISIBLE, list(activity).getVisibility());
        // Compared as sets because the order of the rows is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("frank", "gina")), new HashSet<>(usernames(list(activity))));

        pressUnfollow(list(activity), "gina");
        waitFor(() -> usernames(list(activity)).equals(Arrays.asList("frank")));
        // 400 means alice (1) no longer follows gina (7), so the app's unfollow reached the
        // server.
        assertEquals(400, serverUnfollow("1", "7"));

        // Alice stops following frank (6) behind the app's back, so the app's own unfollow of
        // frank is then refused with 400.
        assertEquals(200, serverUnfollow("1", "6"));
        pressUnfollow(list(activity), "frank");
        waitFor(() -> "Error: 400".equals(ShadowToast.getTextOfLatestToast()));
        // A refused unfollow shows the status code in a toast and keeps the row.
        assertEquals(Arrays.asList("frank"), usernames(list(activity)));

        activity.findViewById(R.id.action_bar_button_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unfollowAllLeavesTheEmptyText() throws Exception {
        NotFollowsYouActivity activity = open();
        activity.findViewById(R.id.unfollow_all).performClick();
        waitFor(() -> activity.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
        // Both accounts were already unfollowed by the app, so unfollowing them again is refused.
        assertEquals(400, serverUnfollow("1", "6"));
        assertEquals(400, serverUnfollow("1", "7"));
    }

    @Test
    public void unfollowAllOnMoreRowsThanRunAtOnceUnfollowsEach() throws Exception {
        // The 105 accounts created here each stop following alice, which adds them to her list of
        // accounts that don't follow back.
        List<String> crowd = crowdedServer(105);
        for (String id : crowd) assertEquals(200, serverUnfollow(id, "1"));
        NotFollowsYouActivity activity = open();
        // 107 rows: the 105 new accounts plus frank and gina.
        assertEquals(107, list(activity).getAdapter().getItemCount());
        activity.findViewById(R.id.unfollow_all).performClick();
        waitFor(() -> activity.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
        // Every one of the 105 accounts is unfollowed, including those beyond the first batch the
        // screen runs at once.
        for (String id : crowd) assertEquals(400, serverUnfollow("1", id));
    }

    @Test
    public void aFailedCheckStillEndsTheProgress() throws Exception {
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", exchange -> {
            // The same body is sent on every path, but only the following list is answered with
            // 200.
            byte[] page = "{\"users\":[{\"pk\":\"9\",\"username\":\"ivan\"}]}".getBytes();
            // The following list answers; the status check is refused (too many requests).
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/following/") ? 200 : 429, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        api.start();
        try {
            // Points the app at this local server for the rest of the test.
            System.setProperty("instamod.server", "http://127.0.0.1:" + api.getAddress().getPort());
            // Even with one user fetched, the refused status check leaves no rows, and the empty
            // text shows instead of a spinner that never ends.
            assertEquals(View.VISIBLE, open().findViewById(R.id.empty_text).getVisibility());
        } finally {
            api.stop(0);
        }
    }

    @Test
    public void whenEveryoneFollowsBackItShowsTheEmptyText() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("user_access_map", "[{\"user_info\":{\"id\":2,\"username\":\"bob\"}}]").commit();
        NotFollowsYouActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_text).getVisibility());
        assertEquals(View.GONE, list(activity).getVisibility());
    }
}
