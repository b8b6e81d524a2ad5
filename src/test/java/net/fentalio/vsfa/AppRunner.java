/*
 * A single Robolectric test used as a launcher. It optionally starts a server, signs in and syncs,
 * then starts the component chosen by system properties. It lets the looper and any started
 * services settle. Finally it prints the visible texts of the activity and of the latest showing
 * dialog, plus the last toast, and writes a PNG of whichever of the two is on top.
 */
package net.fentalio.vsfa;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import net.fentalio.vsfa.v001v.common.StandInSignIn;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import server.StandInServer;

/**
 * The README's start command: starts the stand-in server and signs in, starts one component of the
 * app as Android would, then prints what the screen shows and writes it to a PNG. Not part of the
 * test run.
 * -Dcomponent=class name (default: the launcher), -Dextras="KEY=text&amp;i:KEY=1&amp;b:KEY=true",
 * -Dpng=file (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRunner
{
    private static final String LAUNCHER = "net.fentalio.vsfa.v030v.main.MainManagerActivity";

    @Test
    public void run() throws Exception
    {
        // The stand-in server on a free port, unless -Dvsfa.api.server.url names a running one.
        StandInServer lServer = null;
        if (System.getProperty("vsfa.api.server.url") == null) {
            // Only a server started here is stopped at the end. A server named by the property is
            // left running.
            lServer = StandIn.start();
        }
        // The class must be on the test classpath. An unknown name throws ClassNotFoundException
        // and ends the run.
        Class<?> lClass = Class.forName(System.getProperty("component", LAUNCHER));
        // The launcher signs in by itself; any other component starts signed in.
        if (!LAUNCHER.equals(lClass.getName())) {
            StandInSignIn.signIn();
            System.out.println("=== signed in as " + VSfaConfig.getLastLoginEntity().getPersonName() + " at " + VSfaConfig.getLastLoginEntity().getApiUrl());
            // As after the first full sync: the account's data on the device, its first role current.
            StandIn.sync();
            // Clears the toasts from sign-in and sync, so the toast printed at the end belongs to
            // the component.
            ShadowToast.reset();
        }
        Intent lIntent = new Intent(RuntimeEnvironment.getApplication(), lClass);
        String lExtras = System.getProperty("extras", "");
        // Extras are split on &, and a pair without = is skipped; an empty property gives one
        // empty pair and so no extras. For example, i:COUNT=3&b:NEW=true&NAME=a puts integer COUNT
        // 3, boolean NEW true and string NAME "a". A non-numeric i: value throws
        // NumberFormatException.
        for (String lPair : lExtras.split("&")) {
            int lEq = lPair.indexOf('=');
            if (lEq < 0) {
                continue;
            }
            String lKey = lPair.substring(0, lEq);
            // Only the first = splits the pair, so a value may itself contain =.
            String lValue = lPair.substring(lEq + 1);
            if (lKey.startsWith("i:")) {
                lIntent.putExtra(lKey.substring(2), Integer.parseInt(lValue));
            } else if (lKey.startsWith("b:")) {
                lIntent.putExtra(lKey.substring(2), Boolean.parseBoolean(lValue));
            } else {
                lIntent.putExtra(lKey, lValue);
            }
        }
        Activity lActivity = null;
        // Only an activity gives a screen to print. Services and receivers run only for their side
        // effects, and classes of any other kind are not started at all.
        if (Activity.class.isAssignableFrom(lClass)) {
            lActivity = Robolectric.buildActivity(lClass.asSubclass(Activity.class), lIntent).setup().get();
        } else if (Service.class.isAssignableFrom(lClass)) {
            // startCommand is called with no flags and start ID 1.
            Robolectric.buildService(lClass.asSubclass(Service.class), lIntent).create().startCommand(0, 1);
        } else if (BroadcastReceiver.class.isAssignableFrom(lClass)) {
            RuntimeEnvironment.getApplication().sendBroadcast(lIntent);
        }
        settle();
        Activity lShown = lActivity;
        System.out.println("=== " + lClass.getName() + (lShown != null && lShown.isFinishing() ? " (finished)" : ""));
        View lRoot = lShown == null ? null : lShown.getWindow().getDecorView();
        if (lRoot != null) {
            printTexts(lRoot, "");
        }
        Dialog lDialog = ShadowDialog.getLatestDialog();
        if (lDialog != null && lDialog.isShowing()) {
            System.out.println("=== dialog");
            printTexts(lDialog.getWindow().getDecorView(), "");
            // A showing dialog replaces the activity as the view captured in the PNG.
            lRoot = lDialog.getWindow().getDecorView();
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("=== toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (lRoot != null) {
            writePng(lRoot, System.getProperty("png", "target/screen.png"));
        }
        if (lServer != null) {
            lServer.stop();
        }
    }

    /**
     * Runs the main looper and, as Android would, the services the app starts: for two seconds,
     * and on while a progress dialog shows (a minute at most).
     */
    @SuppressWarnings("unchecked")
    private static void settle() throws Exception
    {
        // Allows up to 600 passes of about 100 ms each. The loop never leaves before i reaches 20,
        // that is 21 passes or about 2 s. After that it continues only while a ProgressDialog
        // shows, so about 60 s at most.
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            // Robolectric records startService calls without running them. Each pass builds and
            // starts at most one pending service, by its component class.
            Intent lService = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // A pending intent with no component is taken from the queue but not started.
            if (lService != null && lService.getComponent() != null) {
                Robolectric.buildService((Class<? extends Service>) Class.forName(lService.getComponent().getClassName()), lService).create().startCommand(0, 1);
            }
            Thread.sleep(100);
            Dialog lDialog = ShadowDialog.getLatestDialog();
            if (i >= 20 && !(lDialog instanceof android.app.ProgressDialog && lDialog.isShowing())) {
                break;
            }
        }
    }

    private static void printTexts(View view, String indent)
    {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, and each nesting level indents by two more spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static void writePng(View view, String path) throws Exception
    {
        // A view that was never laid out falls back to 480 by 800 pixels.
        int lWidth = view.getWidth() > 0 ? view.getWidth() : 480;
        int lHeight = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap lBitmap = Bitmap.createBitmap(lWidth, lHeight, Bitmap.Config.ARGB_8888);
        // Fills the bitmap with opaque white first, so areas the view does not paint are white
        // rather than transparent.
        lBitmap.eraseColor(0xFFFFFFFF);
        view.draw(new Canvas(lBitmap));
        try (FileOutputStream lOut = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            lBitmap.compress(Bitmap.CompressFormat.PNG, 100, lOut);
        }
        System.out.println("=== screen written to " + path);
    }
}
