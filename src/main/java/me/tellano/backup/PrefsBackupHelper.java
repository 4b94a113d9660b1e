/*
 * Saves the app's preference store to a JSON file on external storage and restores it from there,
 * together with two item-map files that move between that directory and UIChangerList's files
 * directory. performBackup and restoreBackup both re-run themselves through
 * InstaXtreme.check_Permission when storage permission is missing, and both use the same directory
 * and the static preferences and context taken from StartApp.ctx. Each preference is written as an
 * object holding a key, a type tag and a value, and restore switches on that tag to call the
 * matching typed put. copy does the raw file transfer in both directions.
 */
package me.tellano.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import me.tellano.UIChangerList;
import me.tellano.followers.Tracker;
import me.tellano.main.InstaXtreme;
import me.tellano.main.StartApp;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class PrefsBackupHelper {

    /**
     * Both fields are set once, when the class is first used, so StartApp.ctx must be set by then;
     * every call shares them.
     */
    private static SharedPreferences mSharedPreferences = StartApp.ctx.getSharedPreferences("com.instamod", Context.MODE_PRIVATE);
    private static Context context = StartApp.ctx;

    public static void performBackup() {
        // Without permission, this call only makes the request and returns; the callback re-enters
        // performBackup, which writes the backup if permission is now granted.
        if (InstaXtreme.hasNotStoragePermission()) {
            InstaXtreme.check_Permission(new Runnable() {
                @Override
                public void run() {
                    PrefsBackupHelper.performBackup();
                }
            });
            return;
        }

        String error = null;

        JSONArray prefList = new JSONArray();
        JSONObject value = null;
        Object data = null;
        // Only Integer, String, Boolean and Long values get a type tag, and these four tags are
        // exactly the ones restoreBackup handles.
        Iterator iterator = mSharedPreferences.getAll().keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            // download_folder is skipped here and again on restore, so restoring keeps the
            // device's current value.
            if ("download_folder".equals(key)) continue;
            value = new JSONObject();
            data = mSharedPreferences.getAll().get(key);
            if (data == null) continue;
            value.put("key", key);
            if (data instanceof Integer) {
                value.put("type", "integer");
            } else if (data instanceof String) {
                value.put("type", "string");
            } else if (data instanceof Boolean) {
                value.put("type", "boolean");
            } else if (data instanceof Long) {
                value.put("type", "long");
            }
            value.put("value", data);
            prefList.add(value);
        }

        // The result is an array of objects. For example, one int preference "x" set to 3 becomes
        // an object with key "x", type "integer" and value 3.
        byte[] json = prefList.toJSONString().getBytes(StandardCharsets.UTF_8);

        File destinationDir = new File(Environment.getExternalStorageDirectory(), "InstaXtreme/.backup");

        if (!destinationDir.exists()) {
            destinationDir.mkdirs();
        }

        File destinationFile = new File(destinationDir, "backup.dat");

        // The nested finally blocks run even if writing backup.dat fails, so the map files are
        // still copied. error holds the most recent failure, and the success toast appears only
        // when neither step failed.
        try (FileOutputStream out = new FileOutputStream(destinationFile)) {
            out.write(json);
        } catch (Exception e) {
            error = e.getLocalizedMessage();
            Log.e("instaxtreme", e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            try {
                File source = new File(UIChangerList.getStaticFilesDir(context), "navbarItemsMap");
                File target = new File(destinationDir, source.getName());

                if (source.exists()) {
                    copy(source, target);
                }

                source = new File(UIChangerList.getStaticFilesDir(context), "actbarItemsMap");
                target = new File(destinationDir, source.getName());
                if (source.exists()) {
                    copy(source, target);
                }
            } catch (Exception e) {
                error = e.getLocalizedMessage();
                Log.e("instaxtreme", e.getLocalizedMessage());
                e.printStackTrace();
            } finally {
                if (error == null) {
                    Toast.makeText(context,
                            InstaXtreme.getStringEz("backup_saved") + destinationDir.getAbsolutePath(), Toast.LENGTH_SHORT
                    ).show();
                } else {
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Copies in 1 KB chunks and overwrites dst. Both streams close through try-with-resources even
     * when a read or write throws.
     */
    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Mirrors performBackup: it asks for permission the same way, reads backup.dat, queues typed
     * puts on one editor, then copies the map files back into the files directory.
     */
    public static void restoreBackup() {
        if (InstaXtreme.hasNotStoragePermission()) {
            InstaXtreme.check_Permission(new Runnable() {
                @Override
                public void run() {
                    PrefsBackupHelper.restoreBackup();
                }
            });
            return;
        }

        String error = null;

        File destinationDir = new File(Environment.getExternalStorageDirectory(), "InstaXtreme/.backup");
        File destinationFile = new File(destinationDir, "backup.dat");

        JSONParser parser = new JSONParser();
        SharedPreferences.Editor prefEditor = mSharedPreferences.edit();

        // If backup.dat is missing, only a toast is shown. No map files are copied and no
        // preferences change.
        if (!destinationFile.exists()) {
            Toast.makeText(context, InstaXtreme.getStringEz("no_backups"), Toast.LENGTH_SHORT).show();
        } else {
            try (FileReader reader = new FileReader(destinationFile)) {
                JSONArray prefsList = (JSONArray) parser.parse(reader);
                Iterator iterator = prefsList.iterator();
                JSONObject pref = null;
                String type = null;
                String key = null;
                Object value = null;
                while (iterator.hasNext()) {
                    pref = (JSONObject) iterator.next();
                    type = (String) pref.get("type");
                    key = (String) pref.get("key");
                    if ("download_folder".equals(key)) continue;
                    value = pref.get("value");
                    Log.d("instaxtreme", "key: " + key + "; type: " + type + "; value: " + value);

                    // The tag decides which typed put runs. The parser returns whole numbers as
                    // Long and true/false as Boolean, so the "long" and "boolean" casts match what
                    // it produces.
                    switch (type) {
                        case "integer":
                            // the JSON parser reads every integer number as Long
                            if (value instanceof Long) {
                                value = (int) (long) value;
                            }
                            // The long-to-int cast above truncates. Values written by
                            // performBackup under the "integer" tag came from Integer preferences,
                            // so they fit.
                            prefEditor.putInt(key, (int) value);
                            break;
                        case "string":
                            prefEditor.putString(key, (String) pref.get("value"));
                            break;
                        case "boolean":
                            prefEditor.putBoolean(key, (boolean) pref.get("value"));
                            // The tracker is started as soon as this entry is read, before the
                            // editor is applied. Other settings only take effect after apply.
                            if ("enable_followers_tracker".equals(key) && (boolean) pref.get("value")) {
                                Tracker.getInstance().init();
                                Tracker.getInstance().startService();
                            }
                            break;
                        case "long":
                            prefEditor.putLong(key, (long) pref.get("value"));
                            break;
                    }
                }
            } catch (Exception e) {
                error = e.getLocalizedMessage();
                Log.e("instaxtreme", e.getLocalizedMessage());
                e.printStackTrace();
            } finally {
                try {
                    // Runs even after a parse failure, so map files can be restored even when the
                    // preferences are not.
                    File source = new File(destinationDir, "navbarItemsMap");
                    File target = new File(UIChangerList.getStaticFilesDir(context), source.getName());

                    if (source.exists()) {
                        copy(source, target);
                    }

                    source = new File(destinationDir, "actbarItemsMap");
                    target = new File(UIChangerList.getStaticFilesDir(context), source.getName());
                    if (source.exists()) {
                        copy(source, target);
                    }
                } catch (Exception e) {
                    error = e.getLocalizedMessage();
                    Log.e("instaxtreme", e.getLocalizedMessage());
                    e.printStackTrace();
                } finally {
                    // The editor buffers every put, so preferences change only if parsing and both
                    // copies succeeded. A failure leaves the store as it was.
                    // InstaXtreme.isrestart is set only on that success path.
                    if (error == null) {
                        prefEditor.apply();
                        InstaXtreme.isrestart = true;
                        Toast.makeText(context, InstaXtreme.getStringEz("backup_restored"), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
