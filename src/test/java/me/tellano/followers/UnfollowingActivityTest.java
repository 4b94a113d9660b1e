package me.tellano.followers;

import static host.Harness.app;
import static host.Harness.grantStorage;
import static host.Harness.idle;
import static host.Harness.pressUnfollow;
import static host.Harness.signedInHost;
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
    private String server;

    @Before
    public void setUp() throws Exception {
        server = signedInHost();
    }

    /** Stores alice's unfollowers as the tracker does: id, username, follow status. */
    private void storeUnfollowers(String... entries) {
        JSONArray list = new JSONArray();
        for (String entry : entries) {
            String[] parts = entry.split(":");
            JSONObject user = new JSONObject();
            user.put("pk", parts[0]);
            user.put("username", parts[1]);
            user.put("fullname", parts[1].toUpperCase());
            user.put("profile_pic_url", server + "/media/photo.png");
            user.put("follow_status", parts[2]);
            list.add(user);
        }
        Tracker.saveUnfollowingsListFromObject("1", list);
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
        try (FileReader reader = new FileReader(new File(Tracker.listFolder, "1_unfollowings.js"))) {
            List<Object> names = new ArrayList<>();
            for (Object user : (JSONArray) new JSONParser().parse(reader)) names.add(((JSONObject) user).get("username"));
            return names;
        }
    }

    private boolean aliceFollows(String id) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/api/v1/friendships/show/" + id).openConnection();
        connection.setRequestProperty("Cookie", "ds_user_id=1");
        return (Boolean) ((JSONObject) new JSONParser().parse(new InputStreamReader(connection.getInputStream()))).get("following");
    }

    @Test
    public void listsUnfollowersAndUnfollowsOneAtATime() throws Exception {
        storeUnfollowers("2:bob:FollowStatusFollowing", "5:erin:FollowStatusFollowing", "3:carol:FollowStatusFollowing", "4:dave:FollowStatusNotFollowing");
        shadowOf(app()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UnfollowingActivity activity = Robolectric.buildActivity(UnfollowingActivity.class).setup().get();
        assertEquals(0, list(activity).getChildCount());
        grantStorage();
        activity.onRequestPermissionsResult(322, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> list(activity).getChildCount() == 4
                && ((ImageView) list(activity).getChildAt(3).findViewById(R.id.profile_pic)).getDrawable() != null);
        assertEquals(Arrays.asList("bob BOB", "erin ERIN", "carol CAROL", "dave DAVE -"), rows(activity));
        assertEquals("Not followed", ((Button) list(activity).getChildAt(3).findViewById(R.id.unfollow_button)).getText());

        list(activity).getChildAt(0).performClick();
        assertEquals("https://www.dalnera.com/bob", shadowOf(activity).getNextStartedActivity().getData().toString());

        pressUnfollow(list(activity), "erin");
        waitFor(() -> "Error: 400".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, rows(activity).size());

        pressUnfollow(list(activity), "bob");
        waitFor(() -> rows(activity).size() == 3);
        assertFalse(aliceFollows("2"));
        pressUnfollow(list(activity), "carol");
        waitFor(() -> rows(activity).size() == 2);
        assertFalse(aliceFollows("3"));
        assertEquals(Arrays.asList("erin", "dave"), stored());
    }

    @Test
    public void unfollowAllEmptiesTheListAndClearDeletesTheFile() throws Exception {
        storeUnfollowers("2:bob:FollowStatusFollowing", "3:carol:FollowStatusFollowing", "6:frank:FollowStatusFollowing");
        UnfollowingActivity activity = open();
        activity.findViewById(R.id.unfollow_all).performClick();
        TextView empty = activity.findViewById(R.id.empty_text);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList(), stored());
        assertFalse(aliceFollows("2") || aliceFollows("3") || aliceFollows("6"));

        activity.findViewById(R.id.clear).performClick();
        assertFalse(new File(Tracker.listFolder, "1_unfollowings.js").exists());

        storeUnfollowers("2:bob:FollowStatusNotFollowing");
        UnfollowingActivity again = open();
        assertEquals(View.GONE, again.findViewById(R.id.empty_text).getVisibility());
        ((Spinner) again.findViewById(R.id.users_spinner)).setSelection(1);
        idle();
        assertEquals(View.VISIBLE, again.findViewById(R.id.empty_text).getVisibility());
    }
}
