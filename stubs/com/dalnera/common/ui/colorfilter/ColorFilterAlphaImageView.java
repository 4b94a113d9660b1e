package com.dalnera.common.ui.colorfilter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the host app's tinted icon view: an ImageView.
 */
public class ColorFilterAlphaImageView extends ImageView {
    public ColorFilterAlphaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
