package X;

import android.content.Context;
import android.os.Build;

/**
 * Stand-in for the host app's user-agent builder.
 */
public class UserAgentHelper {
    public static String getUserAgent(Context context, String appName) {
        return appName + " (Android " + Build.VERSION.RELEASE + "; " + context.getPackageName() + ")";
    }
}
