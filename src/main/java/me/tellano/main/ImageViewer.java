/*
 * Shows an image full screen in a dialog. It zooms the image out from the on-screen ImageView it
 * came from and zooms it back when Back is pressed. The constructor measures the source view into
 * x, y, scaleX and scaleY; onCreate then shows the source drawable, starts ImageLoader when a URL
 * is given, and runs the opening zoom. The animate flag links these steps: while it is true, a
 * downloaded bitmap is parked in pendingBitmap, and onAnimationEnd applies it on the first end and
 * dismisses the dialog on the closing one. A long press passes url and username to
 * InstaXtreme.makeRequest.
 */
package me.tellano.main;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.net.URL;

public class ImageViewer extends Dialog implements View.OnLongClickListener , DialogInterface.OnKeyListener, Animation.AnimationListener {
    public ImageView sourceView;
    public String url = null;
    // Loads the full-size image; it is shown once the opening animation has finished.
    private static class ImageLoader extends AsyncTask<String, Void, Bitmap> {
        /**
         * Held explicitly because the nested class is static and has no implicit link to the
         * dialog.
         */
        final ImageViewer outer;

        private ImageLoader(ImageViewer outer) {
            this.outer = outer;
        }

        @Override
        public Bitmap doInBackground(String... url) {
            Bitmap bitmap = null;
            String link = url[0];

            System.out.println(link);
            // Any failure to open the connection or read the stream leaves null, as does a stream
            // BitmapFactory cannot decode. onPostExecute ignores null, so the placeholder drawable
            // stays.
            try (InputStream in = new URL(link).openConnection().getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception ex) {
                bitmap = null;
            }
            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Runs on the UI thread. While the opening zoom still runs, the bitmap is stored for
            // onAnimationEnd rather than swapped in mid-animation.
            if (result == null) return;
            if (this.outer.animate) {
                this.outer.pendingBitmap = result;
                return;
            }
            this.outer.img.setImageBitmap(result);
        }
    }

    public ImageViewer(Context context, ImageView sourceView) {
        super(context, android.R.style.Theme_NoTitleBar);
        this.sourceView = sourceView;
        this.ctx = context;
        initView();
    }

    public ImageViewer(Context context, ImageView sourceView, String url, String username) {
        super(context, android.R.style.Theme_NoTitleBar);
        this.sourceView = sourceView;
        this.url = url;
        this.username = username;
        this.ctx = context;
        initView();
    }

    /**
     * Measured on the first call only and reused for every later call, whatever context is passed.
     */
    static Point point;
    public static Point getScreenSize(Context context){
        if (point == null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Point outSize = new Point();
            wm.getDefaultDisplay().getSize(outSize);
            point = outSize;
        }
        return point;
    }
    /**
     * True until the opening animation ends. onAnimationEnd reads it to tell the opening run from
     * the closing one, and ImageLoader reads it to decide whether to defer the bitmap.
     */
    public boolean animate = true;

    private TouchImage img;
    /**
     * Set when computeZoomStart throws. Then no animation runs, and any key press just dismisses.
     */
    private boolean error = false;

