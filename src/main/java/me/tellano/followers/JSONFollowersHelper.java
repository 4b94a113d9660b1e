/*
 * Reads fields of one follower JSON object as strings. String.valueOf turns a missing key into the
 * text "null".
 */
package me.tellano.followers;

import org.json.simple.JSONObject;

@SuppressWarnings("unused")
public class JSONFollowersHelper {
    private JSONObject object;

    JSONFollowersHelper(Object object) {

        this.object = (JSONObject) object;

    }

    public String getUsername() {
            return String.valueOf(object.get("username"));
    }

    public String getFullName() {
        // The "fullname" key is read first; when it gives "null", the "full_name" key is tried
        // instead.
        String fullname = String.valueOf(object.get("fullname"));
        if (fullname.equals("null"))
            fullname = String.valueOf(object.get("full_name"));
        return fullname;
    }

    public String getProfilePicURL() {
        return String.valueOf(object.get("profile_pic_url"));
    }

    public String getUserId() {
        return String.valueOf(object.get("pk"));
    }

    public String getFollowStatus() {
        return String.valueOf(object.get("follow_status"));
    }
}
