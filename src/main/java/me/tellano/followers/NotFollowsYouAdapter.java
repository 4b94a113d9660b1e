/*
 * Lists the accounts that don't follow back, with profile pictures downloaded as rows bind and an
 * unfollow button per row. Binding a row shows a cached bitmap or starts a download thread,
 * limited by a small running count with a wait list keyed by position. Downloads report back to
 * the UI thread, which caches the bitmap and rebinds. Unfollowing sends a destroy request on a new
 * thread and, on success, removes the entry on the UI thread and shifts the picture cache.
 * unfollowAll runs through every row under a larger running count, and each finished unfollow
 * posts newSpaceTask to start the next waiting one.
 */
package me.tellano.followers;

import X.CircleBitmapDrawable;
import X.CookieHelper;
import X.Session;
import X.UserAgentHelper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

@SuppressWarnings("unchecked")
public class NotFollowsYouAdapter extends RecyclerView.Adapter<UnfollowingsAdapter.ViewHolder> {
    private JSONArray followersList;
    private Handler mHandler;
    private NotFollowsYouActivity activity;
    /**
     * Bitmaps are keyed by row position; unfollowUser re-keys them whenever a row is removed.
     */
    private SparseArray<Bitmap> profilePics = new SparseArray<>();
    private ArrayList<Runnable> unfollowQueries = new ArrayList<>();
    /**
     * Waiting download threads, keyed by row position.
     */
    private SparseArray<Thread> picsQueue = new SparseArray<>();
    private int queueSize;
    private int picsQueueSize;
    /** Frees an unfollow slot on the main thread, where the queue and its counter are kept. */
    private final Runnable newSpaceTask = new Runnable() {
        @Override
        public void run() {
            newSpace();
        }
    };

    NotFollowsYouAdapter(JSONArray followersList, NotFollowsYouActivity activity) {
        // Uses the main looper, so posted runnables touch the list, the picture cache and the
        // unfollow counter on the UI thread.
        mHandler = new Handler(activity.getMainLooper());
        this.followersList = followersList;
        this.activity = activity;
    }

