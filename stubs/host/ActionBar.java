package host;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Stand-in for the host app's action bar: a row whose right end takes the add-on's views.
 */
public class ActionBar {
    public final ViewGroup container;

    public ActionBar(Context context) {
        container = new LinearLayout(context);
    }

    public void publicAddRightView(View view, boolean notFollow, boolean disableAnimation) {
        container.addView(view);
    }
}
