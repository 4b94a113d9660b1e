package X;

import android.view.View;

import com.dalnera.common.ui.widget.reboundviewpager.ReboundViewPager;

/**
 * Stand-in for the host app's pager positioner: pages shrink from the largest scale at the
 * centre to the smallest a full page away.
 */
public class _1s7 extends _1s8 {
    private final float minScale;
    private final float maxScale;

    public _1s7(int width, int pageSpacing, float minScale, float maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
    }

    @Override
    public void BIK(ReboundViewPager pager, View page, float offset, int dataIndex) {
        float scale = maxScale - (maxScale - minScale) * Math.min(1f, Math.abs(offset));
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
