/*
 * Copies a fixed string to the system clipboard when any button of a dialog is pressed, then
 * confirms with a toast.
 */
package me.tellano.main;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog button that copies its text to the clipboard.
 */
public class TranslateCopyClick implements DialogInterface.OnClickListener {
    private final Context context;
    private final String text;

    public TranslateCopyClick(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The context given at construction is used, not the dialog's, so it must still be valid
        // when the button is pressed.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        // The toast shows after the clip is set, so it confirms a copy that has already happened.
        InstaXtreme.ShowToast(InstaXtreme.getStringEz("copied"), context);
    }
}
