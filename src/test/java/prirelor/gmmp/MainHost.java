/*
 * Drives the app in Robolectric the way the system would. start builds the activity, creates
 * MusicService after the activity's create, registers the service's binder for bind requests, runs
 * the activity up to visible and then hands the service every queued start intent. shownTexts and
 * writeWindow read what the window and any showing dialog display, and stop tears both down.
 * Callers must use start first, since service and activity are set only there.
 */
package prirelor.gmmp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.data.LibraryFiles;

/**
 * The host's part of the app's start, for the launcher and the main screen's tests: it builds the
 * activity an intent names, runs MusicService when the activity starts and binds it, and shows
 * what the window holds. No app logic lives here.
 */
public class MainHost
{
    /**
     * Built from the intent's activity class; start drives it up to visible, and stop takes it
     * down.
     */
    public final ActivityController<? extends Activity> activity;
    /**
     * Set in startService, between the activity's create and start.
     */
    public ServiceController<MusicService> service;
    /**
     * Counts the start requests delivered, so each onStartCommand gets the next id, starting from
     * 1.
     */
    private int startId;

    private MainHost(ActivityController<? extends Activity> activity)
    {
        this.activity = activity;
    }

    /** The launcher intent of the manifest. */
    public static Intent launcherIntent()
    {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager's launch intent names the launcher activity as its component, which
        // start needs.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** A VIEW intent on the file, resolved through the manifest's intent filters. */
    public static Intent viewIntent(File file, String mimeType)
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file: URI with the given MIME type, limited to this package so that only the app's own
        // filters can match.
        intent.setDataAndType(android.net.Uri.fromFile(file), mimeType);
        intent.setPackage(app.getPackageName());
        ComponentName target = intent.resolveActivity(app.getPackageManager());
        // No matching filter means no activity views this type, so the launch fails at once.
        if (target == null) {
            throw new IllegalStateException("no activity in the manifest views " + intent);
        }
        return intent.setComponent(target);
    }

    /**
     * Creates the activity of the intent, then starts it: the service is created as the system
     * creates it for the activity's first start or bind request, the start requests are delivered
     * to it and the connection reaches the activity.
     */
    @SuppressWarnings("unchecked")
    public static MainHost start(Intent intent) throws ClassNotFoundException
    {
        // The intent must carry a component, as both factory methods give it, or this line throws.
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The device played is an x86 one, as the machine under the host: this build of the app
        // (its "x86" flavour) runs on no other.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"x86_64"});

        // SUPPORTED_ABIS is set before the activity is built, so everything the activity reads
        // already sees it.
        MainHost host = new MainHost(Robolectric.buildActivity(type, intent));
        host.activity.create();
        // The service is created after the activity's create but before its start, and any bind or
        // start the activity asks for later finds it.
        host.startService();
        host.activity.start().postCreate(null).resume().visible();
        // Start intents queued by start and resume are only recorded by Robolectric, so they are
        // delivered here.
        host.deliverServiceStarts();
        return host;
    }

    private void startService()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent bindIntent = new Intent(app, MusicService.class);
        // The service is built with the same intent used below, so a bind matching it gets this
        // instance's binder.
        service = Robolectric.buildService(MusicService.class, bindIntent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(app, MusicService.class), service.get().onBind(bindIntent));
    }

    /** Closes the activity, unless it is gone already, and ends the service. */
    public void stop()
    {
        // A test may already have finished and destroyed the activity, and running its lifecycle a
        // second time would fail.
        if (!activity.get().isDestroyed()) {
            activity.pause().stop().destroy();
        }
        service.destroy();
        // LibraryFiles is reset only after the service is destroyed.
        LibraryFiles.reset();
    }

    /** Hands the service the start requests made so far and runs what they posted. */
    public void deliverServiceStarts()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        // Each call pops one queued start intent, and starts for other components are dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (MusicService.class.getName().equals(started.getComponent().getClassName())) {
                service.get().onStartCommand(started, 0, ++startId);
            }
        }
        // Runs what onStartCommand and the activity posted to the main looper, so callers see the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the window shows, and those of the dialog in front of it, one a line. */
    public List<String> shownTexts()
    {
        List<String> texts = new ArrayList<String>();
        collectTexts(activity.get().getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog is still the latest, so isShowing filters it out.
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts)
    {
        // A view that is not shown, or sits under a hidden parent, hides its whole subtree, so
        // that subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty or null texts are left out, so each line holds a visible text.
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Writes the window (and a dialog in front of it, drawn over it) as PNG, and its texts. */
    public void writeWindow(File png, File texts) throws IOException
    {
        View decor = activity.get().getWindow().getDecorView();
        // createBitmap rejects a zero size, and a window not yet laid out has one, so each side is
        // at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // Half-transparent black dims the window under the dialog.
            canvas.drawARGB(0x80, 0, 0, 0);
            canvas.save();
            // The dialog is centred by the difference in sizes, and save and restore undo the
            // shift afterwards.
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f,
                    (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }

        // The output folder is created if it is missing.
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        try {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }

        PrintWriter writer = new PrintWriter(texts, "UTF-8");
        try {
            // shownTexts runs again here, so the text file matches the state when the PNG was
            // written.
            for (String text : shownTexts()) {
                writer.println(text);
            }
        } finally {
            writer.close();
        }
    }
}
