/*
 * Lets the user set the followers interval as a number plus a unit: seconds, minutes or hours. The
 * view restores the saved number and unit from the private preferences file. The spinner writes
 * each unit choice straight away. The OK button or the keyboard's done action stores the number
 * through setTimeout, which saves both the raw number and its length in milliseconds under the
 * current unit, then starts the tracker's service and closes the dialog. Submitting empty text
 * removes both stored keys instead.
 */
package me.tellano.followers;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import me.tellano.main.InstaXtreme;

public class FollowersIntervalDialog extends DialogFragment
{
    public static final String TAG = "FollowersIntervalDialog";
    private Context context;
    private SharedPreferences mSharedPreferences;
    private TimeUnit timeUnit;

    public static FollowersIntervalDialog newInstance()
    {
        FollowersIntervalDialog dialog = new FollowersIntervalDialog();
        // The dark or light device-default dialog theme follows InstaXtreme.IsBlackTheme.
        dialog.setStyle(DialogFragment.STYLE_NORMAL, InstaXtreme.IsBlackTheme ? android.R.style.Theme_DeviceDefault_Dialog: android.R.style.Theme_DeviceDefault_Light_Dialog);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        context = getActivity();
        getDialog().setTitle(InstaXtreme.getStringEz("followers_set_interval"));
        // Layout and view ids are looked up by name at run time, so they must exist in the
        // package's resources under exactly these names.
        View view = inflater.inflate(getResources().getIdentifier("pinlock_timeout_frag", "layout", context.getPackageName()), container, false);
        mSharedPreferences = context.getSharedPreferences("com.instamod", Context.MODE_PRIVATE);
        // Index 0, 1 and 2 mean seconds, minutes and hours, and the same index is used as the
        // spinner position; with nothing saved, the dialog starts at minutes.
        int timeUnitPos = mSharedPreferences.getInt("followers_timeunit", 1);
        switch (timeUnitPos) {
            case 0:
                timeUnit = TimeUnit.SECONDS;
                break;
            case 1:
                timeUnit = TimeUnit.MINUTES;
                break;
            case 2:
                timeUnit = TimeUnit.HOURS;
                break;
        }
        final Spinner timeunitSelector = view.findViewById(getResources().getIdentifier("timeunit_selector", "id", context.getPackageName()));
        timeunitSelector.setSelection(timeUnitPos);
        Button okButton = view.findViewById(getResources().getIdentifier("pinlock_timeout_ok", "id", context.getPackageName()));
        final EditText timeoutEdit = view.findViewById(getResources().getIdentifier("time_edit", "id", context.getPackageName()));
        // With nothing saved the field shows 15, so a fresh setup reads 15 minutes; a stored value
        // of zero or less leaves the field empty.
        int savedTime = mSharedPreferences.getInt("followers_interval_edit", 15);
        if(savedTime > 0) timeoutEdit.setText(String.valueOf(savedTime));

        timeoutEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Saving needs both the done action and some text; the else branch drops both
                // keys, so no interval stays stored.
                if (actionId == EditorInfo.IME_ACTION_DONE && !v.getText().toString().isEmpty()) {
                    setTimeout(Integer.parseInt(v.getText().toString()));
                } else {
                    mSharedPreferences.edit().remove("followers_interval_edit").remove("followers_interval").apply();
                    dismiss();
                }
                return true;
            }
        });

        timeunitSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each choice is stored at once, before OK is pressed, and becomes the unit that
                // setTimeout converts with.
                mSharedPreferences.edit().putInt("followers_timeunit", position).apply();
                switch (position) {
                    case 0:
                        timeUnit = TimeUnit.SECONDS;
                        break;
                    case 1:
                        timeUnit = TimeUnit.MINUTES;
                        break;
                    case 2:
                        timeUnit = TimeUnit.HOURS;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Empty text clears the interval instead of saving one.
                if (!timeoutEdit.getText().toString().isEmpty()) {
                    setTimeout(Integer.parseInt(timeoutEdit.getText().toString()));
                } else {
                    mSharedPreferences.edit().remove("followers_interval_edit").remove("followers_interval").apply();
                    dismiss();
                }
            }
        });

        timeoutEdit.requestFocus();

        return view;
    }

    private void setTimeout(int time) {
        // Stores the typed number for redisplay and its length in milliseconds: 15 with minutes
        // gives 900000, and 15 with seconds gives 15000.
        mSharedPreferences.edit().putInt("followers_interval_edit", time).putLong("followers_interval", timeUnit.toMillis(time)).apply();
        Toast.makeText(context, InstaXtreme.getStringEz("followers_interval_saved"), Toast.LENGTH_SHORT).show();
        // The service is started only after the new values have been put into the preferences.
        Tracker.getInstance().startService();
        dismiss();
    }
}
