/*
 * Checks the WebViewClient and WebChromeClient that MainActivity installs by calling their
 * callbacks directly on a freshly launched activity. Requests are answered from Sync's offline
 * store, and navigations are split between the WebView and outside apps. Failed main-frame loads
 * show the offline page, and JS dialogs and file choosers hand their answers back to the page. The
 * file chooser test needs a WebView provider set by reflection and cleared afterwards.
 */
package de.pelnoto.app;

import static de.pelnoto.app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What the WebView's clients do with the page's requests, errors, dialogs and file picks. */
@RunWith(RobolectricTestRunner.class)
public class WebClientTest {
    /**
     * Cover URL prefix for the id MORGEN; tests append a size file name such as mqdefault.jpg.
     */
    static final String COVER = "https://i.ytimg.com/vi/" + MORGEN + "/";
    MainActivity a;
    WebViewClient client;
    WebChromeClient chrome;

    /**
     * Each test gets a new activity, and its clients are taken from the Robolectric shadow of that
     * activity's WebView.
     */
    @Before public void start() throws Exception {
        a = launch().get();
        client = shadowOf(web(a)).getWebViewClient();
        chrome = shadowOf(web(a)).getWebChromeClient();
    }

    /**
     * Passes false as req's third argument, which these tests use for requests that are not the
     * main frame. A null answer means the client leaves the request to the network.
     */
    WebResourceResponse answer(String url, Map<String, String> headers) {
        return client.shouldInterceptRequest(web(a), req(url, headers, false));
    }

    WebResourceResponse answer(String url) { return answer(url, Collections.emptyMap()); }

    static byte[] body(WebResourceResponse r) throws Exception { return r.getData().readAllBytes(); }

    static byte[] bytes(File f) throws Exception { return Files.readAllBytes(f.toPath()); }

    /**
     * The launched activity's store is expected to already hold the MORGEN song, its two covers
     * and the aurora wallpaper. Ids the store lacks and the dl=1 download form get null.
     */
    @Test public void offlineAnswersComeFromTheSyncedStore() throws Exception {
        assertArrayEquals(bytes(Sync.cover(a, MORGEN)), body(answer(COVER + "mqdefault.jpg")));
        assertArrayEquals(bytes(Sync.coverBig(a, MORGEN)), body(answer(COVER + "hqdefault.jpg")));
        assertNull(answer("https://i.ytimg.com/vi/unknownId00/mqdefault.jpg"));
        WebResourceResponse song = answer(MainActivity.HOME + "api/library/file?id=" + MORGEN);
        assertEquals(200, song.getStatusCode());
        assertArrayEquals(bytes(Sync.song(a, MORGEN)), body(song));
        assertNull(answer(MainActivity.HOME + "api/library/file?id=" + MORGEN + "&dl=1"));
        assertArrayEquals(bytes(Sync.wallpaper(a, "aurora")), body(answer(MainActivity.HOME + "api/wallpaper?id=aurora")));
        // Online, the start page and the library come from the network; offline from the store.
        assertNull(answer(MainActivity.HOME));
        assertNull(answer(MainActivity.HOME + "api/library"));
        // From here the app counts as offline, so the start page and library come from the saved
        // page file and the cache, while foreign hosts still get null.
        online(false);
        assertArrayEquals(bytes(Sync.pageFile(a)), body(answer(MainActivity.HOME)));
        assertArrayEquals(Sync.readCache(a), body(answer(MainActivity.HOME + "api/library")));
        assertNull(answer("https://example.org/"));
    }

