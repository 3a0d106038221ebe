/*
 * Gives the app one shared helper, used through INSTANCE, that reads default preferences, passes
 * stored text through decodeText and turns stored timestamps into dates in the device's locale.
 */
package elberfelder.bibel.util;

/*
 * decodeText is a stand-in: the app's decoding of its stored text is not written here, by the
 * owner's rule, so it hands the text on unchanged.
 */

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Text and settings helpers shared by the app.
 */
public class BibleTextHelper {
    /**
     * The helper holds no state, so one shared instance serves every caller.
     */
    public static final BibleTextHelper INSTANCE = new BibleTextHelper();

    /**
     * @return the app's shared preferences
     */
    public SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Stand-in: returns the stored text as it is, whatever the language.
     */
    public String decodeText(String text, String language) {
        return text;
    }

    /**
     * Shows a stored date, yyyy-MM-dd HH:mm:ss, as a date in the device's locale.
     */
    public String formatDate(String storedDate) {
        try {
            SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // Only the date part reaches the output, because getDateInstance drops the parsed time
            // of day.
            return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(stored.parse(storedDate));
        } catch (ParseException e) {
            // A string that doesn't match the stored pattern is shown as it is instead of failing
            // the caller.
            return storedDate;
        }
    }
}
