/*
 * Checks that AutoplaySwitch's long press toggles the video_autoplay preference in "com.instamod"
 * and toasts the new state. It starts from an unset key, which counts as on.
 */
package com.selralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutoplaySwitchTest {
    @Test
    public void longPressFlipsAutoplayStartingFromOn() {
        Application app = RuntimeEnvironment.getApplication();
        View view = new View(app);
        // A bare View is enough; only the listener's effect on preferences and toasts is observed.
        AutoplaySwitch.setLongClickListener(view);

        // performLongClick returns true only when a listener handled the press.
        assertTrue(view.performLongClick());
        // Reading with default true means this passes only if false was actually written.
        assertFalse(app.getSharedPreferences("com.instamod", Context.MODE_PRIVATE).getBoolean("video_autoplay", true));
        assertEquals("Video autoplay off", ShadowToast.getTextOfLatestToast());

        assertTrue(view.performLongClick());
        // The default flips to false, so this passes only if true was written, not merely because
        // the key is absent.
        assertTrue(app.getSharedPreferences("com.instamod", Context.MODE_PRIVATE).getBoolean("video_autoplay", false));
        assertEquals("Video autoplay on", ShadowToast.getTextOfLatestToast());
    }
}
