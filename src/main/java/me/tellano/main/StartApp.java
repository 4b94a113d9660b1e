/*
 * Writes a crash's stack trace to a new numbered text file under the external cache directory and
 * shows the file's path in a toast. setAcra must run first, because handleUncaughtException reads
 * the stored context.
 */
package me.tellano.main;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class StartApp{
	public static Context ctx;
	public static void setAcra(Application application)
	{
		// Kept static so the exception handler can reach a context without one being passed in.
		StartApp.ctx = application;
	}
	
	public static void handleUncaughtException (Throwable exception)
	{
		Log.d("instaxtreme","handle exception");
		File path = new File(ctx.getExternalCacheDir() + "/logs");
		if (!path.exists()) path.mkdirs();
		File file = null;
		int i = 0;
		// Tries suffixes from getNumber(1) upward until a name for today's date is free, so
		// earlier logs from the same day are kept.
		do {
			i++;
			file = new File(path, new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime())+ "-" + InstaXtreme.getNumber(i) + ".txt");
		} while (file.exists());
		try {
			if (file.createNewFile()) {
				FileWriter fw = new FileWriter(file, true);
				PrintWriter pw = new PrintWriter(fw);
				exception.printStackTrace(pw);
				pw.close();
				Toast.makeText(ctx, InstaXtreme.getStringEz("log_saved") + file.getPath(), Toast.LENGTH_SHORT).show();
			} else Log.d("instaxtreme", "log file can't create");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
