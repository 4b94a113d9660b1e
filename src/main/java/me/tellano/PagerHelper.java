/*
 * Static helpers that fade pager pages as they scroll. First sets a page's alpha, layer type and
 * visibility from its offset. Second sets alpha and layer type on the view returned by the page's
 * _2Au tag, with the offset sign reversed. Both choose a branch from the pager's overall scroll
 * direction.
 */
package me.tellano;

import X._2Au;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.dalnera.common.ui.widget.reboundviewpager.ReboundViewPager;

public final class PagerHelper {

    public static void First(ReboundViewPager reboundViewPager, View view, DecelerateInterpolator interpolator, float offset) {
        // The branch is picked by the pager's offset from the current index, not by this page's
        // own offset.
        float offFromCurr = reboundViewPager.getOffsetFromCurrentDataIndex();
        if (offFromCurr > 0) {
            // Example: offset -0.3 gives value 0.7, which the 0.7-factor interpolator maps to
            // about 0.815 alpha.
            float value = 1.0f + offset;
            view.setAlpha(interpolator.getInterpolation(value));
        } else if (offFromCurr < 0) {
            float value = 1.0f - offset;
            view.setAlpha(interpolator.getInterpolation(value));
        } else {
            view.setAlpha(1.0f);
        }

        if (offset != 0) {
            // A hardware layer while moving makes the alpha changes cheap; at rest the layer is
            // dropped.
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            view.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        // Pages a full page width or more away, for example at offset 1.0, are hidden.
        int visibility = Math.abs(offset) < 1 ? View.VISIBLE : View.INVISIBLE;
        view.setVisibility(visibility);

    }

    public static void Second(ReboundViewPager reboundViewPager, View view, DecelerateInterpolator interpolator, float offset) {

        // Views without a _2Au tag are left unchanged.
        if (view.getTag() instanceof _2Au) {

            View tagView = ((_2Au) view.getTag()).ARd();
            if (tagView != null) {
                float offFromCurr = reboundViewPager.getOffsetFromCurrentDataIndex();
                if (offFromCurr > 0) {
                    // The sign is reversed from First, so this view fades the opposite way from
                    // the page.
                    float value = 1.0f - offset;
                    tagView.setAlpha(interpolator.getInterpolation(value));
                } else if (offFromCurr < 0) {
                    float value = 1.0f + offset;
                    tagView.setAlpha(interpolator.getInterpolation(value));
                } else {
                    tagView.setAlpha(1.0f);
                }


                if (offset == 0f) {
                    tagView.setLayerType(View.LAYER_TYPE_NONE, null);
                } else {
                    tagView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
            }
        }
    }


}
