/*
 * Scans a QR code and imports the settings it encodes. The scanner view is built in onCreate,
 * attached to this activity and started in onResume, and stopped on pause and on destroy. On a
 * read, handleResult converts the text to JSON, has SettingsManager write it through an adapter
 * over the default shared preferences, and closes the activity.
 */
package se.dorvavik.visneto;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;

import se.dorvavik.visneto.common.QrCodeToJsonConverter;
import se.dorvavik.visneto.settings.SettingsManager;
import se.dorvavik.visneto.settings.SettingsWriteAdapterImpl;

public class ImportSettingsFromQrCodeActivity extends Activity
        implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;

    public ImportSettingsFromQrCodeActivity() {

    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setTitle(R.string.import_settings_from_qr_code);
        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);
    }

    @Override
    public void handleResult(final Result rawResult) {
        mScannerView.stopCamera();
        JSONObject json = new QrCodeToJsonConverter().toJson(rawResult.getText());
        // Which keys get applied is decided by SettingsManager; this activity only supplies the
        // JSON and the preference adapter.
        new SettingsManager().write(json, new SettingsWriteAdapterImpl(PreferenceManager.getDefaultSharedPreferences(ImportSettingsFromQrCodeActivity.this)));
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mScannerView == null) {
            mScannerView = new ZXingScannerView(this);
            setContentView(mScannerView);
        }
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
        // Autofocus is switched on after the camera starts; the admin scanner only logs whether
        // autofocus is supported.
        mScannerView.setAutoFocus(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    public void onDestroy() {
        super.onDestroy();
        mScannerView.stopCamera();
    }
}
