/*
 * Shows a one-field dialog for the PIN. Both the keyboard's editor action and the OK button go
 * through savePin, which writes or removes the preference, toasts the result and closes the
 * dialog. Build it through newInstance so the theme and cancel behaviour are set before it is
 * shown.
 */
package me.tellano;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import me.tellano.main.InstaXtreme;

/**
 * Dialog for the pin lock's PIN: the typed PIN is saved as "pincode" in the "com.instamod"
 * preferences, and an empty field removes it.
 */
public class PinLockDialog extends DialogFragment {

    /**
     * The dialog theme is chosen once, from IsBlackTheme at creation, so a later theme change does
     * not restyle an existing instance.
     */
    public static PinLockDialog newInstance() {
        PinLockDialog pinLockDialog = new PinLockDialog();
        pinLockDialog.setStyle(DialogFragment.STYLE_NORMAL,
                InstaXtreme.IsBlackTheme ? android.R.style.Theme_DeviceDefault_Dialog : android.R.style.Theme_DeviceDefault_Light_Dialog);
        pinLockDialog.setCancelable(true);
        return pinLockDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and view ids are looked up by name at run time, so the pinlock_frag layout
        // must contain views with the ids pin_edit and pinlock_ok.
        getDialog().setTitle(InstaXtreme.getStringEz("pincode_title"));
        View view = inflater.inflate(InstaXtreme.getLayoutEz("pinlock_frag"), container, false);
        final EditText pinEdit = view.findViewById(InstaXtreme.getIdEz("pin_edit"));
        // Every editor action (Done, Enter and so on) saves, and returning true consumes it.
        pinEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                savePin(v.getText().toString());
                return true;
            }
        });
        view.findViewById(InstaXtreme.getIdEz("pinlock_ok")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePin(pinEdit.getText().toString());
            }
        });
        pinEdit.requestFocus();
        return view;
    }

    /**
     * The PIN is stored exactly as typed, as a plain string. Only a truly empty field removes it;
     * a field holding one space is saved as " ".
     */
    private void savePin(String pin) {
        Context context = getActivity();
        if (pin.isEmpty()) {
            context.getSharedPreferences("com.instamod", Context.MODE_PRIVATE).edit().remove("pincode").apply();
            Toast.makeText(context, InstaXtreme.getStringEz("pincode_removed"), Toast.LENGTH_SHORT).show();
        } else {
            context.getSharedPreferences("com.instamod", Context.MODE_PRIVATE).edit().putString("pincode", pin).apply();
            Toast.makeText(context, InstaXtreme.getStringEz("pincode_saved"), Toast.LENGTH_SHORT).show();
        }
        // Dismisses after either branch, so one save always closes the dialog.
        dismiss();
    }
}
