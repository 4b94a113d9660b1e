package host;

import android.app.Application;

import me.tellano.main.StartApp;

/**
 * Stand-in for the host app's Application: it hands itself to the add-on at start and passes
 * uncaught exceptions to the add-on's crash log before the previous handler.
 */
public class HostApplication extends Application {
    public static HostApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        StartApp.setAcra(this);
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable exception) {
                StartApp.handleUncaughtException(exception);
                if (previous != null) previous.uncaughtException(thread, exception);
            }
        });
    }
}
