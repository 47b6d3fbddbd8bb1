/*
 * Checks MainActivity's behaviour with no server: WebView setup, the offline notice and its
 * retries, link handling, the file chooser, page downloads, long-press menus and cookie
 * persistence. Each test calls start() itself, so it can prepare storage, providers or prefs
 * before the activity exists. The static url_zcai is reset before every test, and Device supplies
 * the network state, finished downloads and media store that Robolectric lacks.
 */
package com.example.zcai;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The jobs of MainActivity that need no server; Robolectric's network is offline unless a test says otherwise. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SITE = "http://www.primary-site.example";
    private MainActivity activity;
    private WebView web;

    @Before
    public void resetSite() {
        MainActivity.url_zcai = SITE; // static: one test's site must not leak into the next
    }

    /**
     * Each call builds a new activity through create, start and resume and rebinds web, so calling
     * it twice acts as a restart.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.findViewById(R.id.text_WebView);
    }

    private String saved(String key) {
        // Reads the app's private prefs file named zcai; null when the key was never written.
        return activity.getSharedPreferences("zcai", 0).getString(key, null);
    }

    @Test
    public void startSetsUpTheWebViewAndLoadsTheSite() {
        start();
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(web).getJavascriptInterface("js_java") instanceof JSInterface);
        // Order matters: the list is compared with the exact permission request the activity made
        // at start.
        assertEquals(asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS, Manifest.permission.CAMERA),
                asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());

        // commit() writes synchronously, so the next start already reads the saved site and loads
        // it instead of url_zcai.
        activity.getSharedPreferences("zcai", 0).edit().putString("Url", "http://www.secondary-site.example").commit();
        start();
        assertEquals("the saved site", "http://www.secondary-site.example", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void offlineNoticeRetriesUntilTheNetworkIsBack() {
        start();
        Button notice = activity.findViewById(R.id.button_txet);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals("网络未连接,请检查网络、确保网络正常后重新打开软件！", notice.getText().toString());
        // Loading a blank page first makes any later reload of the site show up in
        // getLastLoadedUrl.
        web.loadUrl("about:blank");
        // After 5 s still offline: the notice counts retry 1 and the site is not reloaded.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("网络未连接，重新请求第1次！", notice.getText().toString());
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        Device.online();
        // Once the network has INTERNET and VALIDATED, a retry within the next 10 s reloads the
        // site and hides the notice.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, notice.getVisibility());
    }

    @Test
    public void linksOpenOutsideOrLoadWithAReferer() {
        start();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A custom-scheme link is handed to another app with ACTION_VIEW, and the WebView keeps
        // its page.
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=1"));
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("weixin://wap/pay?prepayid=1", pay.getDataString());
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
        // With activity checking on, starting an activity that nothing resolves throws, and the
        // app answers with a toast instead.
        shadowOf(activity.getApplication()).checkActivities(true); // no WeChat on this device
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://dl/business/?t=1"));
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());

        // Returning true after the URL is already loaded means the activity loads these payment
        // pages itself, with extra headers.
        assertTrue("loaded here, not again by the WebView", client.shouldOverrideUrlLoading(web, "https://wx.tenpay.com/pay"));
        assertEquals("https://wx.tenpay.com/pay", shadowOf(web).getLastLoadedUrl());
        // For this payment page the Referer is the site; the next case shows that another URL with
        // no history gets its own URL.
        assertEquals(SITE, shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
        client.shouldOverrideUrlLoading(web, SITE + "/a");
        assertEquals("no history: itself", SITE + "/a", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
        shadowOf(web).pushEntryToHistory(SITE);
        shadowOf(web).pushEntryToHistory(SITE + "/a");
        client.shouldOverrideUrlLoading(web, SITE + "/b");
        // History is the site then /a, with /a current, so the Referer for /b is the entry before
        // the current one: the site.
        assertEquals("the previous page", SITE, shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));

        // An array so the anonymous handler can set a value the test reads back.
        boolean[] cancelled = {false};
        // The error argument is null; the test only checks that the load is cancelled.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        client.onPageFinished(web, SITE + "/chart/1");
        assertNull("the release build keeps no chart page", saved("Url"));
        // sj_app is true after start; only once it is cleared does onPageFinished save the page as
        // Url.
        activity.sj_app = false;
        client.onPageFinished(web, SITE + "/chart/1");
        assertEquals(SITE + "/chart/1", saved("Url"));
    }

    private static WebChromeClient.FileChooserParams accepting(String type) {
        // Only getAcceptTypes differs between calls; the other methods return fixed defaults.
        return new WebChromeClient.FileChooserParams() {
            @Override public String[] getAcceptTypes() { return new String[] {type}; }
            @Override public int getMode() { return MODE_OPEN; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileUploadOffersAChooserAndHandsBackTheFile() {
        start();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Holds the last array the page callback received.
        Uri[][] answer = new Uri[1][];
        ValueCallback<Uri[]> page = uris -> answer[0] = uris;

        // An empty accept type opens a chooser with request code 0, wrapping a pick from the video
        // media collection.
        assertTrue(chrome.onShowFileChooser(web, page, accepting("")));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, pick.requestCode);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData());
        // The picked item's data URI comes back to the page as a one-element array.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/v.mp4")));
        assertArrayEquals(new Uri[] {Uri.parse("file:///sdcard/v.mp4")}, answer[0]);

        chrome.onShowFileChooser(web, page, accepting("image/*"));
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, camera.requestCode);
        Intent capture = (Intent) camera.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(photo.getPath().startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/IMG_"));
        // A camera result carries no data, so the page gets the EXTRA_OUTPUT URI chosen before
        // capture, under DCIM with an IMG_ prefix.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, answer[0]);

        chrome.onShowFileChooser(web, page, accepting("image/*"));
        // A cancelled chooser still answers the page, with an empty array rather than null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, answer[0].length);
    }

    @Test
    public void pageDownloadGoesIntoDcimAndSaysHowItEnded() {
        start();
        // Arguments are URL, user agent, an empty content disposition, MIME type and length; the
        // saved name comes out as the URL's last segment, report.pdf.
        shadowOf(web).getDownloadListener().onDownloadStart(SITE + "/files/report.pdf", "agent", "", "application/pdf", 10);
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
        DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals(SITE + "/files/report.pdf", shadowOf(request).getUri().toString());
        File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "report.pdf");
        assertEquals(Uri.fromFile(target), shadowOf(request).getDestination());

        // Success shows a toast and hands the DCIM path to the media scanner.
        Device.complete(request, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(target.getPath()));
        shadowOf(web).getDownloadListener().onDownloadStart(SITE + "/files/a.pdf", "agent", "", "application/pdf", 10);
        // The second download is request 1, so only its own failure is reported.
        Device.complete(shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(1), DownloadManager.STATUS_FAILED);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
    }

    /** Robolectric's WebView passes no long press to its listener: the test does, as the device would. */
    private void longPress(int type, String extra) {
        // The shadow returns this result when the listener asks what was pressed.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        // true means the listener consumed the press.
        assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web));
    }

    @Test
    public void imageLongPressSavesAndSharesTheImage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a device
        // Inserts under MediaStore's authority now reach Device.Media, which keeps real files.
        Robolectric.setupContentProvider(Device.Media.class, MediaStore.AUTHORITY);
        start();
        longPress(WebView.HitTestResult.IMAGE_TYPE, SITE + "/logo.png"); // an ordinary image holds no data to keep
        assertNull(ShadowDialog.getLatestDialog());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // A data URL image opens a four-item menu whose first item saves the image.
        longPress(WebView.HitTestResult.IMAGE_TYPE, "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJ"
                + "AAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(4, menu.getAdapter().getCount());
        assertEquals("关闭", menu.getAdapter().getItem(3).toString());
        assertEquals("保存图片", menu.getAdapter().getItem(0).toString());
        shadowOf(menu).performItemClick(0);
        assertEquals("图片保存成功", ShadowToast.getTextOfLatestToast());
        // The path given to the media scanner must decode as an image, so real image bytes were
        // written through Device.Media.openFile.
        assertNotNull(BitmapFactory.decodeFile(ShadowMediaScannerConnection.getSavedPaths().iterator().next()));

        activity.onContextItemSelected(new RoboMenuItem(3)); // 分享到微信朋友圈
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", share.getComponent().getClassName());
        // EXTRA_STREAM is a media store URI, so reading it goes through Device.Media and must give
        // a decodable image.
        try (InputStream in = activity.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }
    }

    @Test
    public void textLongPressCopiesAndPastes() {
        start();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // A raw URI clip is pasted as the URI's string.
        clipboard.setPrimaryClip(ClipData.newRawUri("", Uri.parse(SITE + "/a")));
        longPress(WebView.HitTestResult.EDIT_TEXT_TYPE, null);
        activity.onContextItemSelected(new RoboMenuItem(2));
        // The clip text is inserted as a quoted JS string literal, with each / written as \/.
        assertEquals("javascript:java_js_paste(\"http:\\/\\/www.primary-site.example\\/a\")", shadowOf(web).getLastLoadedUrl());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "say \"hi\""));
        longPress(WebView.HitTestResult.EDIT_TEXT_TYPE, null);
        // Item 1 only asks the page to copy through java_js_copy and shows a toast; the clipboard
        // still holds the text set above.
        activity.onContextItemSelected(new RoboMenuItem(1));
        assertEquals("javascript:java_js_copy()", shadowOf(web).getLastLoadedUrl());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        activity.onContextItemSelected(new RoboMenuItem(2));
        // Quotes are escaped: say "hi" becomes "say \"hi\"" inside the call.
        assertEquals("javascript:java_js_paste(\"say \\\"hi\\\"\")", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void siteCookiesAreKeptAcrossStarts() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        CookieManager.getInstance().setCookie("www.primary-site.example", "sid=42");
        // Stopping the activity stores the site's cookies in the cookie prefs under the key
        // cookies.
        first.pause().stop();
        assertEquals("sid=42", first.get().getSharedPreferences("cookie", 0).getString("cookies", null));
        // Clearing the cookie store shows that the next start restores the value from prefs.
        CookieManager.getInstance().removeAllCookies(null);
        start();
        assertEquals("sid=42", CookieManager.getInstance().getCookie("www.primary-site.example"));
    }
}
