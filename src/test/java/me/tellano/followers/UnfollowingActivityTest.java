/*
 * Drives the screen that lists who left each account, as written by the tracker check. It lets the
 * user unfollow those accounts one at a time or all at once, and clear the list. Each test first
 * runs the real check against the local server to produce "1_unfollowings.js". After the screen
 * acts, aliceFollows asks the server directly, and stored() reads the file back, to prove the
 * effect.
 */
package me.tellano.followers;

import static host.Harness.app;
import static host.Harness.crowdedServer;
import static host.Harness.grantStorage;
import static host.Harness.idle;
import static host.Harness.pressUnfollow;
import static host.Harness.runStartedServices;
import static host.Harness.serverUnfollow;
import static host.Harness.signedInHost;
import static host.Harness.takeSnapshots;
import static host.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.instamod.android.R;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnfollowingActivityTest {
    /**
     * Address of the local server, used by aliceFollows.
     */
    private String server;

    @Before
    public void setUp() throws Exception {
        server = signedInHost();
    }

    /** After the snapshots, the followers named leave alice on the stub server and the check writes who left. */
    private void followersLeave(String... ids) throws Exception {
        grantStorage();
        takeSnapshots();
        for (String id : ids) assertEquals(200, serverUnfollow(id, "1"));
        app().startService(new Intent(app(), TrackerService.class));
        TrackerService check = runStartedServices(TrackerService.class);
        // The check has finished once the service leaves the foreground.
        waitFor(() -> shadowOf(check).isForegroundStopped());
    }

    private UnfollowingActivity open() {
        grantStorage();
        UnfollowingActivity activity = Robolectric.buildActivity(UnfollowingActivity.class).setup().get();
        idle();
        return activity;
    }

    private static RecyclerView list(UnfollowingActivity activity) {
        return activity.findViewById(R.id.unfollowings_list);
    }

    /** Each row as "username fullname" plus "-" when its button is disabled. */
    private static List<String> rows(UnfollowingActivity activity) {
        List<String> rows = new ArrayList<>();
        RecyclerView recycler = list(activity);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.username)).getText() + " " + ((TextView) row.findViewById(R.id.fullname)).getText()
                    + (row.findViewById(R.id.unfollow_button).isEnabled() ? "" : " -"));
        }
        return rows;
    }

    private static List<Object> stored() throws Exception {
        // Returns the usernames in file order, so the result also shows which entries survived an
        // unfollow.
        try (FileReader reader = new FileReader(new File(Tracker.listFolder, "1_unfollowings.js"))) {
            List<Object> names = new ArrayList<>();
            for (Object user : (JSONArray) new JSONParser().parse(reader)) names.add(((JSONObject) user).get("username"));
            return names;
        }
    }

    /**
     * Asks the server, as alice through the ds_user_id cookie, whether she follows the given id,
     * and reads "following" from the reply.
     */
    private boolean aliceFollows(String id) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/api/v1/friendships/show/" + id).openConnection();
        connection.setRequestProperty("Cookie", "ds_user_id=1");
        return (Boolean) ((JSONObject) new JSONParser().parse(new InputStreamReader(connection.getInputStream()))).get("following");
    }

    @Test
    public void listsWhoLeftAndAReusedRowOfAFollowedAccountUnfollows() throws Exception {
        followersLeave("2", "4");
        shadowOf(app()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UnfollowingActivity activity = Robolectric.buildActivity(UnfollowingActivity.class).setup().get();
        // Without storage the list can't be read, so no rows are shown yet.
        assertEquals(0, list(activity).getChildCount());
        grantStorage();
        // The screen loads its rows only when this permission result comes in. 322 is the request
        // code passed here.
        activity.onRequestPermissionsResult(322, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Waiting for the second row's picture makes sure the row views are bound, not just laid
        // out.
        waitFor(() -> list(activity).getChildCount() == 2
                && ((ImageView) list(activity).getChildAt(1).findViewById(R.id.profile_pic)).getDrawable() != null);
        // The spinner's first selection swapped in a new adapter over the first one's rows.
        assertEquals(Arrays.asList("bob Bob Brown", "dave Dave Davis -"), rows(activity));
        assertEquals("Unfollow", ((Button) list(activity).getChildAt(0).findViewById(R.id.unfollow_button)).getText());
        // Dave (4) is an account alice doesn't follow, so his button is disabled and labelled "Not
        // followed".
        assertEquals("Not followed", ((Button) list(activity).getChildAt(1).findViewById(R.id.unfollow_button)).getText());

        list(activity).getChildAt(0).performClick();
        // Tapping a row opens the account's profile address in a view intent.
        assertEquals("https://www.dalnera.com/bob", shadowOf(activity).getNextStartedActivity().getData().toString());

        pressUnfollow(list(activity), "bob");
        waitFor(() -> rows(activity).size() == 1);
        assertFalse(aliceFollows("2"));
        // Unfollowing bob also removes him from the stored file and leaves only dave.
        assertEquals(Arrays.asList("dave"), stored());
    }

    @Test
    public void unfollowAllKeepsAFailedRowAndClearDeletesTheFile() throws Exception {
        followersLeave("2", "3");
        // Alice stops following carol (3) on the server, so the app's unfollow of carol is
        // refused.
        assertEquals(200, serverUnfollow("1", "3"));
        UnfollowingActivity activity = open();
        activity.findViewById(R.id.unfollow_all).performClick();
        waitFor(() -> "Error: 400".equals(ShadowToast.getTextOfLatestToast()) && rows(activity).size() == 1);
        assertEquals(Arrays.asList("carol Carol Clark"), rows(activity));
        // A failed row stays both on screen and in the file, while bob's row and entry are
        // removed.
        assertEquals(Arrays.asList("carol"), stored());
        assertFalse(aliceFollows("2"));

        Spinner accounts = activity.findViewById(R.id.users_spinner);
        TextView empty = activity.findViewById(R.id.empty_text);
        // The second account in the spinner has nobody who left, so it shows the empty text.
        accounts.setSelection(1);
        idle();
        assertEquals(View.VISIBLE, empty.getVisibility());
        accounts.setSelection(0);
        idle();
        assertEquals(View.GONE, empty.getVisibility());
        activity.findViewById(R.id.clear).performClick();
        assertEquals(View.VISIBLE, empty.getVisibility());
        // Clear deletes the file instead of writing an empty list.
        assertFalse(new File(Tracker.listFolder, "1_unfollowings.js").exists());
    }

    @Test
    public void unfollowAllOnMoreRowsThanRunAtOnceUnfollowsEach() throws Exception {
        List<String> crowd = crowdedServer(105);
        // Reads the server address again after crowdedServer, so aliceFollows queries the server
        // that holds the crowd.
        server = host.Harness.server();
        followersLeave(crowd.toArray(new String[0]));
        UnfollowingActivity activity = open();
        // All 105 accounts that left are listed.
        assertEquals(105, list(activity).getAdapter().getItemCount());
        activity.findViewById(R.id.unfollow_all).performClick();
        waitFor(() -> activity.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
        // After unfollow all the file still exists, holding an empty array, unlike after clear.
        assertEquals(Arrays.asList(), stored());
        for (String id : crowd) assertFalse(aliceFollows(id));
    }
}
