/*
 * Behaves as a plain ImageView. The constructor with an AttributeSet is the one layout inflation
 * calls, and the other serves creation in code.
 */
package me.tellano.main;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture view of the full-screen image screens (ImageActivity's layout and ImageViewer).
 */
public class TouchImage extends ImageView {
    public TouchImage(Context context) {
        super(context);
    }

    public TouchImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