    /**
     * For a file of len 1000: bytes=100-199 gives 206 with bytes 100-199/1000, and bytes=-200
     * gives the last 200 as 800-999/1000. bytes=1000- is answered as the whole file 0-999/1000
     * with 206. An unparseable range gets a plain 200 with the full Content-Length and no
     * Content-Range.
     */
    @Test public void songRangesAnswerPartOrWhole() throws Exception {
        String url = MainActivity.HOME + "api/library/file?id=" + MORGEN;
        byte[] all = bytes(Sync.song(a, MORGEN));
        int len = all.length;
        WebResourceResponse r = answer(url, Map.of("Range", "bytes=100-199"));
        assertEquals(206, r.getStatusCode());
        assertEquals("bytes 100-199/" + len, r.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(all, 100, 200), body(r));
        r = answer(url, Map.of("Range", "bytes=-200"));
        assertEquals("bytes " + (len - 200) + "-" + (len - 1) + "/" + len, r.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(all, len - 200, len), body(r));
        r = answer(url, Map.of("Range", "bytes=" + len + "-"));
        assertEquals(206, r.getStatusCode());
        assertEquals("bytes 0-" + (len - 1) + "/" + len, r.getResponseHeaders().get("Content-Range"));
        r = answer(url, Map.of("Range", "bytes=abc-"));
        assertEquals(200, r.getStatusCode());
        assertNull(r.getResponseHeaders().get("Content-Range"));
        assertEquals(String.valueOf(len), r.getResponseHeaders().get("Content-Length"));
    }

    /**
     * default.jpg, which the store does not keep, is answered with the big cover once the small
     * one is deleted, and hqdefault.jpg with the small one once the big is deleted.
     */
    @Test public void coverFallsBackToTheOtherSize() throws Exception {
        byte[] big = bytes(Sync.coverBig(a, MORGEN)), small = bytes(Sync.cover(a, MORGEN));
        Sync.cover(a, MORGEN).delete();
        assertArrayEquals(big, body(answer(COVER + "default.jpg")));
        // The small cover is written back before the big one goes, so one cover file is always
        // there to fall back to.
        Files.write(Sync.cover(a, MORGEN).toPath(), small);
        Sync.coverBig(a, MORGEN).delete();
        assertArrayEquals(small, body(answer(COVER + "hqdefault.jpg")));
    }

