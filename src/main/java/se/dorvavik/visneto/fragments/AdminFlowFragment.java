/*
 * Base class for the admin screens. It holds one admin flow over a new REST client per fragment
 * instance and cancels it whenever the fragment stops. It also offers helpers that read and write
 * the default shared preferences of the hosting activity.
 */
package se.dorvavik.visneto.fragments;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import se.dorvavik.visneto.admin.AdminFlow;
import se.dorvavik.visneto.network.RestApi;

public class AdminFlowFragment extends Fragment {
    /**
     * Subclasses drive this flow; after onStop has cancelled it, AdminNewAccountFragment calls
     * resume before starting a new request.
     */
    final AdminFlow adminFlow = new AdminFlow(new RestApi());

    @Override
    public void onStop() {
        super.onStop();
        adminFlow.cancel();
    }

    public void writeToStore(String key, String value) {
        // getActivity must be non-null here, so call these helpers only while the fragment is
        // attached.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes synchronously, so a value such as crash_log is stored at once.
        editor.commit();
    }

    public String readStringFromStore(String key) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String result = "";
        // getString throws ClassCastException when the key holds another type, so the reads fall
        // through string, boolean and int: a stored int 3 yields "3", a stored false yields
        // "false", and a missing key yields "".
        try {
            result = prefs.getString(key, "");
        }

        catch (Exception e) {
            try {
                result = "" + prefs.getBoolean(key, true);
            }
            catch (Exception ee) {
                try {
                    result = "" + prefs.getInt(key, 0);
                }
                catch (Exception eee) {
                    // Any other stored type, such as a long or a float, ends as "".
                    result = "";
                }
            }
        }
        return result;
    }

    public int readIntFromStore(String key) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int result = -1;
        try {
            // -1 stands for both a missing key and a value of another type.
            result = prefs.getInt(key, -1);
        }
        catch (Exception e) {
            result = -1;
        }
        return result;
    }
}
