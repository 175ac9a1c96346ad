package de.pelnoto.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test public void launcherShowsHome() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(MainActivity.HOME, shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("PelnotoApp"));
        System.out.println("theme colorAccent " + a.getTheme() + " pkg " + a.getPackageManager().getLaunchIntentForPackage("de.pelnoto.app"));
    }
}
