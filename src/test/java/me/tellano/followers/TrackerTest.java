/*
 * Checks the followers tracker. Snapshots are stored per account as "<id>_followersList.js"
 * objects keyed by follower id. TrackerService compares fresh fetches against them and writes the
 * accounts that left to "<id>_unfollowings.js". The tests take snapshots, change who follows whom
 * on the local server, run the service (from its alarm or started directly), and then read the
 * files, notifications and alarms. Every test signs in and grants storage first, and read() parses
 * a file in Tracker.listFolder.
 */
package me.tellano.followers;

import static host.Harness.app;
import static host.Harness.grantStorage;
import static host.Harness.idle;
import static host.Harness.runStartedServices;
import static host.Harness.server;
import static host.Harness.serverUnfollow;
import static host.Harness.signedInHost;
import static host.Harness.takeSnapshots;
import static host.Harness.waitFor;
import static host.Harness.waitForFetches;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    @Before
    public void setUp() throws Exception {
        signedInHost();
        grantStorage();
    }

    private static Object read(String name) throws Exception {
        try (FileReader reader = new FileReader(new File(Tracker.listFolder, name))) {
            return new JSONParser().parse(reader);
        }
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void initAfterOneGrantSavesEveryAccountsFollowersOverAllPages() throws Exception {
        // Storage starts out denied, so the snapshot run has to get the permission before it can
        // write anything.
        shadowOf(app()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        takeSnapshots();
        JSONObject alice = (JSONObject) read("1_followersList.js");
        // Ids 2 to 5 span more than one page of the server's follower list, so every page is read.
        assertEquals(new HashSet<>(Arrays.asList("2", "3", "4", "5")), alice.keySet());
        assertEquals("bob", ((JSONObject) alice.get("2")).get("username"));
        assertEquals("FollowStatusFollowing", ((JSONObject) alice.get("2")).get("follow_status"));
        // follow_status records whether alice follows that follower back: she follows bob (2) but
        // not 4.
        assertEquals("FollowStatusNotFollowing", ((JSONObject) alice.get("4")).get("follow_status"));
        // Each signed-in account gets its own snapshot file, here account 4 with its one follower,
        // 5.
        assertEquals(new HashSet<>(Arrays.asList("5")), ((JSONObject) read("4_followersList.js")).keySet());
        assertTrue(app().getSharedPreferences("com.instamod", Context.MODE_PRIVATE).getLong("followers_last_update", 0) > 0);
    }

    @Test
    public void alarmRunsTheCheckThatNotifiesAboutWhoLeft() throws Exception {
        takeSnapshots();
        // Bob (2) stops following alice (1) after the snapshot, which the check should report.
        assertEquals(200, serverUnfollow("2", "1"));
        Tracker.getInstance().startService();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The default interval is fifteen minutes, the same 900,000 ms the interval dialog shows
        // as 15.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());

        // Clearing first makes the service run below the one started by the alarm's own intent.
        shadowOf(app()).clearStartedServices();
        app().startService(shadowOf(alarm.operation).getSavedIntent());
        TrackerService service = runStartedServices(TrackerService.class);
        // The service ends by leaving the foreground, and notification id 3 carries the report.
        waitFor(() -> shadowOf(service).isForegroundStopped() && notification(3) != null);
        assertEquals("bob unfollowed you", notification(3).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        JSONArray left = (JSONArray) read("1_unfollowings.js");
        assertEquals(1, left.size());
        assertEquals("bob", ((JSONObject) left.get(0)).get("username"));
        // The snapshot is updated after the check, so bob is not reported a second time.
        assertFalse(((JSONObject) read("1_followersList.js")).containsKey("2"));
        // Account 4 lost no followers, so no unfollowings file is written for it.
        assertFalse(new File(Tracker.listFolder, "4_unfollowings.js").exists());

        Tracker.getInstance().stopService();
        // Stopping the tracker cancels the repeating alarm.
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void withoutASessionTheCheckFetchesDirectlyAndAnEmptyFetchChangesNothing() throws Exception {
        takeSnapshots();
        JSONObject erin = new JSONObject();
        erin.put("3", new JSONObject());
        // A snapshot for account 5 that lists follower 3.
        Tracker.saveListFromObject("5", erin);
        assertEquals(200, serverUnfollow("2", "1"));
        // Removing the stored session means no signed-in account is at hand, so the service
        // fetches directly.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("user_access_map").commit();

        app().startService(new android.content.Intent(app(), TrackerService.class));
        TrackerService service = runStartedServices(TrackerService.class);
        // Without a foreground session the service ends by stopping itself.
        waitFor(() -> shadowOf(service).isStoppedBySelf() && notification(3) != null);
        assertEquals("bob", ((JSONObject) ((JSONArray) read("1_unfollowings.js")).get(0)).get("username"));
        // For account 5 the fetch comes back empty, and the snapshot is kept instead of treating
        // follower 3 as gone.
        assertEquals(erin.keySet(), ((JSONObject) read("5_followersList.js")).keySet());
        assertFalse(new File(Tracker.listFolder, "5_unfollowings.js").exists());
    }

    @Test
    public void anEmptyAnswerFailsWithoutACrashAndKeepsTheSnapshots() throws Exception {
        takeSnapshots();
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A 200 status with length -1 sends no body at all.
        empty.createContext("/", exchange -> exchange.sendResponseHeaders(200, -1));
        empty.start();
        try {
            // The page can't be parsed, and the parser's exception has no message.
            System.setProperty("instamod.server", "http://127.0.0.1:" + empty.getAddress().getPort());
            Tracker.getInstance().init();
            app().startService(new android.content.Intent(app(), TrackerService.class));
            runStartedServices(TrackerService.class);
            waitForFetches();
            idle();
        } finally {
            empty.stop(0);
            // Brings the harness server back after this one is stopped.
            server();
        }
        // The failure shows no toast, so an exception with no message doesn't crash a toast
        // either.
        assertEquals(0, ShadowToast.shownToastCount());
        // A failed fetch leaves the stored snapshot of alice's followers untouched.
        assertEquals(new HashSet<>(Arrays.asList("2", "3", "4", "5")), ((JSONObject) read("1_followersList.js")).keySet());
    }
}
