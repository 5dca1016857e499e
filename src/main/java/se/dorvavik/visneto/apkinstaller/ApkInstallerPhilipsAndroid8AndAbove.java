/*
 * Asks a device-specific updater to install an APK by broadcasting a custom action. The extras
 * carry the file path and this app's package and launch activity, and allow a downgrade.
 */
package se.dorvavik.visneto.apkinstaller;

import android.content.Context;
import android.content.Intent;

public class ApkInstallerPhilipsAndroid8AndAbove {

    public void install(Context context, String filePath) {
        Intent intent = new Intent();
        intent.setAction("php.intent.action.UPDATE_APK");
        intent.putExtra("filePath", filePath);
        intent.putExtra("keep", true);
        intent.putExtra("packageName", "se.dorvavik.visneto");
        intent.putExtra("activityName", "se.dorvavik.visneto.MainActivity");
        intent.putExtra("isAllowDowngrade", true);
        // Also deliver the broadcast to receivers in background apps
        intent.addFlags(0x01000000);
        context.sendBroadcast(intent);
    }
}
