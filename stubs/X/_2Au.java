package X;

import android.view.View;

/**
 * Stand-in for the host app's pager page holder, kept in a page's tag: ARd() is the view that
 * fades with the page.
 */
public class _2Au {
    private final View view;

    public _2Au(View view) {
        this.view = view;
    }

    public View ARd() {
        return view;
    }
}
