/*
 * Binds stored unfollowing entries to rows, downloads their profile pictures in the background and
 * sends unfollow requests for them. Picture downloads and unfollow requests each run on their own
 * threads, with the counters picsQueueSize and queueSize limiting how many run at once; waiting
 * work sits in picsQueue and unfollowQueries and is started by picsNewSpace and newSpace as
 * running work finishes. Results, slot releases and every change to the entry list, picture cache,
 * queues and counters are posted to the main thread. A successful unfollow removes the entry,
 * shifts the cached pictures down, saves the list once no queued requests remain and updates the
 * view.
 */
package me.tellano.followers;

import X.CircleBitmapDrawable;
import X.CookieHelper;
import X.Session;
import X.UserAgentHelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import me.tellano.main.InstaXtreme;
import androidx.recyclerview.widget.RecyclerView;

import org.json.simple.JSONArray;

public class UnfollowingsAdapter extends RecyclerView.Adapter<UnfollowingsAdapter.ViewHolder> {

    /**
     * One row; tapping anywhere on it other than the button opens a web page built from the shown
     * username, through the context given at creation, with a new-task flag.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView profilePic;
        public TextView username;
        public TextView fullname;
        public Button unfollowButton;
        private Context context;

        ViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            itemView.setOnClickListener(this);
            profilePic = itemView.findViewById(InstaXtreme.getIdEz("profile_pic"));
            username = itemView.findViewById(InstaXtreme.getIdEz("username"));
            fullname = itemView.findViewById(InstaXtreme.getIdEz("fullname"));
            unfollowButton = itemView.findViewById(InstaXtreme.getIdEz("unfollow_button"));
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dalnera.com/" + username.getText()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Entries are read by position and removed on success, so later rows shift down; the array
     * object passed in is modified in place.
     */
    private JSONArray unfollowersList;
    /**
     * Decoded pictures keyed by row position; the keys must be shifted whenever an entry is
     * removed.
     */
    private SparseArray<Bitmap> profilePics = new SparseArray<>();
    private UnfollowingActivity activity;
    private Handler mHandler;
    /**
     * Unfollow runnables waiting for a slot, run in the order they were added.
     */
    private ArrayList<Runnable> unfollowQueries = new ArrayList<>();
    /**
     * Download threads not yet started, keyed by row position so each position is queued at most
     * once; keyAt(0) is the lowest queued position.
     */
    private SparseArray<Thread> picsQueue = new SparseArray<>();
    /**
     * Counts of unfollow requests and picture downloads treated as running; newSpace and
     * picsNewSpace decrement them.
     */
    private int queueSize, picsQueueSize;
    /** Frees an unfollow slot on the main thread, where the queue and its counter are kept. */
    private final Runnable newSpaceTask = new Runnable() {
        @Override
        public void run() {
            newSpace();
        }
    };
    private String userId;

    UnfollowingsAdapter(JSONArray unfollowersList, String userId, UnfollowingActivity activity) {
        // Bound to the activity's main looper, so posted results and slot releases run on the UI
        // thread.
        mHandler = new Handler(activity.getMainLooper());
        this.unfollowersList = unfollowersList;
        this.userId = userId;
        this.activity = activity;
    }

