/*
 * Routes the donate menu's choices. The first copies text by reusing TranslateCopyClick, and the
 * others open a page whose address comes from a string resource.
 */
package me.tellano.main;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The donate menu: 0 copies the card number, 1 and 2 open the two donation pages.
 */
public class OnDonateClick implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // dialog must be a Dialog, or this cast throws.
        Context context = ((Dialog) dialog).getContext();
        if (which == 0) {
            // Reusing TranslateCopyClick gives this button the same clipboard label and "copied"
            // toast.
            new TranslateCopyClick(context, InstaXtreme.getStringEz("donate_card")).onClick(dialog, which);
        } else {
            // Every which other than 0 or 1 opens the second page.
            String page = InstaXtreme.getStringEz(which == 1 ? "donate_qiwi_url" : "donate_paypal_url");
            // NEW_TASK lets the start work even when the dialog's context is not an Activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
