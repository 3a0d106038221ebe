/*
 * Base for the Robolectric storage tests. Before each test it takes the app Robolectric created,
 * waits until the start's background preparation and its main-thread follow-up have run, and then
 * fetches the BibleDatabase singleton. After each test it closes the database and clears the
 * static state that a later test would otherwise inherit.
 */
package app.bible.storage;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import elberfelder.bibel.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric starts the app before each test; this waits for that start to finish and hands the
 * tests its BibleDatabase. The singleton and AppState's fields outlive a test, so they are reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedAppTest {
    protected AppState app;
    protected BibleDatabase db;

    @Before
    public void awaitAppStart() throws Exception {
        app = (AppState) RuntimeEnvironment.getApplication();
        awaitStart();
        db = BibleDatabase.getInstance(app);
    }

    @After
    public void resetSingleton() throws Exception {
        db.close();
        Field instance = BibleDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null through reflection makes the next getInstance build a
        // new object.
        instance.set(null, null);
        AppState.databaseReady = false;
        AppState.retryCount = 0;
    }

    /** Lets the start's InitTask end (AsyncTask runs tasks one by one), then its onPostExecute. */
    static void awaitStart() throws Exception {
        // This empty task is queued behind InitTask, so it finishes only after InitTask's
        // background work, and get blocks until then.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... unused) {
                return null;
            }
        }.execute().get();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
