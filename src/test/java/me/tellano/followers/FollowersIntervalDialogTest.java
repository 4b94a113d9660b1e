/*
 * Checks the followers interval dialog: the number typed and the unit chosen in the spinner become
 * a millisecond interval in the "com.instamod" preferences, and the repeating alarm is rescheduled
 * to match. The same activity opens the dialog three times, and each opening reads back what the
 * last one saved. The first round saves the default, the second saves a changed unit and number,
 * and the third saves an empty number.
 */
package me.tellano.followers;

import static host.Harness.app;
import static host.Harness.freshStatics;
import static host.Harness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.instamod.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FollowersIntervalDialogTest {
    /**
     * Shows a fresh dialog on the activity's fragment manager and returns its view. The view
     * exists only after the pending show transaction has run, which is why idle() comes before
     * getView().
     */
    private static View open(Activity screen) {
        FollowersIntervalDialog dialog = FollowersIntervalDialog.newInstance();
        dialog.show(screen.getFragmentManager(), FollowersIntervalDialog.TAG);
        idle();
        return dialog.getView();
    }

    @Test
    public void numberAndUnitGiveTheIntervalAndRestartTheAlarm() throws Exception {
        freshStatics();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = app().getSharedPreferences("com.instamod", Context.MODE_PRIVATE);

        View view = open(screen);
        assertEquals("15", ((EditText) view.findViewById(R.id.time_edit)).getText().toString());
        view.findViewById(R.id.pinlock_timeout_ok).performClick();
        // The default of 15 minutes gives 15 × 60,000 = 900,000 ms.
        assertEquals(900000L, prefs.getLong("followers_interval", 0));
        assertEquals("Followers check interval saved", ShadowToast.getTextOfLatestToast());
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The alarm's repeat interval equals the saved value, so saving the interval also
        // reschedules the alarm.
        assertEquals(900000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());

        view = open(screen);
        ((Spinner) view.findViewById(R.id.timeunit_selector)).setSelection(2);
        // Idling lets the spinner's selection reach the dialog before the number is typed and OK
        // is pressed.
        idle();
        ((EditText) view.findViewById(R.id.time_edit)).setText("2");
        view.findViewById(R.id.pinlock_timeout_ok).performClick();
        // Position 2 is hours here: 2 × 3,600,000 = 7,200,000 ms.
        assertEquals(7200000L, prefs.getLong("followers_interval", 0));
        // A new dialog opens on the saved unit, so the unit index is stored along with the
        // interval.
        assertEquals(2, ((Spinner) open(screen).findViewById(R.id.timeunit_selector)).getSelectedItemPosition());

        view = open(screen);
        ((EditText) view.findViewById(R.id.time_edit)).setText("");
        view.findViewById(R.id.pinlock_timeout_ok).performClick();
        // An empty number removes both keys instead of saving 0, which leaves no stored interval.
        assertFalse(prefs.contains("followers_interval") || prefs.contains("followers_interval_edit"));
    }
}
