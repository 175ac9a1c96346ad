package de.pelnoto.app;

import static de.pelnoto.app.Host.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app (README: mvn -B test -Dtest=Start): the stand-in server on a free port, the
 * launcher activity created, started and resumed by Robolectric as a device would, then prints
 * what the app shows and stored once its sync pass has ended.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test public void start() throws Exception {
        System.out.println("Server: " + server().url());
        pointAt(server());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        settle();
        System.out.println("Page loaded: " + shadowOf(web(a)).getLastLoadedUrl());
        System.out.println("Library cache: " + new String(Sync.readCache(a), StandardCharsets.UTF_8));
        System.out.println("Saved start page: " + Sync.pageFile(a).length() + " bytes");
        for (String folder : new String[]{"songs", "covers", "wallpapers"})
            for (File f : new File(a.getFilesDir(), folder).listFiles())
                System.out.println("Stored " + folder + "/" + f.getName() + " (" + f.length() + " bytes)");
        server().stop();
    }
}
