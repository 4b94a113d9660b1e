package com.dalnera.common.ui.widget.reboundviewpager;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the host app's pager: the spacing between its pages and how far it has moved
 * from the current page (positive forward, negative back).
 */
public class ReboundViewPager extends FrameLayout {
    private float pageSpacing;
    private float offsetFromCurrent;

    public ReboundViewPager(Context context) {
        super(context);
    }

    public void setPageSpacing(float pageSpacing) {
        this.pageSpacing = pageSpacing;
    }

    public float getPageSpacing() {
        return pageSpacing;
    }

    public void setOffsetFromCurrentDataIndex(float offset) {
        offsetFromCurrent = offset;
    }

    public float getOffsetFromCurrentDataIndex() {
        return offsetFromCurrent;
    }
}
