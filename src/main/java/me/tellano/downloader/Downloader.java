/*
 * Runs queued media downloads one at a time on the IntentService worker thread, while a foreground
 * notification shows progress and offers a cancel action. onStartCommand runs on the main thread
 * and either counts a new request or, for STOP_ACTION, sets the shared isCancelled flag.
 * onHandleIntent then takes each DownloadRequest and hands it to downloadFile, which streams the
 * link into a document tree or into a plain file path. Both paths end in finishDownload, which
 * posts a completion notification or toast, or deletes the file through onCancelled once
 * cancelled. queueSize and numberOfTasks together drive the progress bar.
 */
package me.tellano.downloader;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.documentfile.provider.DocumentFile;

import com.hippo.unifile.UniFile;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import me.tellano.main.InstaXtreme;
import me.tellano.notification.NotificationHelper;

public class Downloader extends IntentService {

    /**
     * Built once in makeForegroundNotif during onCreate and reused by updateProgress, so each
     * progress update keeps the title, icon and cancel action.
     */
    private NotificationCompat.Builder foregroundBuilder;
    private NotificationManagerCompat notificationManagerCompat;
    private Handler mHandler;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread during the copy
     * loops, hence volatile. Only onCreate clears it, so after a stop every request still queued
     * in this instance is skipped.
     */
    private volatile boolean isCancelled;
    /**
     * Also serves as the group key that bundles completion notifications under the summary posted
     * with id 2.
     */
    private String channelId = "me.tellano.InstaXtreme.DOWNLOAD";
    /**
     * Shared by startForeground, updateProgress and both cancel calls, so they all act on the same
     * progress notification.
     */
    private static int foregroundId = 1;
    /**
     * Starts at 3 so that numberOfTasks - 3 is the number of finished downloads, and per-download
     * notification ids start at 3, above the foreground id 1 and the group summary id 2.
     */
    private int numberOfTasks = 3;
    /**
     * Counts the non-stop start commands received and is the denominator of the progress text.
     */
    private int queueSize = 0;
    public static String STOP_ACTION = "me.tellano.downloader.STOP";
    private long firstToastTime = 0;

    public Downloader() {
        super("Download Service");
    }
    

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManagerCompat = NotificationManagerCompat.from(this);
        // Called in onCreate so the service is in the foreground before any intent is handled; the
        // cancel action starts it through getForegroundService on O and later.
        startForeground(foregroundId, makeForegroundNotif());
        // Bound to the main looper so the worker thread can show toasts through it.
        mHandler = new Handler(getMainLooper());
        isCancelled = false;
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // The stop intent still goes to super.onStartCommand, so it is also queued for
        // onHandleIntent, which ignores it.
        if (intent != null && STOP_ACTION.equals(intent.getAction()))  {
            notificationManagerCompat.cancel(foregroundId);
            isCancelled = true;

        } else  {
            // Show the start toast at most once every two seconds
            if (firstToastTime == 0 || System.currentTimeMillis() - firstToastTime >= 2000) {
                firstToastTime = System.currentTimeMillis();
                Toast.makeText(this,InstaXtreme.getStringEz("down_start"), Toast.LENGTH_SHORT).show();
            }
            // For example, three requests sent before any finishes give queueSize 3 and the text
            // "0/3".
            queueSize++;
        }

