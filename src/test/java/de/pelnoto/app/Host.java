/*
 * Shared helpers for the Robolectric tests: one PelnotoServer kept for the whole run, launching
 * MainActivity against it, reaching its WebView and PelnotoApp bridge, switching connectivity,
 * building WebView requests, and waiting for the app's background threads. launch stores the
 * server URL in the preferences before the activity is built and returns only after the first
 * sync's threads have ended, so every test starts from a synced store.
 */
package de.pelnoto.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.PelnotoServer;

/** Test helper: the stand-in server, the launched app and the page's side of its WebView. */
final class Host {
    /** The ready songs of stubs/data/library.json. */
    static final String MORGEN = "Qm1xF3k9LpA", ABEND = "Zt7wR2nB5yE", NACHT = "Hc4vJ8sD0gU";
    /**
     * Created once by server() and reused by each later test in the same JVM; notes is the folder
     * where the uploaded voice notes show up.
     */
    static PelnotoServer server;
    static File notes;

    static synchronized PelnotoServer server() throws Exception {
        if (server == null) {
            notes = Files.createTempDirectory("pelnoto-notes").toFile();
            // Started with port 0 and the stubs/data folder; its notes folder is a fresh temp
            // directory.
            server = new PelnotoServer(0, new File("stubs/data"), notes);
        }
        return server;
    }

    static android.app.Application app() { return RuntimeEnvironment.getApplication(); }

    /** Points the app's server and covers settings at a stand-in. */
    static void pointAt(PelnotoServer s) {
        // commit writes synchronously, so Sync.server and the covers base already give this server
        // when the activity starts; Sync then fetches covers from this URL plus vi/<id>/ paths.
        Sync.prefs(app()).edit().putString("server", s.url()).putString("covers", s.url()).commit();
    }

    /** Launches the app as a device would, against the stand-in, and lets its first sync end. */
    static ActivityController<MainActivity> launch() throws Exception {
        pointAt(server());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return c;
    }

    static WebView web(Activity a) {
        // The WebView is taken as the first child of the activity's content view.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static MainActivity.Bridge bridge(Activity a) {
        return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("PelnotoApp");
    }

    static void online(boolean on) {
        android.net.ConnectivityManager cm = app().getSystemService(android.net.ConnectivityManager.class);
        // A null active network makes Sync.online false, so Sync.run skips its pass; a connected
        // Wi-Fi info lets passes run again.
        shadowOf(cm).setActiveNetworkInfo(on ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
            android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0,
            true, android.net.NetworkInfo.State.CONNECTED) : null);
    }

    static WebResourceRequest req(String url, Map<String, String> headers, boolean main) {
        // A GET for the main frame or a subresource, never a redirect and without a gesture,
        // carrying the given headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits until the app's background threads (sync, notes upload, job) have ended. */
    static void settle() {
        // Sync and SyncJob name their threads pelnoto-sync, pelnoto-notes and pelnoto-job; idling
        // afterwards runs whatever those threads posted to the main looper.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
            .noneMatch(t -> t.getName().startsWith("pelnoto-") || t.getName().equals("kf-btmic")));
        idle();
    }

    static void waitFor(BooleanSupplier done) {
        // Polls every 20 ms and fails with an AssertionError after 20 s or on an interrupt.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Reads a private field, where the host gives no other way in (a service's session or player). */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    static String lastJs(Activity a) { return shadowOf(web(a)).getLastEvaluatedJavascript(); }
}
