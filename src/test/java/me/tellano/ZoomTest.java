/*
 * Tests ZoomProfPic.setZoomLong. A long press on a profile ImageView opens an ImageViewer dialog
 * whose TouchImage loads the user's HD picture. The source picture is dimmed while the dialog is
 * open and restored when it closes. A long press on the zoomed image saves it through the download
 * service once storage is granted. profilePicture() builds the shared fixture, and find() locates
 * the TouchImage inside the dialog's window.
 */
package me.tellano;

import static host.Harness.app;
import static host.Harness.grantOnPermissionScreen;
import static host.Harness.idle;
import static host.Harness.server;
import static host.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.feed.shimmer.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import me.tellano.downloader.DownloadRequest;
import me.tellano.main.ImageViewer;
import me.tellano.main.InstaXtreme;
import me.tellano.main.TouchImage;

@RunWith(RobolectricTestRunner.class)
public class ZoomTest {
    private ImageView profilePicture() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView picture = new ImageView(screen);
        // A ColorDrawable placeholder, so the HD picture arriving later can be told apart by its
        // BitmapDrawable type.
        picture.setImageDrawable(new ColorDrawable(0xFF8E24AA));
        screen.setContentView(picture, new ViewGroup.LayoutParams(200, 200));
        // The fifth User argument is the HD picture URL on the stub server; it is what the viewer
        // loads and what a save downloads.
        User dave = new User("4", "dave", "Dave D", null, server() + "/media/profile_hd.png", User.FollowStatus.FollowStatusFollowing);
        ZoomProfPic.setZoomLong(picture, dave);
        // Runs any work setZoomLong posted to the main looper before the test presses.
        idle();
        return picture;
    }

    private static TouchImage find(View view) {
        // Depth-first search that returns the first TouchImage found, or null when the tree has
        // none.
        if (view instanceof TouchImage) return (TouchImage) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TouchImage found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void longPressZoomsTheProfilePictureAndBackClosesIt() {
        ImageView picture = profilePicture();
        assertTrue(picture.performLongClick());
        ImageViewer viewer = (ImageViewer) ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        // While the viewer is showing, the source picture stays dimmed to alpha 0.2.
        assertEquals(0.2f, picture.getAlpha(), 0.001f);
        TouchImage zoomed = find(viewer.getWindow().getDecorView());
        // The HD picture loads asynchronously, so the test polls until a BitmapDrawable is in
        // place. Its width shows the stub's HD file was decoded, not the placeholder.
        waitFor(() -> zoomed.getDrawable() instanceof BitmapDrawable);
        Bitmap hd = ((BitmapDrawable) zoomed.getDrawable()).getBitmap();
        assertEquals(96, hd.getWidth());

        // Back is handled on ACTION_UP. Idling 500 ms lets the close finish before the test checks
        // that the viewer is dismissed and the alpha is back to 1.
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(viewer.isShowing());
        assertEquals(1f, picture.getAlpha(), 0.001f);
    }

    @Test
    public void longPressOnTheZoomedPictureSavesItAfterAskingForStorage() {
        ImageView picture = profilePicture();
        picture.performLongClick();
        ImageViewer viewer = (ImageViewer) ShadowDialog.getLatestDialog();
        TouchImage zoomed = find(viewer.getWindow().getDecorView());

        // The long press first asks for storage permission. The download service is started only
        // after grantOnPermissionScreen grants it.
        assertTrue(zoomed.performLongClick());
        grantOnPermissionScreen();

        Intent download = shadowOf(app()).getNextStartedService();
        assertNotNull(download);
        // The request travels as the Serializable "request" extra, carrying the HD link and the
        // username it is filed under.
        DownloadRequest request = (DownloadRequest) download.getSerializableExtra("request");
        assertEquals(server() + "/media/profile_hd.png", request.link);
        assertEquals("dave", request.username);
    }
}
