/*
 * Static helpers that all rely on StartApp.ctx. Resource helpers turn a name into an id in the
 * app's own package, and preference helpers all read the "com.instamod" file. downloadMedia is the
 * main path. It defers itself through check_Permission while storage is not granted. Live replays
 * then go to Live on a worker thread, and everything else goes, one link per item, to the
 * Downloader service through makeRequest. getFile and moveFile decide where files land under the
 * download_folder setting. afterPermission is state shared between check_Permission and
 * PermissionActivity.
 */
package me.tellano.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.hippo.unifile.UniFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.feed.shimmer.User;

import me.tellano.Live;
import me.tellano.downloader.DownloadRequest;
import me.tellano.downloader.Downloader;

/**
 * Static helpers of the add-on: resources looked up by name in the app's package, the
 * "com.instamod" preferences, toasts, the restart, the storage permission, downloads and where
 * they are saved, and the server setting.
 */
public class InstaXtreme {
    public static boolean IsBlackTheme = false;
    public static boolean isrestart = false;
    public static boolean shouldMark = false;
    /**
     * Computed once, when the class loads, from the external storage directory at that moment. It
     * is the fallback for the download_folder preference, and it is not final so it can be
     * recomputed, as Harness.freshStorage does.
     */
    public static String defaultDownloadDir = new File(Environment.getExternalStorageDirectory(), "InstaXtreme").getAbsolutePath();

    /**
     * Resources.getIdentifier returns 0 for an unknown name. The id getters then return 0, while
     * getStringEz, getColorEz and getIntVersion throw Resources.NotFoundException.
     */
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

    /**
     * An absent key reads as false here, but as true in getBoolTrueEz, so each key must always be
     * read through the same one of the two.
     */
    public static boolean getBoolEz(String key) {
        return prefs().getBoolean(key, false);
    }

    public static boolean getBoolTrueEz(String key) {
        return prefs().getBoolean(key, true);
    }

    public static String getStrEzDef(String key, String def) {
        return prefs().getString(key, def);
    }

    /** Makes a settings screen read and write "com.instamod", where the rest of the code reads them. */
    public static void SetShared(PreferenceManager manager) {
        manager.setSharedPreferencesName("com.instamod");
        manager.setSharedPreferencesMode(Context.MODE_PRIVATE);
    }

    /** The counter part of a crash-log name, as in 20240131-2.txt. */
    public static String getNumber(int number) {
        return String.valueOf(number);
    }

    public static void ShowToast(String text, Context context) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses the application context, so it works without an Activity at hand.
     */
    public static void MakeText(String text) {
        ShowToast(text, StartApp.ctx);
    }

