/*
 * Gives the tests one shared setup: a static initializer that makes Retrofit post its callbacks to
 * the main looper, a PharmacyServer started lazily and kept for the whole JVM, a WorkManager
 * rebuilt for each test's application, and helpers that read the app's default preferences and
 * count provider rows. Tests call startWorkManager before code that enqueues work, and waitFor
 * after starting network or background work, because waitFor is what drains the main looper where
 * the results land.
 */
package com.telnolin.cinetcore.pharmacy.ci;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import stub.server.PharmacyServer;

/**
 * What the tests share: the stand-in pharmacy server on the port of the app's base_url (started once,
 * so every test class keeps Robolectric's default configuration), and waiting for the work that runs
 * off the main thread (OkHttp's callbacks, AsyncTasks, WorkManager).
 */
public final class TestSupport {
    /**
     * Set once by server() and never cleared or stopped here, so every test class in the JVM talks
     * to the same instance and sees the state earlier classes left in it.
     */
    private static PharmacyServer server;

    static {
        // Retrofit hands its callbacks to the main thread only on Android's VM, whose name it reads once;
        // the app's callbacks touch views, as they may on a device. OkHttp reads the same name, so it is
        // set up first and keeps the JVM's platform.
        try {
            // Only loading the class matters: its static platform choice is made now, while the
            // property still holds the JVM's real name.
            Class.forName("okhttp3.internal.platform.Platform");
            String vm = System.getProperty("java.vm.name");
            System.setProperty("java.vm.name", "Dalvik");
            try {
                Class.forName("retrofit2.Platform");
            } finally {
                // Restored in finally so the property is back to the JVM's name even if Retrofit's
                // class fails to load.
                System.setProperty("java.vm.name", vm);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private TestSupport() {
    }

    /**
     * Synchronized so that callers on several threads start only one server; every later call
     * returns that same server.
     */
    public static synchronized PharmacyServer server() {
        if (server == null) {
            try {
                // A failure to start, such as the port already being bound, becomes an unchecked
                // exception, so the calling test errors out at once.
                server = PharmacyServer.start(8765);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /**
     * Plays the part of the manifest's InitializationProvider at the app's start (Robolectric creates a
     * provider only when it is first queried): starts WorkManager as its WorkManagerInitializer does,
     * after dropping the previous test's instance and constraint trackers, which outlive its application.
     */
    public static void startWorkManager() {
        try {
            for (Class<?> type : new Class<?>[]{WorkManagerImpl.class, Trackers.class}) {
                // The two classes name their singleton field differently, so the field name is
                // picked per class.
                Field instance = type.getDeclaredField(type == Trackers.class ? "sInstance" : "sDefaultInstance");
                instance.setAccessible(true);
                // A static field, so the target object is null and the new value is null as well.
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Cleared too because initialize builds a fresh instance only while no delegated instance
        // is set; if it were left, the old instance bound to the previous application would keep
        // being handed out.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(context(), new Configuration.Builder().build());
    }

    /** Runs the main looper until {@code done} holds; fails after 15 seconds. */
    public static void waitFor(BooleanSupplier done) {
        // Deadline 15 000 ms ahead; with the 20 ms sleep below that allows at most about 750
        // polls.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Runs every task queued on the main looper, such as Retrofit callbacks posted there,
            // before the condition is checked, so done can see their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                // The pause gives the background threads (OkHttp, AsyncTask's executor,
                // WorkManager) time to post new work to the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Throws an AssertionError, which ends the calling test as failed.
        fail("timed out waiting");
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** Stores a subscriber the way SubscriptionCallback stores the server's answer (tests begin behind the check). */
    public static void subscribe() {
        // commit writes synchronously, so the code under test reads these values at once; the
        // far-off expiration date keeps the subscription valid.
        prefs().edit().putString(context().getString(R.string.pref_key_email), "abonne@mail.example")
                .putBoolean(context().getString(R.string.pref_key_subscribed), true)
                .putString(context().getString(R.string.pref_key_expiration_date), "2099-12-31 23:59:59").commit();
    }

    /** The on-call version config2.php answers today. */
    public static int onCallVersion() {
        try {
            // Asks with today's date, the same one the server uses when it answers during the
            // test.
            return PharmacyServer.onCallVersion(LocalDate.now());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int pref(int keyId) {
        // Gives 0 when the key has never been stored.
        return prefs().getInt(context().getString(keyId), 0);
    }

    public static int count(Uri uri) {
        try (Cursor cursor = context().getContentResolver().query(uri, null, null, null, null)) {
            // A null cursor, which a resolver gives when no provider answers the URI, counts as 0
            // rows.
            return cursor == null ? 0 : cursor.getCount();
        }
    }
}
