/*
 * Logs the uncaught throwable under the tag ExceptionHandler, then finishes the given activity and
 * kills its own process. It never hands the exception on to another handler.
 */
package helper;

import android.app.Activity;
import android.util.Log;

/**
 * Default handler for uncaught exceptions: logs the throwable with its trace, finishes the
 * activity and ends the app's process.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Activity activity;

    public ExceptionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("ExceptionHandler", "Uncaught exception in " + activity.getClass().getSimpleName()
                + " on thread " + thread.getName(), throwable);
        activity.finish();
        // Comes last, so the log line and the finish request are issued before the process ends.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
