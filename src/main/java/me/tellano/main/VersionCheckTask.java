/*
 * Checks in the background whether a newer build exists and, if so, shows a dialog with update
 * notes and a button that opens the download link. The first response holds fields separated by
 * "||": a version number, a default link and a Russian-language link. doInBackground stores the
 * chosen link in downloadLink and returns the notes text or null. onPostExecute shows the dialog
 * only for non-null text.
 */
package me.tellano.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.net.URL;

public class VersionCheckTask extends AsyncTask<Void, Void, String> {
    private Context context;
    private String downloadLink;

    VersionCheckTask(Context context){
        this.context = context;
    }

    @Override
    public String doInBackground(Void... voids) {
        try {
            URL url = new URL(InstaXtreme.serverUrl("https://pastebin.com/raw/UimZnJ88"));
            url.openConnection().connect();
            String[] data = InstaXtreme.convertStreamToString(url.openStream()).split("\\|\\|");
            downloadLink = InstaXtreme.getLanguage().equalsIgnoreCase("ru") ? data[2] : data[1];
            // The installed version comes from the integer resource named version_mod. For
            // example, 56 against a published 57 fetches the notes, while 57 or higher returns
            // null and no dialog appears.
            if (context.getResources().getInteger(context.getResources().getIdentifier("version_mod", "integer", context.getPackageName())) < Integer.parseInt(data[0])) {
                url = new URL(InstaXtreme.serverUrl(InstaXtreme.getLanguage().equalsIgnoreCase("ru") ? "https://pastebin.com/raw/0W6Sg8DN" : "https://pastebin.com/raw/y7t4H5dC"));
                url.openConnection().connect();
                return InstaXtreme.convertStreamToString(url.openStream());
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
    @Override
    public void onPostExecute(String updateInformation) {
        // The context must be an Activity. A finishing activity is skipped because it can no
        // longer show a dialog.
        if (updateInformation != null && !((Activity)context).isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, InstaXtreme.IsBlackTheme ? android.R.style.Theme_DeviceDefault_Dialog : android.R.style.Theme_DeviceDefault_Light_Dialog);
            builder.setCancelable(true);
            builder.setTitle(InstaXtreme.getStringEz("new_update"));
            builder.setMessage(updateInformation);
            builder.setPositiveButton(InstaXtreme.getStringEz("download"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadLink)));
                }
            });
            builder.setNegativeButton(InstaXtreme.getStringEz("close"), null);
            builder.show();
        }
    }
}
