/*
 * Shared test setup. It runs a stub HTTP server and routes the add-on to it through
 * instamod.server, drives Robolectric's main looper and AsyncTasks until background work finishes,
 * and resets statics that would keep an earlier test's app. It also signs the host in, reads rows
 * of unfollowing lists, and plays the permission screen and service starts as the system would.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.instamod.android.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import app.ApiExecutor;

import me.tellano.backup.PrefsBackupHelper;
import me.tellano.followers.Tracker;
import me.tellano.followers.TrackerService;
import me.tellano.main.InstaXtreme;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/** What the tests share: the stub server, waiting for background work, the host's service starts. */
public final class Harness {
    /**
     * One server for all tests in the same class loader. It is replaced only by freshServer and
     * crowdedServer.
     */
    private static StubServer server;

    /**
     * The stub server over stubs/data (on the port instamod.port gives, else a free one), started
     * once per sandbox and named by instamod.server.
     */
    public static synchronized String server() {
        return server(false);
    }

    /** A new stub server, for a test that changes the follow graph. */
    public static synchronized String freshServer() {
        return server(true);
    }

    /**
     * A fresh request stops the old server before making a new one, so its port is freed first.
     */
    private static String server(boolean fresh) {
        if (fresh && server != null) server.stop();
        if (server == null || fresh) {
            try {
                // Integer.getInteger returns 0 when instamod.port is unset, and port 0 asks for
                // any free port.
                server = new StubServer(Integer.getInteger("instamod.port", 0), new File("stubs/data"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // Set on every call, even when the server is reused, because InstaXtreme.serverUrl reads
        // the property each time.
        System.setProperty("instamod.server", server.getUrl());
        return server.getUrl();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        // With Robolectric's paused looper, posted main-thread work runs only when idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the AsyncTasks started so far finish (they run one after another) and delivers their results. */
    public static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The executor is serial, so this marker runs only after every task queued before it has
        // finished its background part.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        // Runs the onPostExecute results that the finished tasks posted to the main looper.
        idle();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is fixed at entry, and each round idles, checks, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            // Fails the test only once the deadline has passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Waits until no fetch of the host's API client runs, so that none answers into the next test
     * of the sandbox (where no one may be signed in).
     */
    public static void waitForFetches() {
        // Looks at every live thread's stack. The prefix match also catches nested classes such as
        // ApiExecutor$1.
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(trace -> Arrays.stream(trace)
                .anyMatch(frame -> frame.getClassName().startsWith(ApiExecutor.class.getName()))));
    }

    /** Each test has its own storage, but InstaXtreme keeps the first test's folder: point it at this one's. */
    public static void freshStorage() {
        // Repeats InstaXtreme's own initializer against this test's external storage directory.
        InstaXtreme.defaultDownloadDir = new File(Environment.getExternalStorageDirectory(), "InstaXtreme").getAbsolutePath();
    }

    /**
     * Each test has its own app, but these classes keep the first test's context, preferences and
     * folders in statics: point them at this test's, as a fresh process would.
     */
    public static void freshStatics() throws ReflectiveOperationException {
        freshStorage();
        // Reflection is used for fields these classes do not expose.
        setStatic(Tracker.class, "tracker", null);
        setStatic(Tracker.class, "mSharedPreferences", app().getSharedPreferences("com.instamod", Context.MODE_PRIVATE));
        Tracker.listFolder = new File(Environment.getExternalStorageDirectory(), "InstaXtreme/.followers_tracker");
        Tracker.fragment = null;
        setStatic(TrackerService.class, "notificationId", new java.util.concurrent.atomic.AtomicInteger(2));
        setStatic(PrefsBackupHelper.class, "context", app());
        setStatic(PrefsBackupHelper.class, "mSharedPreferences", app().getSharedPreferences("com.instamod", Context.MODE_PRIVATE));
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared in that class itself, and the null target
        // works because the fields are static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A fresh process, a fresh stub server and the host signed in; gives the server's address. */
    public static String signedInHost() throws ReflectiveOperationException {
        // Order matters: statics point at this test's app first, then the server sets
        // instamod.server, then the sign-in is written.
        freshStatics();
        String url = freshServer();
        signIn();
        return url;
    }

    /** The viewer stops following id on the stub server; gives the server's answer code. */
    public static int serverUnfollow(String viewer, String id) throws IOException {
        // The Cookie names the viewer to the stub server. getResponseCode is what actually sends
        // the request.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "/api/v1/friendships/destroy/" + id + "/").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Cookie", "ds_user_id=" + viewer);
        return connection.getResponseCode();
    }

    /**
     * A fresh stub server whose graph adds n accounts (ids from 100) that follow alice and that she
     * follows back; gives their ids.
     */
    public static synchronized List<String> crowdedServer(int n) throws Exception {
        JSONObject graph;
        try (FileReader reader = new FileReader("stubs/data/graph.json")) {
            graph = (JSONObject) new JSONParser().parse(reader);
        }
        // The loop below assumes graph.json has "users" and "follows" objects, and that follows
        // already holds "1" as an array.
        JSONObject follows = (JSONObject) graph.get("follows");
        List<String> ids = new ArrayList<>();
        // Ids run from 100 to 99 + n; n = 3 gives 100, 101 and 102.
        for (int i = 100; i < 100 + n; i++) {
            String id = String.valueOf(i);
            JSONObject user = new JSONObject();
            user.put("username", "user" + id);
            ((JSONObject) graph.get("users")).put(id, user);
            // Each new account follows only "1", and "1" gets each of them added to its own list.
            follows.put(id, Arrays.asList("1"));
            ((JSONArray) follows.get("1")).add(id);
            ids.add(id);
        }
        File data = Files.createTempDirectory("graph").toFile();
        // deleteOnExit removes entries in reverse order of registration, so the file registered
        // after its directory is removed first and the directory is empty when its turn comes.
        data.deleteOnExit();
        new File(data, "graph.json").deleteOnExit();
        Files.write(new File(data, "graph.json").toPath(), graph.toJSONString().getBytes());
        // server must already exist from an earlier server() or freshServer() call, or this
        // throws.
        server.stop();
        // Always uses a free port, ignoring instamod.port.
        server = new StubServer(0, data);
        System.setProperty("instamod.server", server.getUrl());
        return ids;
    }

    /** Signs the host in with alice (id 1), with dave (id 4) as a second account. */
    public static void signIn() {
        // commit writes synchronously, so the host sees both accounts as soon as this returns.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("user_access_map",
                "[{\"user_info\":{\"id\":1,\"username\":\"alice\"}},{\"user_info\":{\"id\":4,\"username\":\"dave\"}}]").commit();
    }

    /** The usernames a list of unfollowings_item rows shows. */
    public static List<String> usernames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Counts only the rows the RecyclerView has laid out, not every item in its adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.username)).getText().toString());
        }
        return names;
    }

    /** Presses the Unfollow button of the row that shows the username. */
    public static void pressUnfollow(RecyclerView list, String username) {
        // The username must be among the laid-out rows. Otherwise indexOf gives -1 and getChildAt
        // returns null.
        list.getChildAt(usernames(list).indexOf(username)).findViewById(R.id.unfollow_button).performClick();
    }

    /**
     * Update followers list: the tracker's snapshots of both signed-in accounts, after the user
     * allows storage on the permission screen when it is missing.
     */
    public static void takeSnapshots() {
        // Checked before init because init may queue its work behind check_Permission, which puts
        // the permission screen in front.
        boolean ask = InstaXtreme.hasNotStoragePermission();
        Tracker.getInstance().init();
        if (ask) grantOnPermissionScreen();
        waitForSnapshots();
    }

    /** Waits until the tracker has written both signed-in accounts' snapshots. */
    public static void waitForSnapshots() {
        // Snapshot files are named by account id, here 1 and 4, the two accounts signIn writes.
        waitFor(() -> new File(Tracker.listFolder, "1_followersList.js").exists() && new File(Tracker.listFolder, "4_followersList.js").exists());
    }

    /** The storage permission screen that check_Permission put in front: the user grants it there. */
    public static InstaXtreme.PermissionActivity grantOnPermissionScreen() {
        // getNextStartedActivity removes the intent it returns, so a second call sees the next
        // start.
        Intent ask = shadowOf(app()).getNextStartedActivity();
        assertEquals(InstaXtreme.PermissionActivity.class.getName(), ask.getComponent().getClassName());
        // setup runs onCreate, which issues the permission request.
        InstaXtreme.PermissionActivity screen = Robolectric.buildActivity(InstaXtreme.PermissionActivity.class, ask).setup().get();
        // The permission is granted before the result is delivered, so tasks that check
        // hasNotStoragePermission again, as downloadMedia does, go ahead.
        grantStorage();
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        return screen;
    }

    public static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Hands every service start the app asked for to one instance of the class, as the system would. */
    public static <T extends Service> T runStartedServices(Class<T> type) {
        // One instance is created once and receives every start, as a running service would.
        ServiceController<T> controller = Robolectric.buildService(type).create();
        Intent intent;
        int startId = 0;
        // Every queued start is popped and delivered, whatever its component, with startIds 1, 2,
        // 3 and so on. Call this only when type is the service those starts name.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            controller.get().onStartCommand(intent, 0, ++startId);
        }
        return controller.get();
    }
}
