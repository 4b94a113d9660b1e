/*
 * Gathers one account's followers page by page into a single JSON object keyed by each follower's
 * id, then saves it. Each page's onSuccess adds its users to that object. While the response
 * reports another page with a non-empty next max id, it hands the same growing object to a fresh
 * callback for the next request through Tracker.startFollowersTask. The last page saves the whole
 * object under the account id and cancels the followers notification. A failed request only shows
 * its exception message as a toast, when there is one.
 */
package me.tellano.followers;

import app.ApiCallback;
import app.ApiError;
import app.FollowersResponse;
import app.feed.shimmer.User;

import android.util.Log;
import android.widget.Toast;

import java.util.List;

import me.tellano.main.StartApp;

import org.json.simple.JSONObject;

public class FollowersCallback extends ApiCallback {

    private String id;
    private Tracker tracker;
    private JSONObject followersList;

    FollowersCallback(String id, Tracker tracker, JSONObject followersList) {
        this.id = id;
        this.tracker = tracker;
        this.followersList = followersList;
    }

    @Override
    public void onSuccess(Object result) {
        super.onSuccess(result);
        FollowersResponse followersResult = (FollowersResponse) result;
        List followersListResult = followersResult.getUsers();

        // A null object starts a new list; callbacks for later pages receive the one built so far.
        if (this.followersList == null)
            this.followersList = new JSONObject();

        for (Object object : followersListResult) {
            User follower = (User) object;
            JSONObject followerJSON = new JSONObject();
            followerJSON.put("fullname", follower.getFullName());
            followerJSON.put("username", follower.getUsername());
            followerJSON.put("profile_pic_url", follower.getProfilePicUrl());
            Log.d("instaxtreme", "follow status: " + follower.followStatus);
            followerJSON.put("follow_status", follower.followStatus.toString());
            // Entries are keyed by id, so a follower returned on two pages is stored once and the
            // later entry wins.
            this.followersList.put(follower.getId(), followerJSON);
        }

        if (followersResult.hasNextPage() && !followersResult.getNextMaxId().isEmpty())
            Tracker.startFollowersTask(id, new FollowersCallback(id, tracker, followersList), followersResult.getNextMaxId());
        else {
            Tracker.saveListFromObject(id, this.followersList);
            tracker.notificationManagerCompat.cancel(Tracker.FOLLOWERS_NOTIF_ID);
        }
    }

    @Override
    public void onFail(ApiError error) {
        super.onFail(error);
        if (error.exception != null && error.exception.getLocalizedMessage() != null && !error.exception.getLocalizedMessage().isEmpty())
            Toast.makeText(StartApp.ctx, error.exception.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
    }

}