    /**
     * False keeps a page of the app's own host inside the WebView. oauth/login and other hosts,
     * subdomains included, go out as ACTION_VIEW intents.
     */
    @Test public void ownHostStaysOthersOpenOutside() {
        assertFalse(client.shouldOverrideUrlLoading(web(a), req(MainActivity.HOME + "library", null, true)));
        assertTrue(client.shouldOverrideUrlLoading(web(a), req(MainActivity.HOME + "oauth/login", null, true)));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse(MainActivity.HOME + "oauth/login"), out.getData());
        assertTrue(client.shouldOverrideUrlLoading(web(a), req("https://sub." + MainActivity.HOST + "/", null, true)));
        assertEquals("sub." + MainActivity.HOST, shadowOf(a).getNextStartedActivity().getData().getHost());
        // checkActivities(true) makes Robolectric throw when no activity matches an intent, and
        // the client answers that with a toast.
        shadowOf(app()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web(a), req("https://example.org/", null, true)));
        assertEquals("Keine App zum Öffnen gefunden", ShadowToast.getTextOfLatestToast());
    }

    @Test public void failedMainFrameShowsOfflinePage() {
        // An error on a subresource leaves the page alone; only a main-frame error, marked by
        // req's third argument true, loads the OFFLINE markup.
        client.onReceivedError(web(a), req(MainActivity.HOME + "bg.jpg", null, false), null);
        assertNull(shadowOf(web(a)).getLastLoadDataWithBaseURL());
        client.onReceivedError(web(a), req(MainActivity.HOME, null, true), null);
        assertEquals(MainActivity.OFFLINE, shadowOf(web(a)).getLastLoadDataWithBaseURL().data);
    }

    /**
     * Clicks a button of the newest dialog, then calls idle() so the work the click queued has run
     * before the caller checks the result.
     */
    static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    @Test public void jsDialogsAnswerThePage() {
        JsResult alert = new JsResult(r -> {});
        assertTrue(chrome.onJsAlert(web(a), MainActivity.HOME, "Hallo", alert));
        // The dialog is not cancelable, so the alert can be closed only through its button.
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(alert.getResult());

        // Both the negative button and cancelling the dialog must end in cancel() on the confirm's
        // JsResult.
        JsResult no = new JsResult(r -> {}), back = new JsResult(r -> {});
        chrome.onJsConfirm(web(a), MainActivity.HOME, "Löschen?", no);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(no).wasCancelled());
        chrome.onJsConfirm(web(a), MainActivity.HOME, "Löschen?", back);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertTrue(shadowOf(back).wasCancelled());

        // The prompt's dialog view is an EditText prefilled with the default value, and the
        // positive button returns whatever text it holds at that moment.
        JsPromptResult prompt = new JsPromptResult(r -> {});
        chrome.onJsPrompt(web(a), MainActivity.HOME, "Name?", "Alt", prompt);
        EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Alt", input.getText().toString());
        input.setText("Neu");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Neu", prompt.getStringResult());
    }

    /**
     * Minimal chooser parameters asking for images in MODE_OPEN. createIntent gives the
     * GET_CONTENT intent, which the test then expects to see wrapped in an ACTION_CHOOSER.
     */
    static final class Params extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    /**
     * Records whether the page's callback ran, since a null value alone cannot tell a cancel from
     * no call.
     */
    static final class Picked implements ValueCallback<Uri[]> {
        Uri[] value; boolean called;
        public void onReceiveValue(Uri[] v) { value = v; called = true; }
    }

    /** Stands in for the device's WebView provider, which the host lacks, to parse chooser results. */
    static void webViewProvider(boolean on) throws Exception {
        // Each method called on the Statics proxy answers with the result intent's data in a
        // one-element array when the code is RESULT_OK and an intent is given, and with null
        // otherwise.
        Object statics = Proxy.newProxyInstance(WebClientTest.class.getClassLoader(),
            new Class<?>[]{WebViewFactoryProvider.Statics.class}, (p, m, args) ->
                (int) args[0] == Activity.RESULT_OK && args[1] != null ? new Uri[]{((Intent) args[1]).getData()} : null);
        Object provider = Proxy.newProxyInstance(WebClientTest.class.getClassLoader(),
            new Class<?>[]{WebViewFactoryProvider.class}, (p, m, args) -> statics);
        // WebViewFactory keeps its provider in this private static field. Setting it makes the
        // proxy the provider, and null removes it again.
        Field f = WebViewFactory.class.getDeclaredField("sProviderInstance");
        f.setAccessible(true);
        f.set(null, on ? provider : null);
    }

    @Test public void pickedFilesGoBackToThePage() throws Exception {
        webViewProvider(true);
        // The finally clears the static provider even when an assertion fails, so later tests see
        // no provider.
        try { pickFiles(); } finally { webViewProvider(false); }
    }

    void pickFiles() {
        Picked first = new Picked(), second = new Picked(), third = new Picked();
        assertTrue(chrome.onShowFileChooser(web(a), first, new Params()));
        // Takes the first chooser's intent off the started list so the next lookup returns the
        // second one.
        shadowOf(a).getNextStartedActivityForResult();
        // A newer chooser answers the older one as cancelled.
        chrome.onShowFileChooser(web(a), second, new Params());
        assertTrue(first.called);
        assertNull(first.value);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri pic = Uri.parse("content://media/1");
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(pic));
        assertArrayEquals(new Uri[]{pic}, second.value);

        chrome.onShowFileChooser(web(a), third, new Params());
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(third.called);
        assertNull(third.value);

        // With no activity to handle the chooser, onShowFileChooser returns false, shows a toast
        // and leaves the callback uncalled.
        shadowOf(app()).checkActivities(true);
        Picked none = new Picked();
        assertFalse(chrome.onShowFileChooser(web(a), none, new Params()));
        assertEquals("Keine App zum Auswählen gefunden", ShadowToast.getTextOfLatestToast());
        assertFalse(none.called);
    }
}
