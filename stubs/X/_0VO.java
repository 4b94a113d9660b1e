package X;

import android.content.Context;

/**
 * Stand-in for the host app's unit helper: dp to pixels.
 */
public class _0VO {
    public static float A00(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
