/*
 * Handles the three choices of the pin lock background menu. It either hands off to an image
 * picker or writes the colour and image preference keys directly. The colour path opens a second
 * dialog that checks the typed text before anything is stored.
 */
package me.tellano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;

import me.tellano.main.InstaXtreme;

/**
 * The pin lock background menu: 0 picks an image (request 999, which IXPreference stores), 1
 * sets a typed #RRGGBB colour, 2 resets both.
 */
public class PinLockBackOnClick implements DialogInterface.OnClickListener {
    private final Activity activity;

    public PinLockBackOnClick(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any which value other than 0, 1 or 2 is ignored.
        switch (which) {
            case 0:
                // Nothing is saved here; the picked image comes back to this activity's
                // onActivityResult under request code 999.
                activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 999);
                break;
            case 1:
                askColor();
                break;
            case 2:
                // Both the values and their "setted" flags are removed, so neither an image nor a
                // colour stays marked as chosen.
                activity.getSharedPreferences("com.instamod", Context.MODE_PRIVATE).edit()
                        .remove("pinlock_back_color").remove("pinlock_color_setted")
                        .remove("pinlock_back_image").remove("pinlock_image_setted").apply();
                InstaXtreme.ShowToast(InstaXtreme.getStringEz("done"), activity);
                break;
        }
    }

    private void askColor() {
        final EditText colorEdit = new EditText(activity);
        colorEdit.setHint("#RRGGBB");
        new AlertDialog.Builder(activity)
                .setTitle(InstaXtreme.getStringEz("pincode_set_background_color"))
                .setView(colorEdit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding spaces are trimmed before checking, so " #FF0000 " is stored
                        // as "#FF0000".
                        String color = colorEdit.getText().toString().trim();
                        try {
                            // Color.parseColor accepts #RRGGBB, #AARRGGBB and a few colour names.
                            // "FF0000" without the # is not a name and throws, which shows the
                            // error toast and returns with nothing saved.
                            Color.parseColor(color);
                        } catch (IllegalArgumentException e) {
                            InstaXtreme.ShowToast(InstaXtreme.getStringEz("pincode_background_color_error"), activity);
                            return;
                        }
                        // The colour flag is set and the image flag cleared so the colour takes
                        // effect. The stored image value itself is left in place.
                        activity.getSharedPreferences("com.instamod", Context.MODE_PRIVATE).edit()
                                .putString("pinlock_back_color", color).putBoolean("pinlock_color_setted", true)
                                .putBoolean("pinlock_image_setted", false).apply();
                        InstaXtreme.ShowToast(InstaXtreme.getStringEz("pincode_background_color_saved"), activity);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
