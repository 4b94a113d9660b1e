/*
 * Drives the app's settings screen through IXPreferenceFragment. Tests call the preferences' click
 * listeners directly and follow the dialogs, activities, toasts, alarms and "com.instamod"
 * preference values each one produces. The harness supplies the signed-in session and storage, and
 * its local server also answers the update check that runs when the screen opens.
 * InstaXtreme.isrestart is reset before each test so that each one can observe what sets it.
 */
package me.tellano.main;

import static host.Harness.app;
import static host.Harness.grantOnPermissionScreen;
import static host.Harness.grantStorage;
import static host.Harness.idle;
import static host.Harness.settle;
import static host.Harness.signedInHost;
import static host.Harness.waitForFetches;
import static host.Harness.waitForSnapshots;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.instamod.android.R;
import com.sun.net.httpserver.HttpServer;
import com.woxthebox.draglistview.DragListView;

import host.NavbarTab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import me.tellano.UIChangerList;
import me.tellano.followers.TrackerService;

@RunWith(RobolectricTestRunner.class)
public class IXPreferenceTest {
    private IXPreference activity;
    private IXPreferenceFragment fragment;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        signedInHost();
        grantStorage();
        InstaXtreme.isrestart = false;
        prefs = app().getSharedPreferences("com.instamod", Context.MODE_PRIVATE);
    }

    /** The tracker switch and a restore start fetches of their own. */
    @After
    public void tearDown() {
        waitForFetches();
    }

    private void open() {
        activity = Robolectric.buildActivity(IXPreference.class).setup().get();
        // The settings are a fragment placed in pref_content, looked up by that id.
        fragment = (IXPreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.pref_content);
    }

    private void click(String key) {
        Preference preference = fragment.findPreference(key);
        // Calls the click listener itself instead of simulating a tap on the preference list.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String opened() {
        return shadowOf(app()).getNextStartedActivity().getDataString();
    }

    private View dialogView(String tag) {
        // DialogFragment.show commits asynchronously, so pending transactions are run before the
        // tag lookup.
        activity.getFragmentManager().executePendingTransactions();
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getView();
    }

    @Test
    public void opensWithTitleBackArrowAndEveryPreference() {
        open();
        // Every listed key must exist, so a removed or renamed preference fails here by name.
        assertEquals("Instamod settings", ((TextView) activity.findViewById(R.id.action_bar_textview_title)).getText());
        for (String key : new String[]{"Thanks", "about_mod", "donate_mod", "tg_channel", "navbar_settings", "pincode_set",
                "pincode_set_timeout", "pincode_set_background", "save_backup", "restore_backup", "followers_set_interval",
                "unfollowers_list", "update_followers_list", "enable_followers_tracker", "split_by_username", "notifs_on"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
        // With no folder chosen, the summary shows the default download directory.
        assertEquals(InstaXtreme.defaultDownloadDir, fragment.findPreference("download_folder").getSummary());
        activity.findViewById(R.id.action_bar_button_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thanksAboutDonateAndChannel() {
        open();
        click("Thanks");
        assertEquals(InstaXtreme.getStringEz("thanks_text"), shadowOf(dialog()).getMessage());
        click("about_mod");
        assertEquals("Instamod, an add-on by its author.\n\nVersion 1", shadowOf(dialog()).getMessage());
        click("donate_mod");
        AlertDialog donate = dialog();
        // The donate menu has three items: the first copies text to the clipboard and the other
        // two open web addresses.
        assertEquals(3, donate.getListView().getCount());
        shadowOf(donate).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0000 0000 0000 0000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(donate).clickOnItem(1);
        assertEquals("https://qiwi.com/n/EXAMPLE", opened());
        shadowOf(donate).clickOnItem(2);
        assertEquals("https://www.paypal.me/example", opened());
        click("tg_channel");
        assertEquals("https://t.me/example_channel", opened());
    }

    @Test
    public void opensTheAddOnsScreensAndRunsTheTracker() {
        open();
        click("navbar_settings");
        assertEquals("me.tellano.UIChangerList", shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        click("unfollowers_list");
        assertEquals("me.tellano.followers.UnfollowingActivity", shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        click("followers_set_interval");
        assertNotNull(dialogView("FollowersIntervalDialog"));

        // With no snapshots yet, the first update takes them and stamps the summary with the
        // update time.
        click("update_followers_list");
        waitForSnapshots();
        assertEquals("Followers lists updated", ShadowToast.getTextOfLatestToast());
        assertTrue(fragment.findPreference("update_followers_list").getSummary().toString().startsWith("Last updated: "));
        // Once snapshots exist, the same preference starts TrackerService to run a check instead.
        click("update_followers_list");
        assertEquals(TrackerService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ((SwitchPreference) fragment.findPreference("enable_followers_tracker")).setChecked(true);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        ((SwitchPreference) fragment.findPreference("enable_followers_tracker")).setChecked(false);
        // Turning the tracker switch off cancels the alarm that turning it on had scheduled.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertFalse(InstaXtreme.isrestart);
        prefs.edit().putBoolean("feed_check", true).commit();
        // Writing a preference sets the restart flag, so the change takes effect after a restart.
        assertTrue(InstaXtreme.isrestart);
    }

    @Test
    public void pinCodeItsTimeoutAndItsBackground() {
        open();
        click("pincode_set");
        View pin = dialogView("PinLockDialog");
        ((EditText) pin.findViewById(R.id.pin_edit)).setText("1234");
        pin.findViewById(R.id.pinlock_ok).performClick();
        // The pin entered is saved as text.
        assertEquals("1234", prefs.getString("pincode", null));
        click("pincode_set");
        // The reopened dialog's field is empty, and pressing OK on it removes the pin.
        dialogView("PinLockDialog").findViewById(R.id.pinlock_ok).performClick();
        assertFalse(prefs.contains("pincode"));

        click("pincode_set_timeout");
        View timeout = dialogView("PinLockDialog");
        ((Spinner) timeout.findViewById(R.id.timeunit_selector)).setSelection(1);
        idle();
        ((EditText) timeout.findViewById(R.id.time_edit)).setText("5");
        timeout.findViewById(R.id.pinlock_timeout_ok).performClick();
        // Unit position 1 is minutes here: 5 × 60,000 = 300,000 ms. The unit index is saved
        // alongside it.
        assertEquals(300000L, prefs.getLong("pincode_timeout", 0));
        assertEquals(1, prefs.getInt("pinlock_timeunit", 0));

        click("pincode_set_background");
        AlertDialog menu = dialog();
        shadowOf(menu).clickOnItem(0);
        // The first background item opens a picker for result, and the test answers with request
        // code 999.
        assertEquals(999, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(999, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/5")));
        assertEquals("content://media/external/images/media/5", prefs.getString("pinlock_back_image", null));
        // The image's content URI is stored together with a flag saying an image is set.
        assertTrue(prefs.getBoolean("pinlock_image_setted", false));
        shadowOf(menu).clickOnItem(1);
        AlertDialog color = dialog();
        ((EditText) shadowOf(color).getView()).setText("#112233");
        color.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("#112233", prefs.getString("pinlock_back_color", null));
        assertTrue(prefs.getBoolean("pinlock_color_setted", false));
        // Choosing a colour sets the colour flag and clears the image flag, so only one background
        // is active.
        assertFalse(prefs.getBoolean("pinlock_image_setted", true));
        shadowOf(menu).clickOnItem(2);
        // The third item removes the colour, the image and the colour flag.
        assertFalse(prefs.contains("pinlock_back_color") || prefs.contains("pinlock_back_image") || prefs.contains("pinlock_color_setted"));
    }

    @Test
    public void downloadFolderIsPickedAfterTheStoragePermission() {
        shadowOf(app()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        click("download_folder");
        // Picking a folder first asks for storage, and the picker opens only after the grant.
        grantOnPermissionScreen();
        assertEquals(IXPreferenceFragment.PICK_FOLDER_REQUEST, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APictures");
        activity.onActivityResult(IXPreferenceFragment.PICK_FOLDER_REQUEST, Activity.RESULT_OK, new Intent().setData(tree));
        String folder = prefs.getString("download_folder", null);
        // The tree URI becomes a document URI by appending "/document/" and the tree's document
        // id, "primary%3APictures", giving
        // ".../tree/primary%3APictures/document/primary%3APictures".
        assertEquals("content://com.android.externalstorage.documents/tree/primary%3APictures/document/primary%3APictures", folder);
        assertEquals(folder, fragment.findPreference("download_folder").getSummary());
        assertEquals("Download folder: " + folder, ShadowToast.getTextOfLatestToast());
    }

    /** In the navbar editor the user switches a navbar row and an action bar row, then goes back, which saves both lists. */
    private static void edit(int navbarRow, int actbarRow) {
        UIChangerList editor = Robolectric.buildActivity(UIChangerList.class).setup().get();
        // Idling lets the drag lists lay out their rows before getChildAt reads them.
        idle();
        for (int[] row : new int[][]{{R.id.navbar_list_view, navbarRow}, {R.id.actionbar_list_view, actbarRow}}) {
            ((DragListView) editor.findViewById(row[0])).getRecyclerView().getChildAt(row[1]).findViewById(R.id.isEnabled).performClick();
        }
        editor.onBackPressed();
    }

    @Test
    public void backupSavesEveryPreferenceAndTheEditorsListsAndRestoreReadsThemBack() throws Exception {
        open();
        click("restore_backup");
        // Restoring before any save only reports that no backup was found.
        assertEquals("No backup found", ShadowToast.getTextOfLatestToast());
        prefs.edit().putInt("pinlock_timeunit", 2).putLong("pincode_timeout", 300000L).putString("pincode", "1234")
                .putBoolean("enable_followers_tracker", true).putString("download_folder", "/elsewhere").commit();
        edit(0, 0);
        click("save_backup");
        File backups = new File(Environment.getExternalStorageDirectory(), "InstaXtreme/.backup");
        assertEquals("Backup saved to " + backups.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        // The folder choice is left out of the backup, since it can point to a place that exists
        // only on this device.
        assertFalse(new String(Files.readAllBytes(new File(backups, "backup.dat").toPath())).contains("download_folder"));
        // A second save replaces the first, and the restore below must bring back this state.
        edit(1, 1);
        click("save_backup");

        edit(2, 2);
        // The editors are changed again and the saved keys removed, so everything checked below
        // can only come from the backup.
        prefs.edit().remove("pinlock_timeunit").remove("pincode_timeout").remove("pincode").remove("enable_followers_tracker").remove("download_folder").commit();
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getScheduledAlarms().clear();
        InstaXtreme.isrestart = false;
        click("restore_backup");
        assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
        // Read through getAll so the types are checked too: an Integer and a Long come back as the
        // same types.
        assertEquals(2, prefs.getAll().get("pinlock_timeunit"));
        assertEquals(300000L, prefs.getAll().get("pincode_timeout"));
        assertEquals("1234", prefs.getString("pincode", null));
        assertFalse(prefs.contains("download_folder"));
        // The navbar and action bar lists match the second save, not edit(2, 2) made after it.
        assertEquals(Arrays.asList(NavbarTab.SHARE, NavbarTab.NEWS, NavbarTab.PROFILE), UIChangerList.getResultNavbarList(app()));
        assertEquals(Arrays.asList(null, null, "DIRECT"), UIChangerList.getResultActbarList(app()));
        assertTrue(InstaXtreme.isrestart);
        // The tracker switch restored as on schedules its alarm again.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialogAndItsLink() throws Exception {
        open();
        settle();
        // The local server offers version 2, newer than the installed version 1 shown in the about
        // text.
        assertEquals("Version 2: downloads resume after a restart.", shadowOf(dialog()).getMessage());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://example.com/instamod-2.apk", opened());

        Locale.setDefault(new Locale("ru"));
        try {
            open();
            settle();
            // Under a Russian locale the update text and the link come in Russian.
            assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Версия 2"));
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("https://example.com/ru/instamod-2.apk", opened());
        } finally {
            // The locale is put back in the finally block so that later tests keep English
            // strings.
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void theSameVersionOrNoAnswerShowsNothing() throws Exception {
        HttpServer paste = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        paste.createContext("/", exchange -> {
            // The body holds fields split by "||", starting with version 1, the version already
            // installed.
            byte[] body = "1||https://example.com/a||https://example.com/b".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        paste.start();
        try {
            // The first address answers with the same version, and nothing listens on port 1, so
            // neither may show the update dialog.
            for (String server : new String[]{"http://127.0.0.1:" + paste.getAddress().getPort(), "http://127.0.0.1:1"}) {
                System.setProperty("instamod.server", server);
                open();
                settle();
                assertNull(dialog());
            }
        } finally {
            paste.stop(0);
        }
    }
}
