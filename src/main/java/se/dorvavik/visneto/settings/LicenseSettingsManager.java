/*
 * Activates or deactivates a license against a server with asynchronous REST calls, then records
 * the outcome in the default SharedPreferences and shows a toast. Each public entry point parses
 * the key into LicenseDetails and writes its server id through the given adapter before any
 * request is sent. The entry point then picks activation or deactivation, in part from
 * Util.isActivated. Activation sends a PUT with an empty body and stores the decoded response
 * followed by its computed MAC. Deactivation sends a DELETE, treats only HTTP 204 as success, and
 * then clears the stored license entries.
 */
package se.dorvavik.visneto.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import se.dorvavik.visneto.MainActivity;
import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.Util;
import se.dorvavik.visneto.common.vo.LicenseDetails;
import se.dorvavik.visneto.network.RestApi;
import se.dorvavik.visneto.network.RestApiBody;
import se.dorvavik.visneto.network.RestApiHeader;
import se.dorvavik.visneto.network.RestApiResult;
import se.dorvavik.visneto.network.RestApiResultListener;
import se.dorvavik.visneto.network.RestApiUrl;

public class LicenseSettingsManager {

    /**
     * Immutable snapshot of one activation response, passed from the network callback to
     * handleResult; succeeded is derived from macToken alone.
     */
    private class ActivateLicenseResult {

        public ActivateLicenseResult(String macToken, String token, String keyWithPrefix, String maskedKey) {
            this.macToken = macToken;
            licenseToken = token;
            maskedLicenseKey = maskedKey;
            this.licenseKeyWithPrefix = keyWithPrefix;
            // A null, empty or whitespace-only macToken marks failure, which is what the callback
            // leaves when the request failed or the MAC could not be computed; for example "  "
            // trims to "", so succeeded is false.
            if (macToken == null || macToken.trim().isEmpty()) {
                succeeded = false;
            } else {
                succeeded = true;
            }
        }

        public final boolean succeeded;
        public final String macToken;
        public final String licenseToken;
        public final String maskedLicenseKey;
        public final String licenseKeyWithPrefix;
    }

    /**
     * Acts only when not yet activated and the key parses as valid; otherwise it returns with no
     * toast. The server id is written before the request, so it stays stored even if activation
     * later fails.
     */
    public void activateLicense(String key, SettingsWriteAdapter writeAdapter) {
        LicenseDetails licenseDetails = LicenseDetails.of(key);
        boolean activated = Util.isActivated(MainActivity.getContext());
        if (!activated && licenseDetails.isValid()) {
            writeAdapter.write("server_id", licenseDetails.getServerId());
            activateLicense(licenseDetails);
        }
    }

    private void activateLicense(final LicenseDetails licenseDetails) {
        if (!licenseDetails.isValid()) {
            Toast.makeText(MainActivity.getContext(),
                    R.string.failed_to_activate_license, Toast.LENGTH_SHORT).show();
        }

        // The Authorization header is taken from Util.getAuthToken at the moment of the call.
        RestApi restApiClient = new RestApi();
        RestApiHeader header = new RestApiHeader();
        header.put("Authorization", Util.getAuthToken());
        header.put("Content-Type", "application/json; charset=UTF-8");

        RestApiBody body = new RestApiBody();
        // putAsync returns at once and the listener runs later, so the preferences change only
        // after the response arrives.
        restApiClient.putAsync(MainActivity.getContext(), new RestApiUrl(licenseDetails.getUrl()), header, body,
                new RestApiResultListener() {
            @Override
            public void resultReceived(RestApiResult apiResult) {
                // Stays null when the request fails or either exception is caught, which makes
                // ActivateLicenseResult report failure.
                String mactoken = null;
                if (apiResult.success()) {
                    try {
                        String tokenjson = Util.urlDecode(apiResult.getRawRespons());
                        String token = Util.calculateMacToken(MainActivity.getContext(), tokenjson);
                        // The stored value is the decoded response text followed directly by its
                        // MAC, with no separator between them.
                        mactoken = tokenjson + token;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                }
                // The license token, prefixed key and masked key come from the locally parsed key,
                // not from the server response.
                handleResult(new ActivateLicenseResult(mactoken, licenseDetails.getToken(),
                        licenseDetails.getKeyWithPrefix(), licenseDetails.getMaskedKey()));
            }
            protected void handleResult(ActivateLicenseResult result) {
                if (result.succeeded) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
                    SharedPreferences.Editor se = sp.edit();
                    se.putString("mac_token", result.macToken);
                    se.putString("license_token", result.licenseToken);
                    se.putString("masked_license_key", result.maskedLicenseKey);
                    se.putString("license_key_with_prefix", result.licenseKeyWithPrefix);
                    // commit writes synchronously, but its return value is not checked here, so
                    // the success toast shows either way.
                    se.commit();
                    Toast.makeText(MainActivity.getContext(),
                            R.string.succeeded_to_activate_license, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.getContext(),
                            R.string.failed_to_activate_license, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Toggles the license: with a valid key it writes the server id, then deactivates if already
     * activated, else activates. An invalid key gets a failure toast, while the other two entry
     * points return silently in that case.
     */
    public void activateDeactivateLicense(String key, SettingsWriteAdapter writeAdapter) {
        LicenseDetails licenseDetails = LicenseDetails.of(key);
        if (licenseDetails.isValid()) {
            writeAdapter.write("server_id", licenseDetails.getServerId());
            if (Util.isActivated(MainActivity.getContext())) {
                deactivateLicense(licenseDetails);
            } else {
                activateLicense(licenseDetails);
            }
        } else {
            Toast.makeText(MainActivity.getContext(),
                    R.string.failed_to_activate_license, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counterpart of activateLicense(String, ...): acts only when already activated and the key is
     * valid, and otherwise does nothing.
     */
    public void deactivateLicense(String key, SettingsWriteAdapter writeAdapter) {
        LicenseDetails licenseDetails = LicenseDetails.of(key);
        if (Util.isActivated(MainActivity.getContext()) && licenseDetails.isValid()) {
            writeAdapter.write("server_id", licenseDetails.getServerId());
            deactivateLicense(licenseDetails);
        }
    }

    /**
     * Sends a DELETE with no body, using the same headers as activation.
     */
    private void deactivateLicense(final LicenseDetails licenseDetails) {
        RestApi restApiClient = new RestApi();
        RestApiHeader header = new RestApiHeader();
        header.put("Authorization", Util.getAuthToken());
        header.put("Content-Type", "application/json; charset=UTF-8");

        restApiClient.deleteAsync(MainActivity.getContext(), new RestApiUrl(licenseDetails.getUrl()), header,
                new RestApiResultListener() {
            @Override
            public void resultReceived(RestApiResult apiResult) {
                // Only exactly 204 counts as success; for example, a 200 response is handled as a
                // failure.
                handleResult(apiResult.getResponseCode() == 204);
            }
            protected void handleResult(Boolean success) {
                if (success) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
                    SharedPreferences.Editor se = sp.edit();
                    // Three entries are removed, but license_key_with_prefix is set to an empty
                    // string, so that key stays present.
                    se.remove("mac_token");
                    se.remove("license_token");
                    se.remove("masked_license_key");
                    se.putString("license_key_with_prefix", "");
                    // The success toast needs both a 204 response and a commit that reports true;
                    // every other path falls through to the failure toast.
                    if (se.commit()) {
                        Toast.makeText(MainActivity.getContext(),
                                R.string.succeeded_to_deactivate_license, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                Toast.makeText(MainActivity.getContext(),
                        R.string.failed_to_deactivate_license, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
