/*
 * Calls the app's JS bridge as the page would, to check that an APK link queues a download and
 * that DownloadUtils reacts to the final status. Each test starts MainActivity, takes the bridge
 * object it registered and clears the permission request, so started-activity checks see only the
 * installer. No download really runs: a test writes the file itself and uses Device.complete to
 * set the status and send the broadcast.
 */
package com.example.zcai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** The JS bridge's APK download and DownloadUtils' hand-over to the package installer. */
@RunWith(RobolectricTestRunner.class)
public class DownloadUtilsTest {
    private JSInterface bridge;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Looked up under js_java, the name the page uses for the bridge.
        bridge = (JSInterface) shadowOf((WebView) activity.findViewById(R.id.text_WebView)).getJavascriptInterface("js_java");
        shadowOf(app).clearNextStartedActivities(); // the start's permission request
    }

    @Test
    public void bridgeAnswersAndDownloadsAnApk() {
        assertEquals("hello", bridge.call("hello"));
        // An APK URL gets a fixed reply and queues one download of that exact URL.
        assertEquals("app更新", bridge.call("http://www.primary-site.example/new.apk"));
        assertEquals("下载中...", ShadowToast.getTextOfLatestToast());
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        assertEquals("http://www.primary-site.example/new.apk", shadowOf(downloads.getRequest(0)).getUri().toString());
    }

    @Test
    public void completedApkGoesToTheInstaller() throws Exception {
        bridge.call("http://www.primary-site.example/new.apk");
        DownloadManager.Request request = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
        // The shadow DownloadManager transfers nothing, so bytes are written to the request's
        // destination for the installer to read.
        Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(), "apk".getBytes(StandardCharsets.UTF_8));
        Device.complete(request, DownloadManager.STATUS_SUCCESSFUL);

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Exact equality: the intent carries no flags beyond these two.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags());
        Uri apk = install.getData();
        assertEquals("com.example.zcai.fileprovider", apk.getAuthority());
        // Reading through the content resolver shows the FileProvider maps its URI back to the
        // downloaded file.
        try (InputStream in = app.getContentResolver().openInputStream(apk)) {
            assertEquals("apk", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void failedApkDownloadIsReportedAndNotInstalled() {
        bridge.call("http://www.primary-site.example/new.apk");
        Device.complete(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0), DownloadManager.STATUS_FAILED);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        // Null because setup cleared the permission request, so any started activity would have
        // been the installer.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
