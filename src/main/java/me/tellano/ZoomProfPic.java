/*
 * Long-press listener that passes the pressed view and the User it was built with to
 * InstaXtreme.zoom and consumes the press; setZoomLong attaches one to a view.
 */
package me.tellano;

import app.feed.shimmer.User;

import android.view.View;

import me.tellano.main.InstaXtreme;

public class ZoomProfPic implements View.OnLongClickListener {

    private User profile;

    public ZoomProfPic(User profile) {
        this.profile = profile;
    }

    public static void setZoomLong(View view, User profile) {
        view.setOnLongClickListener(new ZoomProfPic(profile));
    }

    @Override
    public boolean onLongClick(View v) {
        InstaXtreme.zoom(v, profile);
        return true;
    }
}
