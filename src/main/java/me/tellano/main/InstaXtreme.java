package me.tellano.main;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import java.io.File;

/**
 * Static helpers of the add-on: resources looked up by name in the app's package, the
 * "com.instamod" preferences, toasts and the restart.
 */
public class InstaXtreme {
    public static boolean IsBlackTheme = false;
    public static boolean isrestart = false;
    public static boolean shouldMark = false;
    public static String defaultDownloadDir = new File(Environment.getExternalStorageDirectory(), "InstaXtreme").getAbsolutePath();

    private static int getResId(String name, String type) {
        return StartApp.ctx.getResources().getIdentifier(name, type, StartApp.ctx.getPackageName());
    }

    public static String getStringEz(String name) {
        return StartApp.ctx.getString(getResId(name, "string"));
    }

    public static int getIdEz(String name) {
        return getResId(name, "id");
    }

    public static int getLayoutEz(String name) {
        return getResId(name, "layout");
    }

    public static int getDrawableIdEz(String name) {
        return getResId(name, "drawable");
    }

    public static int getColorEz(String name) {
        return StartApp.ctx.getResources().getColor(getResId(name, "color"));
    }

    private static android.content.SharedPreferences prefs() {
        return StartApp.ctx.getSharedPreferences("com.instamod", Context.MODE_PRIVATE);
    }

    public static boolean getBoolEz(String key) {
        return prefs().getBoolean(key, false);
    }

    public static boolean getBoolTrueEz(String key) {
        return prefs().getBoolean(key, true);
    }

    public static String getStrEzDef(String key, String def) {
        return prefs().getString(key, def);
    }

    /** The counter part of a crash-log name, as in 20240131-2.txt. */
    public static String getNumber(int number) {
        return String.valueOf(number);
    }

    public static void ShowToast(String text, Context context) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void MakeText(String text) {
        ShowToast(text, StartApp.ctx);
    }

    public static void RestorePrefsDefault(PreferenceActivity activity) {
        activity.getSharedPreferences("com.instamod", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /** Relaunches the launcher activity and ends this process. */
    public static void Restart() {
        Context context = StartApp.ctx;
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
