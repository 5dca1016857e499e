/*
 * Looks up a download by its DownloadManager id and, if a row is found, opens the package
 * installer on the file's local URI in a new task. The cursor is closed on both paths.
 */
package se.dorvavik.visneto.apkinstaller;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

public class ApkInstallerPriorAndroid8 {
    public void install(Context context, long reference) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(reference));
        // An unknown id gives an empty cursor, and then nothing is started.
        if (cursor.moveToFirst()) {
            // Before Android 8 the installer opens the downloaded file itself
            Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            // A new task is needed because the context passed in need not be an Activity.
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(install);
        }
        cursor.close();
    }
}
