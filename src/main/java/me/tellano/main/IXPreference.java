/*
 * Hosts the mod's settings screen. It looks up its layout and widgets by resource name, wires the
 * title and back button, places the settings fragment in the pref_content container and starts a
 * version check task. It also receives the results of pickers opened for this screen, a pin-lock
 * background image or a download folder, and stores the choice in the "com.instamod" shared
 * preferences. Leaving the screen ends the process when a setting that needs a restart was
 * changed.
 */
package me.tellano.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.CursorLoader;

import com.hippo.unifile.UniFile;

public class IXPreference extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getResources().getIdentifier("ixpref_act","layout" ,getPackageName()));
		ImageView back = findViewById(getResources().getIdentifier("action_bar_button_back","id", getPackageName()));
		TextView title = findViewById(getResources().getIdentifier("action_bar_textview_title","id", getPackageName()));
		back.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		title.setText(InstaXtreme.getStringEz("GB_Mods"));
		// onActivityResult looks the fragment up again by this same container id to update its
		// folder summary, so both places must use one id.
		getFragmentManager().beginTransaction().replace(InstaXtreme.getIdEz("pref_content"), new IXPreferenceFragment()).commit();
		new VersionCheckTask(this).execute();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		// The fragment sets this flag when a key ending in "_picker" or "_check" changes; the
		// process then exits after the normal back handling has run.
		if (InstaXtreme.isrestart) {
			System.exit(0);

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		// Request 999 does not check the result code; a null intent or null data is ignored.
		// Setting the image flag true and the color flag false leaves only one background kind
		// marked as active.
		if (requestCode == 999) {
			Uri picUri = intent != null ? intent.getData() : null;
			if (picUri != null) {
				SharedPreferences prefs = this.getSharedPreferences("com.instamod", Context.MODE_PRIVATE);
				UniFile file = UniFile.fromUri(this, picUri);
				prefs.edit().putBoolean("pinlock_color_setted", false).putBoolean("pinlock_image_setted", true).putString("pinlock_back_image", file.getFilePath()).apply();
				Toast.makeText(this, InstaXtreme.getStringEz("pincode_background_image_saved") ,Toast.LENGTH_SHORT).show();
			}

		} else if (requestCode == IXPreferenceFragment.PICK_FOLDER_REQUEST && intent != null && intent.getData() != null && resultCode == Activity.RESULT_OK) {
			Uri treeUri = intent.getData();

			int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
			// Taking the persistable read and write grant keeps access to the chosen tree after
			// restarts, so the URI stored below stays usable later.
			this.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

			SharedPreferences prefs = this.getSharedPreferences("com.instamod", Context.MODE_PRIVATE);
			UniFile file = UniFile.fromUri(this, treeUri);
			prefs.edit().putString("download_folder", file.getUri().toString()).apply();


			IXPreferenceFragment fragment = (IXPreferenceFragment) getFragmentManager().findFragmentById(InstaXtreme.getIdEz("pref_content"));

			fragment.changeFolder(file.getFilePath());

			Toast.makeText(this, InstaXtreme.getStringEz("download_folder") + ": " + file.getFilePath(),Toast.LENGTH_SHORT).show();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private static String getRealPathFromURI(Context context, Uri contentUri) {
		String[] proj = {MediaStore.Images.Media.DATA};
		CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
		String result = "null";
		Cursor cursor = loader.loadInBackground();
		if (cursor != null) {
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			result = cursor.getString(columnIndex);
			cursor.close();
		}
		return result;
	}

}
