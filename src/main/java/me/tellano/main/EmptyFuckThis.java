/*
 * Inflates the layout resource named "typehead_custom", looked up by name at run time, under the
 * given container without attaching it; first it parses the stored video bitrate setting, default
 * "0", as an integer.
 */
package me.tellano.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class EmptyFuckThis {

	public final View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState,int pos) {
		Integer.valueOf(InstaXtreme.getStrEzDef("video_bitrate","0")).intValue();
		return LayoutInflater.from(StartApp.ctx).inflate(inflater.getContext().getResources().getIdentifier("typehead_custom","layout",inflater.getContext().getPackageName()),container,false);
	}
}
