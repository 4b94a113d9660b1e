/*
 * Translates one piece of text in the background and shows the result in a dialog. The constructor
 * stores the target language, the text and a context. doInBackground calls translate, which sends
 * one GET request to the translate endpoint (passed through InstaXtreme.serverUrl), parses the
 * first response line as JSON and returns the first translated string. onPostExecute then builds a
 * dialog from that string, with a copy button that hands it to TranslateCopyClick.
 */
package me.tellano.TranslateTask;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import me.tellano.main.IGDialogMaker;
import me.tellano.main.InstaXtreme;
import me.tellano.main.TranslateCopyClick;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class YandexTranslateTask extends AsyncTask<String, Void, String> {
	private Context ctx;
	private String language;
	private String sourceText;
    private String translateAPIKey = "YOUR_API_KEY";
    
    public YandexTranslateTask(String lang, String text, Context context) {
        language = lang;
        sourceText = text;
        ctx = context;
    }
    
	/**
	 * All input comes from the constructor fields, not from params. Either exception becomes the
	 * literal "error", so onPostExecute always receives a string to display.
	 */
	@Override
	public String doInBackground(String... params) {
        try {
            return translate();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "error";
	}
    
    /**
     * Only the text is URL-encoded; language is appended exactly as given. Only the first line of
     * the response body is read and parsed.
     */
    public String translate() throws IOException, ParseException {
        String line;
        try (BufferedReader buff = new BufferedReader(new InputStreamReader(
        (new URL(InstaXtreme.serverUrl("https://translate.yandex.net/api/v1.5/tr.json/translate?"
        + "key=" + translateAPIKey 
        + "&lang=" + language
        + "&text=" + URLEncoder.encode(sourceText, "UTF-8"))
        ).openConnection()).getInputStream()) )) {
            line = buff.readLine();
        }
        JSONObject response = (JSONObject) new JSONParser().parse(line);
        // Any code other than 200 returns a fixed message instead of throwing, so the dialog still
        // opens with that message.
        if (response.get("code").toString().equals("200")) {
            JSONArray arr = (JSONArray) response.get("text");
            return arr.get(0).toString();
        } else {
            return "Error 190";
        }
    }
    
	@Override
	public void onPostExecute(String result) {
		super.onPostExecute(result);
		// If building or showing the dialog fails for any reason, a toast reports the error
		// instead.
		try {
			IGDialogMaker builder = new IGDialogMaker(ctx);
			builder.setCancelable(true);
			builder.setPositiveButton(ctx.getResources().getString(android.R.string.copy),
								new TranslateCopyClick(ctx, result));
			builder.setNegativeButton(ctx.getResources().getString(android.R.string.ok), null);
			builder.setTitle(InstaXtreme.getStringEz("done_translate"));
			builder.setMessage(result);
			builder.getDialog().show();
		} catch (Exception e) {
			InstaXtreme.ShowToast(InstaXtreme.getStringEz("translate_error"), ctx);
		}
	}
}
