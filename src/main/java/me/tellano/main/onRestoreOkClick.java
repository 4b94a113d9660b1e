/*
 * Dialog click handler that resets the given PreferenceActivity's preferences to their defaults
 * and then calls InstaXtreme.Restart, whichever button was pressed.
 */
package me.tellano.main;

import android.content.DialogInterface;
import android.preference.PreferenceActivity;

public class onRestoreOkClick implements DialogInterface.OnClickListener
	{
		PreferenceActivity preferenceActivity;
		public onRestoreOkClick(PreferenceActivity preferenceActivity)
		{
			this.preferenceActivity = preferenceActivity;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			InstaXtreme.RestorePrefsDefault(preferenceActivity);
			InstaXtreme.Restart();
		}
	}
