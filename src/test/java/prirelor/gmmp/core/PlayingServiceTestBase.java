/*
 * Prepares the real MusicService for tests of screens that show playback. Before each test the
 * theme is reset and the service is created and registered with Robolectric so a screen's
 * bindService reaches it. After each test the screen is closed, the service released and the core
 * and loader singletons cleared. bindable() and release() are static so other test classes can
 * reuse the same setup and teardown without extending this one. wav() writes a tagged file and
 * registers its length with the shadow player, while idle() and await() advance the service queue
 * and the main looper together, since screen workers post their results back to the main thread.
 */
package prirelor.gmmp.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import prirelor.gmmp.data.LibraryFiles;
import prirelor.gmmp.loaders.LoaderManager;
import prirelor.gmmp.theme.ThemeManager;

/**
 * The real playback service, bindable as the app's screens bind it, playing files that
 * Robolectric's MediaPlayer knows by their length; for tests of the screens that show it.
 */
public abstract class PlayingServiceTestBase
{
    protected Application app;
    protected File music;
    protected ServiceController<MusicService> service;
    /** The screen under test, closed after each test. */
    protected ActivityController<?> screen;

    @Before
    public void startService() {
        // The theme manager is a singleton; resetting it keeps a theme chosen in one test from
        // carrying into the next.
        ThemeManager.getInstance().reset();
        app = RuntimeEnvironment.getApplication();
        music = new File(app.getFilesDir(), "Music");
        // Only registered for binding here; the screen under test does the binding itself.
        service = bindable(app);
    }

    @After
    public void stopService() {
        if (screen != null) {
            // The screen is torn down before the service so it unbinds from a service that still
            // exists.
            screen.pause().stop().destroy();
        }
        release(service);
        // The static core and loader state is cleared only after the service that uses it is gone.
        CoreManager.shutdown();
        LoaderManager.clear();
    }

    /** The service created and handed to bindService, as the app's screens bind it. */
    public static ServiceController<MusicService> bindable(Application app) {
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.get().onBind(new Intent()));
        return service;
    }

    /** Destroys the service and clears what it and the test left behind in statics. */
    public static void release(ServiceController<MusicService> service) {
        service.destroy();
        EventBus.getDefault().removeAllStickyEvents();
        LibraryFiles.reset();
        // Zeroed so the next test starts counting clients from none.
        ReflectionHelpers.setStaticField(MusicServiceBinder.class, "clientCount", 0);
    }

    /** A tagged WAV the player knows, seconds long. */
    protected File wav(String path, int seconds, String... tags) throws Exception {
        File file = LibraryFiles.wav(new File(music, path), seconds, tags);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return file;
    }

    protected static void png(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 4x4 bitmap written as PNG at quality 100 gives a small, valid image file.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lets the service's queue, the screens' workers and the main thread run. */
    protected void idle() {
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            service.get().postRunnable(latch::countDown);
            // Waits through await rather than blocking on the latch, so the main looper keeps
            // running while the queue works; the three rounds cover work handed back and forth.
            await(() -> latch.getCount() == 0);
        }
    }

    /** Runs the main thread until the condition holds (workers post back to it). */
    protected void await(BooleanSupplier condition) {
        // Five-second deadline; the looper is idled once before the first check, so a condition
        // met by pending main-thread work passes at once.
        long end = System.currentTimeMillis() + 5000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // Short sleeps give worker threads time to post before the next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
