package X;

import android.graphics.Bitmap;
import android.graphics.drawable.InsetDrawable;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import host.HostApplication;

/**
 * Stand-in for the host app's round profile picture: androidx's RoundedBitmapDrawable, made
 * circular.
 */
public class CircleBitmapDrawable extends InsetDrawable {
    public CircleBitmapDrawable(Bitmap bitmap) {
        super(circular(bitmap), 0);
    }

    private static RoundedBitmapDrawable circular(Bitmap bitmap) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(HostApplication.instance.getResources(), bitmap);
        drawable.setCircular(true);
        return drawable;
    }
}
