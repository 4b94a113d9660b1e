package X;

import app.UserSession;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;

/**
 * Stand-in for the host app's cookie jar: a session's cookies, here its ds_user_id.
 */
public class CookieHelper {
    public static CookieManager getCookieManager(UserSession session) {
        CookieManager manager = new CookieManager();
        HttpCookie cookie = new HttpCookie("ds_user_id", session.getUserId());
        cookie.setVersion(0);
        manager.getCookieStore().add(URI.create("https://i.dalnera.com/"), cookie);
        return manager;
    }
}
