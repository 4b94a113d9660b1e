/*
 * Shows one image. onCreate reads the "url" extra, and a background task then loads the bitmap;
 * the UI step shows it and hides the progress bar, or shows an error toast and closes the activity
 * when loading gives null. Paths that contain "Avatars" or ".Statuses" are decoded from local
 * files, and anything else is fetched through a URL connection.
 */
package me.tellano.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;

public class ImageActivity extends Activity {
	public TouchImage imageView;
	public String url = InstaXtreme.serverUrl("http://i.imgur.com/3YusfBZ.jpg");
	ProgressBar progressBar;
	Context ctx;
	
	private class GetImageTask extends AsyncTask<String, Void, Bitmap> {
		final ImageActivity activity;

		private GetImageTask(ImageActivity parent) {
			activity = parent;
		}

		//This loads the image to be shown
		@Override
		public Bitmap doInBackground(String... params) {
			String url = params[0];
			System.out.println(url);
			return activity.getImage(url);
		}

		@Override
		public void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				progressBar.setVisibility(View.GONE);
			} else {
				Toast.makeText(ctx, "Error[106]", Toast.LENGTH_SHORT).show();
				activity.finish();
			}
		}
	}
	
	public Bitmap getImage(String url) {
        try {
			if(url.contains("Avatars")) {
				return BitmapFactory.decodeFile(url);
			}else if(url.contains(".Statuses")) {
				return BitmapFactory.decodeFile(url);
			}else{
				// try-with-resources closes the stream even if decoding throws; a response that is
				// not an image decodes to null, which is reported as an error after loading.
				try (InputStream in = new URL(url).openConnection().getInputStream()) {
					return BitmapFactory.decodeStream(in);
				}
			}
        } catch (Exception exception) {
			runOnUiThread(new Runnable(){
				public void run(){
					Toast.makeText(ImageActivity.this, "error[102]", Toast.LENGTH_SHORT).show();
				}
			});
			return null;
        }catch (OutOfMemoryError e) {
       	    return null;
        }
    }

	public int getViewId(String name, String type) {
		return getBaseContext().getResources().getIdentifier(name, type, getBaseContext().getPackageName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getViewId("abc", "layout"));
		Intent intent = getIntent();
		if (intent.hasExtra("url")) {
			url = intent.getExtras().getString("url");
		} else {
			// finish only schedules the close, so the task below still starts with the default
			// url.
			finish();
		}
		imageView = findViewById(getViewId("touch", "id"));
		progressBar = findViewById(getViewId("progress", "id"));
		ctx = getBaseContext();
		
		GetImageTask task = new GetImageTask(this);
        task.execute(new String[] { url });
	}
}
