/*
 * Builds the app's settings screen from R.xml.preferences and wires each entry's click to an
 * action: pushing a sub-fragment onto the back stack, opening a system settings screen or one of
 * the app's activities, downloading a trusted certificate, or broadcasting a reboot request. In
 * onCreate, entries that the device or the feature toggles don't support are removed from the
 * hierarchy. While the fragment is resumed it listens to the default SharedPreferences, and every
 * change recomputes enabled states, widget values and summaries in onSharedPreferenceChanged. That
 * method copes with the removed entries through null checks, because findPreference returns null
 * for keys no longer in the hierarchy.
 */
package se.dorvavik.visneto.fragments;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import se.dorvavik.visneto.ConnectToAdminActivity;
import se.dorvavik.visneto.FeatureToggler;
import se.dorvavik.visneto.ImportSettingsFromQrCodeActivity;
import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.Configuration;
import se.dorvavik.visneto.common.FileDownloader;
import se.dorvavik.visneto.common.ListPreferenceJellyBeanFixed;
import se.dorvavik.visneto.common.Settings;
import se.dorvavik.visneto.common.Util;
import se.dorvavik.visneto.layoutmanagers.LayoutManager;
import se.dorvavik.visneto.led.LedController;
import se.dorvavik.visneto.service.CurrentService;

