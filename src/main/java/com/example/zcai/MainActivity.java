/*
 * Wraps a remote web site in a full-screen WebView, restores and keeps its cookies, and bridges
 * the page to device features. onCreate sets up the WebView, loads the saved "Url" address from
 * the "zcai" preferences or the default, and checks the network. It then either retries loading
 * through DelayExecution or starts the site check in get_html_ok and the update check in
 * gethttpresult. The WebView clients route navigation, file picking and downloads into
 * chooseFile/onActivityResult and downloadBySystem. Long presses open a context menu that saves or
 * shares images or copies and pastes through page scripts. url_zcai, the "Url" preference and the
 * "cookie" preference are the state shared between these paths, and gethttpresult changes url_zcai
 * from a background thread.
 */
package com.example.zcai;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class MainActivity extends AppCompatActivity
{
    WebView webView;
    SharedPreferences preferences;
    private DownloadManager downloadManager;
    private long downloadId;
    /**
     * Mode flag for the pending file pick: an empty string means the image/video gallery chooser
     * was opened; otherwise it holds the absolute path the camera was told to write to.
     * onActivityResult branches on this value, not on the request code.
     */
    private String Path_name;
    /**
     * Callback handed over by onShowFileChooser; it must be completed exactly once in
     * onActivityResult, then it is cleared.
     */
    public ValueCallback<Uri[]> filesPathCallback;
    private ValueCallback<Uri> filePathCallback;
    /**
     * Application context stored in onCreate and used by the static helpers, toasts and the
     * download receiver.
     */
    private static Context context;
    /**
     * Start address; onCreate replaces it with the saved "Url" preference, and gethttpresult may
     * switch it to the address named in the update file.
     */
    static String url_zcai = "http://www.primary-site.example";
    /**
     * onPageFinished stores chart pages as the start address only while this is false.
     */
    boolean sj_app = true;//正式
    private ClipData mClipData;
    private ClipboardManager mClipboardManager;
    /**
     * Written by the background thread in get_html_ok and read on the main thread and in
     * gethttpresult's thread, hence volatile.
     */
    volatile boolean html_ok = true;
    /**
     * Long-press debounce: cleared on a press and set back 3 s later, so presses within that
     * window are ignored.
     */
    private boolean ca_time = true;
    /**
     * Chooses the context menu contents and the meaning of item ids: "img" for an inline image,
     * "tex" for an editable field.
     */
    private String ca_text = "";
    /**
     * Clipboard text captured at long-press time; menu item 2 in "tex" mode pastes it into the
     * page.
     */
    private String zt_text = "";
    /**
     * Image decoded from the long-pressed data URI, consumed by the save/share menu items.
     */
    Bitmap bitmap;
    private Button button_text;
    String downloadName;
    InputStream inputStream = null;
    BufferedReader bufferedReader = null;
    byte[] bitmapArray;
    File file;
    /**
     * Path of the last saved image; scanned after a save, or deleted 10 s after a share.
     */
    String img_path;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.text_WebView);
        button_text = findViewById(R.id.button_txet);
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);//打开js交互
        webSettings.setDomStorageEnabled(true);//是否使用 dom 本地储存存
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//是否允许通过 Javascript 开启窗口
        webSettings.setAllowFileAccess(true);//设置是否允许webview使用File协议
        webSettings.setSupportZoom(true); //支持缩放
        webSettings.setBuiltInZoomControls(true); //启用内置缩放控件
        webSettings.setUseWideViewPort(true);//支持viewport宽度
        webSettings.setSupportMultipleWindows(true);//设置是否支持多窗口
        webSettings.setGeolocationEnabled(true);//设置是否开启定位功能
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//设置使用默认缓存方式
        webSettings.setTextZoom(100);//保持文字大小100%
        webView.setKeepScreenOn(true);

        // 启用数据库存储
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        // Holds the "Url" key that overrides url_zcai at start-up.
        preferences = getSharedPreferences("zcai",MODE_PRIVATE);
        // Must be set before anything below uses the static context, including the download
        // listener and the network checks.
        context = getApplicationContext();

        judgePermission();
        // Exposes a JSInterface instance to page scripts under the name js_java.
        webView.addJavascriptInterface(new JSInterface(), "js_java");

        // Every download the page triggers goes to the system DownloadManager; only the URL is
        // used, not the MIME type or content disposition.
        webView.setDownloadListener( (url, userAgent, contentDisposition, mimetype, contentLength) ->
        {
            Toast.makeText(context,"开始下载",Toast.LENGTH_LONG).show();
            downloadBySystem(url);
        });
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                // Each navigation re-checks connectivity; when offline it shows the message button
                // and starts the staged retries in DelayExecution.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    // 处理网络错误
                    if (!isConnectedAvailableNetwork(context)){
                        button_text.setVisibility(View.VISIBLE);
                        button_text.setText("网络未连接,请检查网络、确保网络正常后重新打开软件！");
                        DelayExecution();
                    }else {button_text.setVisibility(View.GONE);}
                }

                if(url.startsWith("weixin://wap/pay?") || url.startsWith("weixin://dl/business/?"))
                {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try
                    {
                        startActivity(intent);
                    }catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(context,"未安装微信",Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }else
                {
                    // 解决：分享给微信好友失败
                    String referer = null;
                    // All other links are reloaded here with an explicit Referer header. Returning
                    // true means this loadUrl call, not the WebView's default handling, performs
                    // the navigation.
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    // For the payment host URLs the Referer is the site root: the secondary
                    // address when url_zcai currently points there, otherwise the primary one.
                    if (url.contains("wx.tenpay.com"))
                    {
                        if (Objects.equals(url_zcai, "http://www.secondary-site.example"))
                        {
                            referer = "http://www.secondary-site.example";
                        }
                        else
                        {
                            referer = "http://www.primary-site.example";
                        }
                        extraHeaders.put("Referer", referer);
                    }
                    else
                    {
                        // For other links the Referer is the previous history entry. When that
                        // lookup yields null, or the history is empty, the target URL itself is
                        // used.
                        WebBackForwardList webBackForwardList = webView.copyBackForwardList();
                        if (webBackForwardList != null && webBackForwardList.getSize() != 0)
                        {
                            WebHistoryItem item = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - 1);
                            if (item != null)
                            {
                                referer = item.getUrl();
                                extraHeaders.put("Referer", referer);
                            }
                            else
                            {
                                referer = url;
                                extraHeaders.put("Referer", referer);
                            }
                        }
                        else
                        {
                            referer = url;
                            extraHeaders.put("Referer", referer);
                        }
                    }
                    view.loadUrl(url, extraHeaders);
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                if (url.contains("/chart") && url.indexOf("/chart") < 40 && !sj_app)
                {
                    SharedPreferences.Editor edit=preferences.edit();
                    edit.putString("Url",url);
                    edit.apply();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // Any certificate error cancels the load, so pages with invalid certificates never
                // display.
                handler.cancel();
            }
        });

        webView.setWebChromeClient(new WebChromeClient()
        {
        @Override
        public boolean onShowFileChooser(WebView webView,ValueCallback<Uri[]> uploadFile, FileChooserParams fileChooserParams)
        {
        // The callback is kept for onActivityResult. Only the first accept type is passed on: an
        // empty type opens the gallery chooser, and any other type opens the camera-or-gallery
        // chooser.
        filesPathCallback=uploadFile;
        if(fileChooserParams!=null)
        {
        if(fileChooserParams.getAcceptTypes()!=null)
        { chooseFile(fileChooserParams.getAcceptTypes()[0]);}
        }
        return true;
        }
        });

        // A previously saved address wins over the default. Cookies are written for the domain of
        // the address actually loaded.
        url_zcai = preferences.getString("Url",url_zcai);
        webView.loadUrl(url_zcai);
        setCookies(url_zcai);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!isConnectedAvailableNetwork(context))
            {
                button_text.setVisibility(View.VISIBLE);
                button_text.setText("网络未连接,请检查网络、确保网络正常后重新打开软件！");
                DelayExecution();
            } else {
                button_text.setVisibility(View.GONE);
                // get_html_ok runs on its own thread and html_ok starts true, so the branch below
                // depends on whether that check has already finished. When true, the update check
                // waits 60 s; otherwise it starts at once.
                get_html_ok();
                if (html_ok)
                {
                    new Handler().postDelayed(() -> gethttpresult(), 60000);
                }else
                {
                    gethttpresult();
                }
            }
        }

        // Handles long presses on images and editable fields only; the listener always returns
        // true, which consumes the press so the WebView's own selection handling does not start.
        webView.setOnLongClickListener(view->
        {
            // 长按网页时触发的操作
            if(ca_time)
            {
                ca_time=false;
                new Handler().postDelayed(() -> ca_time =true, 3000);
                WebView.HitTestResult result = webView.getHitTestResult();
                // 如果是图片
                if(result.getType() == WebView.HitTestResult.IMAGE_TYPE)
                {
                    ca_text="img";
                    String extra = result.getExtra();
                    // For an image, getExtra is its source. Only a data URI such as
                    // "data:image/png;base64,AAAA" splits into two parts at the comma, and data[1]
                    // is the Base64 payload. An ordinary URL with no comma gives one part and no
                    // menu.
                    String[] data = extra.split(",");
                    if (data.length < 2) {return true;}// 普通图片地址，没有图片数据
                    bitmapArray = Base64.decode(data[1], Base64.DEFAULT);
                    bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
                    registerForContextMenu(view);//注册View以创建ContextMenu
                    openContextMenu(view);
                }
                // 如果是文本
                if(result.getType() == WebView.HitTestResult.EDIT_TEXT_TYPE) {
                    // The current first clipboard item is captured now, coerced to text, so the
                    // paste item inserts what was on the clipboard at press time.
                    ca_text="tex";
                    mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    mClipData = mClipboardManager.getPrimaryClip();
                    if(mClipData != null)
                    {
                        ClipData.Item item = mClipData.getItemAt(0);
                        if(item != null)
                        { zt_text=item.coerceToText(context).toString();}
                    }
                    registerForContextMenu(view);//注册View以创建ContextMenu
                    openContextMenu(view);
                }
            }
            return true;
        });

    }

    /**
     * Returns true only when the active network reports both INTERNET and VALIDATED capabilities.
     * Below API 23 no network is read, so the result is always false.
     */
    public static boolean isConnectedAvailableNetwork(Context context)
    {
        // 创建网络管理者
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        // 获取网络对象
        Network network=null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {network = connMgr.getActiveNetwork();}
        if (network == null)
        {
            return false;
        }
        NetworkCapabilities nc = connMgr.getNetworkCapabilities(network);
        if(nc == null)
        {
            return false;
        }
        return nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * If the network is already up, reloads url_zcai at once. Otherwise it checks again at 5 s, 15
     * s and 30 s after the call, reloading and hiding the message button on the first success and
     * updating the message after each failure.
     */
    private void DelayExecution()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (isConnectedAvailableNetwork(context))
            {
                webView.loadUrl(url_zcai);
            }
            else
            {
                new Handler().postDelayed(() ->
                {
                    if (isConnectedAvailableNetwork(context))
                    {
                        webView.loadUrl(url_zcai);
                        button_text.setVisibility(View.GONE);
                    }
                    else
                    {
                        button_text.setVisibility(View.VISIBLE);
                        button_text.setText("网络未连接，重新请求第1次！");
                    new Handler().postDelayed(() ->
                    {
                        if (isConnectedAvailableNetwork(context))
                        {
                            webView.loadUrl(url_zcai);
                            button_text.setVisibility(View.GONE);
                        }
                        else
                        {
                            button_text.setVisibility(View.VISIBLE);
                            button_text.setText("网络未连接，重新请求第2次！");
                        new Handler().postDelayed(() ->
                        {
                            if (isConnectedAvailableNetwork(context))
                            {
                                webView.loadUrl(url_zcai);
                                button_text.setVisibility(View.GONE);
                            }
                            else
                            {if (!isConnectedAvailableNetwork(context))
                            {
                                button_text.setVisibility(View.VISIBLE);
                                button_text.setText("网络未连接,请检查网络、确保网络正常后重新打开软件或重启设备！");
                            }}
                        }, 15000);
                        }
                    }, 10000);
                       }
                }, 5000);
            }
        }
        // Runs immediately when DelayExecution is called, not after the delayed retries.
        setCookies(url_zcai);
    }

    public static Context getContext()
    {
        return context;
    }

    /**
     * Request code 0 is the gallery chooser, with video pick as the main intent and image pick
     * added as an extra choice. Request code 1 offers gallery pick plus a camera capture written
     * to DCIM as "IMG_" plus a yyyyMMdd_hhmmss timestamp plus ".jpg".
     */
    private void chooseFile(String acceptType)
    {
        // Path_name is reset to "" so onActivityResult takes the gallery branch.
        if(Objects.equals(acceptType, ""))
        {
            Path_name="";
            Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            Intent pickVideoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            Intent chooserIntent = Intent.createChooser(pickVideoIntent, "请选择");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{pickImageIntent});

            startActivityForResult(chooserIntent, 0);
        }else
        {
            String photo_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/";
            String photo_name = "IMG_" + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
            Path_name = photo_dir + photo_name;
            Uri fileUri = Uri.fromFile(new File(photo_dir + photo_name));
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            Intent chooserIntent = Intent.createChooser(pickImageIntent, "请选择");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});

            startActivityForResult(chooserIntent, 1);

        }
    }

    /**
     * Both menus reuse ids 1 and 2, so ca_text must still hold the mode of the press that opened
     * the menu when the item is chosen.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(Objects.equals(ca_text, "img"))
        {
            menu.add(Menu.NONE,1,Menu.NONE,"保存图片");
            menu.add(Menu.NONE,2,Menu.NONE,"分享给微信好友");
            menu.add(Menu.NONE,3,Menu.NONE,"分享到微信朋友圈");
            menu.add(Menu.NONE,4,Menu.NONE,"关闭");
        }
        if(Objects.equals(ca_text, "tex"))
        {
            menu.add(Menu.NONE,1,Menu.NONE,"复制");
            menu.add(Menu.NONE,2,Menu.NONE,"粘贴");
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item)
    {
        if(Objects.equals(ca_text, "img"))
        {
            // Item 1 calls the shared helper with an empty activity and action, which takes its
            // save-only path. Items 2 and 3 name the two target activities in package
            // com.tencent.mm. Item 4 has no case and only closes the menu.
            switch (item.getItemId())
            {
                // 保存图片
                case 1: {Toast.makeText(context,"图片保存中...",Toast.LENGTH_LONG).show();
                shareImageToWechat(bitmap, "", "");}
                break;
                case 2: {shareImageToWechat(bitmap, "com.tencent.mm.ui.tools.ShareImgUI", "分享");}
                break;
                case 3: {shareImageToWechat(bitmap, "com.tencent.mm.ui.tools.ShareToTimeLineUI", "分享");}
                break;
            }
        }
        if(Objects.equals(ca_text, "tex"))
        {
            switch (item.getItemId())
            {
                // java_js_copy is a function the loaded page must define; the toast is shown
                // whether or not it exists.
                case 1: {webView.loadUrl("javascript:java_js_copy()");
                Toast.makeText(context,"复制成功",Toast.LENGTH_LONG).show();}
                break;
                // 剪贴板文本作为转义后的字符串字面量传入
                case 2: {webView.loadUrl("javascript:java_js_paste(" + JSONObject.quote(zt_text) + ")");}
                break;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Saves the bitmap, then either shares it or just registers it with the media scanner. The
     * img_action value "分享" selects sharing. Any exception, including a missing target app or an
     * unusable bitmap, ends in the failure toast.
     */
    public void shareImageToWechat(Bitmap bitmap, String shareActivity, String img_action) //分享图片到微信指定
    {
        try
        {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                // The current time in milliseconds serves as the file name, e.g. "1700000000000",
                // giving "1700000000000.jpg" on the file path.
                String fileName = ""+Calendar.getInstance().getTimeInMillis();
                ArrayList<Uri> imageUris = new ArrayList<Uri>();
                Uri img;
                if(getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    img = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, fileName, null));
                    img_path=getRealPathFromURI(img);
                }else
                {
                    // 第一步，保存到本地相册
                    File imgDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    if (!imgDir.exists()) {imgDir.mkdirs();}
                    file = new File(imgDir, fileName + ".jpg");
                    FileOutputStream fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                    // 第二步，由文件生成uri并记录路径
                    img = Uri.fromFile(file);
                    img_path=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()+"/"+fileName + ".jpg";
                }
                if(Objects.equals(img_action, "分享"))
                {
                    // 第三步，加入图片列表
                    imageUris.add(img);
                    // 第四步，调用微信接口
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // An explicit component targets one activity of package com.tencent.mm with an
                    // ACTION_SEND image intent.
                    ComponentName comp = new ComponentName("com.tencent.mm", shareActivity);
                    intent.setComponent(comp);
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, img);
                    startActivity(intent);
                    // img_path is read when the delay fires, not now, so a save made within those
                    // 10 s changes which file is deleted.
                    new Handler().postDelayed(() -> {
                        File file2 = new File(img_path);
                        file2.delete();
                    }, 10000);
                }else
                {
                    //通知系统图库刷新
                    MediaScannerConnection.scanFile(context, new String[]{img_path}, null,null);
                    // Without the share action the image stays in place and the media scan makes
                    // it visible in the gallery.
                    Toast.makeText(context,"图片保存成功",Toast.LENGTH_SHORT).show();
                }
            }else
            {
                Toast.makeText(context,"没有储存空间", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(context,"图片保存失败", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Returns the DATA column of the first row, or null on any failure. A null cursor, a missing
     * column or an empty result all throw inside the try and leave result null.
     */
    public String getRealPathFromURI(Uri contentUri)
    {
        String result = null;
        Cursor cursor = null;
        try
        {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        }catch (Exception ignored)
        {
        }finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK)
        {
            // 点击上传后实现
            if (Objects.equals(Path_name, ""))
            {
                String path = getPath(this, data.getData()); // 数据库读取图片路径
                filesPathCallback.onReceiveValue(new Uri[]{Uri.parse("file://" + path)});
                filesPathCallback = null;
            }else
            {
                //通知系统图库刷新
                MediaScannerConnection.scanFile(context, new String[]{Path_name}, null,null);
                // Camera-or-gallery branch: the scan registers a photo the camera may have
                // written. A gallery pick returns a data URI, which is preferred. A capture with
                // EXTRA_OUTPUT usually returns no data, so the fallback reports the file at
                // Path_name.
                Uri result = data == null ? null : data.getData();
                if (this.filePathCallback != null)
                { // 5.0 以下
                    if (result != null)
                    {
                        this.filePathCallback.onReceiveValue(result);
                    }
                    else
                    {
                        this.filePathCallback.onReceiveValue(Uri.EMPTY);
                    }
                    this.filePathCallback = null;
                }
                if (this.filesPathCallback != null) // 5.0 以上
                {
                    if (data != null)
                    {
                        Uri dataUri = data.getData();
                        if(dataUri != null)
                        {
                            this.filesPathCallback.onReceiveValue(new Uri[]{dataUri});
                        }else
                        {
                            this.filesPathCallback.onReceiveValue(new Uri[]{Uri.parse("file://" + Path_name)});
                        }
                    }
                    else
                    {
                        this.filesPathCallback.onReceiveValue(new Uri[]{Uri.parse("file://" + Path_name)});
                    }
                    this.filesPathCallback = null;
                }
            }
        }else
        {
            // On cancel or failure the pending callback is still completed, with an empty array,
            // so the page can open the chooser again.
            if (this.filePathCallback != null)
            { // 5.0 以下
                this.filePathCallback.onReceiveValue(Uri.EMPTY);
                this.filePathCallback = null;
            }
            if (this.filesPathCallback != null) // 5.0 以上
            {
                this.filesPathCallback.onReceiveValue(new Uri[]{});
                this.filesPathCallback = null;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static String getPath(final Context context, final Uri uri)
    {
        if ("content".equalsIgnoreCase(uri.getScheme()))
        {// content://
            String[] projection = {MediaStore.Images.Media.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null))
            {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst())
                {
                    return cursor.getString(column_index);
                }
            }catch (Exception e)
            {}
        }else if ("file".equalsIgnoreCase(uri.getScheme()))
        {// File
            return uri.getPath();
        }
        return null;
    }

    // 获取权限
    protected void judgePermission()
    {
        // Only the write-storage grant is checked; when it is missing, all four permissions are
        // requested together with request code 100.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED)
            {
                // 申请的权限
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_SETTINGS,Manifest.permission.CAMERA}, 100);
            }
        }
    }

    /**
     * Queues the URL with DownloadManager, saving it under DCIM with a name guessed from the URL.
     * Each call overwrites downloadId and downloadName and registers the completion receiver
     * again, so the receiver only looks at the latest download.
     */
    private void downloadBySystem(String downloadUrl)
    {
        // 指定下载地址
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        // 允许媒体扫描，根据下载的文件类型被加入相册、音乐等媒体库
        request.allowScanningByMediaScanner();
        // 允许WiFi和移动网络下载
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        // 允许漫游时下载
        request.setAllowedOverRoaming(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            request.setRequiresDeviceIdle(false);
            request.setRequiresCharging(false);
        }
        // 设置下载文件保存的路径和文件名
        downloadName = URLUtil.guessFileName(downloadUrl, null, null);
        // The receiver later rebuilds the full DCIM path from downloadName to scan the finished
        // file.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DCIM, downloadName);
        // 将下载请求加入下载队列
        downloadId = downloadManager.enqueue(request);
        // 注册广播接收者，监听下载状态
        context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Reacts to any download-complete broadcast by querying the status of downloadId. Success
     * scans the file and failure shows a toast; both unregister the receiver, and other states
     * leave it registered.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // 检查下载状态
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            if (cursor.moveToFirst())
            {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status)
                {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        MediaScannerConnection.scanFile(context, new String[]{Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()+"/"+downloadName}, null,null);
                        Toast.makeText(context,"下载完成",Toast.LENGTH_SHORT).show();
                        context.unregisterReceiver(receiver);
                        break;
                    case DownloadManager.STATUS_FAILED:
                        Toast.makeText(context,"下载失败",Toast.LENGTH_SHORT).show();
                        context.unregisterReceiver(receiver);
                        break;
                }
            }
            cursor.close();
        }
    };
    //cookie
    public void setCookies(String url)
    {
        //把本地保存的cookie写回WebView
        String cookies = getSharedPreferences("cookie", MODE_PRIVATE).getString("cookies", "");
        // The stored string has the form "a=1; b=2" as returned by CookieManager. Splitting on ';'
        // gives "a=1" and " b=2", and each piece is written back unchanged for the domain of url.
        // A piece without '=' makes substring(0, -1) throw.
        if (!TextUtils.isEmpty(cookies))
        {
            String[] cookieList = cookies.split(";");
            for (String cookie : cookieList)
            {
                int firstEqualSignIndex = cookie.indexOf("=");
                String value = cookie.substring(firstEqualSignIndex + 1);
                String key = cookie.substring(0, firstEqualSignIndex);
                cookie = key + "=" + value;
                CookieManager.getInstance().setCookie(getDomain(url), cookie);
            }
        }
    }
    //当前activity不在前台时调用
    @Override
    protected void onStop()
    {
        // Cookies are persisted whenever the activity leaves the foreground, so setCookies can
        // restore them on the next launch.
        super.onStop();
        saveCookies();
    }

    //Activity启动
    @Override
    protected void onStart()
    {
        // Also persists on every start, which stores what CookieManager holds at that moment.
        super.onStart();
        saveCookies();
    }

    private String getDomain(String url)
    {
        url = url.replace("http://", "").replace("https://", "");
        if (url.contains("/"))
        {
            int separatorIndex = url.indexOf('/');
            return url.substring(0, separatorIndex);
        }
        else
        {
            return url;
        }
    }
    private void saveCookies()
    {
        //保存cookie到本地
        String cookies = CookieManager.getInstance().getCookie(getDomain(url_zcai));
        // getCookie can return null; putString with null removes the key, and setCookies then
        // reads "" and restores nothing.
        SharedPreferences.Editor edit=getSharedPreferences("cookie", MODE_PRIVATE).edit();
        edit.putString("cookies", cookies);
        edit.apply();
    }

    // 检查当前网址是否可用
    public void get_html_ok()
    {
        // Fetches update/update.txt under url_zcai on a new thread with 60 s connect and read
        // timeouts. html_ok becomes true only if the joined body contains the fixed marker string;
        // a different body or any exception makes it false.
        new Thread(() ->
        {
            try {
                URL url = new URL(url_zcai + "/update/update.txt");
                //声明一个HttpURLConnection，并且指向我们的URL对象
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                //1分钟没有连接上就结束等待
                conn.setConnectTimeout(60 * 1000);
                //1分钟没有从服务器读到相应数据就结束等待
                conn.setReadTimeout(60 * 1000);
                InputStream stream = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String line;
                StringBuilder stringBuilder = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                reader.close();
                String text_ok = stringBuilder.toString();

                if(text_ok.contains("13000000000"))
                {
                    html_ok = true;//正常
                }else
                {
                    html_ok = false;//失败
                }
            } catch (Exception e) {
                html_ok = false;//网址不可用
            } finally {
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // 检查更新要放在get_html_ok的基础上
    public void gethttpresult()
    {
        // Tries the primary update file, then the backup one. Any completed read breaks the loop,
        // so the backup is only fetched when the first attempt throws; exceptions are swallowed.
        new Thread(() ->
        {
            for (int i = 0; i < 2; i++)
            {
                try
                {
                    URL url = null;
                    if (i==0)
                    {
                        url = new URL("http://update.primary-site.example/updatenew.txt");
                    }else
                    {
                        url = new URL("http://update.backup-site.example/updatenew.txt");
                    }
                    //声明一个HttpURLConnection，并且指向我们的URL对象
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    //1分钟没有连接上就结束等待
                    conn.setConnectTimeout(60 * 1000);
                    //1分钟没有从服务器读到相应数据就结束等待
                    conn.setReadTimeout(60 * 1000);
                    InputStream stream = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    String line;
                    StringBuilder stringBuilder = new StringBuilder();
                    while ((line = reader.readLine()) != null)
                    {
                        stringBuilder.append(line);
                    }
                    reader.close();
                    String text_ok = stringBuilder.toString();
                    //程序版本
                    String ver2 = getVersion();

                    // 使用contains方法检查字符串是否存在于text_ok中
                    if (text_ok.contains("phoneapp"))
                    {
                        String ver1 = "";
                        String url_1 = "";
                        String url_2 = "";
                        String apk_download = "";
                        // text_1 is the part from "phoneapp:{" up to "tvapp:{". The fixed offsets
                        // fit text shaped like "version":"2.0","url":"X","file":"Y"}: +10 skips
                        // version":" (7+3 characters), -3 stops before ",", +6 skips url":", and
                        // +7 skips file":". indexOf("}")-1 drops the closing quote, so ver1=2.0,
                        // url_1=X and apk_download=Y.
                        String text_1 = text_ok.substring(text_ok.indexOf("phoneapp:{"), text_ok.indexOf("tvapp:{"));
                        ver1 = text_1.substring((text_1.indexOf("version")+10), (text_1.indexOf("url")-3));
                        url_1 = text_1.substring((text_1.indexOf("url")+6), (text_1.indexOf("file")-3));
                        // url_2 is everything after bak:{" (5+1 characters); the later replace
                        // strips the remaining '}' and '"' characters.
                        url_2 = text_ok.substring((text_ok.indexOf("bak:{")+6));
                        apk_download = text_1.substring((text_1.indexOf("file")+7), (text_1.indexOf("}")-1));
                        // The current address is kept only when the site check passed and it
                        // already equals url_1; in every other case the backup address is taken.
                        // The choice is saved as "Url", which onCreate uses on the next launch.
                        if(html_ok && Objects.equals(url_zcai, url_1))
                        {
                            url_zcai = url_1;
                        }else
                        {
                            url_zcai = url_2.replace("}","").replace("\"","");
                        }
                        preferences.getString("Url",url_zcai);
                        SharedPreferences.Editor edit=preferences.edit();
                        edit.putString("Url",url_zcai);
                        edit.apply();
                        // Any difference in the version strings, older or newer, constructs
                        // DownloadUtils with the file URL and the APK name.
                        if (!ver1.equals(ver2))
                        {
                            // 下载
                            new DownloadUtils(context,apk_download,"智彩电子图.apk");
                        }
                        break;
                    }
                    else
                    {
                        break;
                    }
                }
                catch (Exception e)
                {
                }finally
                {
                    try
                    {
                        if (bufferedReader != null)
                        {
                            bufferedReader.close();
                        }
                        if (inputStream != null)
                        {
                            inputStream.close();
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Returns the installed versionName, or "0" if the package lookup fails.
     */
    public String getVersion()
    {
        try
        {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            return info.versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "0";
        }
    }

}
