/*
 * Checks the site check (html_ok, via get_html_ok) and the update check (gethttpresult) against
 * Device.Hosts, which answers the app's HTTP by host and path. Before each test the primary site
 * serves its mark and the primary update host offers version 2.0, and the activity is started
 * inside finishThreads so the start's checks have finished. Tests then edit hosts.pages and rerun
 * a check inside finishThreads to see its effect.
 */
package com.example.zcai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The site check and the update check, against a local server in place of the app's hosts. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Two %s slots: the version, then the domain whose update. host serves the APK; bak names the
     * backup site.
     */
    private static final String LIST = "phoneapp:{\"version\":\"%s\",\"url\":\"http://www.primary-site.example\","
            + "\"file\":\"http://update.%s/zcai.apk\"}tvapp:{}bak:{\"http://www.secondary-site.example\"}";

    private Device.Hosts hosts;
    private MainActivity activity;

    @Before
    public void startOnline() throws Exception {
        MainActivity.url_zcai = "http://www.primary-site.example"; // static: one test's site must not leak into the next
        hosts = new Device.Hosts();
        // The body the tests expect for a good site; other text or a 404 fails the check.
        hosts.pages.put("www.primary-site.example/update/update.txt", "13000000000");
        // 2.0 is newer than the app's own version, which updateCheckRules shows is 1.0.
        hosts.pages.put("update.primary-site.example/updatenew.txt", String.format(LIST, "2.0", "primary-site.example"));
        Device.online();
        Device.finishThreads(() -> activity = Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @After
    public void stopHosts() {
        hosts.close();
    }

    private DownloadManager downloads() {
        return activity.getSystemService(DownloadManager.class);
    }

    private String savedUrl() {
        return activity.getSharedPreferences("zcai", 0).getString("Url", null);
    }

    @Test
    public void siteCheckNeedsTheMark() throws Exception {
        assertTrue(activity.html_ok);
        hosts.pages.put("www.primary-site.example/update/update.txt", "maintenance");
        Device.finishThreads(activity::get_html_ok);
        assertFalse(activity.html_ok);
        // Reset so the following false can only come from the 404.
        activity.html_ok = true;
        hosts.pages.remove("www.primary-site.example/update/update.txt");
        Device.finishThreads(activity::get_html_ok);
        assertFalse("an unreachable site", activity.html_ok);
    }

    @Test
    public void updateCheckAMinuteAfterStartQueuesTheNewApk() throws Exception {
        // Moves past the 60 s delay in one step and waits for the threads the check starts.
        Device.finishThreads(() -> ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS));
        assertEquals("http://www.primary-site.example", savedUrl());
        DownloadManager.Request request = shadowOf(downloads()).getRequest(0);
        assertEquals("http://update.primary-site.example/zcai.apk", shadowOf(request).getUri().toString());
        // The APK lands in the app's Download folder under the fixed APK name.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/智彩电子图.apk"));
    }

    @Test
    public void updateCheckRules() throws Exception {
        hosts.pages.put("update.primary-site.example/updatenew.txt", String.format(LIST, "1.0", "primary-site.example"));
        Device.finishThreads(activity::gethttpresult);
        assertEquals("the app's own version: nothing to fetch", 0, shadowOf(downloads()).getRequestCount());

        hosts.pages.remove("update.primary-site.example/updatenew.txt");
        // With the primary update host answering 404, the check is expected to fall back to the
        // backup update host.
        hosts.pages.put("update.backup-site.example/updatenew.txt", String.format(LIST, "2.0", "backup-site.example"));
        Device.finishThreads(activity::gethttpresult);
        assertEquals("http://update.backup-site.example/zcai.apk",
                shadowOf(shadowOf(downloads()).getRequest(0)).getUri().toString());

        // A failed site check makes the update check switch to the bak site, store it as Url and
        // set the static url_zcai.
        activity.html_ok = false;
        Device.finishThreads(activity::gethttpresult);
        assertEquals("a failed site check moves to the bak site", "http://www.secondary-site.example", savedUrl());
        assertEquals("http://www.secondary-site.example", MainActivity.url_zcai);
    }
}
