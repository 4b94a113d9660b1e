package app.feed.shimmer;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the host app's toast helper.
 */
public class Toaster {
    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
