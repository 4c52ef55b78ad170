/*
 * Builds a launch intent from system properties, starts the app through MainHost, writes the
 * window's image and texts to the output folder and prints the activity, the texts and the image
 * path.
 */
package prirelor.gmmp;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app in its host (see README): the manifest's launcher activity, or with
 * -Dlaunch.file the activity that views that file, with MusicService started and bound as the
 * activity asks. Writes launch.png (the window) and launch.txt (its texts) to -Dlaunch.out
 * (default target/launch). Not a test: surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainLauncher
{
    @Test
    public void launch() throws Exception
    {
        Intent intent = MainHost.launcherIntent();

        // An empty or unset launch.file keeps the launcher intent.
        String file = System.getProperty("launch.file", "");
        if (!file.isEmpty()) {
            intent = MainHost.viewIntent(new File(file), System.getProperty("launch.type", "audio/*"));
        }

        MainHost host = MainHost.start(intent);

        // A relative path resolves against the working directory.
        File out = new File(System.getProperty("launch.out", "target/launch"));
        host.writeWindow(new File(out, "launch.png"), new File(out, "launch.txt"));

        // viewIntent and launcherIntent both set a component, so getComponent is not null here.
        System.out.println("Started " + intent.getComponent().getClassName() + " with " + intent);
        for (String text : host.shownTexts()) {
            System.out.println("  " + text);
        }
        System.out.println("Window written to " + new File(out, "launch.png").getAbsolutePath());
    }
}
