/*
 * A settings dialog where the user picks a number and a unit (seconds, minutes or hours) for the
 * pin lock timeout. onCreateView first restores the saved unit index and number, then wires three
 * inputs: the keyboard action, the unit spinner and the OK button. The spinner stores its index at
 * once and swaps the shared timeUnit field. The keyboard action and OK button either clear the
 * stored timeout or call setTimeout, which converts the number with whatever unit timeUnit holds
 * at that moment. Each path that saves or clears also closes the dialog.
 */
package me.tellano;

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

public class PinLockTimeoutDialog extends DialogFragment {

    private Context context;
    private SharedPreferences mSharedPreferences;
    /**
     * Set from stored or selected positions 0, 1 and 2 (seconds, minutes, hours), and read only by
     * setTimeout for the millisecond conversion.
     */
    private TimeUnit timeUnit;

    /**
     * The dark or light device dialog theme is chosen from InstaXtreme.IsBlackTheme when the
     * instance is built, so a later theme change does not affect a dialog already created.
     */
    public static PinLockTimeoutDialog newInstance() {
        PinLockTimeoutDialog dialog = new PinLockTimeoutDialog();
        dialog.setStyle(
            DialogFragment.STYLE_NORMAL, 
            InstaXtreme.IsBlackTheme ? android.R.style.Theme_DeviceDefault_Dialog : android.R.style.Theme_DeviceDefault_Light_Dialog
        );
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        getDialog().setTitle(InstaXtreme.getStringEz("pinlock_timeout_title"));
        View view = inflater.inflate(getResources().getIdentifier("pinlock_timeout_frag", "layout", context.getPackageName()), container, false);
        // Three keys in this file are used here: pinlock_timeunit holds the spinner index,
        // pincode_timeout_edit the number as typed, and pincode_timeout the same span in
        // milliseconds.
        mSharedPreferences = context.getSharedPreferences("com.instamod", Context.MODE_PRIVATE);
        int timeUnitPos = mSharedPreferences.getInt("pinlock_timeunit",0);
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
        Spinner timeunitSelector = view.findViewById(getResources().getIdentifier("timeunit_selector","id",context.getPackageName()));
        timeunitSelector.setSelection(timeUnitPos);
        Button okButton = view.findViewById(getResources().getIdentifier("pinlock_timeout_ok","id",context.getPackageName()));
        final EditText timeoutEdit = view.findViewById(getResources().getIdentifier("time_edit","id",context.getPackageName()));
        int savedTime = mSharedPreferences.getInt("pincode_timeout_edit", 0);
        // A stored 0 is the same as nothing stored, so the field is left empty rather than showing
        // 0.
        if (savedTime > 0) timeoutEdit.setText(String.valueOf(savedTime));
        timeoutEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action with non-empty text saves. Any other editor action, or Done
                // on an empty field, removes both timeout keys and closes the dialog, which turns
                // the timeout off.
                if (actionId == EditorInfo.IME_ACTION_DONE && !(v.getText().toString().isEmpty())) {
                    setTimeout(Integer.parseInt(v.getText().toString()));
                } else { //disable pinlock timeout
                    mSharedPreferences.edit().remove("pincode_timeout_edit").remove("pincode_timeout").apply();
                    dismiss();
                }
            // Returning true consumes every editor action, so the keyboard does no default
            // handling of its own.
            return true;
        }});
        timeunitSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The unit index is saved as soon as it is picked, even if the dialog is then
                // cancelled. The stored millisecond value is only recomputed when setTimeout runs.
                mSharedPreferences.edit().putInt("pinlock_timeunit",  position).apply();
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
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the keyboard Done action, except that any click counts: text saves,
                // an empty field clears both keys.
                if (!(timeoutEdit.getText().toString().isEmpty())) {
                    setTimeout(Integer.parseInt(timeoutEdit.getText().toString()));
                } else {
                    mSharedPreferences.edit().remove("pincode_timeout_edit").remove("pincode_timeout").apply();
                    dismiss();    
                }
            }
        });
        timeoutEdit.requestFocus();
        return view;
    }

    /**
     * Both values are written in one edit: the typed number, so the field can be refilled next
     * time, and its length in milliseconds. For example, 5 with MINUTES selected stores 5 and
     * 300000.
     */
    private void setTimeout(int time) {
        mSharedPreferences.edit().putInt("pincode_timeout_edit", time).putLong("pincode_timeout", timeUnit.toMillis(time)).apply();
        Toast.makeText(context, InstaXtreme.getStringEz("pinlock_timeout_saved"), Toast.LENGTH_SHORT).show();
        dismiss();
    }

    public static final String TAG = "PinLockTimeoutDialog";
}
