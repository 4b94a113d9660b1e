/*
 * Checks the app's core helpers. It covers the crash handler installed when the Application
 * starts, the restore-defaults button, the inflation of the typeahead view, and the dialog
 * builder's buttons, items and cancel flags. The tests share the one Robolectric Application held
 * in app.
 */
package me.tellano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void uncaughtExceptionsAreLoggedOneFilePerCrash() throws Exception {
        // Each test makes a new Application in one JVM: start from a fresh process's handler.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // onCreate stores the Application in StartApp.ctx and installs the crash handler read
        // next.
        app.onCreate();
        assertEquals(app, StartApp.ctx);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("first crash"));
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("second crash"));

        // Files are named by the current day in yyyyMMdd form plus a counter that goes up with
        // each crash, so two crashes on one day give "-1" and "-2".
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        File logs = new File(app.getExternalCacheDir(), "logs");
        File first = new File(logs, day + "-1.txt");
        File second = new File(logs, day + "-2.txt");
        assertTrue(new String(Files.readAllBytes(first.toPath())).contains("first crash"));
        assertTrue(new String(Files.readAllBytes(second.toPath())).contains("second crash"));
        // Only the latest file's path is shown in the toast.
        assertEquals("Crash log saved: " + second.getPath(), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A concrete PreferenceActivity for onRestoreOkClick to act on.
     */
    public static class Settings extends PreferenceActivity {
    }

    @Test
    public void restoreDefaultsClearsPreferencesAndRestarts() {
        app.getSharedPreferences("com.instamod", Context.MODE_PRIVATE).edit().putBoolean("notifs_on", true).commit();
        // The activity is built but never created, because the click handler needs only the
        // instance.
        PreferenceActivity activity = Robolectric.buildActivity(Settings.class).get();

        new onRestoreOkClick(activity).onClick(null, DialogInterface.BUTTON_POSITIVE);

        // Every key in the "com.instamod" file is gone, not just the one written above.
        assertTrue(app.getSharedPreferences("com.instamod", Context.MODE_PRIVATE).getAll().isEmpty());
        // Restoring ends by killing the app's own process so that it starts again on the defaults.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void typeaheadViewIsInflatedWithoutAttaching() {
        FrameLayout container = new FrameLayout(app);
        // A container is passed in, but the view comes back unattached and the container stays
        // empty.
        View view = new EmptyFuckThis().onCreateView(LayoutInflater.from(app), container, null, 0);
        assertTrue(view instanceof FrameLayout);
        assertNull(view.getParent());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void dialogMakerBuildsButtonsItemsAndCancelFlags() {
        final List<String> pressed = new ArrayList<>();
        IGDialogMaker maker = new IGDialogMaker(app);
        maker.setTitle("Title");
        maker.setMessage("Message");
        maker.setPositiveButton("Yes", (d, which) -> pressed.add("yes"));
        maker.setNegativeButton("No", (d, which) -> pressed.add("no"));
        // The blue button becomes the dialog's neutral button.
        maker.setBlueButton("More", (d, which) -> pressed.add("more"));
        maker.setCancelable(false);
        maker.setCanceledOnTouchOutside(false);
        AlertDialog dialog = (AlertDialog) maker.getDialog();
        dialog.show();
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("Title", shadow.getTitle());
        assertEquals("Message", shadow.getMessage());
        assertFalse(shadow.isCancelable());
        assertFalse(shadow.isCancelableOnTouchOutside());
        assertEquals("More", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog button clicks go through the main looper, so the listener runs only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("yes"), pressed);

        IGDialogMaker menu = new IGDialogMaker(app);
        menu.addDialogMenuItems(new CharSequence[]{"a", "b"}, (d, which) -> pressed.add("item" + which));
        AlertDialog list = (AlertDialog) menu.getDialog();
        list.show();
        assertEquals(2, list.getListView().getCount());
        shadowOf(list).clickOnItem(1);
        // The item listener gets the clicked index, 1 here, and runs right away without idling.
        assertEquals(List.of("yes", "item1"), pressed);
    }
}
