package X;

import android.preference.PreferenceManager;

import app.UserSession;

import host.HostApplication;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stand-in for the host app's sign-in: the host keeps its accounts in its default preferences
 * under user_access_map, a JSON array of {"user_info": {"id", "username"}}; the first one is
 * signed in.
 */
public class Session extends UserSession {
    private Session(String userId, String username) {
        super(userId, username);
    }

    /** The signed-in account; throws a RuntimeException when no one is signed in. */
    public static Session getInstance() {
        try {
            String accounts = PreferenceManager.getDefaultSharedPreferences(HostApplication.instance).getString("user_access_map", "[]");
            JSONObject info = (JSONObject) ((JSONObject) ((JSONArray) new JSONParser().parse(accounts)).get(0)).get("user_info");
            return new Session(String.valueOf(info.get("id")), (String) info.get("username"));
        } catch (Exception e) {
            throw new IllegalStateException("no one is signed in", e);
        }
    }
}
