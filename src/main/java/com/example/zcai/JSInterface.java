/*
 * Lets WebView JavaScript pass a string; strings containing ".apk" start a download with a toast,
 * and others come back unchanged.
 */
package com.example.zcai;

import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class JSInterface {
    @JavascriptInterface
    public String call(String obj) {
        if (obj.indexOf(".apk") != -1) {
            Toast.makeText(MainActivity.getContext(), "下载中...", Toast.LENGTH_SHORT).show();
            new DownloadUtils(MainActivity.getContext(), obj, "智彩电子图.apk");
            // Download requests return this fixed reply instead of the URL.
            obj = "app更新";
        }
        return obj;
    }
}
