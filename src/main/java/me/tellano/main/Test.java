/*
 * Debug helpers that write to logcat under the tag instaxtreme. logClass dumps every field
 * declared on an object's own class through reflection, after logging _0aw's A08 when it applies.
 * The others log a view's tag, the names in a _2X5 array and the entries of a list.
 */
package me.tellano.main;

import X._0aw;
import X._2X5;

import android.text.Html;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;

public class Test {

    private static String TAG = "instaxtreme";

    public static void logForSure(String text, String text2) {

        Log.d("instaxtreme", "info: " + text + " " + text2);
    }

    public static void logClass(Object v) {

        if ( v instanceof _0aw ) {
            Log.d(TAG, "position?: " + ((_0aw) v).A08());
        }

        // getDeclaredFields lists only this class's own fields, not inherited ones.
        for (Field field : v.getClass().getDeclaredFields()) {
            Log.d(TAG, "Fields: "+ Modifier.toString(field.getModifiers()));
            Log.d(TAG, "Fields: "+ field.getType().getName());
            Log.d(TAG, "Fields: "+ field.getName());
            // Lets private fields be read; an access failure is ignored and logging goes on.
            field.setAccessible(true);
            try {
                Log.d(TAG, "Fields: "+ field.get(v));
            } catch (IllegalAccessException e) {
            }

            Log.d(TAG, "Fields: "+ field.toString());
            // The rendered "<br>" acts as a separator after each field.
            Log.d(TAG, "END"+ Html.fromHtml("<br>"));

        }

    }

    public static void logView(View view) {
        Log.d( TAG,  "tag class: " + view.getTag() );
    }

    public static void logFormats(_2X5[] formats) {
        // A null array throws here.
        Log.d( TAG,  "formats size: " + formats.length );

        for ( _2X5 item : formats )
        {
            Log.d( TAG,  "format name: " + item.name() );
        }
    }

    public static void logArray(ArrayList array, String logTitle) {
        Iterator iterator = array.iterator();

        while (iterator.hasNext()) {
            // Every element is cast to String, so a non-String element throws ClassCastException.
            String current = (String) iterator.next();
            Log.d("instaxtreme", logTitle + " item: " + current);
        }

    }
}
