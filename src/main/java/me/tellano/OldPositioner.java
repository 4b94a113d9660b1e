/*
 * Page positioner for a ReboundViewPager. It places each page with a _1s7 built from the screen
 * width and the spacing given by _0VO.A00(ctx, 2.0f), then applies PagerHelper's fade, layer and
 * visibility changes.
 */
package me.tellano;

import X._0VO;
import X._1s7;
import X._1s8;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.dalnera.common.ui.widget.reboundviewpager.ReboundViewPager;

import me.tellano.main.StartApp;

public class OldPositioner extends _1s8 {
    private _1s7 positioner;
    private DecelerateInterpolator interpolator;

    public OldPositioner(ReboundViewPager reboundViewPager) {
        int widthPixels = StartApp.ctx.getResources().getDisplayMetrics().widthPixels;
        float pageSpacing = _0VO.A00(StartApp.ctx, 2.0f);
        reboundViewPager.setPageSpacing(pageSpacing);
        // The pager gets the float spacing, while _1s7 gets it truncated to an int.
        positioner = new _1s7(widthPixels, (int) pageSpacing, 0.95f, 1.0f);
        // Factor 0.7 gives 1-(1-x)^1.4; for example, x=0.5 maps to about 0.62.
        interpolator = new DecelerateInterpolator(0.7f);
    }

    @Override
    public void BIK(ReboundViewPager reboundViewPager, View view, float offset, int dataIndex) {
        // Base placement runs first, so the PagerHelper calls after it decide the final alpha and
        // visibility.
        positioner.BIK(reboundViewPager, view, offset, dataIndex);
        PagerHelper.First(reboundViewPager, view, interpolator, offset);
        PagerHelper.Second(reboundViewPager, view, interpolator, offset);
    }
}
