/*
 * Makes the Robolectric device behave like a real one where the app and the tests need it: an
 * online network, HTTP routed to a local server, finished downloads, waiting on background
 * threads, and a media store. Hosts sets the proxy in its constructor and clears it in close, so
 * each test that opens one should close it in @After. complete only acts on requests already
 * queued through the shadow DownloadManager, and media URIs resolve only for ids the same Media
 * instance inserted.
 */
package com.example.zcai;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** What the device and the network do for the start and the tests, where Robolectric does not. */
final class Device {
    private Device() {}

    /** Robolectric's active network has neither INTERNET nor VALIDATED; an online device's has both. */
    static void online() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A new capabilities object starts empty, so both capabilities are added and a check for
        // either passes.
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Attached to the current active network, the one the app queries.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    /** The app's plain-HTTP requests go to 127.0.0.1:port, through the JVM's standard proxy settings. */
    static void proxyTo(int port) {
        // These properties only affect plain http URLs opened through the JVM's URL stack; https
        // would need the https.* properties.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** What the device's DownloadManager does at the end of a download: marks it, broadcasts it. */
    static void complete(DownloadManager.Request request, int status) {
        // The shadow DownloadManager reports this status when a receiver queries the request.
        shadowOf(request).setStatus(status);
        // The broadcast carries no download id, so each receiver decides from the status it
        // queries itself.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Runs the receivers now, so the caller can assert on toasts and started activities right
        // after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the step, then waits for the unnamed threads it started (the app's network checks) to end. */
    static void finishThreads(Runnable step) throws InterruptedException {
        // Snapshot of live threads; any thread missing from it was started by step.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        step.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only default-named threads are joined, so threads given their own name are not
            // waited for.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                // Each join waits at most 10 s, so a stuck thread slows the test instead of
                // hanging it.
                thread.join(10_000);
            }
        }
    }

    /**
     * A server on this machine in place of the app's site and update hosts, for the tests: answers
     * GET http://HOST/PATH with pages.get("HOST/PATH"), else 404. close() stops it.
     */
    static final class Hosts implements AutoCloseable {
        /**
         * Concurrent because the server's handler thread reads it while the test thread edits it
         * between checks.
         */
        final Map<String, String> pages = new ConcurrentHashMap<>();
        private final HttpServer server;

        Hosts() throws Exception {
            // Port 0 lets the OS pick a free port; backlog 0 asks for the default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                // Through the proxy the request keeps the target's Host header, so Host followed
                // by the path, with any query string dropped, names the page.
                String page = pages.get(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath());
                byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
                // Length -1 sends the 404 with no body; a 200 declares the exact byte count.
                exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            // Construction also routes the app's HTTP through this server, so no separate proxyTo
            // call is needed.
            proxyTo(server.getAddress().getPort());
        }

        @Override
        public void close() {
            server.stop(0);
            // Cleared so a later test does not send requests to a stopped server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /**
     * The device's media store, which Robolectric lacks: keeps each inserted image in a file of the
     * Pictures folder and tells its path (_data). Register with Robolectric.setupContentProvider.
     */
    public static final class Media extends ContentProvider {
        /**
         * Insert order gives the ids: the file at index i has id i + 1.
         */
        private final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            files.add(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + ".jpg"));
            // The first insert gets id 1, the second id 2, and file() maps id 2 back to index 1.
            return ContentUris.withAppendedId(uri, files.size());
        }

        private File file(Uri uri) {
            // An id this instance never issued throws IndexOutOfBoundsException.
            return files.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The Pictures folder may not exist yet in the test filesystem, so it is created
            // before the file is opened.
            file(uri).getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection and order are ignored: always one row holding the DATA path.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {file(uri).getPath()});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return file(uri).delete() ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }
}
