package X;

import android.view.View;

import com.dalnera.common.ui.widget.reboundviewpager.ReboundViewPager;

/**
 * Stand-in for the host app's pager positioner base: places a page for its offset from the
 * current one.
 */
public abstract class _1s8 {
    public abstract void BIK(ReboundViewPager pager, View page, float offset, int dataIndex);
}