    public void initView() {
        setOnKeyListener(this);
        setCancelable(false);
        // Runs in the constructor, before show. A null source view throws inside computeZoomStart
        // and only sets error.
        computeZoomStart(ctx);
    }

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {
        // One listener serves both animations. The first end only clears the flag and applies a
        // deferred bitmap. Any later end belongs to the closing zoom, so the source view gets its
        // full alpha back and the dialog closes.
        if (this.animate) {
            this.animate = false;
            if (this.pendingBitmap != null)
                img.setImageBitmap(this.pendingBitmap);
            return;
        }
        this.sourceView.setAlpha(1.0f);
        dismiss();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    /**
     * Start offset and scale of the opening zoom, reused by onKey as the end values of the closing
     * zoom.
     */
    private float x = 0.0f;
    private double scaleX = 0.0;
    private float y = 0.0f;
    private double scaleY = 0.0;

    final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Android requires window features to be requested before setContentView, which follows
        // below.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The download runs in the background; its result reaches img through onPostExecute or
        // through pendingBitmap.
        if (url != null) new ImageLoader(this).execute(url);
        Context context = getContext();
        ctx = context;
        RelativeLayout root =new RelativeLayout(context);
        // Black with alpha 0xBB, so the screen behind stays partly visible.
        root.setBackgroundColor (0xBB000000);
        root.setLayoutParams(lp);

        img = new TouchImage(context);
        img.setOnLongClickListener(this);
        root.addView(img, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        if (sourceView != null) {
            // The source view's current drawable is shown until the full-size bitmap arrives.
            img.setImageDrawable(sourceView.getDrawable());
            if (!error){
                AnimationSet animationSet = new AnimationSet(true);
                // Grows from the measured scale and offset to full size in 100 ms, while the
                // source view is dimmed to 0.2 alpha.
                ScaleAnimation scaleAnimation = new ScaleAnimation((float) scaleX, 1.0f, (float) scaleY, 1.0f);
                animationSet.addAnimation(scaleAnimation);
                TranslateAnimation translateAnimation = new TranslateAnimation(x, 0.0f, y, 0.0f);
                animationSet.addAnimation(translateAnimation);
                animationSet.setDuration(100L);
                animationSet.setAnimationListener(this);
                img.startAnimation(animationSet);
                sourceView.setAlpha(0.2f);
                return;
            }
            // Without a measurement there is no animation, so deferral is switched off here and a
            // bitmap that already arrived is shown.
            this.animate = false;
            if (this.pendingBitmap != null)
                img.setImageBitmap(this.pendingBitmap);
            return;
        }
        // With no source view there is nothing to show or to animate back to.
        dismiss();
    }

    // Computes the start offset and scale of the zoom animation from the source view's position and size.
    public void computeZoomStart(Context context){
        try {

            Point screenSize = getScreenSize(context);
            int[] location = new int[2];
            sourceView.getLocationInWindow(location);
            // Offset of the view's top from a vertically centred box of the same height. For
            // example, a view 1080 high with its top at 300 on a 1080x1920 screen gives 300 -
            // (1920 - 1080) / 2 = -120.
            this.y = location[1] - (screenSize.y - sourceView.getHeight()) / 2;
            this.x = location[0];
            // Integer division truncates to whole percent before dividing by 100. A view 540 wide
            // on a 1080 wide screen gives 54000 / 1080 = 50, so 0.5. The height is also divided by
            // the screen width.
            this.scaleX = (sourceView.getWidth() * 100) / screenSize.x;
            this.scaleY = (sourceView.getHeight() * 100) / screenSize.x;
            this.scaleX /= 100.0d;
            this.scaleY /= 100.0d;
            // Square views at 0.99 of the width or more use the horizontal scale for both axes.
            // Above 1 the vertical scale is capped at 1; below 1, y is scaled and shifted by the
            // view's top. For other views a vertical scale under 1 is raised to 1: a view 300 high
            // on a 1080 wide screen gives 0.27, which becomes 1.0.
            if (sourceView.getWidth() == sourceView.getHeight() && this.scaleX >= 0.99f) {
                this.scaleY = this.scaleX;
                if (this.scaleX < 1.0d) {
                    this.y = (float) (this.y * this.scaleY);
                    this.y += location[1];
                } else if (this.scaleX > 1.0d) {
                    this.scaleY = 1.0d;
                }
            } else if (this.scaleY < 1.0d) {
                this.scaleY = 1.0d;
            } else {
                this.y = (float) (this.y * this.scaleY);
                this.y += location[1];
            }
        } catch (Exception e) {
            this.error = true;
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // After a failed measurement there is nothing to zoom back to, so any key dismisses
        // directly.
        if (this.error) {
            dismiss();
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Reverse of the opening zoom. Its end reaches the second branch of
                // onAnimationEnd, which dismisses.
                AnimationSet animationSet = new AnimationSet(true);
                ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, (float) scaleX, 1.0f, (float) scaleY);
                animationSet.addAnimation(scaleAnimation);
                TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, x, 0.0f, y);
                animationSet.addAnimation(translateAnimation);
                animationSet.setDuration(100L);
                animationSet.setAnimationListener(this);
                animationSet.setStartTime(100L);
                img.startAnimation(animationSet);
            }
        }
        // Consuming every key keeps default handling from closing the dialog without the
        // animation.
        return true;
    }


    Context ctx;

    public String username;
    /**
     * Bitmap that arrived during the opening zoom, applied when it ends.
     */
    Bitmap pendingBitmap = null;
    @Override
    public boolean onLongClick(View v) {
        // Nothing happens without a username. If the permission check reports missing, the request
        // waits inside the callback given to check_Permission; otherwise it runs at once. url is
        // null when the two-argument constructor was used.
        if (InstaXtreme.hasNotStoragePermission() && username != null) {
            InstaXtreme.check_Permission(new Runnable() {
                @Override
                public void run() {
                    InstaXtreme.makeRequest(url, username, ctx);
                }
            });
        } else {
            if (username != null) {
                InstaXtreme.makeRequest(url, username, ctx);
            }
        }
        // Returning true consumes the long press.
        return true;
    }
}
