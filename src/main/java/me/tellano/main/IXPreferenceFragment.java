/*
 * Builds the settings screen from the "ix_settings" XML and sends clicks on its action rows
 * through one handler keyed by preference key. That handler opens the about, donation, pin-lock
 * and follower-interval dialogs, starts the navbar and unfollowers activities, runs backup and
 * restore, and opens the download folder picker. The current download folder and the last
 * followers update time are shown as summaries. While resumed it listens for preference changes to
 * start or stop the followers tracker and to set the restart flag, and it sits in Tracker.fragment
 * from creation until its view is destroyed.
 */
package me.tellano.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.hippo.unifile.UniFile;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import me.tellano.PinLockBackOnClick;
import me.tellano.PinLockDialog;
import me.tellano.PinLockTimeoutDialog;
import me.tellano.UIChangerList;
import me.tellano.backup.PrefsBackupHelper;
import me.tellano.followers.FollowersIntervalDialog;
import me.tellano.followers.Tracker;
import me.tellano.followers.TrackerService;
import me.tellano.followers.UnfollowingActivity;

import yogesh.firzen.filelister.FileListerDialog;
import yogesh.firzen.filelister.OnFileSelectedListener;

public class IXPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener {
	private Context context;
	private Preference downloadFolder, updateList;
	static final int PICK_FOLDER_REQUEST = 104;

	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		InstaXtreme.SetShared(getPreferenceManager());

		// load settings from xml
		addPreferencesFromResource(getResources().getIdentifier("ix_settings", "xml", getActivity().getPackageName()));
		context = this.getActivity();
		findPreference("Thanks").setOnPreferenceClickListener(this);
		findPreference("about_mod").setOnPreferenceClickListener(this);
		findPreference("donate_mod").setOnPreferenceClickListener(this);
		findPreference("tg_channel").setOnPreferenceClickListener(this);
		findPreference("navbar_settings").setOnPreferenceClickListener(this);
		findPreference("pincode_set").setOnPreferenceClickListener(this);
		findPreference("pincode_set_timeout").setOnPreferenceClickListener(this);
		// The stored value is a URI string, and the default download dir is parsed when none is
		// stored; if UniFile returns null the summary defined in the XML stays.
		UniFile file = UniFile.fromUri(context, Uri.parse(InstaXtreme.getStrEzDef("download_folder", InstaXtreme.defaultDownloadDir)));
		downloadFolder = findPreference("download_folder");

		if (file != null) {
			downloadFolder.setSummary(file.getFilePath());
		}

		downloadFolder.setOnPreferenceClickListener(this);
		findPreference("pincode_set_background").setOnPreferenceClickListener(this);
		findPreference("save_backup").setOnPreferenceClickListener(this);
		findPreference("restore_backup").setOnPreferenceClickListener(this);


		findPreference("followers_set_interval").setOnPreferenceClickListener(this);
		findPreference("unfollowers_list").setOnPreferenceClickListener(this);
		updateList = findPreference("update_followers_list");
		// Must run after updateList is assigned, because updateListSummary writes its summary.
		updateListSummary();
		updateList.setOnPreferenceClickListener(this);

