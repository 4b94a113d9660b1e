/*
 * Tests the download flow end to end. onDownButtonClick turns an ActionResult (photo link, video
 * link or carousel of child results) into requests for the Downloader service. runStartedServices
 * then runs the service, which writes into InstaXtreme.defaultDownloadDir. Each test starts from
 * empty storage with permission granted, then checks files on disk, toasts and notifications 1
 * (progress) and 3 (completion). Local HttpServer instances stand in for connections that drop or
 * stall, so partial-file cleanup and cancelling can be observed.
 */
package me.tellano.downloader;

import static host.Harness.app;
import static host.Harness.freshStorage;
import static host.Harness.grantOnPermissionScreen;
import static host.Harness.grantStorage;
import static host.Harness.idle;
import static host.Harness.runStartedServices;
import static host.Harness.server;
import static host.Harness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.View;

import app.feed.shimmer.ActionResult;
import app.feed.shimmer.User;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.tellano.main.InstaXtreme;
import me.tellano.onDownButtonClick;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private final User alice = new User("1", "alice", "Alice A", null, null, User.FollowStatus.FollowStatusFollowing);
    private File folder;

    @Before
    public void setUp() {
        freshStorage();
        folder = new File(InstaXtreme.defaultDownloadDir);
        grantStorage();
    }

    private ActionResult photo(String link) {
        // A photo result puts the link in the second ActionResult argument; video() below uses the
        // third.
        return new ActionResult(alice, link, null, null, null);
    }

    private ActionResult video(String link) {
        return new ActionResult(alice, null, link, null, null);
    }

    /** Presses the post's download button in a screen, through a wrapped context as the host does. */
    private void pressDownload(ActionResult post) {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Wrapping the activity in a ContextThemeWrapper with theme 0 means the click receives a
        // wrapped context, not the activity itself.
        new onDownButtonClick(post, new ContextThemeWrapper(screen, 0)).onClick(new View(screen));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void downloadButtonSavesPhotoVideoAndCarouselItems() throws Exception {
        String media = server() + "/media/";
        pressDownload(photo(media + "photo.png"));
        pressDownload(video(media + "video.mp4"));
        // A carousel result holds child results; each child is queued as its own request, so this
        // press adds two.
        pressDownload(new ActionResult(alice, null, null,
                Arrays.asList(photo(media + "carousel2.png"), video(media + "voice.m4a")), null));
        // The clicks only start the service; runStartedServices is what runs its queue.
        runStartedServices(Downloader.class);

        File photo = new File(folder, "alice/alice_photo.png");
        // The voice file is saved in a "voice" subfolder of the user folder, while the photo and
        // video are saved directly in the user folder.
        File voice = new File(folder, "alice/voice/alice_voice.m4a");
        // Downloads run off the main thread, so the test waits for the last queued file and the
        // toasts before asserting.
        waitFor(() -> voice.exists() && ShadowToast.shownToastCount() >= 5);
        // The saved photo must match the stub server's source file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/media/photo.png").toPath()), Files.readAllBytes(photo.toPath()));
        assertTrue(new File(folder, "alice/alice_video.mp4").exists());
        assertTrue(new File(folder, "alice/alice_carousel2.png").exists());
        assertEquals("Saved to " + voice.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

        Notification progress = shadowOf(notifications()).getNotification(1);
        // Progress notification 1 shows done/total. Four requests are queued (photo, video and two
        // carousel items), so the text is "4/4", and the first action is Cancel.
        assertEquals("4/4", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Cancel", progress.actions[0].title.toString());
    }

    @Test
    public void completionNotificationOpensTheFileWhenNotificationsAreOn() {
        // notifs_on enables the completion notification; split_by_username off saves files
        // directly in the download folder with no user subfolder.
        app().getSharedPreferences("com.instamod", Context.MODE_PRIVATE).edit()
                .putBoolean("notifs_on", true).putBoolean("split_by_username", false).commit();
        pressDownload(photo(server() + "/media/photo.png"));
        runStartedServices(Downloader.class);

        waitFor(() -> shadowOf(notifications()).getNotification(3) != null);
        assertTrue(new File(folder, "alice_photo.png").exists());
        Notification done = shadowOf(notifications()).getNotification(3);
        assertEquals("alice_photo.png", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The completion notification opens the file with ACTION_VIEW through a file-provider URI
        // whose path ends in the download folder and file name.
        assertEquals("content://com.instamod.fileprovider/external/InstaXtreme/alice_photo.png", open.getData().toString());
    }

    @Test
    public void unreachableLinkSavesNothing() {
        // Nothing listens on port 1, so the request fails; the service stops itself without
        // creating the user folder.
        pressDownload(photo("http://127.0.0.1:1/media/photo.png"));
        Downloader service = runStartedServices(Downloader.class);
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(new File(folder, "alice").exists());
    }

    @Test
    public void aConnectionDroppedHalfWayLeavesNoPartFileAndKeepsTheDownloadFolder() throws Exception {
        app().getSharedPreferences("com.instamod", Context.MODE_PRIVATE).edit().putBoolean("split_by_username", false).commit();
        // Port 0 takes any free port. The handler announces a chunked 200, sends 4096 bytes, then
        // throws, so the body breaks off half-way.
        HttpServer dropping = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dropping.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[4096]);
            exchange.getResponseBody().flush();
            throw new IOException("The connection drops half-way");
        });
        dropping.start();
        try {
            pressDownload(video("http://127.0.0.1:" + dropping.getAddress().getPort() + "/long.mp4"));
            Downloader service = runStartedServices(Downloader.class);
            waitFor(() -> shadowOf(service).isStoppedBySelf());
            // The partial file is deleted, but the download folder itself stays, because with
            // split_by_username off it is the target folder.
            assertFalse(new File(folder, "alice_long.mp4").exists());
            assertTrue(folder.isDirectory());
            // The system destroys the service once its queue is done: the progress goes with it.
            service.onDestroy();
            // After onDestroy, the shadow reports that the progress notification was flagged for
            // removal.
            assertTrue(shadowOf(service).getNotificationShouldRemoved());
        } finally {
            dropping.stop(0);
        }
    }

    @Test
    public void cancelStopsTheQueueAndRemovesThePartFileWithItsFolder() throws Exception {
        // The latch holds back the second half of the body, so the download is paused mid-file
        // while cancel arrives.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets this server run several exchanges at once, so the blocked handler
        // does not hold up other requests to it.
        slow.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        slow.createContext("/", exchange -> {
            // Declares 8192 bytes but sends only 4096, then waits up to 10 s for the latch before
            // sending the rest.
            exchange.sendResponseHeaders(200, 8192);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4096]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[4096]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        slow.start();
        try {
            String base = "http://127.0.0.1:" + slow.getAddress().getPort() + "/";
            pressDownload(video(base + "long.mp4"));
            // The photo is queued behind the stalled video and would land in the same user folder,
            // so that folder's absence later proves the queued item was dropped too.
            pressDownload(photo(server() + "/media/photo.png"));
            Downloader service = runStartedServices(Downloader.class);
            File part = new File(folder, "alice/alice_long.mp4");
            // Waits until the first 4096 bytes are on disk, so cancel hits a download that is
            // under way.
            waitFor(() -> part.length() >= 4096);

            Notification progress = shadowOf(notifications()).getNotification(1);
            // Feeds the Cancel action's saved intent straight into onStartCommand, just as the
            // notification action would deliver it.
            service.onStartCommand(shadowOf(progress.actions[0].actionIntent).getSavedIntent(), 0, 3);
            // Releases the stalled handler after cancelling, so the server thread can finish its
            // write.
            release.countDown();
            waitFor(() -> shadowOf(service).isStoppedBySelf());
            assertFalse(part.exists());
            // The user folder goes too: the partial file was its only content, and the queued
            // photo was never saved.
            assertFalse(new File(folder, "alice").exists());
        } finally {
            // Counting down again in finally keeps the handler from waiting out its 10 s if an
            // assertion failed before the release above.
            release.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void withoutStoragePermissionItAsksFirst() {
        // With permission denied, the click must open the permission screen instead of starting
        // the service.
        shadowOf(app()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pressDownload(photo(server() + "/media/photo.png"));
        assertEquals(null, shadowOf(app()).peekNextStartedService());

        // grantOnPermissionScreen returns the permission screen, which finishes once permission is
        // granted; only then is Downloader started.
        assertTrue(grantOnPermissionScreen().isFinishing());
        assertEquals(Downloader.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // Drains the remaining main-looper work before the test ends.
        idle();
    }
}
