/*
 * Starts the system installer on a finished download: the id is resolved to a content URI and
 * opened with the APK MIME type. The read grant lets the installer open that URI.
 */
package se.dorvavik.visneto.apkinstaller;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ApkInstallerAndroid8AndAbove {
    public void install(Context context, long reference) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Intent install = new Intent(Intent.ACTION_VIEW);
        Uri uri = manager.getUriForDownloadedFile(reference);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.addFlags(0x01000000);
        context.startActivity(install);
    }
}
