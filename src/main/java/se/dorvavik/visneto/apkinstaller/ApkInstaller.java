/*
 * Downloads an APK from a URL with the system DownloadManager into a fixed file in the app's
 * external downloads folder, then installs it when that download's completion broadcast arrives.
 * execute must run first: it registers this object as a receiver and stores the download id, which
 * onReceive checks before unregistering and handing off to one of three installer classes.
 */
package se.dorvavik.visneto.apkinstaller;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class ApkInstaller extends BroadcastReceiver {

    private static final String FILE_NAME = "visneto-tmp-installer.apk";
    /**
     * Id returned by enqueue; stays -1 until a request has been enqueued.
     */
    private long reference = -1;

    private String getApkFilePath(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + FILE_NAME;
    }

    public void execute(Context context, String url) {
        reference = -1;
        try {
            // Registered before enqueue so the completion broadcast cannot arrive while nothing is
            // listening.
            context.registerReceiver(this, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            Uri uri = Uri.parse(url);

            // Clears any earlier file at the fixed path, so the path given to the device-specific
            // installer refers to this download.
            new File(getApkFilePath(context)).delete();

            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setAllowedOverRoaming(false);
            request.setTitle("Visneto update");
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, FILE_NAME);
            reference = manager.enqueue(request);
        } catch (Exception e) {
            e.printStackTrace();
            context.unregisterReceiver(this);
        }
    }

    private static boolean isPhilips() {
        if (Build.BRAND.contains("Philips")) {
            return Build.MODEL.startsWith("10BDL");
        }

        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long ref = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        // Completion broadcasts arrive for other downloads too; only the stored id is handled, and
        // unregistering makes the receiver react once.
        if (reference == ref) {
            context.unregisterReceiver(this);
            // A failed download leaves nothing to install.
            Cursor cursor = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query().setFilterById(ref));
            boolean downloaded = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
            cursor.close();
            if (!downloaded) {
                return;
            }
            if (priorAndroid8()) {
                new ApkInstallerPriorAndroid8().install(context, reference);
            } else if (isPhilips()) {
                new ApkInstallerPhilipsAndroid8AndAbove().install(context, getApkFilePath(context));
            } else {
                new ApkInstallerAndroid8AndAbove().install(context, reference);
            }
        }
    }

    private boolean priorAndroid8() {
        return false;
    }
}
