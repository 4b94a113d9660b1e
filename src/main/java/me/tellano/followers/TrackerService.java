/*
 * IntentService that, each time the alarm fires, fetches the current followers for every stored
 * snapshot and reports accounts missing from the new list as unfollowers. onHandleIntent starts
 * one paged request chain per account. Each SyncCallback passes the pages gathered so far to the
 * next page's callback, and after the last page processFollowers diffs the result against the
 * snapshot and saves the new snapshot and unfollowers. A ChangedTask per unfollower loads a
 * picture and posts a notification. requestSize counts accounts still in progress, and checkToStop
 * leaves the foreground state once it reaches zero.
 */
package me.tellano.followers;

import app.ApiCallback;
import app.ApiError;
import app.FollowersResponse;
import app.feed.shimmer.User;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import me.tellano.main.InstaXtreme;
import me.tellano.notification.NotificationHelper;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TrackerService extends IntentService {

    /**
     * Request code Tracker uses for this service's PendingIntent.
     */
    public static int SERVICE_ID = 1333;
    private static String followersChannel = "me.tellano.InstaXtreme.FOLLOWERS";
    /**
     * Default-importance builder shared by every unfollower notification; mBuilderBack below
     * builds the low-importance foreground one.
     */
    NotificationCompat.Builder mBuilder;
    NotificationCompat.Builder mBuilderBack;
    private NotificationManagerCompat notificationManagerCompat;
    private Tracker tracker = Tracker.getInstance();
    /**
     * incrementAndGet makes the first per-unfollower id 3, which stays clear of foregroundId 1 and
     * groupId 2. It is shared by every run, so a later run does not replace earlier notifications.
     */
    private static AtomicInteger notificationId = new AtomicInteger(2);
    public static String unfollowingsFilename = "unfollowings.js";
    /**
     * Accounts whose sync has not finished; set in onHandleIntent and lowered by checkToStop.
     */
    private int requestSize = 0;

    /**
     * Fixed ids, so the foreground notification and the group summary each replace their own
     * earlier copy.
     */
    private static int foregroundId = 1;
    private static int groupId = 2;

    /**
     * Bound to the main looper so fragment updates run on the UI thread.
     */
    private Handler mHandler;

    public TrackerService() {
        super("Tracker Service");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mHandler = new Handler(getMainLooper());
        notificationManagerCompat = NotificationManagerCompat.from(this);

        mBuilder = NotificationHelper.getNotificationBuilder(followersChannel, "Unfollowings tracker", NotificationManager.IMPORTANCE_DEFAULT);
        mBuilderBack = NotificationHelper.getNotificationBuilder(Tracker.followersChannelId, "Unfollowings Tracker(Background)",
                NotificationManager.IMPORTANCE_LOW);

        //Run in the foreground while followers are checked
        startForeground(foregroundId, makeForegroundNotification());

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        LinkedHashMap<String,JSONObject> followersLists = tracker.getAllFollowersLists();
        if(followersLists != null && !followersLists.isEmpty()){

            // Set before any request starts, so a callback that finishes early does not see the
            // count reach zero before the other accounts have started.
            requestSize = followersLists.size();

            for(String id : followersLists.keySet()){
                try{
                    // If the session request throws, falls back to the sessionless HTTP fetch. If
                    // that also fails, the account counts as finished.
                    Tracker.startFollowersTask(id, new SyncCallback(id, followersLists.get(id), null), null);
                }catch (RuntimeException e){
                    try {
                        syncWithoutSession(id, followersLists.get(id));
                    }catch (Exception e1){
                        e1.printStackTrace();
                        checkToStop();
                    }
                }

            }

        }
    }

    /**
     * Fetches every page over HTTP before diffing, replacing the page-by-page callbacks.
     */
    private void syncWithoutSession(String id, JSONObject followersList)throws Exception{
        JSONArray followers = Tracker.getFollowersWithoutSession(this, id);
        processFollowers(id, followersList, followers);
    }

    /**
     * At zero, posts a summary refresh to the UI thread and removes the foreground notification.
     */
    private void checkToStop(){
        requestSize--;

        if(requestSize <=0){

           if(Tracker.fragment!=null){
               mHandler.post(new Runnable() {
                   @Override
                   public void run() {
                       Tracker.fragment.updateListSummary();
                   }
               });
           }

            // The ongoing foreground notification is removed with the foreground state.
            notificationManagerCompat.cancel(foregroundId);
            stopForeground(true);
        }
    }

    /**
     * Ongoing and not auto-cancelled, so it stays visible while the check runs.
     */
    private Notification makeForegroundNotification(){
        mBuilderBack.setContentTitle(InstaXtreme.getStringEz("followers_tracker"))
                .setContentText("Checking followers...")
                .setAutoCancel(false)
                .setOngoing(true)
                .setSmallIcon(InstaXtreme.getDrawableIdEz("instagram_app_instagram_outline_24"));
        return mBuilderBack.build();
    }

    /**
     * Reposts the group summary under groupId, then the unfollower's notification under a fresh
     * id. Tapping it opens a page for that username.
     */
    private void makeNotification(String username, Bitmap profilePic){

        NotificationCompat.Builder summaryBuilder = NotificationHelper.getNotificationBuilder(followersChannel,
                "Unfollowings tracker", NotificationManager.IMPORTANCE_DEFAULT);

        summaryBuilder.setContentTitle(InstaXtreme.getStringEz("followers_tracker"))
                .setGroupSummary(true)
                .setGroup(followersChannel)
                .setSmallIcon(InstaXtreme.getDrawableIdEz("instagram_app_instagram_outline_24"))
                .setAutoCancel(true);

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dalnera.com/"+username));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, 0);

        mBuilder.setContentTitle(InstaXtreme.getStringEz("followers_tracker"))
                .setContentText(String.format(InstaXtreme.getStringEz("you_were_unfollowed"), username))
                .setLargeIcon(profilePic)
                .setSmallIcon(InstaXtreme.getDrawableIdEz("instagram_app_instagram_outline_24"))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setGroup(followersChannel);

        notificationManagerCompat.notify(groupId, summaryBuilder.build());
        // mBuilder is shared, so each notification is built right after its fields are set for
        // this username.
        notificationManagerCompat.notify(notificationId.incrementAndGet(), mBuilder.build());

    }

    private void processFollowers(String id, JSONObject followersList, List resultFollowersList){
        // Returns when there is no stored snapshot to compare with; the account counts as finished.
        if(followersList == null){
            checkToStop();
            return;
        }

        // A null or empty result ends the account without writing, so an empty fetch never marks
        // every stored follower as an unfollower.
        if(resultFollowersList == null || resultFollowersList.isEmpty()){

            checkToStop();

            return;
        }

        // The new snapshot, keyed by follower id, with the same detail fields as the stored one.
        JSONObject newFollowersList = new JSONObject();
        Set<String> oldFollowerIds = followersList.keySet();
        ArrayList<String> followersId = new ArrayList<>();

        // Items are User objects from session responses or raw JSON from the sessionless fetch.
        // Both are stored in the same detail shape.
        for(Object obj : resultFollowersList){
            if(obj instanceof User){
                User follower = (User) obj;
                followersId.add(follower.getId());

                JSONObject followerDetails = new JSONObject();

                followerDetails.put("fullname", follower.getFullName());
                followerDetails.put("username", follower.getUsername());
                followerDetails.put("profile_pic_url", follower.getProfilePicUrl());
                followerDetails.put("follow_status",follower.followStatus.toString());

                newFollowersList.put(follower.getId(), followerDetails);

            }else {
                JSONFollowersHelper follower = new JSONFollowersHelper(obj);
                followersId.add(follower.getUserId());

                JSONObject followerDetails = new JSONObject();

                followerDetails.put("fullname", follower.getFullName());
                followerDetails.put("username", follower.getUsername());
                followerDetails.put("profile_pic_url", follower.getProfilePicURL());
                followerDetails.put("follow_status", follower.getFollowStatus());

                newFollowersList.put(follower.getUserId(), followerDetails);

            }
        }

        ArrayList<String> unfollowersList = new ArrayList<>();

        // Stored ids absent from the fetched list are unfollowers. E.g. stored {1,2,3} and fetched
        // {2,3,4} give unfollower 1, while 4 only joins the new snapshot.
        for (String followerId : oldFollowerIds) {
            if (!followersId.contains(followerId)) {
                unfollowersList.add(followerId);
            }
        }

        if(!unfollowersList.isEmpty()){

            JSONArray unfollowersArray = new JSONArray();

            for(String follower : unfollowersList){
                // Details come from the old snapshot, since the unfollower is absent from the
                // fetched list.
                JSONFollowersHelper holder = new JSONFollowersHelper(followersList.get(follower));
                String username = holder.getUsername();
                String picUrl = holder.getProfilePicURL();

                JSONObject unfollowersDetails = new JSONObject();

                unfollowersDetails.put("pk", follower);
                unfollowersDetails.put("username", holder.getUsername());
                unfollowersDetails.put("fullname", holder.getFullName());
                unfollowersDetails.put("profile_pic_url", holder.getProfilePicURL());
                unfollowersDetails.put("follow_status", holder.getFollowStatus());

                unfollowersArray.add(unfollowersDetails);

                new ChangedTask(username, picUrl).execute();
            }

            // Written only when unfollowers were found, so otherwise the previous unfollowers file
            // stays as it was.
            Tracker.saveUnfollowingsListFromObject(id, unfollowersArray);
        }

        // Saved after every diff, so the next run compares against this list.
        Tracker.saveListFromObject(id, newFollowersList);

        checkToStop();
    }

    /**
     * Carries the account id, the stored snapshot and the followers gathered so far. Each page
     * creates a new callback that holds the growing list.
     */
    private class SyncCallback extends ApiCallback{
        private List resultFollowersList;
        private String id;
        private JSONObject followersList;

        SyncCallback(String id,JSONObject followersList, List resultFollowersList){
            this.resultFollowersList = resultFollowersList;
            this.id = id;
            this.followersList = followersList;
        }

        @Override
        public void onSuccess(Object resp) {
            super.onSuccess(resp);
            FollowersResponse response = (FollowersResponse) resp;

            // The first page adopts the response's list; later pages are appended to it.
            if(this.resultFollowersList == null) this.resultFollowersList = response.getUsers();
            else this.resultFollowersList.addAll(response.getUsers());

            // Continues only when there is a next page with a non-empty cursor; otherwise the
            // gathered list is diffed.
            if(response.hasNextPage() && !response.getNextMaxId().isEmpty()) {

                try{
                    Tracker.startFollowersTask(id, new SyncCallback(id, followersList, this.resultFollowersList), response.getNextMaxId());
                }catch (RuntimeException e){
                    try{
                        // The fallback fetches every page again over HTTP, leaving aside the pages
                        // gathered so far.
                        syncWithoutSession(id, followersList);
                    }catch (Exception e1){
                        e1.printStackTrace();
                        checkToStop();
                    }
                }

            } else {
                processFollowers(id, followersList, this.resultFollowersList);
            }

        }

        @Override
        public void onFail(ApiError error) {
            super.onFail(error);
            // Shows the error as a toast only when it has an exception with a message; the
            // snapshot stays as it was, and the account counts as finished.
            if(error.exception!=null && error.exception.getLocalizedMessage()!=null && !error.exception.getLocalizedMessage().isEmpty()){
                error.exception.printStackTrace();
                Toast.makeText(TrackerService.this, error.exception.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
            checkToStop();
        }
    }

    /**
     * Downloads an unfollower's profile picture off the main thread and posts the notification
     * once it returns.
     */
    private class ChangedTask extends AsyncTask<String,Boolean,Boolean> {
        private String username;
        private String link;
        private Bitmap profilePic;

        ChangedTask(String username, String link){
            this.username = username;
            this.link = link;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try{
                URL profileUrl = new URL(link);
                URLConnection profileConn = profileUrl.openConnection();
                profileConn.connect();

                try(InputStream in = profileConn.getInputStream()){
                    profilePic = BitmapFactory.decodeStream(in);
                }
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean pictureLoaded) {

            // A failed download posts no notification for this unfollower, though it is still
            // saved in the unfollowers file.
            if(pictureLoaded){
                makeNotification(username, profilePic);
            }

        }
    }
}
