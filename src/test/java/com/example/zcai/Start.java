/*
 * Drives the app as a program rather than as a check: a child JVM serves the site, the Robolectric
 * activity reaches it through the proxy, and print reports the final state on stdout. Order
 * matters: the server must accept connections before the proxy and network are set, and the
 * activity's background threads are waited for both after setup and after the clock jump. The
 * finally block stops the child process and drains its output even when a step throws.
 */
package com.example.zcai;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, not a test: Robolectric is the Android host here. Starts the stand-in
 * (stubs/SiteServer.java) on a free port, starts MainActivity on an online device whose HTTP
 * requests go to the stand-in, lets the clock run past the 60 s delay before the update check,
 * prints what the screen and the device then show, and stops the stand-in.
 * Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        int port;
        // Port 0 gets a free port, released at once so the child process can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Uses the java binary of the running JVM, launched on a single source file.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // stderr is merged into stdout so one thread copies both.
        Process standIn = new ProcessBuilder(java, "stubs/SiteServer.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        Thread standInLog = new Thread(() -> {
            try {
                // Copies the process output until its stream closes; an IOException once the
                // process is destroyed is ignored.
                standIn.getInputStream().transferTo(System.out);
            } catch (java.io.IOException ended) {
            }
        });
        standInLog.start();
        try {
            waitForPort(port);
            Device.proxyTo(port);
            Device.online();
            MainActivity[] activity = new MainActivity[1];
            // Waits for the network-check threads the start launches, so their results are in
            // before time moves on.
            Device.finishThreads(() -> activity[0] = Robolectric.buildActivity(MainActivity.class).setup().get());
            Device.finishThreads(() -> ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS));
            // Runs whatever those threads posted back to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            print(activity[0]);
        } finally {
            standIn.destroy();
            standIn.waitFor();
            // Joining the log thread lets the last output reach stdout before the test ends.
            standInLog.join();
        }
    }

    private static void print(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.text_WebView);
        Button notice = activity.findViewById(R.id.button_txet);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("notice button: " + (notice.getVisibility() == View.VISIBLE ? "shown, \"" + notice.getText() + "\"" : "hidden"));
        int toasts = ShadowToast.shownToastCount();
        System.out.println("toasts shown: " + toasts + (toasts > 0 ? ", the latest: " + ShadowToast.getTextOfLatestToast() : ""));
        System.out.println("saved Url: " + activity.getSharedPreferences("zcai", 0).getString("Url", null));
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        System.out.println("downloads queued: " + downloads.getRequestCount());
        // Ids are walked from 0, the same way the tests fetch the first request with
        // getRequest(0).
        for (long id = 0; id < downloads.getRequestCount(); id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            System.out.println("download " + id + ": " + shadowOf(request).getUri() + " -> " + shadowOf(request).getDestination());
        }
    }

    private static void waitForPort(int port) throws InterruptedException {
        // 300 tries 100 ms apart: about 30 s before giving up.
        for (int tries = 0; tries < 300; tries++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the stand-in did not start on port " + port);
    }
}
