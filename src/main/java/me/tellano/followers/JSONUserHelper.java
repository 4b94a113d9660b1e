/*
 * Wraps one user JSON object. getId turns a missing id into the text "null", while getUsername
 * returns null for it.
 */
package me.tellano.followers;

@SuppressWarnings("unused")
public class JSONUserHelper {
    private org.json.simple.JSONObject user;

    JSONUserHelper(Object user) {
        this.user = (org.json.simple.JSONObject) user;
    }

    public String getId() {
        return String.valueOf(user.get("id"));
    }


    public String getUsername() {
        return (String) user.get("username");
    }
}