    @Override
    public UnfollowingsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(InstaXtreme.getLayoutEz("unfollowings_item"), parent, false);
        return new UnfollowingsAdapter.ViewHolder(view, activity);
    }

    @Override
    public void onBindViewHolder(UnfollowingsAdapter.ViewHolder holder, final int position) {
        // Final because the download thread reads the picture URL from this helper.
        final JSONFollowersHelper followersHelper = new JSONFollowersHelper(unfollowersList.get(position));
        if (profilePics.get(position) != null) {
            holder.profilePic.setImageDrawable(new CircleBitmapDrawable(profilePics.get(position)));
        } else {
            holder.profilePic.setImageDrawable(null);
            // A thread is built on every bind without a cached picture, but it is only started or
            // queued when no thread is already waiting for this position.
            final Thread request = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL profilePicUrl = new URL(followersHelper.getProfilePicURL());
                        URLConnection connection = profilePicUrl.openConnection();
                        connection.connect();
                        final Bitmap profilePic;
                        try (InputStream in = connection.getInputStream()) {
                            profilePic = BitmapFactory.decodeStream(in);
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The cache belongs to the UI thread. Rebinds every row so the new
                                // bitmap is taken from profilePics.
                                profilePics.put(position, profilePic);
                                notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Success and failure both free a slot, so queued downloads keep moving. The
                    // queue and its counter are kept on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            picsNewSpace();
                        }
                    });
                }
            });
            // Starting also happens when picsQueueSize is exactly 5, so six downloads can run at
            // once; a new thread for a position already waiting in picsQueue is dropped.
            if (picsQueueSize <= 5 && picsQueue.get(position) == null) {
                picsQueueSize++;
                request.start();
            } else if (picsQueue.get(position) == null) {
                picsQueue.put(position, request);
            }
        }
        holder.fullname.setText(followersHelper.getFullName());
        holder.username.setText(followersHelper.getUsername());
        // Only entries marked FollowStatusFollowing get an unfollow action. The others show a
        // disabled button with the dont_follow text; a reused row gets its button back.
        if ("FollowStatusFollowing".equals(followersHelper.getFollowStatus())) {
            holder.unfollowButton.setEnabled(true);
            holder.unfollowButton.setText(InstaXtreme.getStringEz("unfollow"));
            holder.unfollowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row's current position rather than the
                    // bind-time one, since removals shift rows.
                    unfollowUser(holder.getAdapterPosition());
                }
            });
        } else {
            holder.unfollowButton.setEnabled(false);
            holder.unfollowButton.setText(InstaXtreme.getStringEz("dont_follow"));
        }
    }

    /**
     * Each runnable captures the entry of its row and finds the row's position when it runs.
     */
    public void unfollowAll() {
        // Requests within the limit start at once, each on its own thread, and the rest are
        // queued. Example: with 150 following entries and none running, the check passes for
        // queueSize 0 through 100, so 101 start and 49 are queued.
        for (int i = 0; i < getItemCount(); i++) {
            // The raw entry is captured rather than the index, because earlier unfollows remove
            // entries and shift indices before a queued runnable runs.
            final Object entry = unfollowersList.get(i);
            JSONFollowersHelper follower = new JSONFollowersHelper(unfollowersList.get(i));
            if ("FollowStatusFollowing".equals(follower.getFollowStatus())) {
                Runnable unfollowQuery = new Runnable() {
                    @Override
                    public void run() {
                        // A row unfollowed meanwhile has nothing left to send: its slot is freed.
                        if (unfollowersList.contains(entry))
                            unfollowUser(unfollowersList.indexOf(entry));
                        else
                            mHandler.post(newSpaceTask);
                    }
                };
                // Requests beyond the limit wait in unfollowQueries
                if (queueSize <= 100) {
                    queueSize++;
                    unfollowQuery.run();
                } else {
                    unfollowQueries.add(unfollowQuery);
                }
            }
        }
    }

    /**
     * Runs on the main thread: releases one slot and, when the count is below 100 and work waits,
     * takes the slot back for the oldest queued runnable. Example: 101 drops to 100 and starts
     * nothing; the next release drops it to 99, starts one and returns to 100.
     */
    private void newSpace() {
        queueSize -= 1;
        if (queueSize < 100 && unfollowQueries.size() > 0) {
            try {
                queueSize++;
                // The runnable runs before it is removed, so if it throws, the removal is skipped
                // and it stays at the head of the queue.
                unfollowQueries.get(0).run();
                unfollowQueries.remove(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern as newSpace with a limit of five: the waiting thread for the lowest position
     * starts, then its entry leaves picsQueue.
     */
    private void picsNewSpace() {
        picsQueueSize -= 1;
        if (picsQueueSize < 5 && picsQueue.size() > 0) {
            try {
                picsQueueSize++;
                picsQueue.get(picsQueue.keyAt(0)).start();
                picsQueue.removeAt(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Captures the entry now, sends the request on a new thread and posts its outcome back to the
     * main thread.
     */
    private void unfollowUser(final int position) {
        // Rows are found again by their entry, since earlier removals shift the positions.
        final Object entry = unfollowersList.get(position);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The request path is built from the entry's user id.
                    String id = new JSONFollowersHelper(entry).getUserId();
                    URL url = new URL(InstaXtreme.serverUrl("https://i.dalnera.com/api/v1/friendships/destroy/" + id + "/"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    CookieManager cookieManager = CookieHelper.getCookieManager(Session.getInstance());
                    // Cookies from the session's store are joined with semicolons and sent only
                    // when the manager, its store and at least one cookie exist; otherwise no
                    // Cookie header is set.
                    if (cookieManager != null && cookieManager.getCookieStore() != null && cookieManager.getCookieStore().getCookies().size() > 0) {
                        String cookies = TextUtils.join(";", cookieManager.getCookieStore().getCookies());
                        connection.setRequestProperty("Cookie", cookies);
                    }
                    connection.setRequestProperty("User-Agent", UserAgentHelper.getUserAgent(activity, "Instagram"));
                    connection.connect();
                    // Only 200 counts as success; any other code shows a toast with that code and
                    // leaves the entry in place.
                    final int responseCode = connection.getResponseCode();
                    if (responseCode == 200) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Looked up by entry again, as positions may have changed while
                                // the request ran.
                                int position = unfollowersList.indexOf(entry);
                                unfollowersList.remove(position);
                                // Rebuilds the picture cache: keys below the removed position
                                // stay, keys above drop by one and the removed key is discarded.
                                // Example: removing position 2 from keys 1, 2 and 4 leaves keys 1
                                // and 3.
                                SparseArray<Bitmap> shifted = new SparseArray<>();
                                for (int i = 0; i < profilePics.size(); i++) {
                                    if (profilePics.keyAt(i) < position)
                                        shifted.put(profilePics.keyAt(i), profilePics.valueAt(i));
                                    else if (profilePics.keyAt(i) > position)
                                        shifted.put(profilePics.keyAt(i) - 1, profilePics.valueAt(i));
                                }
                                profilePics = shifted;
                                // While queued requests remain, nothing is written here; newSpace
                                // starts the next one. The list is saved once no queued requests
                                // are left.
                                if (unfollowQueries.size() == 0) {
                                    Tracker.saveUnfollowingsListFromObject(userId, unfollowersList);
                                }
                                notifyItemRemoved(position);
                                // When the last entry goes, the activity shows its empty message
                                // instead of the list.
                                if (getItemCount() == 0) {
                                    activity.setEmptyText(true);
                                }
                            }
                        });
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "Error: " + responseCode, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("instaxtreme", "unfollow error = " + e.getLocalizedMessage());
                }
                // newSpace frees this request's slot on the main thread, after its row change,
                // where the queue and its counter are kept.
                mHandler.post(newSpaceTask);
            }
        }).start();
    }

    @Override
    public int getItemCount() {
        // Reads the live list size, so removals count at once.
        return unfollowersList.size();
    }

}