		// Gives Tracker a reference to this fragment; onDestroyView clears it so no destroyed
		// fragment is left referenced there.
		Tracker.fragment = this;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Tracker.fragment = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// register listener for PreferenceScreen
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// unregister listener
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	// starts or stops the followers tracker and marks settings that need a restart
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		if(key.equals("enable_followers_tracker")) {
			boolean enabled = sp.getBoolean(key, false);
			if(enabled) {
				Tracker.getInstance().init();
				Tracker.getInstance().startService();
			} else {
				Tracker.getInstance().stopService();
			}
		}
		// For example a key such as "theme_picker" or "x_check" sets the restart flag, which makes
		// the activity end the process on back.
		if (key.endsWith("_picker") || key.endsWith("_check")) {
			InstaXtreme.isrestart = true;
        }

	}

	/**
	 * The activity calls this after the system tree picker returns, passing the path that UniFile
	 * resolved for the chosen folder.
	 */
	public void changeFolder(String folder) {
		downloadFolder.setSummary(folder);
	}

	public void updateListSummary() {
		try {
			long lastUpdate = getPreferenceManager().getSharedPreferences().getLong("followers_last_update", 0);
			// Zero means never updated, which leaves the XML summary; otherwise the "last_updated"
			// format string is filled with the date and time in the default locale style.
			if (lastUpdate > 0)
				updateList.setSummary(String.format(InstaXtreme.getStringEz("last_updated"), DateFormat.getDateTimeInstance().format(new Date(lastUpdate))));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showFileListerDialog() {
		// From API 21 the system folder picker is used and its result comes back through the
		// activity with PICK_FOLDER_REQUEST; older versions fall back to a directory-only file
		// lister.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			getActivity().startActivityForResult(intent, PICK_FOLDER_REQUEST);
		} else {
			FileListerDialog dialog = FileListerDialog.createFileListerDialog(context, InstaXtreme.IsBlackTheme ? android.R.style.Theme_DeviceDefault_Dialog : android.R.style.Theme_DeviceDefault_Light_Dialog);
			dialog.setOnFileSelectedListener(new OnFileSelectedListener() {

				public void onFileSelected(File file, String path) {
					UniFile downloadFile = UniFile.fromFile(file);
					// Stores the chosen directory as a file URI string under the same key the tree
					// picker writes, so onCreate can parse either form through UniFile.
					getPreferenceScreen().getSharedPreferences().edit().putString("download_folder", downloadFile.getUri().toString()).apply();
					Toast.makeText(context, InstaXtreme.getStringEz("download_folder") + ": " + path, Toast.LENGTH_SHORT).show();
				}
			});

			String folderPath = getPreferenceScreen().getSharedPreferences().getString("download_folder", InstaXtreme.defaultDownloadDir);

			// A value that does not start with "/", such as a content URI stored by the tree
			// picker, falls back to the default dir, which is created if missing; an absolute path
			// outside external storage gets the storage root prefixed, so "/Download" becomes
			// "<root>/Download".
			if (!folderPath.startsWith("/")) {
				folderPath = InstaXtreme.defaultDownloadDir;
				File downloadFile = new File(folderPath);
				if (!downloadFile.exists()) {
					downloadFile.mkdirs();
				}
			} else if (!folderPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
				folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + folderPath;
			}

			dialog.setDefaultDir(folderPath);
			dialog.setFileFilter(FileListerDialog.FILE_FILTER.DIRECTORY_ONLY);
			dialog.show();
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Keys are the ones registered in onCreate; a key with no case falls through, and the
		// click is still reported as handled.
		switch(preference.getKey()) {
			case "Thanks": {
				InstaXtreme.Thanks(this.getActivity());
				break;
			}

			case "about_mod": {
				IGDialogMaker dialog = new IGDialogMaker(context);
				dialog.setTitle(InstaXtreme.getStringEz("about_mod"));
				dialog.setMessage(InstaXtreme.getStringEz("author_about") + "\n\n" + String.format(InstaXtreme.getStringEz("version_about"), InstaXtreme.getIntVersion()));
				dialog.setPositiveButton(InstaXtreme.getStringEz("close"), null);
				dialog.getDialog().show();
				break;
			}

			case "donate_mod": {
				// OnDonateClick gets the index of the clicked item, so the order of this array
				// decides which index stands for which option.
				final String[] donateItems = {"Номер карты(Сбербанк)", "Qiwi", "PayPal"};
				IGDialogMaker dialog = new IGDialogMaker(context);
				dialog.addDialogMenuItems(donateItems, new OnDonateClick());
				dialog.setCanceledOnTouchOutside(true);
				dialog.getDialog().show();
				break;
			}

			case "tg_channel": {
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				break;
			}

			case "navbar_settings": {
				context.startActivity(new Intent(context, UIChangerList.class));
				break;
			}

			case "pincode_set": {
				PinLockDialog dialog = PinLockDialog.newInstance();
				dialog.show(getFragmentManager(), "PinLockDialog");
				break;
			}

			case "pincode_set_timeout": {
				PinLockTimeoutDialog dialog = PinLockTimeoutDialog.newInstance();
				dialog.show(getFragmentManager(), "PinLockDialog");
				break;
			}

			case "pincode_set_background": {
				IGDialogMaker dialog = new IGDialogMaker(context);
				CharSequence[] list = {InstaXtreme.getStringEz("pincode_set_background_image"),
					InstaXtreme.getStringEz("pincode_set_background_color"),
					InstaXtreme.getStringEz("pincode_background_reset")};
				// The listener gets the clicked position, so the order image, color, reset fixes
				// what each position means.
				dialog.addDialogMenuItems(list, new PinLockBackOnClick(getActivity()));
				dialog.setCanceledOnTouchOutside(true);
				dialog.getDialog().show();
				break;
			}

			case "save_backup": {
				PrefsBackupHelper.performBackup();
				break;
			}

			case "restore_backup": {
				PrefsBackupHelper.restoreBackup();
				break;
			}

			case "followers_set_interval": {
				FollowersIntervalDialog dialog = FollowersIntervalDialog.newInstance();
				dialog.show(getFragmentManager(), "FollowersIntervalDialog");
				break;
			}

			case "download_folder": {
				// Without storage permission the picker opens only from the callback handed to the
				// permission check; with permission it opens at once.
				if (InstaXtreme.hasNotStoragePermission()) {
					InstaXtreme.check_Permission(new Runnable() {
							@Override
							public void run() {
								showFileListerDialog();
							}
						});
				} else {
					showFileListerDialog();
				}
				break;
			}

			case "update_followers_list": {
				// When the tracker folder exists and holds at least one file, the tracker service
				// starts, as a foreground service from API 26 on, where background service starts
				// are restricted; otherwise the tracker is only initialized.
				if (Tracker.listFolder.exists() && Tracker.listFolder.listFiles().length > 0) {
					Intent intent = new Intent(StartApp.ctx, TrackerService.class);
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						context.startForegroundService(intent);
					} else {
						context.startService(intent);
					}
				} else {
					Tracker.getInstance().init();
				}
				break;
            }

            case "unfollowers_list": {
                Intent intent = new Intent(context, UnfollowingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            }
        }
        return true;
    }
}