        updateProgress();

        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);

    }

    private void updateProgress() {
        // Subtracting the offset of 3 turns numberOfTasks into a finished count: numberOfTasks 5
        // with queueSize 4 shows a bar at 2 of 4 and the text "2/4".
        foregroundBuilder.setProgress(queueSize, numberOfTasks - 3, false).setContentText((numberOfTasks - 3) + "/" + queueSize);
        notificationManagerCompat.notify(foregroundId, foregroundBuilder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        notificationManagerCompat.cancel(foregroundId);
        // The ongoing progress notification goes with the service.
        stopForeground(true);

    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Once cancelled, the remaining queued requests are dropped without changing either
        // counter.
        if (!isCancelled) {
            if (intent != null && intent.getExtras() != null) {
                if (!STOP_ACTION.equals(intent.getAction())) {
                    // The request is expected as a Serializable extra under the key "request".
                    DownloadRequest request = (DownloadRequest) intent.getExtras().getSerializable("request");
                    if (request != null) {
                        downloadFile(request);
                        // Incremented after downloadFile returns, whether the download succeeded
                        // or failed. finishDownload therefore sees the old value, so the first
                        // completion notification uses id 3.
                        numberOfTasks++;
                        updateProgress();
                    }
                }
            }
        }
    }
    private Notification makeForegroundNotif() {
        foregroundBuilder = NotificationHelper.getNotificationBuilder(channelId, "Downloads", NotificationManagerCompat.IMPORTANCE_LOW);

        // An explicit intent back to this service, which onStartCommand recognises by its action.
        Intent i = new Intent(STOP_ACTION);
        i.setClass(this, Downloader.class);

        PendingIntent p;
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code, so
        // each onCreate gets a fresh cancel action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            p = PendingIntent.getForegroundService(this, 12345, i, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            p = PendingIntent.getService(this, 12345, i, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        NotificationCompat.Action act = new NotificationCompat.Action.Builder(0, InstaXtreme.getStringEz("cancel"  ), p).build();

        foregroundBuilder
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(InstaXtreme.getStringEz("downloading"))
                .setAutoCancel(false)
                .setOngoing(true)
                .addAction(act);
        return foregroundBuilder.build();
    }
    /**
     * An auto-cancelling group summary, reposted under id 2 before each completion notification so
     * the completions stay bundled.
     */
    private Notification makeGroupNotif() {
        NotificationCompat.Builder mBuilder = NotificationHelper.getNotificationBuilder(channelId, "Downloads", NotificationManagerCompat.IMPORTANCE_LOW);


        mBuilder
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(InstaXtreme.getStringEz("download_complete"))
                .setGroupSummary(true)
                .setGroup(channelId)
                .setAutoCancel(true)
                .setOngoing(false);

        return mBuilder.build();
    }

    private void downloadFile(DownloadRequest request) {
        URL url;
        String link = request.link;
        String username = request.username;

        String filename;

        try {
            // Connecting first means a malformed link or unreachable host ends here before any
            // folder or file is created. finishDownload(null) then does nothing beyond the
            // onCancelled(null) no-op.
            url = new URL(link);
            url.openConnection().connect();
            // Only the name of the returned file is used; the folder comes from the
            // download_folder preference below.
            filename = InstaXtreme.getFile(link, username).getName();

        }catch (Exception e) {
            e.printStackTrace();
            finishDownload(null);
            return;
        }

        String format = MimeTypeMap.getFileExtensionFromUrl(link);

        // An m4a extension sends the file into a "voice" subfolder on both paths.
        boolean isVoiceMedia = format.equals("m4a");

        UniFile downloadFolder = UniFile.fromUri(this, Uri.parse(InstaXtreme.getStrEzDef("download_folder", InstaXtreme.defaultDownloadDir)));


        // Document URIs go through the DocumentFile branch, other URIs through java.io.File. A
        // cancelled request with a document URI falls into the else branch, where the isCancelled
        // check also stops it, so nothing is written.
        if (DocumentFile.isDocumentUri(this, downloadFolder.getUri()) && !isCancelled)  {

            DocumentFile destDir = DocumentFile.fromTreeUri(this, downloadFolder.getUri());

            if (InstaXtreme.getBoolTrueEz("split_by_username")) {
                // An existing entry named after the user is reused, otherwise a directory is
                // created.
                if (destDir.findFile(username) == null || !destDir.findFile(username).exists()) {

                    destDir = destDir.createDirectory(username);
                }else{
                    destDir = destDir.findFile(username);
                }

            }
            // When both options apply the voice folder nests under the user folder, for example
            // tree/alice/voice/clip.m4a.
            if (isVoiceMedia) {
                if (destDir.findFile("voice") == null || !destDir.findFile("voice").exists()) {
                    destDir = destDir.createDirectory("voice");
                }else{
                    destDir = destDir.findFile("voice");
                }
            }



            // The MIME type is looked up from the link's extension so the provider can create a
            // document of the matching type.
            DocumentFile destFile = destDir.createFile(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(link)), filename  );

            try (InputStream input = url.openStream();
                 OutputStream out = getContentResolver().openOutputStream(destFile.getUri())) {

                byte buf[] = new byte[1024];
                int len;
                // A cancel breaks out mid-copy; finishDownload then sees isCancelled and removes
                // the partial document through onCancelled.
                while((len = input.read(buf)) > 0) {
                    if (!isCancelled) {
                        out.write(buf, 0, len);
                    }else{
                        break;
                    }

                }
                finishDownload(destFile.getUri());

            } catch (Exception e) {
                e.printStackTrace();
                // A copy that broke off leaves no partial document behind.
                onCancelled(destFile != null ? destFile.getUri() : null);
                finishDownload(null);
            }
        }else{
            if (!isCancelled) {

                // With split_by_username the username is appended as a subfolder of the chosen
                // download folder.
                File destFolder = new File(downloadFolder.getFilePath(),
                        (InstaXtreme.getBoolTrueEz("split_by_username") ? username + "/" : ""));


                if (isVoiceMedia) {
                    File destFolderVoice = new File(destFolder, "voice");
                    if (!destFolderVoice.exists()){
                        // mkdirs also creates the username folder above voice when it is missing.
                        destFolderVoice.mkdirs();
                    }
                    destFolder = destFolderVoice;
                }


                File dest = new File(destFolder, filename);
                // Becomes true only once both streams are open, so the catch block can tell a
                // failed copy from a failed open.
                boolean copying = false;

                try (InputStream input = url.openStream();
                     OutputStream out = new FileOutputStream(dest)) {
                    copying = true;

                    byte buf[] = new byte[1024];
                    int len;
                    while ((len = input.read(buf)) > 0) {
                        if (!isCancelled) {
                            out.write(buf, 0, len);
                        } else {
                            break;
                        }

                    }
                    finishDownload(Uri.fromFile(dest));

                } catch (Exception e) {
                    e.printStackTrace();
                    // A copy that broke off leaves no partial file behind. A link that failed
                    // before the file was opened leaves an earlier file of that name alone.
                    if (copying) {
                        onCancelled(Uri.fromFile(dest));
                    }
                    finishDownload(null);
                }
            }
        }

    }

    /**
     * Deletes the file, then deletes its parent only if the parent is now empty, such as a
     * username or voice folder created for this download. The chosen download folder itself stays.
     */
    private void onCancelled(Uri downloadedFile) {
        // clean file, don't make it stuck showing as a download
        if (downloadedFile != null) {
            if (DocumentFile.isDocumentUri(this, downloadedFile)) {
                DocumentFile tmpFile = DocumentFile.fromSingleUri(this, downloadedFile);
                if (tmpFile != null && tmpFile.exists()) {

                    // The parent is fetched before the delete, because afterwards the child can no
                    // longer be resolved.
                    DocumentFile parentDir = tmpFile.getParentFile();

                    tmpFile.delete();

                    if (parentDir != null) {
                        if (parentDir.exists() && parentDir.isDirectory()) {
                            DocumentFile[] files = parentDir.listFiles();
                            if (files.length == 0) {
                                parentDir.delete();
                            }
                        }
                    }

                }
            }else{
                File tmpFile = new File(downloadedFile.getPath());
                if (tmpFile.exists()) {

                    tmpFile.delete();

                    // Rescanning after the delete lets the media store drop its entry for the
                    // removed file.
                    scanFile(downloadedFile);

                    File parentDir = tmpFile.getParentFile();
                    // Compared against the configured download folder so an empty top folder is
                    // kept, while an emptied username or voice folder is removed.
                    File downloadDir = new File(InstaXtreme.getDownloadFolder().getFilePath());
                    if (parentDir.exists() && parentDir.list().length == 0 && !parentDir.equals(downloadDir)) {
                        parentDir.delete();
                    }
                }
            }
        }
    }

    private void finishDownload(Uri dest) {
        // A cancel at any point, including after a full copy, turns the result into a deletion; a
        // null dest is ignored by onCancelled.
        if (isCancelled) {
            onCancelled(dest);
        }else{
            if (dest != null) {
                NotificationCompat.Builder mBuilder = NotificationHelper.getNotificationBuilder(channelId, "Downloads", NotificationManagerCompat.IMPORTANCE_LOW);


                // Only file URIs are scanned so media apps pick them up; documents written through
                // the tree are left to their provider.
                if (dest.toString().startsWith("file:/")) {
                    scanFile(dest);
                }

                final UniFile destFin = UniFile.fromUri(this, dest);

                if (InstaXtreme.getBoolEz("notifs_on")) {
                    try {
                        // A file URI is wrapped in a content URI from FileProvider, with the
                        // authority taken from the package name by replacing ".android" with
                        // ".fileprovider". A document URI is passed through unchanged.
                        Intent intent = new Intent(Intent.ACTION_VIEW, dest.toString().startsWith("file:/") ?
                                FileProvider.getUriForFile(this, getPackageName().replace(".android", ".fileprovider"),
                                                new File(destFin.getFilePath())
                                        ) : dest
                        );

                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Using numberOfTasks as the request code keeps each completion's intent
                        // distinct, so a new one does not overwrite the intents of earlier
                        // notifications.
                        PendingIntent p = PendingIntent.getActivity(this, numberOfTasks, intent, 0);

                        mBuilder
                                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                .setContentTitle(InstaXtreme.getStringEz("download_complete"))
                                .setContentText(destFin.getName())
                                .setGroup(channelId)
                                .setAutoCancel(true)
                                .setOngoing(false)
                                .setContentIntent(p);
                        // Each child uses numberOfTasks as its id, counting 3, 4 and up, so ids
                        // never collide with the progress (1) or summary (2) notifications.
                        notificationManagerCompat.notify(2, makeGroupNotif());
                        notificationManagerCompat.notify(numberOfTasks, mBuilder.build());

                    } catch (Exception e) {
                        e.printStackTrace();
                        mBuilder
                                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                .setContentTitle(InstaXtreme.getStringEz("download_complete"))
                                .setContentText(destFin.getName())
                                .setGroup(channelId)
                                .setAutoCancel(true)
                                .setOngoing(false);
                        notificationManagerCompat.notify(2, makeGroupNotif());
                        notificationManagerCompat.notify(numberOfTasks, mBuilder.build());
                    }
                }else{
                    // With notifications off, a toast carrying the saved path is posted to the
                    // main thread through mHandler.
                    mHandler.post(new Runnable() {
                        public void run() {
                            InstaXtreme.MakeText(InstaXtreme.getStringEz("downloaded_media_toast") + destFin.getFilePath());
                        }
                    });
                }
            }
        }
    }
    private void scanFile(Uri destination) {

        // The broadcast asks the media scanner to index, or on deletion to forget, the file at
        // this URI.
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanFileIntent.setData(destination);
        sendBroadcast(scanFileIntent);
    }
}
