/*
 * Writes each error at error level under the caller's tag, joining action and message as "action:
 * message".
 */
package elberfelder.bibel.util;

import android.content.Context;
import android.util.Log;

/**
 * Writes the app's errors to Android's log.
 */
public class ErrorLogger {
    public static final ErrorLogger INSTANCE = new ErrorLogger();

    public void log(Context context, String tag, String action, String message) {
        Log.e(tag, action + ": " + message);
    }
}
