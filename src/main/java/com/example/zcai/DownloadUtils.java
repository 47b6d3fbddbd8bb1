/*
 * Queues one APK download with the system DownloadManager, waits for its completion broadcast, and
 * on success opens the file in the package installer through a FileProvider URI. The constructor
 * does all the work: it picks the target file, enqueues the request and registers the receiver, so
 * each instance handles exactly one download. The constructor, the broadcast callback and
 * installApk share the context, downloadManager, downloadId and file fields.
 */
package com.example.zcai;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

// 下载APK，下载完成后交给系统安装器
public class DownloadUtils
{
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private final Context context;
    private final DownloadManager downloadManager;
    /**
     * Id returned by enqueue, which the receiver uses to pick this download out of every
     * completion broadcast it gets.
     */
    private final long downloadId;
    private final File file;

    public DownloadUtils(Context context, String url, String name)
    {
        this.context = context;
        // 保存到应用的Download目录（@xml/filepath），旧文件先删除
        file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
        // The result is ignored, so a missing file is not an error; installApk hands over this
        // exact path, so a leftover with the same name is removed first.
        file.delete();
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // 允许WiFi和移动网络下载
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(true);
        request.setMimeType(APK_TYPE);
        // Same directory and name as file above, which is how installApk finds the finished
        // download.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, name);
        // 将下载请求加入下载队列
        downloadId = downloadManager.enqueue(request);
        // 注册广播接收者，监听下载状态
        context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Java runs field initialisers before the constructor body, so this is already non-null when
     * the constructor registers it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // 检查下载状态
            DownloadManager.Query query = new DownloadManager.Query();
            // The receiver is registered without an id filter, so the status is read only for this
            // instance's downloadId.
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            if (cursor.moveToFirst())
            {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // Only the two final states act; any other status leaves the receiver registered
                // for a later broadcast.
                switch (status)
                {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        installApk();
                        // Unregistering after success or failure means one instance installs at
                        // most once.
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

    // 调用系统安装器
    private void installApk()
    {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_TYPE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
