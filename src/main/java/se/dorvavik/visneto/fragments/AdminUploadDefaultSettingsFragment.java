/*
 * Screen that uploads this device's current settings to the admin server as defaults. On tap it
 * shows a progress view and starts the inherited admin flow's send with an adapter. The adapter
 * supplies stored client credentials, URLs built from the stored server address, and a JSON array
 * that SettingsManager produces from preferences and resources. Success and failure both hide the
 * progress view, show a toast and pop the screen. On destroy, unless the activity is changing
 * configuration, the tagged back-stack entry and every entry above it are popped too.
 */
package se.dorvavik.visneto.fragments;

import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONArray;

import se.dorvavik.visneto.FeatureToggler;
import se.dorvavik.visneto.R;
import se.dorvavik.visneto.admin.AdminSendDefaultSettingsAdapter;
import se.dorvavik.visneto.common.Configuration;
import se.dorvavik.visneto.common.Util;
import se.dorvavik.visneto.network.RestApiResult;
import se.dorvavik.visneto.settings.SettingsManager;
import se.dorvavik.visneto.settings.SettingsReadAdapter;

public class AdminUploadDefaultSettingsFragment extends AdminFlowFragment {
    public final static String BACK_STACK_TAG = "admin_upload_default_settings_tag";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_admin_upload_default_settings, container, false);

        Button uploadDefaultSettingsButton = (Button) root.findViewById(R.id.admin_upload_default_settings_button);
        final RelativeLayout progress = (RelativeLayout) root.findViewById(R.id.progress);

        uploadDefaultSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progress.setVisibility(View.VISIBLE);
                // A new adapter is created on each tap, and its getters read preferences when the
                // flow calls them, not at tap time.
                adminFlow.sendDefaultConfig(getActivity(), new AdminSendDefaultSettingsAdapter() {
                    @Override
                    public void success() {
                        progress.setVisibility(View.GONE);

                        Toast.makeText(getActivity(), R.string.admin_default_settings_uploaded, Toast.LENGTH_SHORT).show();
                        // Closes this screen after the toast.
                        getFragmentManager().popBackStack();
                    }

                    @Override
                    public void failed(RestApiResult result) {
                        progress.setVisibility(View.GONE);

                        Toast.makeText(getActivity(), R.string.admin_default_settings_upload_failed, Toast.LENGTH_SHORT).show();
                        // The screen is popped before any crash log is written. The log is written
                        // only when the result carries an exception and crash logging is on, and
                        // the process keeps running.
                        getFragmentManager().popBackStack();
                        if(result.hasException()) {
                            // The crash log is written straight to preferences here rather than
                            // through writeToStore.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            Exception e = result.getException();
                            if (FeatureToggler.crashLogger()) {
                                StringWriter errors = new StringWriter();
                                e.printStackTrace(new PrintWriter(errors));
                                String crashLog = errors.toString();
                                prefs.edit().putString("crash_log", crashLog).commit();
                            }
                        }
                    }

                    @Override
                    public String getClientId() {
                        // The client id and secret are the stored admin_client_uuid and
                        // admin_client_secret, each "" when missing.
                        return readStringFromStore("admin_client_uuid");
                    }

                    @Override
                    public String getClientSecret() {
                        return readStringFromStore("admin_client_secret");
                    }

                    @Override
                    public JSONArray getSettings() {
                        SettingsManager settingsManager = new SettingsManager();
                        // SettingsManager builds the settings JSON from what this adapter returns:
                        // stored values by key, labels and string arrays from resources, the app
                        // version, and whether a calendar type is the chosen one.
                        return settingsManager.read(new SettingsReadAdapter() {
                            @Override
                            public String read(String key) {
                                return readStringFromStore(key);
                            }

                            @Override
                            public String getLabel(int id) {
                                // getString needs the fragment attached and resolves label ids in
                                // the current locale.
                                return getString(id);
                            }

                            @Override
                            public String[] getStringArray(int id) {
                                return getResources().getStringArray(id);
                            }

                            @Override
                            public String getVersionName() {
                                try {
                                    return Util.getVersionName(getActivity());
                                } catch (PackageManager.NameNotFoundException e) {
                                    // A package lookup failure yields "" as the version instead of
                                    // an error.
                                    return "";
                                }
                            }

                            @Override
                            public boolean isCalendarSelected(int type) {
                                // A missing calendar_type reads as -1, which then matches only a
                                // type value of -1.
                                int calendarType = readIntFromStore("calendar_type");
                                return calendarType == type;
                            }
                        });
                    }

                    @Override
                    public String getAdminBaseUrl() {
                        // Same trailing-slash rule as getClientSettingsUrl, so "host" becomes
                        // "host/".
                        String adminServerUrl = readStringFromStore("admin_server_url");
                        if(adminServerUrl.endsWith("/")) {
                            return adminServerUrl;
                        }
                        return adminServerUrl + "/";
                    }

                    @Override
                    public String getClientSettingsUrl() {
                        String adminServerUrl = readStringFromStore("admin_server_url");
                        if(!adminServerUrl.endsWith("/")) {
                            adminServerUrl += "/";
                        }
                        // For a stored "host" this gives "host/" followed by the configured client
                        // settings path.
                        adminServerUrl += Configuration.getAdminClientSettingsUrl();
                        return adminServerUrl;
                    }
                });
            }
        });

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // On destroy, this pops the back-stack entry tagged BACK_STACK_TAG together with every
        // entry above it. On rotation the state is already saved, and the entry is kept for the
        // recreated screen.
        FragmentManager manager = getFragmentManager();
        if (!getActivity().isChangingConfigurations()) {
            manager.popBackStack(BACK_STACK_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
