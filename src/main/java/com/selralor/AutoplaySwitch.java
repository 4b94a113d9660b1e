/*
 * Attaches a long-press handler to a view that flips the stored video autoplay flag and announces
 * the new state.
 */
package com.selralor;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import me.tellano.main.InstaXtreme;
import me.tellano.main.StartApp;

public class AutoplaySwitch{
	
		
		// Long press toggles the stored video autoplay setting and shows a toast with the new state
		public static void setLongClickListener(View v) {
			v.setOnLongClickListener(new View.OnLongClickListener(){
		    @Override public boolean onLongClick(View clicked) {
		    // StartApp.ctx must already be set, since both the preferences write and the toast use
		    // it rather than the clicked view's context.
		    Context ctx = StartApp.ctx;
		    // Each branch stores the opposite of the value read here, so successive long presses
		    // alternate the setting; apply() saves without blocking the UI thread.
		    if(InstaXtreme.getBoolTrueEz("video_autoplay") == false)
	        {
	        	ctx.getSharedPreferences("com.instamod",Context.MODE_PRIVATE).edit().putBoolean("video_autoplay", true).apply();
	        	Toast toast = Toast.makeText(ctx, InstaXtreme.getStringEz("autoplay_on"), Toast.LENGTH_SHORT);
	        	toast.setGravity(32, 0, 0);
	        	toast.show();
	        }
	        else
	        {
	        	ctx.getSharedPreferences("com.instamod",Context.MODE_PRIVATE).edit().putBoolean("video_autoplay", false).apply();
	        	Toast toast = Toast.makeText(ctx, InstaXtreme.getStringEz("autoplay_off"), Toast.LENGTH_SHORT);
	        	toast.setGravity(32, 0, 0);
	        	toast.show();
	        }   
          // Returning true marks the long press as consumed.
          return true;
       }});
		}
	}
