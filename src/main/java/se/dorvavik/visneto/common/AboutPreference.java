/*
 * Preference dialog that shows the app version and a hardware id and may offer an update button.
 * Long-pressing the hardware id opens a numeric prompt that saves the led_power preference. The
 * update button appears only when an app_url preference exists, and it passes that URL to
 * ApkInstaller.
 */
package se.dorvavik.visneto.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.apkinstaller.ApkInstaller;

public class AboutPreference extends DialogPreference {

    public AboutPreference(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindDialogView(View view) {
        TextView version = (TextView) view.findViewById(R.id.about_version);
        TextView hardwareId = (TextView) view.findViewById(R.id.hw_id);
        final Context context = getContext();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        hardwareId.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final EditText input = new EditText(context);
                // Prefills the stored value, or 254 when none has been saved yet.
                input.setText(preferences.getString("led_power", "254"));
                input.setInputType(InputType.TYPE_CLASS_NUMBER);

                new AlertDialog.Builder(context)
                        .setTitle(R.string.led_power)
                        .setView(input)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The text is stored as a string without parsing, so an empty
                                // entry is saved as an empty string; commit writes synchronously.
                                preferences.edit().putString("led_power", input.getText().toString()).commit();
                            }
                        })
                        .show();
                // Returning false leaves the long press unconsumed, so the view's default
                // long-press handling still runs.
                return false;
            }
        });

        // Both setters share one try: if the version lookup throws NameNotFoundException, the
        // hardware id is never set.
        try {
            version.setText(Util.getVersionName(getContext()));
            hardwareId.setText(MacAddress.read());
        } catch (PackageManager.NameNotFoundException e) {
            VLog.printStackTrace(e);
        }

        super.onBindDialogView(view);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        final String url = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("app_url", null);
        // Without an app_url there is nothing to download, so the button is removed.
        if (url == null) {
            builder.setNegativeButton(null, null);
        } else {
            builder.setNegativeButton(R.string.update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A new installer per click, so each download keeps its own id and receiver
                    // registration.
                    new ApkInstaller().execute(getContext(), url);
                }
            });
        }
    }
}
