/*
 * Downloads a URL through the system DownloadManager into the app's external Documents directory
 * and reports the result to a listener. A one-shot broadcast receiver, registered before the
 * request is queued, waits for the completion broadcast. It queries the download's status and
 * passes either the local File or an error message to the listener.
 */
package se.dorvavik.visneto.common;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader {


    public void download(final Activity activity, String fileName, String url, final DownloadResultListener listener) {
        try {
            // Builds a URL only to validate it, so a malformed string is reported to the listener
            // before any receiver is registered.
            new URL(url);
        } catch (MalformedURLException e) {
            listener.error(e.getMessage());
            return;
        }

        final DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        final IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registering before enqueue ensures the completion broadcast cannot arrive before the
        // receiver exists.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // -1 is the default when the broadcast carries no id; such a broadcast is ignored
                // and the receiver stays registered.
                if (id == -1) {
                    return;
                }
                Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(id));
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        String fileUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        // COLUMN_LOCAL_URI holds a URI string, so its path part is taken to build
                        // the File.
                        File file = new File(Uri.parse(fileUri).getPath());
                        listener.success(file);
                    } else {
                        listener.error("Download failed!");
                    }
                } else {
                    listener.error("Download failed!");
                }
                cursor.close();
                // After one download id has been handled, the receiver removes itself, so each
                // download call delivers at most one callback.
                activity.unregisterReceiver(this);
            }
        }, intentFilter);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedOverRoaming(false);
        request.setTitle("File downloader");
        // The file lands in the app-specific external Documents directory under fileName.
        request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOCUMENTS, fileName);
        request.setVisibleInDownloadsUi(true);
        dm.enqueue(request);
    }

    public interface DownloadResultListener {
        void success(File file);

        void error(String error);
    }
}
