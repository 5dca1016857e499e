/*
 * Scans a QR code to pair this device with an admin server. The scanner view is built in onCreate,
 * wired to this activity and started in onResume, and stopped on pause, on destroy and as soon as
 * a code is read. handleResult turns the code into JSON, creates a fresh client secret and hands
 * both to AdminFlow through an adapter; the adapter's success callback saves the client id, server
 * URL, display names and secret in the default shared preferences. After that the activity may
 * start an APK install from an upgrade_url field, and it always finishes.
 */
package se.dorvavik.visneto;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.Arrays;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;

import se.dorvavik.visneto.admin.AdminFlow;
import se.dorvavik.visneto.admin.AdminRegisterClientAdapter;
import se.dorvavik.visneto.apkinstaller.ApkInstaller;
import se.dorvavik.visneto.common.MacAddress;
import se.dorvavik.visneto.common.QrCodeToJsonConverter;
import se.dorvavik.visneto.network.RestApi;
import se.dorvavik.visneto.network.RestApiResult;
import se.dorvavik.visneto.settings.SettingsWriteAdapterImpl;

public class ConnectToAdminActivity extends Activity implements ZXingScannerView.ResultHandler {
    /**
     * Created in onCreate and recreated in onResume if missing, so onPause and onDestroy can call
     * stopCamera on it.
     */
    private ZXingScannerView mScannerView;

    public ConnectToAdminActivity() {

    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setTitle(R.string.admin_server_connect);
        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);
    }

    /**
     * Picks length characters at random from the 62 ASCII letters and digits using SecureRandom;
     * each character carries about 5.95 bits, so the 64 used below give roughly 381 bits.
     */
    private String generateSecret(int length) {
        final String alpha = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for(int i = 0; i < length; ++i) {
            sb.append(alpha.charAt(random.nextInt(alpha.length())));
        }
        return sb.toString();
    }

    @Override
    public void handleResult(final Result rawResult) {
        // Stop the camera before processing so scanning ends with this one code.
        mScannerView.stopCamera();
        final JSONObject obj = new QrCodeToJsonConverter().toJson(rawResult.getText());
        // Short payload keys: i is the client id, u the server base URL, s the registration secret
        // and n the display name; optString gives an empty string for any missing key.
        final String clientId = obj.optString("i");
        String adminBaseUrl = obj.optString("u");
        // Make the base URL end in a slash so paths can be appended directly: a value ending in
        // ".../admin" becomes ".../admin/", and the verification URL becomes
        // ".../admin/config/api/v1/client/register".
        if(!adminBaseUrl.endsWith("/")) {
            adminBaseUrl += "/";
        }
        final String adminRegistrationSecret = obj.optString("s");
        final String adminDisplayName = obj.optString("n");
        // A new 64-character secret for every scan; the flow reads it through getClientSecret, and
        // it is saved to preferences only in success.
        final String clientSecret = generateSecret(64);
        final SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(ConnectToAdminActivity.this);
        final SettingsWriteAdapterImpl settingsWriteAdapter = new SettingsWriteAdapterImpl(prefs);
        // Effectively final copy of the normalised URL so the anonymous adapter can capture it.
        final String finalAdminBaseUrl = adminBaseUrl;
        // AdminFlow pulls the registration data through the getters and reports the outcome
        // through success or one of the failed overloads.
        new AdminFlow(new RestApi()).registerClient(this, new AdminRegisterClientAdapter() {
            @Override
            public void success() {
                // On success, store the pairing: the client id, the server URL, the scanned name
                // under every per-calendar display and room key, the secret, and a flag that
                // enables settings sync.
                settingsWriteAdapter.write("admin_client_uuid", clientId);
                if(!finalAdminBaseUrl.endsWith("/")) {
                    settingsWriteAdapter.write("admin_server_url", finalAdminBaseUrl+"/");
                } else {
                    settingsWriteAdapter.write("admin_server_url", finalAdminBaseUrl);
                }
                settingsWriteAdapter.write("display_name", adminDisplayName);
                settingsWriteAdapter.write("exchange_last_room_name", adminDisplayName);
                settingsWriteAdapter.write("exchange_display_name", adminDisplayName);
                settingsWriteAdapter.write("google_display_name", adminDisplayName);
                settingsWriteAdapter.write("standalone_room_name", adminDisplayName);
                settingsWriteAdapter.write("graph_display_name", adminDisplayName);
                settingsWriteAdapter.write("admin_client_secret", clientSecret);
                settingsWriteAdapter.write("admin_sync_settings", true);
                Toast.makeText(getApplicationContext(), getString(R.string.admin_server_connect_succeeded), Toast.LENGTH_LONG).show();
            }

            @Override
            public String getClientSecret() {
                return clientSecret;
            }

            @Override
            public String getVerificationUrl() {
                return finalAdminBaseUrl + "config/api/v1/client/register";
            }

            @Override
            public void failed() {
                Toast.makeText(getApplicationContext(), getString(R.string.admin_server_connect_failed), Toast.LENGTH_LONG).show();
            }

            @Override
            public String getClientId() {
                return clientId;
            }

            @Override
            public String getRegistrationSecret() {
                return adminRegistrationSecret;
            }

            @Override
            public String getMac() {
                return MacAddress.read();
            }

            @Override
            public String getLicense() {
                // License key read from preferences, or an empty string if none was ever stored.
                return prefs.getString("license_key_with_prefix", "");
            }

            @Override
            public void failed(RestApiResult result) {
                // A result carrying an exception can store its stack trace as crash_log and then
                // shows the generic failure toast; any other failure shows the server's response
                // object as text.
                if(result.hasException()) {
                    Exception e = result.getException();
                    if (FeatureToggler.crashLogger()) {
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        String stackTrace = sw.toString();
                        // commit writes synchronously, so the trace is on disk before the toast is
                        // shown.
                        prefs.edit().putString("crash_log", stackTrace).commit();
                    }
                    failed();
                } else {
                    Toast.makeText(getApplicationContext(), result.getResponseObject().toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
        // These steps follow registerClient's return and do not depend on which adapter callback
        // fired.
        invalidateOptionsMenu();
        handleAdminUpgradeUrl(obj);
        finish();
    }

    /**
     * An install starts only when upgrade_url is present with a non-empty value; otherwise nothing
     * happens.
     */
    private void handleAdminUpgradeUrl(JSONObject obj) {
        if(obj.has("upgrade_url")) {
            String adminUpgradeUrl = obj.optString("upgrade_url", "");
            if(adminUpgradeUrl != null && !adminUpgradeUrl.isEmpty()) {
                new ApkInstaller().execute(getApplicationContext(), adminUpgradeUrl);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recreate the view if none exists, then attach this handler and limit decoding to QR
        // codes before the camera starts.
        if(mScannerView == null) {
            mScannerView = new ZXingScannerView(this);
            setContentView(mScannerView);
        }
        mScannerView.setResultHandler(this);
        mScannerView.setFormats(Arrays.asList(BarcodeFormat.QR_CODE));
        PackageManager pm = getPackageManager();
        // The autofocus check only prints a line to standard output; the camera starts the same
        // way either way.
        if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
            System.out.println("PackageManager.FEATURE_CAMERA_AUTOFOCUS");
        }
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Release the camera whenever the activity leaves the foreground; onResume starts it
        // again.
        mScannerView.stopCamera();
    }

    public void onDestroy() {
        super.onDestroy();
        mScannerView.stopCamera();
    }
}