/**
 * Settings screen that is also its own SharedPreferences listener; it is registered as one only
 * between onResume and onPause.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            args.getBoolean("send_mail_activated", false);
        }
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        // Every key looked up here must exist in R.xml.preferences: the listener setup below uses
        // these results without null checks, so a renamed or deleted key throws
        // NullPointerException during onCreate.
        Preference createUserPreference = findPreference("admin_server_user_create");
        final Preference calendarTypePreference = findPreference("calendar_type");
        Preference importExportPreference = findPreference("import_export_settings");
        Preference wifiPreference = findPreference("wifi_settings");
        Preference androidGeneralPref = findPreference("android_general_settings");
        Preference languagePref = findPreference("language_settings");
        Preference dateTimePref = findPreference("datetime_settings");
        Preference keyboardPref = findPreference("keyboard_settings");
        Preference importSettingsFromQrCodePref = findPreference("import_settings_from_qr_code");
        Preference adminServerConnectPref = findPreference("admin_server_connect");
        Preference additionalTrustedCa = findPreference("additional_trusted_ca");
        Preference rebootPref = findPreference("reboot_device");

        additionalTrustedCa.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A single-line URL field prefilled with the stored address, so reopening the
                // dialog shows the current source, and clearing the field means uninstall.
                final EditText url = new EditText(getActivity());
                url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                url.setText(prefs.getString("additional_trusted_ca", ""));

                // The positive button gets a null listener here and its real one after show(),
                // because a listener set through the builder always dismisses the dialog.
                // Replacing the button's own click listener keeps the dialog open when a download
                // fails. getButton returns a usable button only once the dialog has been shown.
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.additional_trusted_ca)
                        .setView(url)
                        .setCancelable(true)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setPositiveButton(R.string.ok, null)
                        .show();
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String urlString = url.getText().toString().trim();

                        // An empty entry, including whitespace-only input after trim, deletes the
                        // downloaded certificate file from the app's external Documents directory,
                        // stores the empty string and closes at once, with no network call.
                        if (urlString.isEmpty()) {
                            final File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), Configuration.getDownloadedCertificateFilename());
                            file.delete();
                            prefs.edit().putString("additional_trusted_ca", urlString).commit();
                            Toast.makeText(getActivity(), "Certificates uninstalled", Toast.LENGTH_LONG).show();
                            alertDialog.dismiss();
                        } else {
                            // A non-empty URL is downloaded under the same file name the delete
                            // branch targets, so the uninstall path and the install path act on
                            // one file.
                            final String filename = Configuration.getDownloadedCertificateFilename();

                            new FileDownloader().download(getActivity(), filename, urlString, new FileDownloader.DownloadResultListener() {
                                @Override
                                public void error(String msg) {
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void success(File file) {
                                    // The URL is saved only after a successful download, so the
                                    // preference names a source whose file is already on disk.
                                    prefs.edit().putString("additional_trusted_ca", urlString).commit();
                                    Toast.makeText(getActivity(), "Success! Certificates installed", Toast.LENGTH_LONG).show();
                                    alertDialog.dismiss();
                                }
                            });
                        }
                    }
                });

                return true;
            }
        });


        // Each sub-screen replaces the whole activity content and is pushed on the back stack
        // under a tag, so Back pops it and brings this fragment back.
        calendarTypePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ChangeCalendarFragment fragment = new ChangeCalendarFragment();
                ft.replace(android.R.id.content, fragment);
                ft.addToBackStack(ChangeCalendarFragment.BACK_STACK_TAG);
                ft.commit();
                return true;
            }
        });

        createUserPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                AdminNewAccountFragment fragment = new AdminNewAccountFragment();
                ft.replace(android.R.id.content, fragment);
                ft.addToBackStack("connect_to_admin_server_tag");
                ft.commit();

                return true;
            }
        });

        importExportPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ImportExportSettingsFragment fragment = new ImportExportSettingsFragment();
                ft.replace(android.R.id.content, fragment);
                ft.addToBackStack(ImportExportSettingsFragment.class.getName());
                ft.commit();

                return true;
            }
        });

        // System settings screens are opened by their action intents; they run as separate
        // activities, and the user returns here with Back.
        wifiPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
                return true;
            }
        });


        androidGeneralPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                startActivity(intent);
                return true;
            }
        });

        languagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCALE_SETTINGS);
                startActivity(intent);
                return true;
            }
        });

        dateTimePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
                startActivity(intent);
                return true;
            }
        });

        keyboardPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the system keyboard chooser dialog rather than a settings screen. The
                // service is looked up through the application context.
                InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showInputMethodPicker();
                return true;
            }
        });

        // The QR import and admin connect entries start this app's own activities instead of
        // swapping fragments.
        importSettingsFromQrCodePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), ImportSettingsFromQrCodeActivity.class);
                startActivity(intent);
                return true;
            }
        });

        adminServerConnectPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), ConnectToAdminActivity.class);
                startActivity(intent);
                return true;
            }
        });



        // Hide the LED setting on devices without a LED bar
        if (!LedController.hasLed(getActivity())) {
            // The LED checkbox is a child of the display_settings category, so it has to be
            // removed from that category; removePreference only removes direct children.
            PreferenceCategory displayCategoryPref = (PreferenceCategory) findPreference("display_settings");
            Preference ledPref = findPreference("led_bar_activated");
            displayCategoryPref.removePreference(ledPref);
        }

        // This entry may be removed again a few lines below when the admin portal is off. Its
        // listener is still attached here, but it can no longer be clicked once the entry is gone.
        Preference adminServerUploadDefaultConfigPreference = findPreference("admin_server_upload_default_config");
        adminServerUploadDefaultConfigPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                AdminUploadDefaultSettingsFragment fragment = new AdminUploadDefaultSettingsFragment();
                ft.replace(android.R.id.content, fragment);
                ft.addToBackStack(AdminUploadDefaultSettingsFragment.class.getName());
                ft.commit();

                return true;
            }
        });

        // Hide the layout settings when multiple layouts are not enabled
        if (!FeatureToggler.multipleLayouts()) {
            // The layout category is a direct child of the root screen, keyed preferences, so it
            // is removed from that screen.
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferences");
            Preference layoutCategoryPref = findPreference("layout_settings");
            preferenceScreen.removePreference(layoutCategoryPref);
        }

        if (!FeatureToggler.adminPortal()) {
            // When the admin portal is off, these five admin entries go. The category itself stays
            // because it also holds the reboot entry handled next.
            PreferenceCategory prefCategory = (PreferenceCategory) findPreference("administration_category");
            prefCategory.removePreference(findPreference("admin_server_user_create"));
            prefCategory.removePreference(findPreference("admin_server_connect"));
            prefCategory.removePreference(findPreference("admin_server_upload_default_config"));
            prefCategory.removePreference(findPreference("admin_server_url"));
            prefCategory.removePreference(findPreference("admin_sync_settings"));
        }

        // hides the reboot settings menu if
        // * Device is not Philips
        // * OR device is not 10BDL
        // Then the user can't reboot the device if they are not running on this type of device
        if (!Build.BRAND.contains("Philips") || !Build.MODEL.startsWith("10BDL")) {
            PreferenceCategory prefCategory = (PreferenceCategory) findPreference("administration_category");
            prefCategory.removePreference(rebootPref);

        } else {
            // The reboot is requested by a broadcast with a fixed action and flag. No result comes
            // back to this fragment, so nothing here confirms that the device acted on it.
            rebootPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();
                    intent.setAction("php.intent.action.REBOOT");
                    intent.addFlags(0x01000000);
                    getActivity().sendBroadcast(intent);
                    return true;
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is the same default SharedPreferences that the preference widgets write to, so
        // every edit made on this screen comes back through onSharedPreferenceChanged.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        // A call with a null key runs the full refresh once right away, so enabled states and
        // summaries match the stored values before any change arrives. The handler never reads the
        // key.
        onSharedPreferenceChanged(sharedPreferences, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Unregistering pairs with the registration in onResume, so no refresh runs while the
        // fragment is paused.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Enable / disable preferences depending on activation, network and admin status
        boolean activated = Util.isActivated(getActivity());
        boolean networkAvailable = Util.isNetworkAvailable(getActivity());
        boolean isAdmin = Util.isConnectedToAdmin(getActivity());
        // Each entry is null-checked because onCreate may have removed it. Licence needs only
        // network, automatic updates only activation, and the admin upload and export entries only
        // an admin connection. Import/export needs both network and activation, and creating an
        // admin user needs activation.
        if (findPreference("licence_preference") != null) findPreference("licence_preference").setEnabled(networkAvailable);
        if (findPreference("automatic_updates") != null) findPreference("automatic_updates").setEnabled(activated);
        if (findPreference("admin_server_upload_default_config") != null) findPreference("admin_server_upload_default_config").setEnabled(isAdmin);
        if (findPreference("admin_export_default_settings") != null) findPreference("admin_export_default_settings").setEnabled(isAdmin);
        if (findPreference("admin_export_default_settings_interval") != null) findPreference("admin_export_default_settings_interval").setEnabled(isAdmin);
        if (findPreference("import_export_settings") != null) findPreference("import_export_settings").setEnabled(networkAvailable && activated);
        if (findPreference("admin_server_user_create") != null) findPreference("admin_server_user_create").setEnabled(activated);

        // Copies the stored value of every exportable setting into its widget, so values written
        // to SharedPreferences by other code, not through the widget, appear on screen. Keys with
        // no matching preference, or of another type, are skipped, since instanceof is false for
        // null.
        for (String settingKey : Settings.VALID_EXPORT_SETTINGS) {
            Preference pref = findPreference(settingKey);
            if (pref instanceof CheckBoxPreference) {
                ((CheckBoxPreference) pref).setChecked(sharedPreferences.getBoolean(settingKey, false));
            } else if (pref instanceof EditTextPreference) {
                EditTextPreference editTextPreference = (EditTextPreference) pref;
                // A missing text value shows as an empty field with an empty summary.
                String validString = sharedPreferences.getString(settingKey, "");
                editTextPreference.setText(validString);
                editTextPreference.setSummary(validString);
            } else if (pref instanceof ListPreferenceJellyBeanFixed) {
                ListPreferenceJellyBeanFixed listPreference = (ListPreferenceJellyBeanFixed) pref;
                listPreference.setValue(sharedPreferences.getString(settingKey, ""));
            }
        }

        // about_visneto is never removed in onCreate, so it is used without a null check.
        Preference aboutPreference = findPreference("about_visneto");
        // Any stored app_url, even an empty string, counts as an available update; only an absent
        // key clears the summary.
        if (sharedPreferences.getString("app_url", null) != null) {
            aboutPreference.setSummary(R.string.update_available);
        } else {
            aboutPreference.setSummary(null);
        }

        // Display current selected service, or the app name for the default type
        String type = "";
        // This runs on every preference change, not only calendar_type changes, so each known type
        // invalidates CurrentService every time. An unset value falls back to 4, the standalone
        // calendar that CurrentService runs. Any value outside 1 to 5 leaves the summary empty.
        switch (sharedPreferences.getInt("calendar_type", Settings.CALENDAR_TYPE_STANDALONE)) {
            case Settings.CALENDAR_TYPE_ANDROID:
                type = getString(R.string.app_name);
                CurrentService.INSTANCE.invalidate();
                break;
            case Settings.CALENDAR_TYPE_EWS:
                CurrentService.INSTANCE.invalidate();
                type = "Exchange";
                break;
            case Settings.CALENDAR_TYPE_GOOGLE:
                CurrentService.INSTANCE.invalidate();
                type = "Google";
                break;
            case Settings.CALENDAR_TYPE_STANDALONE:
                CurrentService.INSTANCE.invalidate();
                type = "Standalone";
                break;
            case Settings.CALENDAR_TYPE_GRAPH:
                CurrentService.INSTANCE.invalidate();
                type = "Graph";
                break;
        }
        // calendar_type is never removed in onCreate, so this lookup needs no null check.
        findPreference("calendar_type").setSummary(type);

        // The layout-dependent background entries are recomputed on every change as well, not only
        // when selected_layout changes.
        handleMultipleLayoutSelector(sharedPreferences);
    }

    /**
     * Does nothing unless multiple layouts are enabled. The stored layout name defaults to
     * CLASSIC. PERSONAL, CREATIVE and HOTEL use separate free, pending and booked background URLs,
     * so those three entries are enabled and the single bg_url is disabled; every other layout
     * gets the reverse. For example, selected_layout HOTEL disables bg_url, while CLASSIC enables
     * only bg_url.
     */
    private void handleMultipleLayoutSelector(SharedPreferences sharedPreferences) {
        if (FeatureToggler.multipleLayouts()) {
            final LayoutManager.Layout layout = LayoutManager.Layout.of(sharedPreferences.getString("selected_layout", LayoutManager.Layout.CLASSIC.name()));
            final boolean isPersonalLayout = layout == LayoutManager.Layout.PERSONAL
                    || layout == LayoutManager.Layout.CREATIVE
                    || layout == LayoutManager.Layout.HOTEL;
            if (isPersonalLayout) {
                disablePreference(findPreference("bg_url"));
                enablePreference(findPreference("bg_free_url"));
                enablePreference(findPreference("bg_pending_url"));
                enablePreference(findPreference("bg_booked_url"));
            } else {
                enablePreference(findPreference("bg_url"));
                disablePreference(findPreference("bg_free_url"));
                disablePreference(findPreference("bg_pending_url"));
                disablePreference(findPreference("bg_booked_url"));
            }
        }
    }

    /**
     * Both helpers accept null, so callers can pass findPreference results for keys that may be
     * missing from the hierarchy.
     */
    private void disablePreference(Preference preference) {
        if (preference != null) preference.setEnabled(false);
    }

    private void enablePreference(Preference preference) {
        if (preference != null) preference.setEnabled(true);
    }
}
