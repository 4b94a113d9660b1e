/*
 * Static adapters that take untyped Object arguments and cast them to the host app's user, media
 * result, action bar and live types. Each one then reads a single field or makes a single call. An
 * argument of the wrong type throws ClassCastException. The class also builds a menu item and
 * developer options with fixed flags.
 */
package me.tellano.main;

import host.DevOptionCallback;
import host.UserContext;
import host.DevOption;
import host.OptionTitle;
import app.feed.shimmer.User;
import host.MenuItem;
import app.feed.shimmer.ActionResult;
import host.LiveBroadcast;
import host.ActionBar;
import host.Live;
import host.MenuType;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class InstaDecoding {
    public static String getHDLinkProfile(Object user){
        return ((User)user).profilePicture.getUrl();
    }

    public static String getIdFromProfile(Object profile){
        return ((User)profile).getId();
    }

    public static String getUserName(Object user) {
        // Passes a null context to the two-argument form, which forwards it to getUser.
        return getUserName(user, null);
    }

    public static String getUsernameFromProfile(Object profile) {
        return ((User)profile).getUsername();
    }

    public static String getUserName(Object mediaObj, Object ctx) {
        return ((ActionResult)mediaObj).getUser((UserContext)ctx).getUsername();
    }

    public static ViewGroup getActionBarViewGroup(Object actionBar){
        return ((ActionBar)actionBar).container;
    }

    public static void toActBarRight(Object actionBar, View view, boolean notFollow, boolean disableAnimation){
        ((ActionBar)actionBar).publicAddRightView(view, notFollow, disableAnimation);
    }

    public static List getMediaList(Object mediaObj){
        return ((ActionResult)mediaObj).mediaList;
    }

    public static String getVideoLink(Object media){
        return ((ActionResult)media).getVideoUrl();
    }

    public static String getPhotoLink(Object media, Context ctx){
        return ((ActionResult)media).getPhotoUrl(ctx);
    }

    public static boolean isVideo(Object media){
        return ((ActionResult)media).isVideo();
    }

    public static Live getLiveFromMedia(Object media){
        return ((ActionResult)media).getLive();
    }


    public static String getUsernameFromLive(Object live){
        return ((LiveBroadcast)live).user.getUsername();
    }

    public static void addToMenu(List listMenu){
        // Inserted at index 0 only when contains, which relies on MenuItem's equals, finds no
        // matching item already in the list.
        MenuItem optionsItem = new MenuItem(MenuType.EXTRA_OPTIONS, InstaXtreme.getStringEz("gb_more_options"));
        if (!listMenu.contains(optionsItem)) listMenu.add(0, optionsItem);
    }

    /**
     * The four factories differ only in the third DevOption argument, true or false, and in
     * whether values and a callback are passed. The short forms pass null for both.
     */
    public static DevOption getTrueDevOpt(String key, OptionTitle title)
    {
        return new DevOption(key, title, true, null, null);
    }

    public static DevOption getTrueDevOpt(String key, OptionTitle title, String[] values, DevOptionCallback callback)
    {
        return new DevOption(key, title, true, values, callback);
    }

    public static DevOption getFalseDevOpt(String key, OptionTitle title)
    {
        return new DevOption(key, title, false, null, null);
    }

    public static DevOption getFalseDevOpt(String key, OptionTitle title, String[] values, DevOptionCallback callback)
    {
        return new DevOption(key, title, false, values, callback);
    }
}