    @Override
    public UnfollowingsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(InstaXtreme.getLayoutEz("unfollowings_item"), parent, false);
        return new UnfollowingsAdapter.ViewHolder(view, activity);
    }

    @Override
    public void onBindViewHolder(final UnfollowingsAdapter.ViewHolder holder, final int position) {
        final JSONFollowersHelper followersHelper = new JSONFollowersHelper(followersList.get(position));

        // A cached picture is reused; otherwise the image is cleared first so a recycled holder
        // doesn't keep another row's picture.
        if(profilePics.get(position) != null) {
            holder.profilePic.setImageDrawable(new CircleBitmapDrawable(profilePics.get(position)));
        } else {
            holder.profilePic.setImageDrawable(null);
            final Thread request = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(followersHelper.getProfilePicURL());
                        URLConnection conn = url.openConnection();
                        conn.connect();
                        final Bitmap picBitmap;
                        try (InputStream in = conn.getInputStream()) {
                            picBitmap = BitmapFactory.decodeStream(in);
                        }
                        // The cache and notifyDataSetChanged belong to the UI thread. The rebind it
                        // triggers then finds the cached bitmap.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                profilePics.put(position, picBitmap);
                                notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The download queue and its counter are kept on the UI thread too.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            picsNewSpace();
                        }
                    });
                }
            });
            // A download starts at once under the running limit; otherwise it waits under its
            // position, and a position already waiting isn't queued twice.
            if(picsQueueSize <= 5 && picsQueue.get(position) == null) {
                picsQueueSize++;
                request.start();
            } else if(picsQueue.get(position) == null)
                picsQueue.put(position, request);
        }
        holder.fullname.setText(followersHelper.getFullName());
        holder.username.setText(followersHelper.getUsername());
        holder.unfollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, since removals shift rows after binding.
                unfollowUser(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return followersList.size();
    }

    /**
     * Runs on the UI thread, like newSpace, so queueSize and unfollowQueries are only touched
     * there.
     */
    void unfollowAll() {
        for (int i = 0; i < getItemCount(); i++) {
            // A waiting request finds its row again by its entry, since removals shift positions.
            final Object entry = followersList.get(i);
            Runnable request = new Runnable() {
                @Override
                public void run() {
                    // A row unfollowed meanwhile has nothing left to send: its slot is freed.
                    if (followersList.contains(entry))
                        unfollowUser(followersList.indexOf(entry));
                    else
                        mHandler.post(newSpaceTask);
                }
            };
            // Requests under the limit run now, each starting its own thread; the rest wait in
            // unfollowQueries for newSpace.
            if(queueSize <= 100) {
                queueSize++;
                request.run();
            } else
                unfollowQueries.add(request);
        }
    }

    /**
     * Runs on the main thread at the end of every unfollow thread, whether it succeeded or failed,
     * and starts the next waiting request.
     */
    private void newSpace() {
        queueSize--;
        // Only the oldest waiting request starts, one for each finished unfollow.
        if(queueSize < 100 && unfollowQueries.size() > 0) {
            try {
                queueSize++;
                unfollowQueries.get(0).run();
                unfollowQueries.remove(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void picsNewSpace() {
        // Runs on the UI thread after every download, whether it succeeded or failed.
        picsQueueSize--;
        if(picsQueueSize < 5 && picsQueue.size() > 0) {
            try {
                picsQueueSize++;
                // keyAt(0) is the lowest key, because SparseArray keeps its keys sorted, so the
                // waiting row with the lowest position starts first.
                picsQueue.get(picsQueue.keyAt(0)).start();
                picsQueue.removeAt(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void unfollowUser(final int position) {
        // Rows are found again by their entry, since earlier removals shift the positions.
        final Object entry = followersList.get(position);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String id = new JSONFollowersHelper(entry).getUserId();
                    URL url = new URL(InstaXtreme.serverUrl("https://i.dalnera.com/api/v1/friendships/destroy/" + id + "/"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // The destroy request is a POST carrying the session cookies, when there are
                    // any, and the same user agent call as the status checks.
                    connection.setRequestMethod("POST");
                    CookieManager cookieManager = CookieHelper.getCookieManager(Session.getInstance());
                    if (cookieManager != null && cookieManager.getCookieStore() != null && cookieManager.getCookieStore().getCookies().size() > 0) {
                        final String cookies = TextUtils.join(";", cookieManager.getCookieStore().getCookies());
                        connection.setRequestProperty("Cookie", cookies);
                    }
                    connection.setRequestProperty("User-Agent", UserAgentHelper.getUserAgent(activity, "Instagram"));
                    connection.connect();
                    final int responseCode = connection.getResponseCode();
                    if (responseCode == 200) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The row is looked up again by its entry, because other removals
                                // may have shifted it while the request ran.
                                int position = followersList.indexOf(entry);
                                SparseArray<Bitmap> shifted = new SparseArray<>();
                                // Example: removing row 2 with pictures cached at rows 1, 2 and 5
                                // leaves them at 1 and 4; the removed row's picture is dropped.
                                for(int i = 0; i < profilePics.size(); i++) {
                                    if (profilePics.keyAt(i) < position)
                                        shifted.put(profilePics.keyAt(i), profilePics.valueAt(i));
                                    else if(profilePics.keyAt(i) > position)
                                        shifted.put(profilePics.keyAt(i) - 1, profilePics.valueAt(i));
                                }
                                profilePics = shifted;
                                followersList.remove(position);
                                // notifyItemRemoved keeps the other rows and their holders in
                                // place instead of rebinding everything.
                                notifyItemRemoved(position);
                                if (getItemCount() == 0)
                                    activity.setEmptyText();
                            }
                        });
                    } else {
                        // A refused unfollow keeps the row and shows the HTTP status code in a
                        // toast.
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
                // Posted after this request's row change, so the next waiting one finds its row.
                mHandler.post(newSpaceTask);
            }
        }).start();
    }

}