    public static void RestorePrefsDefault(PreferenceActivity activity) {
        // Uses commit rather than apply, so the file is already cleared when this returns. The
        // activity serves only as a Context.
        activity.getSharedPreferences("com.instamod", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /** Relaunches the launcher activity and ends this process. */
    public static void Restart() {
        Context context = StartApp.ctx;
        // When the package has no launcher intent, nothing is relaunched but the process is still
        // killed.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // NEW_TASK is needed to start from a non-Activity context, and CLEAR_TASK makes the
            // relaunch start a fresh task instead of resuming the old one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
        // Runs only after startActivity has handed the request to the system, so the relaunch
        // outlives this process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * True when the permission is missing, the reverse of what a check usually answers.
     */
    public static boolean hasNotStoragePermission() {
        return ContextCompat.checkSelfPermission(StartApp.ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tasks wait here from check_Permission until a PermissionActivity gets an answer. The list is
     * emptied on every answer, granted or not, so denied tasks are dropped rather than retried.
     */
    private static final List<Runnable> afterPermission = new ArrayList<>();

    /**
     * Asks for the storage permission from a screen put in front. Every task asked for until the
     * answer runs once it is granted.
     */
    public static void check_Permission(Runnable task) {
        // Each call starts another PermissionActivity, even if one is already showing. The first
        // answer runs every queued task, and later screens find the list empty.
        afterPermission.add(task);
        StartApp.ctx.startActivity(new Intent(StartApp.ctx, PermissionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The screen that asks for the storage permission for check_Permission. */
    public static class PermissionActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Request code 1 is not checked in the result handler, which treats every answer as
            // this one.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Copying and clearing before running means a task that queues itself again, as
            // downloadMedia does, lands in the next round instead of the list being iterated.
            List<Runnable> tasks = new ArrayList<>(afterPermission);
            afterPermission.clear();
            // An empty grantResults, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                for (Runnable task : tasks) task.run();
            } else {
                ShowToast(getStringEz("permission_error"), this);
            }
            // The screen closes after either outcome, returning to whatever was behind it.
            finish();
        }
    }

    /** The Activity behind context wrappers, or the context itself when there is none. */
    public static Context unwrap(Context context) {
        // The walk stops at the first Activity, at a context that is not a wrapper, or at a null
        // base. For example, a ContextThemeWrapper around an Activity yields that Activity. When
        // no Activity is found, the original context is returned, not the innermost one.
        Context current = context;
        while (!(current instanceof Activity) && current instanceof ContextWrapper && ((ContextWrapper) current).getBaseContext() != null) {
            current = ((ContextWrapper) current).getBaseContext();
        }
        return current instanceof Activity ? current : context;
    }

    /** Queues one download with the Downloader service. */
    public static void makeRequest(String url, String username, Context context) {
        // The request travels as a Serializable extra under the key "request", so Downloader must
        // read it back under that key.
        Intent intent = new Intent(context, Downloader.class).putExtra("request", new DownloadRequest(url, username));
        // From API 26 a background start must be a foreground service start, and the service then
        // has to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** Saves a post: a live replay, each item of a carousel, or its video or photo. */
    public static void downloadMedia(final Object media, final Context context) {
        // The whole call is retried with the same media and context once the permission is
        // granted, and is dropped if it is refused.
        if (hasNotStoragePermission()) {
            check_Permission(new Runnable() {
                @Override
                public void run() {
                    downloadMedia(media, context);
                }
            });
            return;
        }
        // Read before branching because both the live path and the media path name files by it.
        final String username = InstaDecoding.getUserName(media);
        final host.Live live = InstaDecoding.getLiveFromMedia(media);
        if (live != null) {
            // Created here on the calling thread but bound to the main looper, so callbacks
            // arriving on other threads can show toasts.
            final Handler handler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread, and success or fail is reported back through
                    // handler.
                    Live.startDownload(live.getDashManifest(), username, new Live.DashCallback() {
                        @Override
                        public void success(final UniFile file) {
                            handler.post(new Runnable() {
                                public void run() {
                                    ShowToast(getStringEz("downloaded_media_toast") + file.getFilePath(), context);
                                }
                            });
                        }

                        @Override
                        public void fail(Exception e) {
                            handler.post(new Runnable() {
                                public void run() {
                                    ShowToast(getStringEz("download_failed"), context);
                                }
                            });
                        }
                    });
                }
            }).start();
            return;
        }
        // A null or empty list means a single post, downloaded itself. Otherwise only the items
        // are downloaded and the parent gets no request of its own.
        List items = InstaDecoding.getMediaList(media);
        if (items == null || items.isEmpty()) {
            makeRequest(getLink(media, context), username, context);
        } else {
            for (Object item : items) makeRequest(getLink(item, context), username, context);
        }
    }

    /**
     * The context is passed only to the photo lookup.
     */
    private static String getLink(Object media, Context context) {
        return InstaDecoding.isVideo(media) ? InstaDecoding.getVideoLink(media) : InstaDecoding.getPhotoLink(media, context);
    }

    public static UniFile getDownloadFolder() {
        // download_folder holds a URI string. When it is unset, the default plain path is parsed
        // as a URI instead.
        return UniFile.fromUri(StartApp.ctx, Uri.parse(getStrEzDef("download_folder", defaultDownloadDir)));
    }

    /**
     * Where a download of link for name is saved: "name_file.ext" in the download folder, inside a
     * folder for name while split_by_username is on. A plain folder is created when missing.
     */
    public static UniFile getFile(String link, String name) {
        // Only the link's last path segment is kept. A link whose path ends in pic.jpg, with name
        // alice, gives alice_pic.jpg, and any query string is dropped.
        String fileName = name + "_" + Uri.parse(link).getLastPathSegment();
        // An absent split_by_username counts as on.
        boolean split = getBoolTrueEz("split_by_username");
        UniFile folder = getDownloadFolder();
        // For a document tree, the child document id is built by appending segments, and nothing
        // is created. A folder id X gives X/alice/alice_pic.jpg when split is on. moveFile is what
        // creates the user folder on this branch.
        if (DocumentFile.isDocumentUri(StartApp.ctx, folder.getUri())) {
            String folderId = DocumentsContract.getDocumentId(folder.getUri()) + (split ? "/" + name : "");
            return UniFile.fromUri(StartApp.ctx, DocumentsContract.buildDocumentUriUsingTree(folder.getUri(), folderId + "/" + fileName));
        }
        File dir = split ? new File(folder.getFilePath(), name) : new File(folder.getFilePath());
        // The result is ignored; when the folder cannot be made, the failure shows up only when
        // the file is written.
        dir.mkdirs();
        return UniFile.fromFile(new File(dir, fileName));
    }

    /** Moves a finished file from the cache into the document download folder, as getFile places it. */
    public static Uri moveFile(String path, String name) throws IOException {
        File source = new File(path);
        // Assumes the download folder is a document tree URI, the case in which getFile builds a
        // document URI.
        DocumentFile dir = DocumentFile.fromTreeUri(StartApp.ctx, getDownloadFolder().getUri());
        if (getBoolTrueEz("split_by_username")) {
            // Reuses an existing user folder so repeated moves do not create a second one of the
            // same name.
            DocumentFile userDir = dir.findFile(name);
            dir = userDir != null ? userDir : dir.createDirectory(name);
        }
        // Every moved file is created as video/mp4 under its cache file name. The provider chooses
        // what happens if that name already exists.
        Uri dest = dir.createFile("video/mp4", source.getName()).getUri();
        // Both streams close before the delete. If the copy throws, the delete is skipped and the
        // cache file stays.
        try (InputStream in = new FileInputStream(source);
             OutputStream out = StartApp.ctx.getContentResolver().openOutputStream(dest)) {
            copy(in, out);
        }
        source.delete();
        return dest;
    }

    /**
     * A fixed server address, or the same path on the server that the instamod.server setting
     * names (e.g. http://127.0.0.1:8099) when it is set.
     */
    public static String serverUrl(String address) {
        // The property is read on every call, so setting or clearing it reroutes later requests at
        // once.
        String server = System.getProperty("instamod.server");
        if (server == null || server.isEmpty()) return address;
        try {
            // Trailing slashes are stripped from the setting, and only the address's path and
            // query are kept; its own host and port are discarded. A setting S/ with an address
            // whose path and query are /api/v1/x/?q=1 gives S/api/v1/x/?q=1.
            return server.replaceAll("/+$", "") + new URL(address).getFile();
        } catch (MalformedURLException e) {
            return address;
        }
    }

    /** Zooms a profile picture out of its ImageView and loads the HD picture over it. */
    public static void zoom(View view, User profile) {
        // view must be an ImageView or the cast throws. unwrap gives the viewer an Activity
        // context when the view sits inside wrappers.
        new ImageViewer(unwrap(view.getContext()), (ImageView) view,
                InstaDecoding.getHDLinkProfile(profile), InstaDecoding.getUsernameFromProfile(profile)).show();
    }

    /** The add-on's version, the integer resource version_mod. */
    public static int getIntVersion() {
        return StartApp.ctx.getResources().getInteger(getResId("version_mod", "integer"));
    }

    public static void Thanks(Activity activity) {
        IGDialogMaker dialog = new IGDialogMaker(activity);
        dialog.setTitle(getStringEz("thanks_title"));
        dialog.setMessage(getStringEz("thanks_text"));
        dialog.setPositiveButton(getStringEz("close"), null);
        dialog.getDialog().show();
    }

    public static String getLanguage() {
        // Only the language code, such as "en", without the country.
        return Locale.getDefault().getLanguage();
    }

    public static String convertStreamToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The try closes the caller's stream as well. Bytes are buffered whole and decoded as
        // UTF-8 only at the end, so multibyte characters split across reads stay intact.
        try (InputStream source = in) {
            copy(source, out);
        }
        return out.toString("UTF-8");
    }

    /**
     * Ends when read returns -1. It neither closes nor flushes either stream; callers own both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
    }
}
