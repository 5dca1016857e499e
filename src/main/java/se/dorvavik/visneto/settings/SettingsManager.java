/*
 * Converts between stored app settings and a JSON form for export and import, with all storage
 * going through the read and write adapters. read walks the ExportableSettings constants in
 * declaration order and skips those whose group belongs to a calendar type that is not selected.
 * For each setting it keeps, it builds one descriptor with id, sort order, value, group and label
 * text, type, hidden flag and matcher. The write overloads go the other way: an array of
 * descriptors is applied per setting type from its actualValue field, while a flat object maps
 * keys straight to values and hands license_key to LicenseSettingsManager.
 */
package se.dorvavik.visneto.settings;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.Settings;

public class SettingsManager {

    public JSONArray read(SettingsReadAdapter readAdapter) {

        JSONArray settings = new JSONArray();

        // calendar ids: 2 = EWS, 3 = Google, 4 = standalone, 5 = Graph
        boolean isEwsCalendarRequired = readAdapter.isCalendarSelected(Settings.CALENDAR_TYPE_EWS);
        boolean isGoogleCalendarRequired = readAdapter.isCalendarSelected(Settings.CALENDAR_TYPE_GOOGLE);
        boolean isStandaloneCalendarRequired = readAdapter.isCalendarSelected(Settings.CALENDAR_TYPE_STANDALONE);
        boolean isGraphCalendarRequired = readAdapter.isCalendarSelected(Settings.CALENDAR_TYPE_GRAPH);

        // Each of the four checks skips a setting only when its group is that calendar's group and
        // that calendar is not selected; settings in any other group are always kept. For example,
        // with only Google selected, the EWS, standalone and Graph groups are left out.
        for (ExportableSettings exportableSetting : ExportableSettings.values()) {

            if (!isEwsCalendarRequired && exportableSetting.groupId() == R.string.ews_calendar_settings) {
                continue;
            }

            if (!isGoogleCalendarRequired && exportableSetting.groupId() == R.string.google_calendar_settings) {
                continue;
            }

            if (!isStandaloneCalendarRequired && exportableSetting.groupId() == R.string.standalone_calendar_settings) {
                continue;
            }

            if (!isGraphCalendarRequired && exportableSetting.groupId() == R.string.graph_calendar_settings) {
                continue;
            }

            // The array follows enum declaration order; sortOrder is carried as a field for the
            // consumer to sort on.
            settings.put(createJsonObject(exportableSetting, readAdapter));
        }

        return settings;
    }

    public void write(String json, String password, SettingsWriteAdapter writeAdapter) {
    }

