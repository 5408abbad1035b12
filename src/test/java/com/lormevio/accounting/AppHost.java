package com.lormevio.accounting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.stubserver.StubServer;
import com.lormevio.accounting.util.AppConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** Runs the app as its host would: the server replacement on loopback, activities followed as they start. */
public final class AppHost {

    /**
     * Shared by every test in the JVM: started on the first call and reused afterwards.
     */
    private static StubServer server;
    /**
     * Counts screenshots across tests so that file names never repeat.
     */
    private static int shots;
    /**
     * Grows by one for each service run, so every startCommand gets a new start id.
     */
    private static int startId;

    private AppHost() {
    }

    /** Starts the server replacement (once) and points the app's domain setting at it. */
    public static StubServer server() throws IOException {
        // Running with -Dlog sends the Android log to standard output.
        if (System.getProperty("log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        if (server == null) {
            server = StubServer.start(new File("target/stub-server"));
        }
        // Set on every call, not only when the server first starts.
        AppConstants.setDomain(server.baseUrl());
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A device of its own: the app's database and preferences gone, no user in memory (the app's statics outlive a test). */
    public static void freshDevice() throws Exception {
        // The helper is closed and its static instance cleared. The next getInstance then opens a
        // new helper on the recreated database instead of the closed one.
        DBHelper.getInstance(app()).close();
        java.lang.reflect.Field helper = DBHelper.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        // This name must be the file DBHelper opens.
        app().deleteDatabase("jz.db");
        // commit rather than apply, so the clear is on disk before the test goes on.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
        JZApp.setCurrentUser(null);
    }

    /** From StartActivity through the intro to MainActivity, waiting while the first user is made. */
    public static MainActivity startMain() throws Exception {
        server();
        // The intro button exists only when the intro is shown.
        Activity start = open(new Intent(app(), StartActivity.class));
        View begin = start.findViewById(R.id.intro_begin);
        if (begin != null) begin.performClick();
        // Up to 50 hops, and each next() may wait 60 s for an activity to start.
        for (int i = 0; i < 50; i++) {
            Activity next = next();
            if (next instanceof MainActivity) return (MainActivity) next;
            settle();
        }
        throw new AssertionError("MainActivity not reached");
    }

    /** Lets the main looper, the services the app starts and its worker threads run until nothing is left for a while. */
    public static void settle() {
        // Stops after 8 quiet rounds in a row or after 400 rounds. Each round moves the main
        // looper's clock on 200 ms.
        for (int quiet = 0, i = 0; quiet < 8 && i < 400; i++) {
            // A plain | rather than || makes every check run in each round. runStartedServices
            // runs pending services as a side effect and must not be skipped.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() | runStartedServices() | workersBusy();
            // Moving the clock brings delayed posts on the main thread due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                // A real sleep gives worker threads time to do their work.
                Thread.sleep(busy ? 20 : 60);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Any busy round resets the quiet count to 0.
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Whether a background looper (an IntentService's) or a worker thread of the app is still running a task. */
    private static boolean workersBusy() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Loopers whose thread has died are skipped.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) return true;
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            // Threads are recognised by name. Only a RUNNABLE one counts as busy, so pool threads
            // waiting for work do not keep settle going.
            if ((name.startsWith("Rx") || name.startsWith("OkHttp http") || name.equals("jz-worker") || name.startsWith("AsyncTask") || name.startsWith("Picasso"))
                    && thread.getState() == Thread.State.RUNNABLE) return true;
        }
        return false;
    }

    /** Runs each service the app started since the last call, as the system would. */
    @SuppressWarnings("unchecked")
    private static boolean runStartedServices() {
        boolean ran = false;
        // Empties the queue of started services. The result is true when at least one ran.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ran = true) {
            try {
                // Needs an explicit component. An intent without one throws a NullPointerException
                // here.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                System.out.println("[host] service " + intent);
                // Each run builds a new service instance, which is never destroyed.
                Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return ran;
    }

    /** Opens an activity with the given intent and lets it settle. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** The activity started last, opened, waiting up to 60 s (a slow machine's sync) for the app to start one; null when it started none. */
    public static Activity next() throws ClassNotFoundException {
        // Measured in wall-clock time, not on the looper clock.
        long end = System.currentTimeMillis() + 60000;
        settle();
        while (shadowOf(app()).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            settle();
        }
        Intent intent = null;
        // Empties the started-activity queue. Only the last intent with a component is opened, and
        // earlier ones are dropped.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) intent = i;
        }
        return intent == null ? null : open(intent);
    }

    /** Saves what the activity shows as target/screens/NN-Name.png. */
    public static File screenshot(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView().getRootView();
        // A view that was never laid out measures 0. At least 1×1 is used because a bitmap cannot
        // be 0 wide or high.
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // For example, the third shot of MainActivity is saved as 03-MainActivity.png.
        File file = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
