/*
 * Robolectric tests for ImageActivity. When it is started with a "url" extra built from server(),
 * it must load that picture and hide its progress view. It must finish when the extra is missing
 * or the picture cannot be loaded, and in the failing case it shows an error toast.
 */
package me.tellano.main;

import static host.Harness.server;
import static host.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.instamod.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {
    /**
     * setup() takes the activity through create, start and resume before get() returns it, so
     * every test sees the activity after onCreate has run.
     */
    private static ImageActivity open(Intent intent) {
        return Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
    }

    @Test
    public void showsThePictureOfItsUrlAndHidesTheProgress() {
        ImageActivity activity = open(new Intent().putExtra("url", server() + "/media/photo.png"));
        View progress = activity.findViewById(R.id.progress);
        // The picture loads asynchronously, so the test polls until the progress view is gone
        // before it looks at the image view.
        waitFor(() -> progress.getVisibility() == View.GONE);
        // The cast to BitmapDrawable also makes the test fail if the image view holds any other
        // kind of drawable; the width must match the 64 pixels of the served photo.
        assertEquals(64, ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void withoutUrlOrWithAPictureThatFailsItFinishes() {
        server();
        // Without a url extra the activity is already finishing when setup returns, so no waiting
        // is needed here.
        assertTrue(open(new Intent()).isFinishing());

        ImageActivity failing = open(new Intent().putExtra("url", server() + "/media/missing.png"));
        // A failed load is only noticed later, so this waits for the activity to finish; the
        // latest toast must then carry the error text.
        waitFor(failing::isFinishing);
        assertEquals("Error[106]", ShadowToast.getTextOfLatestToast());
    }
}
