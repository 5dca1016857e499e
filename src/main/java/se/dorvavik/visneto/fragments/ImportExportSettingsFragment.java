/*
 * Lets the user send this device's exportable preferences to a server, fetch them back, or fetch
 * those saved under another room's MAC. Each remote address is a configured resource base followed
 * by the URL-encoded licence token, a slash and a URL-encoded MAC. Button taps first ask for
 * confirmation, then start an AsyncTask. The task does its network work off the main thread and
 * reports in onPostExecute, either with a toast or by filling the room list. Only keys accepted by
 * Settings.isValidExportSetting are written in either direction.
 */
package se.dorvavik.visneto.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.Configuration;
import se.dorvavik.visneto.common.MacAddress;
import se.dorvavik.visneto.common.Settings;
import se.dorvavik.visneto.common.Util;
import se.dorvavik.visneto.common.VLog;

public class ImportExportSettingsFragment extends Fragment {
    /**
     * Filled by GetRoomsTask with the rooms the server returns; tapping an entry starts an import
     * from that room.
     */
    private ListView roomListView;
    /**
     * Read once in onCreateView and reused by every URL built later, including those for rooms
     * picked from the list.
     */
    private String licenseToken;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.import_export_settings, container, false);

        final View exportActionView = layout.findViewById(R.id.exportAction);
        final View importActionView = layout.findViewById(R.id.importAction);
        final View importFromActionView = layout.findViewById(R.id.importFromAction);

        roomListView = (ListView) layout.findViewById(R.id.remoteRoomList);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        licenseToken = settings.getString("license_token", null);

        // If encoding or URL building fails here, or no licence token is stored, none of the three
        // click listeners is set, so the buttons do nothing and the failure is only logged.
        try {
            String propertiesResource = Configuration.getPropertiesResource();
            // URLEncoder escapes characters such as ':' (to '%3A') or '/', so each value stays
            // within one path segment of the URL.
            String licenseTokenEnc = URLEncoder.encode(licenseToken, Configuration.getCharacterEncoding());
            String mac = URLEncoder.encode(MacAddress.read(), Configuration.getCharacterEncoding());

            // Built once and captured by both the export and import listeners, so both address
            // this device's own entry.
            final URL propertiesUrl = new URL(propertiesResource + licenseTokenEnc + "/" + mac);


            exportActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(getActivity()).
                            setTitle(R.string.export_settings).
                            setMessage(R.string.confirm_export_settings).
                            setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Runs only after the user taps yes; no just dismisses the
                                    // dialog.
                                    new ExportSettingsTask().execute(propertiesUrl);
                                }
                            }).
                            setNegativeButton(R.string.no, null).
                            show();

                }
            });

            importActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(getActivity()).
                            setTitle(R.string.import_settings).
                            setMessage(R.string.confirm_import_settings).
                            setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new ImportSettingsTask().execute(propertiesUrl);
                                }
                            }).
                            setNegativeButton(R.string.no, null).
                            show();

                }
            });

            // Unlike the other two, this URL is rebuilt on every tap from the rooms resource, and
            // a failure here is only logged.
            importFromActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        String roomsResource = Configuration.getRoomsResource();
                        String licenseTokenEnc = URLEncoder.encode(licenseToken, Configuration.getCharacterEncoding());
                        String mac = URLEncoder.encode(MacAddress.read(), Configuration.getCharacterEncoding());
                        final URL roomUrl = new URL(roomsResource + licenseTokenEnc + "/" + mac);

                        // The result replaces the list view's adapter, so repeated taps refresh
                        // the list rather than add to it.
                        new GetRoomsTask().execute(roomUrl);
                    } catch (UnsupportedEncodingException e) {
                        VLog.printStackTrace(e);
                    } catch (MalformedURLException e) {
                        VLog.printStackTrace(e);
                    }

                }
            });

        } catch (UnsupportedEncodingException e) {
            VLog.printStackTrace(e);
        } catch (MalformedURLException e) {
            VLog.printStackTrace(e);
        } catch (NullPointerException e) {
            // No licence token is stored yet
            VLog.printStackTrace(e);
        }
        return layout;
    }

    /**
     * One entry of the server's room list: a display name and the MAC under which that room's
     * settings are stored.
     */
    private class Room {
        private String name;
        private String mac;

        public Room(String name, String mac) {
            this.name = name;
            this.mac = mac;
        }

        public String getName() {
            return name;
        }

        public String getMac() {
            return mac;
        }

        @Override
        public String toString() {
            // Returns the name so the adapter's default text would show it, though getView below
            // sets the text itself.
            return getName();
        }
    }

    private class RoomListAdapter extends ArrayAdapter<Room> {

        public RoomListAdapter(List<Room> rooms) {
            // Resource id 0 is passed because getView always inflates its own row layout and never
            // uses the default one.
            super(getActivity(), 0, rooms);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Room room = getItem(position);

            // Rows are recycled, so the layout is inflated only for a new row, while the text and
            // click listener are set on every call so a reused row points at its current room.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.import_room_item, parent, false);
            }

            TextView roomName = (TextView) convertView.findViewById(R.id.room_item_text);
            roomName.setText(room.getName());

            roomName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(getActivity()).
                            setTitle(R.string.import_settings).
                            setMessage(getActivity().getResources().getString(R.string.confirm_import_settings_from) + " " + room.getName() + "?").
                            setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        String propertiesResource = Configuration.getPropertiesResource();
                                        String licenseTokenEnc = URLEncoder.encode(licenseToken, Configuration.getCharacterEncoding());
                                        // The chosen room's MAC takes the place of this device's
                                        // MAC, so the import reads that room's stored settings
                                        // under the same token.
                                        String mac = URLEncoder.encode(room.getMac(), Configuration.getCharacterEncoding());

                                        final URL propertiesUrl = new URL(propertiesResource + licenseTokenEnc + "/" + mac);


                                        new ImportSettingsTask().execute(propertiesUrl);
                                    } catch (UnsupportedEncodingException e) {
                                        VLog.printStackTrace(e);
                                    } catch (MalformedURLException e) {
                                        VLog.printStackTrace(e);
                                    }

                                }
                            }).
                            setNegativeButton(R.string.no, null).
                            show();

                }
            });

            return convertView;
        }
    }

    /**
     * Downloads the room list as a JSON array of objects with 'name' and 'mac' and hands it to the
     * list view.
     */
    private class GetRoomsTask extends AsyncTask<URL, String, List<Room>> {

        @Override
        protected List<Room> doInBackground(URL... urls) {
            // Every failure is logged and whatever was collected so far is returned: an error
            // before parsing gives an empty list, which empties the view, and if item 1 of 3 lacks
            // 'mac' only item 0 is shown.
            List<Room> rooms = new ArrayList<>();

            HttpURLConnection httpConnection = null;

            try {
                // Util.getHttpConnection needs the activity and may throw the key-store and
                // certificate exceptions caught below.
                httpConnection = Util.getHttpConnection(getActivity(), urls[0]);

                httpConnection.setRequestMethod("GET");

                StringBuilder jsonString = new StringBuilder();
                String line;

                BufferedReader reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream(), Configuration.getCharacterEncoding()));

                while ((line = reader.readLine()) != null) {
                    // readLine strips line breaks, which JSON treats as whitespace outside
                    // strings, so the joined text parses the same.
                    jsonString.append(line);
                }

                JSONArray jsonArray = new JSONArray(jsonString.toString());

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    rooms.add(new Room(json.getString("name"), json.getString("mac")));
                }
            } catch (MalformedURLException e) {
                VLog.printStackTrace(e);
            } catch (IOException e) {
                VLog.printStackTrace(e);
            } catch (JSONException e) {
                VLog.printStackTrace(e);
            } catch (KeyManagementException e) {
                VLog.printStackTrace(e);
            } catch (CertificateException e) {
                VLog.printStackTrace(e);
            } catch (NoSuchAlgorithmException e) {
                VLog.printStackTrace(e);
            } catch (KeyStoreException e) {
                VLog.printStackTrace(e);
            } finally {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            }

            return rooms;
        }

        @Override
        protected void onPostExecute(final List<Room> rooms) {
            // The user may have left the screen meanwhile
            if (getActivity() == null) {
                return;
            }
            RoomListAdapter adapter = new RoomListAdapter(rooms);

            roomListView.setAdapter(adapter);

        }
    }

    /**
     * Downloads a JSON object of settings and writes the accepted keys into the default
     * preferences; the result is the HTTP status, or null on any failure.
     */
    private class ImportSettingsTask extends AsyncTask<URL, String, Integer> {

        @Override
        protected Integer doInBackground(URL... urls) {
            HttpURLConnection httpConnection = null;
            Integer responseCode = null;

            try {
                httpConnection = Util.getHttpConnection(getActivity(), urls[0]);

                httpConnection.setRequestMethod("GET");

                StringBuilder jsonString = new StringBuilder();
                String line;

                BufferedReader reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream(), Configuration.getCharacterEncoding()));

                while ((line = reader.readLine()) != null) {
                    jsonString.append(line);
                }

                reader.close();

                try {
                    JSONObject jsonObject = new JSONObject(jsonString.toString());

                    Iterator<String> it = jsonObject.keys();
                    SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    while (it.hasNext()) {
                        String key = it.next();
                        // Rejected keys are skipped silently, and keys missing from the response
                        // keep their current local value.
                        if (Settings.isValidExportSetting(key)) {
                            // toString turns every JSON value into text, so the type is rebuilt
                            // below: 3 under calendar_type is stored as the int 3, true or "TRUE"
                            // as the boolean true, and 15 under any other key as the string "15".
                            String val = jsonObject.get(key).toString();
                            if (key.equals("calendar_type")) {
                                settings.putInt(key, Integer.valueOf(val));
                            } else if (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("false")) {
                                settings.putBoolean(key, Boolean.valueOf(val));
                            } else {
                                settings.putString(key, val);
                            }
                        }
                    }

                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background; nothing is written if parsing failed above.
                    settings.apply();

                    // Read only after a successful parse, so a malformed body leaves it null and
                    // the user sees the failure toast even when the server answered 200.
                    responseCode = httpConnection.getResponseCode();
                } catch (JSONException e) {
                    VLog.printStackTrace(e);
                }
            } catch (MalformedURLException e) {
                VLog.printStackTrace(e);
            } catch (IOException e) {
                VLog.printStackTrace(e);
            } catch (KeyManagementException e) {
                VLog.printStackTrace(e);
            } catch (CertificateException e) {
                VLog.printStackTrace(e);
            } catch (NoSuchAlgorithmException e) {
                VLog.printStackTrace(e);
            } catch (KeyStoreException e) {
                VLog.printStackTrace(e);
            } finally {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            }

            return responseCode;
        }

        @Override
        protected void onPostExecute(final Integer responseCode) {
            // No toast once the fragment is detached, as in GetRoomsTask.
            if (getActivity() == null) {
                return;
            }
            // Only 200 counts as success.
            if (responseCode != null && responseCode == HttpURLConnection.HTTP_OK) {
                Toast.makeText(getActivity(), R.string.import_settings_succeeded, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.import_settings_failed, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Sends this device's accepted settings plus a readable device name as a JSON PUT to the
     * properties URL; success is judged by the returned status.
     */
    private class ExportSettingsTask extends AsyncTask<URL, String, Integer> {
        @Override
        protected Integer doInBackground(URL... urls) {
            HttpURLConnection httpConnection = null;
            Integer responseCode = null;

            try {
                httpConnection = Util.getHttpConnection(getActivity(), urls[0]);

                httpConnection.setRequestMethod("PUT");
                httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                JSONObject jsonData = new JSONObject();

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                Map<String, ?> allEntries = settings.getAll();

                for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                    if (Settings.isValidExportSetting(entry.getKey())) {
                        // Values keep their stored type, so booleans and ints go out as JSON
                        // booleans and numbers, which ImportSettingsTask turns back into the same
                        // preference types.
                        jsonData.put(entry.getKey(), entry.getValue());
                    }
                }

                // Put last, so this computed name replaces any value the loop copied under the
                // same key.
                jsonData.put("import_export_name", getNameOfThisDevice(settings));

                OutputStreamWriter out = new OutputStreamWriter(httpConnection.getOutputStream());
                out.write(jsonData.toString());
                out.close();

                // Reading the status completes the request and waits for the server's answer; it
                // stays null if any earlier step threw.
                responseCode = httpConnection.getResponseCode();
            } catch (MalformedURLException e) {
                VLog.printStackTrace(e);
            } catch (IOException e) {
                VLog.printStackTrace(e);
            } catch (KeyManagementException e) {
                VLog.printStackTrace(e);
            } catch (CertificateException e) {
                VLog.printStackTrace(e);
            } catch (NoSuchAlgorithmException e) {
                VLog.printStackTrace(e);
            } catch (KeyStoreException e) {
                VLog.printStackTrace(e);
            } catch (JSONException e) {
                VLog.printStackTrace(e);
            } finally {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            }

            return responseCode;
        }

        /**
         * Picks a readable name for the device depending on the calendar type. Type defaults to 4
         * when unset, as in CurrentService. Each branch falls back to the MAC, and an unknown type
         * returns the MAC directly.
         */
        private String getNameOfThisDevice(SharedPreferences settings) {
            // Example: EWS with an empty exchange_display_name and exchange_last_room_name "Board"
            // gives "Board"; with neither key stored it gives the MAC. The MAC default applies
            // only to absent keys, so a stored empty fallback comes back as the empty string.
            int calendarType = settings.getInt("calendar_type", Settings.CALENDAR_TYPE_STANDALONE);

            // Calendar type: 1 = Android, 2 = Exchange, 3 = Google
            switch (calendarType) {
                case Settings.CALENDAR_TYPE_ANDROID: {
                    return settings.getString("android_room_name", MacAddress.read());
                }
                case Settings.CALENDAR_TYPE_EWS: {
                    String displayName = settings.getString("exchange_display_name", "");
                    if (displayName.isEmpty()) {
                        return settings.getString("exchange_last_room_name", MacAddress.read());
                    }
                    return displayName;
                }
                case Settings.CALENDAR_TYPE_GOOGLE: {
                    String displayName = settings.getString("google_display_name", "");
                    if (displayName.isEmpty()) {
                        return settings.getString("google_calendar_name", MacAddress.read());
                    }
                    return displayName;

                }
            }
            return MacAddress.read();
        }

        @Override
        protected void onPostExecute(final Integer responseCode) {
            if (getActivity() == null) {
                return;
            }
            // Only 204 No Content counts as success, so a 200 from the server is reported as a
            // failure.
            if (responseCode != null && responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                Toast.makeText(getActivity(), R.string.export_settings_succeeded, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.export_settings_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
