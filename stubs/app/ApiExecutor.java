package app;

import android.os.Handler;
import android.os.Looper;

import app.feed.shimmer.User;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import me.tellano.main.InstaXtreme;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import X.CookieHelper;

/**
 * Stand-in for the host app's API client: fetches a request's page from the API server (through
 * the instamod.server setting) off the main thread, as the session's user, and answers on the
 * main thread.
 */
public class ApiExecutor {
    public static void execute(final ApiRequest request) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final FollowersResponse response = fetch(request);
                    main.post(new Runnable() {
                        public void run() {
                            request.callback.onSuccess(response);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        public void run() {
                            request.callback.onFail(new ApiError(e));
                        }
                    });
                }
            }
        }).start();
    }

    private static FollowersResponse fetch(ApiRequest request) throws Exception {
        URL url = new URL(InstaXtreme.serverUrl("https://i.dalnera.com/api/v1/" + request.path
                + "?max_id=" + (request.maxId != null ? request.maxId : "")));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Cookie", "ds_user_id=" + request.session.getUserId());
        if (connection.getResponseCode() != 200) throw new IllegalStateException("API answered " + connection.getResponseCode());
        JSONObject page = (JSONObject) new JSONParser().parse(new InputStreamReader(connection.getInputStream()));
        ArrayList<Object> users = new ArrayList<>();
        for (Object item : (JSONArray) page.get("users")) {
            JSONObject user = (JSONObject) item;
            users.add(new User(String.valueOf(user.get("pk")), (String) user.get("username"), (String) user.get("full_name"),
                    (String) user.get("profile_pic_url"), (String) user.get("hd_profile_pic_url"),
                    User.FollowStatus.valueOf((String) user.get("follow_status"))));
        }
        String next = (String) page.get("next_max_id");
        return new FollowersResponse(users, next == null || next.isEmpty() ? null : next);
    }
}
