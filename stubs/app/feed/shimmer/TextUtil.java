package app.feed.shimmer;

import android.widget.TextView;

/**
 * Stand-in for the host app's text helper.
 */
public class TextUtil {
    public static void setText(TextView view, String text) {
        view.setText(text);
    }
}
