/*
 * Shows the accounts the session user follows that don't follow back, and lets them be unfollowed.
 * onCreate wires the back and unfollow-all buttons and starts FollowersGetting for the session's
 * user id. That task pages through the followed accounts, then checks each one's friendship status
 * on its own thread and collects those with followed_by false. Progress calls drive the donut.
 * Once every check has reported, they either hand the collected list to NotFollowsYouAdapter or
 * show the empty text. setOnLongClick is how the screen is reached: a long press on a view of the
 * news feed type opens it.
 */
package me.tellano.followers;

import X.CookieHelper;
import X.FeedType;
import X.Session;
import X.UserAgentHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import me.tellano.main.InstaXtreme;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressWarnings("unchecked")
public class NotFollowsYouActivity extends Activity {
    private TextView emptyText;
    private DonutProgress progressBar;
    private RecyclerView followersRecycler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(InstaXtreme.getLayoutEz("notfollowsyou_act"));
        emptyText = findViewById(InstaXtreme.getIdEz("empty_text"));
        progressBar = findViewById(InstaXtreme.getIdEz("progressBar"));
        followersRecycler = findViewById(InstaXtreme.getIdEz("followers_list"));
        followersRecycler.setLayoutManager(new LinearLayoutManager(this));
        Button unfollowAllBtn = findViewById(InstaXtreme.getIdEz("unfollow_all"));
        ImageView backButton = findViewById(InstaXtreme.getIdEz("action_bar_button_back"));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotFollowsYouActivity.this.onBackPressed();
            }
        });

        unfollowAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter exists only once the checks have finished with at least one account,
                // so earlier presses do nothing.
                NotFollowsYouAdapter adapter = (NotFollowsYouAdapter) followersRecycler.getAdapter();
                if (adapter != null)
                    adapter.unfollowAll();
            }
        });
        // No arguments are passed to execute; the task takes the id from its constructor.
        new FollowersGetting(Session.getInstance().getUserId()).execute();
    }

    public static void setOnLongClick(FeedType type, final View view) {
        // The type is compared by its string form, so only a value that prints as NEWS gets the
        // long-press handler; other types leave the view untouched.
        if ("NEWS".equals(type.toString())) {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Context context = v.getContext();
                    Intent intent = new Intent(context, NotFollowsYouActivity.class);
                    context.startActivity(intent);
                    return true;
                }
            });
        }
    }

    /**
     * After either of these two methods, exactly one of the progress donut, the list and the empty
     * text is visible.
     */
    void setEmptyText() {
        progressBar.setVisibility(View.GONE);
        followersRecycler.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
    }

    void setFollowersList() {
        progressBar.setVisibility(View.GONE);
        followersRecycler.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
    }

    /**
     * Fields are shared across the task thread, the per-account threads and the UI thread. The
     * queue and queueSize are guarded by this task's lock, and unfollowers by its own lock.
     * counter changes only in onProgressUpdate on the UI thread.
     */
    private class FollowersGetting extends AsyncTask<String, Integer, Void> {
        String id;
        private int counter = 0;
        private int size;
        private ArrayList<Thread> queue = new ArrayList<>();
        private int queueSize;
        private JSONArray unfollowers = new JSONArray();

        FollowersGetting(String id) {
            this.id = id;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Void doInBackground(String... strings) {
            // Null asks for the first page; the loop keeps asking as long as a non-empty
            // next_max_id arrives.
            String nextMaxId = null;
            try {
                JSONArray response = new JSONArray();
                CookieManager cookieManager = CookieHelper.getCookieManager(Session.getInstance());
                String cookies = null;

                // All stored cookies are sent as one header, joined with semicolons; with an empty
                // or missing store no cookie string is built.
                if (cookieManager != null && cookieManager.getCookieStore() != null && cookieManager.getCookieStore().getCookies().size() > 0)
                    cookies = TextUtils.join(";", cookieManager.getCookieStore().getCookies());

                final String finalCookies = cookies;
                final String userAgent = UserAgentHelper.getUserAgent(NotFollowsYouActivity.this, "Instagram");
                do {
                    URL url = new URL(InstaXtreme.serverUrl("https://i.dalnera.com/api/v1/friendships/" + id + "/following/?max_id=" + (nextMaxId != null ? nextMaxId : "")));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Cookie", finalCookies);
                    connection.setRequestProperty("User-Agent", userAgent);
                    connection.connect();
                    // A non-200 page ends paging but keeps the users gathered so far, and the
                    // checks still run on them.
                    if (connection.getResponseCode() == 200) {
                        JSONObject json = (JSONObject) new JSONParser().parse(new InputStreamReader(connection.getInputStream()));
                        if (json.containsKey("users"))
                            response.addAll((JSONArray) json.get("users"));
                        // A missing, null or empty next_max_id marks the last page.
                        if (json.containsKey("next_max_id") && json.get("next_max_id") != null && !((String) json.get("next_max_id")).isEmpty())
                            nextMaxId = (String) json.get("next_max_id");
                        else
                            nextMaxId = null;
                    } else {
                        nextMaxId = null;
                    }
                    connection.disconnect();
                } while (nextMaxId != null);

                // onProgressUpdate ignores the values passed and counts calls instead. This call
                // comes before any status check, so the list shows after the last one.
                size = response.size();
                publishProgress();


                // One thread per followed account checks whether that account follows back.
                for (Object object : response) {
                    Thread request = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                JSONFollowersHelper helper = new JSONFollowersHelper(object);
                                URL url = new URL(InstaXtreme.serverUrl("https://i.dalnera.com/api/v1/friendships/show/" + helper.getUserId()));
                                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                connection.setRequestMethod("GET");
                                connection.setRequestProperty("Cookie", finalCookies);
                                connection.setRequestProperty("User-Agent", userAgent);
                                connection.connect();
                                JSONObject status = (JSONObject) new JSONParser().parse(new InputStreamReader(connection.getInputStream()));
                                // Only an explicit false adds the account; a response without
                                // followed_by leaves it out of the list.
                                if (status.containsKey("followed_by"))
                                    if (!(Boolean) status.get("followed_by"))
                                        synchronized (unfollowers) {
                                            unfollowers.add(object);
                                        }
                                connection.disconnect();
                                // Every check publishes progress and frees its slot; a failed one
                                // leaves its account out.
                                publishProgress();
                                newSpace();
                            } catch (Exception e) {
                                e.printStackTrace();
                                publishProgress();
                                newSpace();
                            }
                        }
                    });
                    // Here this is the task, not the runnable, so this lock is the same one the
                    // synchronized newSpace takes; the counter change and the start or queueing
                    // happen together.
                    synchronized (this) {
                        // While the running count is 100 or lower, the thread starts at once;
                        // otherwise it waits in the queue for newSpace.
                        if (queueSize <= 100) {
                            queueSize++;
                            request.start();
                        } else
                            queue.add(request);
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
                // A failure while paging or starting threads switches the screen to the empty
                // text, on the UI thread.
                NotFollowsYouActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setEmptyText();
                    }
                });
            }
            return null;
        }

        /**
         * Called once at the end of each check, so each finished check frees its slot and starts
         * at most one waiting thread, the oldest.
         */
        private synchronized void newSpace() {
            queueSize--;
            if (queueSize < 100 && queue.size() > 0) {
                try {
                    queueSize++;
                    queue.get(0).start();
                    queue.remove(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Worked through for three accounts: the first call shows 0 %, and the check calls
            // show counter 1, 2 and 3. The last of them shows 100 %, then counter reaches 4 and
            // the result is shown. With no accounts, 0 divided by 0 gives NaN, which casts to 0,
            // and the first call already shows the empty text.
            progressBar.setMax(size);
            progressBar.setProgress(counter);
            progressBar.setText((int) (counter * 100F / size) + " %");
            counter++;
            // By the last call every check has already added its account, since each one adds
            // before it publishes.
            if (counter - 1 == size && unfollowers.size() > 0) {
                NotFollowsYouAdapter adapter = new NotFollowsYouAdapter(unfollowers, NotFollowsYouActivity.this);
                followersRecycler.setAdapter(adapter);
                setFollowersList();
            } else if (counter - 1 == size && unfollowers.size() == 0) {
                setEmptyText();
            }
        }
    }

}
