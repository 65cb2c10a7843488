/*
 * Starts MainActivity under Robolectric with the JVM's https traffic routed to PortalStub, waits
 * until the screen has made a request and shown a dialog, then prints the WebView URL, the
 * progress bar state and the dialog's texts. usePortal runs before the activity is built, so the
 * connections the screen opens already see the proxy and socket factory. idleUntil steps the main
 * looper in small slices while the portal answers in real time. HttpManagerTest reuses usePortal
 * and idleUntil.
 */
package com.velnoro.ysgq;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.velnoro.ysgq.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import portal.PortalStub;
import portal.PortalTls;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches MainActivity under Robolectric, the host here, with the manifest's App,
 * through the portal's stand-in (stubs/), and prints what the screen holds. The README's start
 * command runs it; the test command doesn't.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        // The port that start returns is what usePortal has the TLS front forward to.
        PortalStub portal = new PortalStub(PortalStub.load(PortalStub.DATA_FILE));
        usePortal(portal.start(0));
        try {
            // setup drives the activity through create and resume, so its startup requests begin
            // here.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Waits up to 5 s for a first request, then up to 1 s more for a dialog. Neither
            // result is checked, so a timeout just prints whatever is on screen.
            idleUntil(() -> portal.requests() > 0, 5000);
            idleUntil(() -> ShadowDialog.getLatestDialog() != null, 1000);
            WebView webView = activity.findViewById(R.id.webview);
            View progressBar = activity.findViewById(R.id.progressBar);
            System.out.println("== MainActivity (versionCode "
                    + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode + ")");
            System.out.println("WebView URL:   " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("progress bar:  " + (progressBar.getVisibility() == View.VISIBLE ? "showing" : "hidden"));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // getLatestDialog is null if no dialog was ever created, and a dialog may already have
            // been dismissed.
            if (dialog == null || !dialog.isShowing()) {
                System.out.println("dialog:        none showed");
            } else {
                System.out.println("dialog title:  " + text(dialog, com.quanenix.lib.R.id.title_tv));
                System.out.println("dialog text:   " + text(dialog, com.quanenix.lib.R.id.content_tv));
                System.out.println("buttons:       [" + text(dialog, com.quanenix.lib.R.id.cancel_btn) + "] ["
                        + text(dialog, com.quanenix.lib.R.id.confirm_btn) + "]");
            }
        } finally {
            // In the finally block, so the portal is stopped even when setup or printing throws.
            portal.stop();
        }
    }

    /**
     * Points the JVM's https proxy at the stand-in's TLS front on this machine, which hands the
     * requests on to the given port, and trusts the front's certificate; HttpConstants stays as it is.
     */
    public static void usePortal(int port) throws Exception {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(PortalTls.forwardTo(port)));
        // Replaces the default socket factory for every later HttpsURLConnection in this JVM, not
        // only the app's.
        HttpsURLConnection.setDefaultSSLSocketFactory(PortalTls.clientContext().getSocketFactory());
    }

    /** Runs the main looper, its clock following the real one, until the condition holds or the time is up; tells which. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        // The deadline is on the wall clock. A condition that never holds loops until more than
        // millis of real time have passed and then returns false.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Advances the looper's clock by 10 ms and runs whatever falls due, so posted
            // callbacks and delayed messages fire between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return true;
            // Checked after the condition, so a condition that already holds returns true even
            // with millis 0.
            if (System.currentTimeMillis() > end) return false;
            // The real sleep gives background threads time to post their results to the looper.
            Thread.sleep(10);
        }
    }

    /** The text of the dialog's TextView with this id. */
    public static String text(Dialog dialog, int id) {
        // Throws ClassCastException if the view isn't a TextView, and NullPointerException if the
        // dialog has no view with this id.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
