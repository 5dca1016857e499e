/*
 * Plain JUnit tests, without Robolectric, of settings import and export through SettingsManager,
 * QR code text to JSON, and licence key parsing. write takes a settings array and a put function,
 * here the map's put, so the test sees exactly which keys are written and with which typed values.
 * read takes a SettingsReadAdapter, here a small anonymous device that serves stored values from a
 * map.
 */
package se.dorvavik.visneto.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import se.dorvavik.visneto.common.QrCodeToJsonConverter;
import se.dorvavik.visneto.common.vo.LicenseDetails;

public class SettingsRulesTest {

    private final Map<String, Object> stored = new HashMap<>();

    @Test
    public void importedArrayStoresKnownSettingsByTheirType() throws Exception {
        JSONArray settings = new JSONArray()
                .put(new JSONObject().put("id", "use_dark_theme").put("actualValue", "TRUE"))
                .put(new JSONObject().put("id", "show_time").put("actualValue", "true"))
                .put(new JSONObject().put("id", "logo_url").put("actualValue", "http://host/logo.png"))
                .put(new JSONObject().put("id", "night_screen_start").put("actualValue", "22:00"))
                .put(new JSONObject().put("id", "show_date"))
                .put(new JSONObject().put("id", "selected_layout").put("actualValue", "MILANO"))
                .put(new JSONObject().put("id", "mac_token").put("actualValue", "x"))
                .put("not an object");
        // Only four entries are written. "TRUE" ends up false, while "true" gives true. The entry
        // without actualValue, selected_layout, mac_token and the plain string write nothing, and
        // the non-object entry raises no exception.
        new SettingsManager().write(settings, stored::put);

        Map<String, Object> expected = new HashMap<>();
        expected.put("use_dark_theme", false);
        expected.put("show_time", true);
        expected.put("logo_url", "http://host/logo.png");
        expected.put("night_screen_start", "22:00");
        assertEquals(expected, stored);
    }

    /** A device with the given stored values, and two choices in each option list. */
    private static SettingsReadAdapter device(Map<String, String> values) {
        return new SettingsReadAdapter() {
            public String read(String key) {
                // Keys absent from the map give null, which stands for a setting never stored.
                return values.get(key);
            }

            public String getVersionName() {
                return "1.0";
            }

            public boolean isCalendarSelected(int id) {
                return false;
            }

            public String getLabel(int id) {
                return "label " + id;
            }

            public String[] getStringArray(int id) {
                // Every option list has two entries, which the choices test counts.
                return new String[] {"first", "second"};
            }
        };
    }

    /** The exported setting with the key. */
    public static JSONObject entry(JSONArray settings, String key) throws Exception {
        for (int i = 0; i < settings.length(); i++) {
            // optString gives an empty string when an entry has no id, so such entries never match
            // a real key.
            if (key.equals(settings.getJSONObject(i).optString("id"))) {
                return settings.getJSONObject(i);
            }
        }
        // Fails the test with the missing key as its message.
        throw new AssertionError(key);
    }

    @Test
    public void exportedSettingsAreImportedAgain() throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("logo_url", "http://host/logo.png");
        JSONArray exported = new SettingsManager().read(device(values));
        // entry returns the object inside exported, so this change reaches the array given to
        // write.
        entry(exported, "logo_url").put("actualValue", "http://host/new.png");
        new SettingsManager().write(exported, stored::put);
        assertEquals("http://host/new.png", stored.get("logo_url"));
    }

    @Test
    public void choicesWithNoStoredValueListEveryOptionUnselected() throws Exception {
        JSONArray exported = new SettingsManager().read(device(new HashMap<>()));
        for (String key : new String[] {"sync_interval", "selected_layout"}) {
            // A choice's value is a JSON array serialized as a string, so it is parsed a second
            // time.
            JSONArray options = new JSONArray(entry(exported, key).getString("value"));
            assertEquals(key, 2, options.length());
            // selected is the string "false", not a JSON boolean.
            assertEquals(key, "false", options.getJSONObject(0).getString("selected"));
        }
    }

    @Test
    public void qrCodeTextBecomesJsonWithOrWithoutBraces() {
        QrCodeToJsonConverter converter = new QrCodeToJsonConverter();
        assertEquals("{\"a\":1}", converter.toJson("{\"a\":1}").toString());
        // Text without braces is wrapped in them before parsing.
        assertEquals("{\"a\":1,\"b\":\"c\"}", converter.toJson("\"a\":1,\"b\":\"c\"").toString());
        // Both unparsable text and null give an empty object instead of throwing.
        assertEquals("{}", converter.toJson("not json").toString());
        assertEquals("{}", converter.toJson(null).toString());
    }

    @Test
    public void licenceKeyIsTheLastSixteenCharactersAfterTheServerId() {
        // The 19 characters split into the server id "T12" and the last sixteen as the key.
        LicenseDetails licence = LicenseDetails.of("T12ABCDEFGHIJKLMNOP");
        assertTrue(licence.isValid());
        assertEquals("T12", licence.getServerId());
        assertEquals("ABCDEFGHIJKLMNOP", licence.getKey());
        // The masked form has 16 characters: the first four of the whole input and twelve stars.
        assertEquals("T12A************", licence.getMaskedKey());
        assertEquals(32, licence.getToken().length());

        // Exactly sixteen characters leave an empty server id; fifteen are too few to be valid.
        assertEquals("", LicenseDetails.of("ABCDEFGHIJKLMNOP").getServerId());
        assertFalse(LicenseDetails.of("ABCDEFGHIJKLMNO").isValid());
        assertFalse(LicenseDetails.of(null).isValid());
    }
}
