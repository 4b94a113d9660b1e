/*
 * Click listener that calls InstaXtreme.downloadMedia with the media object it holds and its
 * stored context, passed through InstaXtreme.unwrap on each click.
 */
package me.tellano;

import android.content.Context;
import android.view.View;

import me.tellano.main.InstaXtreme;

public class onDownButtonClick implements View.OnClickListener {

    private Object media;
    private Context context;

    public onDownButtonClick(Object media, Context context) {
        this.media = media;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        InstaXtreme.downloadMedia(media, InstaXtreme.unwrap(context));
    }
}