    /**
     * Entries are applied one at a time: an entry that is not an object or has no id is logged and
     * skipped, and entries written before it stay written. Ids for which ExportableSettings.of
     * returns null are ignored.
     */
    public void write(JSONArray settings, SettingsWriteAdapter writeAdapter) {
        for (int i = 0; i < settings.length(); i++) {
            JSONObject jo = null;
            try {
                jo = settings.getJSONObject(i);
                String key = jo.getString(NAME_KEY_ID);
                ExportableSettings setting = ExportableSettings.of(key);
                if (setting != null) {
                    storeSetting(key, jo, setting, writeAdapter);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Flat form: each accepted key is stored with its raw JSON value, so the write adapter's type
     * checks decide how it is saved. license_key starts activateDeactivateLicense instead of being
     * stored, and any other key that containsId rejects is dropped.
     */
    public void write(JSONObject settings, SettingsWriteAdapter writeAdapter) {
        Iterator<String> keys = settings.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            if ("license_key".equals(key)) {
                LicenseSettingsManager licenseSettingsManager = new LicenseSettingsManager();
                licenseSettingsManager.activateDeactivateLicense(settings.optString(key, ""), writeAdapter);
            } else if (ExportableSettings.containsId(key)) {
                writeAdapter.write(key, settings.opt(key));
            }
        }
    }

    private void storeSetting(String key, JSONObject jo, ExportableSettings setting, SettingsWriteAdapter writeAdapter) {

        // An entry without actualValue is left untouched, so a descriptor exported by read and fed
        // back unchanged, which carries only "value", writes nothing.
        if (!jo.has(ACTUAL_VALUE_KEY_ID)) {
            return;
        }

        switch(setting.type()) {
            case CHECKBOX:
                // Stored as Boolean true only for the exact text "true"; "TRUE", "1" or a missing
                // value all give false.
                writeAdapter.write(key, jo.optString(ACTUAL_VALUE_KEY_ID, "").equals("true"));
                break;
            case TEXT:
            case PASSWORD:
            case SELECTED_CALENDAR:
            case MULTICHOICE_TIME_ENTRIES:
            case URI:
                writeAdapter.write(key, jo.optString(ACTUAL_VALUE_KEY_ID, ""));
                break;
            case NUMBER:
            case SECONDS:
            case MINUTES:
            case DATE:
            case TIMESTAMP:
                // Numeric, time and date types are also passed on as strings, not parsed, so the
                // adapter saves them with putString.
                writeAdapter.write(key, jo.optString(ACTUAL_VALUE_KEY_ID, ""));
                break;
            default:
                break;
        }
    }

    /**
     * If any put throws, the error is logged and the partly filled object is still returned, so a
     * descriptor can lack its later fields.
     */
    private JSONObject createJsonObject(ExportableSettings exportableSetting, SettingsReadAdapter readAdapter) {
        JSONObject jo = new JSONObject();

        try {
            jo.put(NAME_KEY_ID, exportableSetting.key());
            jo.put(NAME_SORTORDER_ID, exportableSetting.sortOrder());
            // Composite types get their value as a JSON-encoded string rather than a nested
            // object; for example, APK yields the text of an object holding version_name. Every
            // other type takes the stored string unchanged.
            if (exportableSetting.type() == ExportableSettings.Type.APK) {
                jo.put(NAME_VALUE_ID,
                        getApkVersion(exportableSetting, readAdapter));
            } else if (exportableSetting.type() == ExportableSettings.Type.MULTICHOICE_TIME_ENTRIES) {
                jo.put(NAME_VALUE_ID,
                        getMultichoiceTimeEntriesValue(exportableSetting, readAdapter));
            } else if (exportableSetting.type() == ExportableSettings.Type.MULTICHOICE_LAYOUTS) {
                jo.put(NAME_VALUE_ID,
                        getMultichoiceLayouts(exportableSetting, readAdapter));
            } else if (exportableSetting.type() == ExportableSettings.Type.SELECTED_CALENDAR) {
                jo.put(NAME_VALUE_ID,
                        getSelectedCalendar(exportableSetting, readAdapter));
            } else {
                jo.put(NAME_VALUE_ID,
                        readAdapter.read(exportableSetting.key()));
            }
            jo.put(NAME_GROUP_ID, readAdapter.getLabel(exportableSetting.groupId()));
            jo.put(NAME_LABEL_ID, readAdapter.getLabel(exportableSetting.labelId()));
            jo.put(NAME_TYPE_ID, exportableSetting.typeStr());
            // Like "selected", hidden is the string "true" or "false", not a JSON boolean.
            jo.put(NAME_HIDDEN_ID, exportableSetting.isHidden() ? "true" : "false");
            // An empty string stands for no matcher, so the field is always present.
            jo.put(NAME_MATCHER_ID, exportableSetting.hasMatcher() ? exportableSetting.matcher() : "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jo;
    }

    /**
     * Returns "{}" unless EWS is selected; in that case the object holds a type plus four
     * sub-objects (uri, user, password, room_email), each with a label, the stored value and a
     * type.
     */
    private String getSelectedCalendar(ExportableSettings exportableSetting,
                                       SettingsReadAdapter readAdapter) {
        JSONObject jo = new JSONObject();
        try {
            if (readAdapter.isCalendarSelected(Settings.CALENDAR_TYPE_EWS)) {
                jo.put("type", ExportableSettings.CalendarType.EWS.name());

                JSONObject uri = new JSONObject();
                uri.put(NAME_LABEL_ID, readAdapter.getLabel(R.string.ews_web_service_address));
                uri.put(NAME_VALUE_ID, readAdapter.read("exchange_uri"));
                uri.put(NAME_TYPE_ID, ExportableSettings.Type.URI);
                jo.put("uri", uri);

                JSONObject user = new JSONObject();
                user.put(NAME_LABEL_ID, readAdapter.getLabel(R.string.ews_user_name));
                user.put(NAME_VALUE_ID, readAdapter.read("exchange_user"));
                user.put(NAME_TYPE_ID, ExportableSettings.Type.TEXT);
                jo.put("user", user);

                JSONObject password = new JSONObject();
                password.put(NAME_LABEL_ID, readAdapter.getLabel(R.string.ews_password));
                password.put(NAME_VALUE_ID, readAdapter.read("exchange_password"));
                password.put(NAME_TYPE_ID, ExportableSettings.Type.PASSWORD);
                jo.put("password", password);

                JSONObject roomEmail = new JSONObject();
                roomEmail.put(NAME_LABEL_ID, readAdapter.getLabel(R.string.ews_resource_email));
                roomEmail.put(NAME_VALUE_ID, readAdapter.read("exchange_room_email"));
                roomEmail.put(NAME_TYPE_ID, ExportableSettings.Type.TEXT);
                jo.put("room_email", roomEmail);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jo.toString();
    }

    /**
     * The object holds only version_name, taken from the read adapter.
     */
    private String getApkVersion(ExportableSettings exportableSetting, SettingsReadAdapter readAdapter) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("version_name", readAdapter.getVersionName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    /**
     * Options come from two string arrays paired by index, so both must have the same length,
     * since the loop is bounded by entries alone. INDICATE_NEXT_MEETING_TIME uses its own pair of
     * arrays. For example, with "300" stored and values ["60","300"], only the second option is
     * marked selected.
     */
    private String getMultichoiceTimeEntriesValue(ExportableSettings exportableSetting, SettingsReadAdapter readAdapter) {

        String[] entries = readAdapter.getStringArray(R.array.time_entries);
        String[] entriesValues = readAdapter.getStringArray(R.array.time_entry_values);

        if (exportableSetting == ExportableSettings.INDICATE_NEXT_MEETING_TIME) {
            entries = readAdapter.getStringArray(R.array.indicate_next_meeting_time_entries);
            entriesValues = readAdapter.getStringArray(R.array.indicate_next_meeting_time_entry_values);
        }

        JSONArray ja = new JSONArray();
        String currentValue = readAdapter.read(exportableSetting.key());
        for (int optionListIndex = 0; optionListIndex < entries.length; optionListIndex++) {
            try {
                JSONObject jo = new JSONObject();
                jo.put(NAME_LABEL_ID, entries[optionListIndex]);
                jo.put(NAME_VALUE_ID, entriesValues[optionListIndex]);
                // "selected" is the string "true" or "false", not a JSON boolean. With no stored
                // value no option is selected.
                jo.put(NAME_SELECTED_KEY_ID, entriesValues[optionListIndex].equals(currentValue) + "");
                // Every option is typed SECONDS, whatever the setting.
                jo.put(NAME_TYPE_ID, ExportableSettings.Type.SECONDS);
                ja.put(jo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ja.toString();
    }

    /**
     * Same option list shape as the time entries, built from the layout arrays, with each option
     * typed TEXT.
     */
    private String getMultichoiceLayouts(ExportableSettings exportableSetting,
                                         SettingsReadAdapter readAdapter) {

        String[] entries = readAdapter.getStringArray(R.array.layout_entries);
        String[] entryValues = readAdapter.getStringArray(R.array.layout_entry_values);

        JSONArray ja = new JSONArray();
        String currentLayout = readAdapter.read(exportableSetting.key());
        for (int optionListIndex = 0; optionListIndex < entries.length; optionListIndex++) {
            try {
                JSONObject jo = new JSONObject();
                jo.put(NAME_LABEL_ID, entries[optionListIndex]);
                jo.put(NAME_VALUE_ID, entryValues[optionListIndex]);
                jo.put(NAME_SELECTED_KEY_ID, entryValues[optionListIndex].equals(currentLayout) + "");
                jo.put(NAME_TYPE_ID, ExportableSettings.Type.TEXT);
                ja.put(jo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ja.toString();
    }

    /**
     * Field names of each descriptor built by read; write(JSONArray) reads back only "id" among
     * these.
     */
    public static final String NAME_KEY_ID = "id";
    public static final String NAME_LABEL_ID = "label";
    public static final String NAME_VALUE_ID = "value";
    public static final String NAME_GROUP_ID = "group";
    public static final String NAME_TYPE_ID = "type";
    public static final String NAME_HIDDEN_ID = "hidden";
    public static final String NAME_SELECTED_KEY_ID = "selected";
    public static final String NAME_SORTORDER_ID = "sortOrder";
    public static final String NAME_MATCHER_ID = "matcher";

    /**
     * The import path takes the new value from this field, not from "value", so an importer must
     * put the chosen value here.
     */
    public static final String ACTUAL_VALUE_KEY_ID = "actualValue";

}
