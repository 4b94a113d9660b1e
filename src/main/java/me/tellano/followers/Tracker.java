/*
 * Keeps a JSON follower snapshot for each account under a folder on external storage, and
 * schedules the background service that compares those snapshots with fresh follower lists. init
 * reads the stored account map from default preferences and starts a paged followers request for
 * each account, handing its pages to a FollowersCallback. startService and stopService build the
 * same PendingIntent, so stop cancels the alarm that start set. The service reads snapshots
 * through getAllFollowersLists and fetches followers with startFollowersTask, or with the paged
 * HTTP loop in getFollowersWithoutSession when that throws. It writes its results back through the
 * two static save methods.
 */
package me.tellano.followers;

import app.ApiCallback;
import app.ApiExecutor;
import app.ApiRequest;
import app.RequestFactory;
import app.SessionManager;
import app.UserSession;

import X.UserAgentHelper;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;

import me.tellano.main.IXPreferenceFragment;
import me.tellano.main.InstaXtreme;
import me.tellano.main.StartApp;
import me.tellano.notification.NotificationHelper;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Tracker {

    /**
     * Id of the sync notification that saveFollowersList posts, so a later sync replaces the
     * earlier one.
     */
    static final int FOLLOWERS_NOTIF_ID = 2567;
    public static String followersChannelId = "me.tellano.InstaXtreme.FOLLOWERS_BACKGROUND";

    /**
     * Holds "followers_interval", read by startService, and "followers_last_update", written after
     * each snapshot save. StartApp.ctx must already be set when this class loads.
     */
    private static SharedPreferences mSharedPreferences = StartApp.ctx.getSharedPreferences("com.instamod", Context.MODE_PRIVATE);

    /**
     * Each account's files live here as id + "_" + a fixed suffix, e.g. "123_followersList.js" for
     * the snapshot and "123_unfollowings.js" for the unfollowers.
     */
    public static File listFolder = new File(Environment.getExternalStorageDirectory(), "InstaXtreme/.followers_tracker");
    public static String listFilename = "followersList.js";

    /**
     * Settings screen to refresh or toast on. It may be null, and every use here checks for that
     * first.
     */
    public static IXPreferenceFragment fragment;

    private static Tracker tracker;

    /**
     * Creates the single shared instance on the first call; TrackerService also gets its instance
     * from here.
     */
    public static Tracker getInstance() {
        if (tracker == null) tracker = new Tracker();
        return tracker;
    }

    /**
     * Each array entry must hold a "user_info" object with an "id". A stored value that is not a
     * JSON array fails the cast, and init catches that.
     */
    public static JSONArray getUserArray() throws Exception{
        String userInfo = PreferenceManager.getDefaultSharedPreferences(StartApp.ctx).getString("user_access_map", null);
        return (JSONArray) new JSONParser().parse(userInfo);
    }

    /**
     * A failure on any account, such as a missing or malformed map, is logged and skips the
     * remaining accounts and the toast.
     */
    public void init(){
        try{
            JSONArray userArray = getUserArray();
            for(Object obj : userArray) {
                // String.valueOf turns a numeric or string id into the text used in file names.
                String id = String.valueOf(((JSONObject)((JSONObject)obj).get("user_info")).get("id"));
                saveFollowersList(id);
            }
            if(fragment!=null){
                Toast.makeText(fragment.getActivity(), InstaXtreme.getStringEz("followers_lists_updated"), Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.e("instaxtreme", "tracker init error = "+e.getLocalizedMessage());
        }
    }

    public void startService(){
        // Interval in milliseconds, defaulting to fifteen minutes when the user never chose one.
        long interval = mSharedPreferences.getLong("followers_interval", AlarmManager.INTERVAL_FIFTEEN_MINUTES);
        AlarmManager alarm = (AlarmManager) StartApp.ctx.getSystemService(Context.ALARM_SERVICE);
        // The first trigger is the current time, so a check runs right away and then repeats;
        // RTC_WAKEUP wakes the device for it.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, getPendingIntent());
    }

    public void stopService(){
        AlarmManager alarm = (AlarmManager) StartApp.ctx.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(getPendingIntent());
    }

    /**
     * Uses the same context, request code and intent on every call, so the system returns a
     * matching PendingIntent and cancel in stopService finds the alarm from startService.
     */
    private PendingIntent getPendingIntent(){
        Intent intent = new Intent(StartApp.ctx, TrackerService.class);

        // From Android O on, the alarm must start a foreground service, which is why
        // TrackerService calls startForeground in onCreate.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            return PendingIntent.getForegroundService(StartApp.ctx, TrackerService.SERVICE_ID, intent, 0);
        }else{
            return PendingIntent.getService(StartApp.ctx, TrackerService.SERVICE_ID, intent, 0);
        }
    }

    /**
     * Returns null when the snapshot file is absent, and also when reading or parsing fails after
     * the error is logged and toasted.
     */
    private JSONObject getFollowersList(String id){
        File listFile = new File(listFolder, id+"_"+listFilename);
        if(listFile.exists()){
            JSONObject followersList = null;
            JSONParser jsonParser = new JSONParser();
            try(FileReader reader = new FileReader(listFile)){
                followersList = (JSONObject) jsonParser.parse(reader);
            }catch (Exception e){
                e.printStackTrace();
                Log.e("instaxtreme", e.toString());
                Toast.makeText(StartApp.ctx, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
            return followersList;
        }
        return null;
    }

    /**
     * Keys are account ids in file-listing order. Returns null when the folder is missing and an
     * empty map when no file matches. A value is null when that file could not be parsed.
     */
    LinkedHashMap<String, JSONObject> getAllFollowersLists(){
        LinkedHashMap<String, JSONObject> lists = new LinkedHashMap<>();
        if(listFolder.exists()){
            for(File f : listFolder.listFiles()){
                if(f.getName().endsWith(listFilename)){
                    // The id is the text before the first underscore, e.g. "123_followersList.js"
                    // gives "123".
                    String id = f.getName().split("_")[0];
                    lists.put(id, getFollowersList(id));
                }
            }
            Log.d("instaxtreme", "lists size: "+lists.size());
            return lists;
        }
        return null;
    }

    /**
     * Reads the account's stored unfollowers array. Returns null when the file is absent or cannot
     * be parsed.
     */
    public static JSONArray getUnfollowersList(String id){
        File listFile = new File(listFolder, id+"_"+TrackerService.unfollowingsFilename);
        if(listFile.exists()){
            JSONArray followersList = null;
            JSONParser jsonParser = new JSONParser();
            try(FileReader reader = new FileReader(listFile)){
                followersList = (JSONArray) jsonParser.parse(reader);
            }catch (Exception e){
                e.printStackTrace();
                Log.e("instaxtreme", e.toString());
                Toast.makeText(StartApp.ctx, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
            return followersList;
        }
        return null;
    }

    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(StartApp.ctx);
    /**
     * Low-importance builder, reused for every sync notification on the background channel.
     */
    private NotificationCompat.Builder mBuilder = NotificationHelper.getNotificationBuilder(followersChannelId,
            "Unfollowings Tracker(Background)", NotificationManager.IMPORTANCE_LOW);

    private void saveFollowersList(final String id){
        // Without storage permission, asks for it and retries the same id from the grant callback.
        // It returns so nothing is fetched that could not be written.
        if(InstaXtreme.hasNotStoragePermission()){
            InstaXtreme.check_Permission(new Runnable() {
                @Override
                public void run() {
                    saveFollowersList(id);
                }
            });
            return;
        }
        try{

            // The ongoing sync notification is posted before the request starts.
            mBuilder.setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOngoing(true)
                    .setContentTitle(InstaXtreme.getStringEz("followers_tracker_sync"))
                    .setAutoCancel(false);
            notificationManagerCompat.notify(FOLLOWERS_NOTIF_ID, mBuilder.build());

            // A null cursor asks for the first page; the callback gets this tracker and the
            // account id.
            startFollowersTask(id, new FollowersCallback(id, this, null), null);
        }catch (Exception e){
            e.printStackTrace();
            Log.e("instaxtreme", e.getLocalizedMessage());
            Toast.makeText(StartApp.ctx, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates the folder on demand and overwrites the account's snapshot. The update time and the
     * summary refresh happen only if the write does not throw.
     */
    static void saveListFromObject(String id, JSONObject followersList){
        if(!listFolder.exists()) listFolder.mkdirs();

        try(FileWriter fileWriter = new FileWriter(new File(listFolder, id+"_"+listFilename))){
            followersList.writeJSONString(fileWriter);

            mSharedPreferences.edit().putLong("followers_last_update", System.currentTimeMillis()).apply();
            if(fragment!=null) fragment.updateListSummary();
        }catch (Exception e){
            e.printStackTrace();
            Log.e("instaxtreme", e.getLocalizedMessage());
            Toast.makeText(StartApp.ctx, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Overwrites the file, so each call replaces the previous unfollowers list instead of adding
     * to it.
     */
    static void saveUnfollowingsListFromObject(String id, JSONArray unfollowingsList){
        if(!listFolder.exists()) listFolder.mkdirs();

        try(FileWriter fileWriter = new FileWriter(new File(listFolder, id+"_"+TrackerService.unfollowingsFilename))){
            unfollowingsList.writeJSONString(fileWriter);
        }catch (Exception e){
            e.printStackTrace();
            Log.e("instaxtreme", e.getLocalizedMessage());
            Toast.makeText(StartApp.ctx, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * maxId is the page cursor, null for the first page. A RuntimeException from here makes
     * TrackerService fall back to getFollowersWithoutSession.
     */
    static void startFollowersTask(String id, ApiCallback callback, String maxId)throws RuntimeException {
        UserSession session = SessionManager.getActiveSession();
        ApiRequest request = RequestFactory.createFollowersRequest(session,
                "friendships/"+id+"/followers/", null, null, maxId, null);
        request.callback = callback;
        ApiExecutor.execute(request);
    }

    private static URLConnection makeConnection(Context context, String id, String maxId) throws Exception{
        // A null cursor sends an empty max_id parameter, which requests the first page.
        URL url = new URL(InstaXtreme.serverUrl("https://i.dalnera.com/api/v1/friendships/"+id+"/followers/?max_id="+(maxId!=null?maxId:"")));
        URLConnection urlConnection = url.openConnection();
        urlConnection.setRequestProperty("User-Agent", UserAgentHelper.getUserAgent(context, "Instagram"));
        urlConnection.connect();
        return urlConnection;
    }

    /**
     * Fetches pages until "next_max_id" is missing, null or empty, adding each page's "users" to
     * one array. E.g. replies whose cursors are "a" and then "" take two requests. I/O and parse
     * errors reach the caller.
     */
    static JSONArray getFollowersWithoutSession(Context context, String id) throws Exception{
        JSONArray array = new JSONArray();
        String maxId = null;
        do{
            JSONObject object;
            try(InputStreamReader reader = new InputStreamReader( makeConnection(context, id, maxId).getInputStream())){
                object = (JSONObject) new JSONParser().parse(reader);
            }
            if(object.containsKey("users")){
                array.addAll((JSONArray) object.get("users"));
            }

            if(object.containsKey("next_max_id")&&object.get("next_max_id")!=null
                    && !((String)object.get("next_max_id")).isEmpty()){
                maxId = (String) object.get("next_max_id");
            }else{
                maxId = null;
            }

        }while (maxId!=null);
        return array;
    }

}
