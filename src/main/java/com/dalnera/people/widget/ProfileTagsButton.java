/*
 * Compound view that inflates a layout holding a tags icon and a count label. Every constructor
 * inflates that layout. Clicks are routed to the icon, and the label is shown or hidden from the
 * count given.
 */
package com.dalnera.people.widget;

import app.feed.shimmer.TextUtil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalnera.common.ui.colorfilter.ColorFilterAlphaImageView;
import com.instamod.android.R;

public class ProfileTagsButton extends FrameLayout {
    private ColorFilterAlphaImageView tagsIconView;
    private TextView photosOfYouCountView;

    public ProfileTagsButton(Context context) {
        super(context);
        initViews();
    }

    public ProfileTagsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ProfileTagsButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        // Inflating with this as the root attaches the layout's views to this frame. It must
        // happen before the lookups below, or they return null.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_button_profile_tags, this);
        tagsIconView = findViewById(R.id.button_profile_tags_imageview);
        photosOfYouCountView = findViewById(R.id.button_profile_tags_textview);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        tagsIconView.setOnClickListener(listener);
    }

    /**
     * Zero or a negative count hides the label with GONE, so it takes no space. For example, 42 is
     * shown as "42", while 150 is shown as the ellipsis.
     */
    public void setPhotosOfYouCount(int photosOfYouCount) {
        if (photosOfYouCount > 0) {
            photosOfYouCountView.setVisibility(VISIBLE);

            // Counts of 100 or more are shown as an ellipsis
            TextUtil.setText(photosOfYouCountView, photosOfYouCount < 100 ?
                    String.valueOf(photosOfYouCount) : "\u2022\u2022\u2022");
        } else {
            photosOfYouCountView.setVisibility(GONE);
        }
    }
}
