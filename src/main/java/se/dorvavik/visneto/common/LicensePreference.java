/*
 * Preference entry for license activation and deactivation. When the dialog is confirmed, it hands
 * the typed key to LicenseSettingsManager and gives it an adapter that stores String settings in
 * default SharedPreferences. Both summary and title depend on Util.isActivated. The summary shows
 * the stored masked key, and the title switches between activate and deactivate.
 */
package se.dorvavik.visneto.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.settings.LicenseSettingsManager;
import se.dorvavik.visneto.settings.SettingsWriteAdapter;

public class LicensePreference extends EditTextPreference {

    public LicensePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button acts; cancelling leaves every setting untouched.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            String licenseKey = getEditText().getText().toString();
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            new LicenseSettingsManager().activateDeactivateLicense(licenseKey, new SettingsWriteAdapter() {

                @Override
                public void write(String key, Object value) {
                    // Only String values are persisted; any other value type passed to write is
                    // dropped. commit writes synchronously before returning.
                    if (value instanceof String) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(key, (String) value);
                        editor.commit();
                    }
                }
            });
        }
    }

    @Override
    public String getSummary() {
        String text = getContext().getString(R.string.no_license_is_activated);
        if (Util.isActivated(getContext())) {
            // Falls back to the empty string when no masked key has been stored.
            String maskedKey = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("masked_license_key", "");
            text = String.format(getContext().getString(R.string.license_is_activated), maskedKey);
        }
        return text;
    }

    @Override
    public String getTitle() {
        String text = getContext().getString(R.string.activate_license);
        if (Util.isActivated(getContext())) {
            text = getContext().getString(R.string.deactivate_license);
        }
        // The dialog title is kept in step with the title text, and notifyChanged asks the
        // preference list to redraw with the current state.
        setDialogTitle(text);
        notifyChanged();
        return text;
    }
}
