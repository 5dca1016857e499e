/*
 * Tests ActionManager against an in-memory adapter. Store, get and remove work on a map keyed by
 * action id, and the run methods append a label to done, so each test can read which actions were
 * kept and in what order they ran. getAction answers "{}" for ids it does not hold.
 */
package se.dorvavik.visneto.actions;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ActionRulesTest {
    private final Map<String, String> stored = new HashMap<>();
    private final List<String> done = new ArrayList<>();

    private final ActionManager manager = new ActionManager(new ActionManagerAdapter() {
        public void storeAction(String id, String parameter) {
            stored.put(id, parameter);
        }

        public String getAction(String id) {
            return stored.getOrDefault(id, "{}");
        }

        public void removeAction(String id) {
            stored.remove(id);
        }

        public void fetchNewSettings() {
            done.add("settings");
        }

        public void upgrade(JSONObject upgrade) {
            done.add("upgrade " + upgrade.optString("url"));
        }

        public void reboot() {
            done.add("reboot");
        }

        public void statistics(JSONObject statisticsRequest) {
            done.add("statistics " + statisticsRequest.optString("to_recipient"));
        }
    });

    @Test
    public void actionsAreParsedAndUnknownOrBrokenOnesSkipped() throws Exception {
        // " reboot " and "STATISTICS" are accepted after trimming and lower-casing. The unknown
        // "dance" and the non-object entry are skipped, and each kept action's details are stored
        // under "action_" plus its name.
        manager.actionsReceived(new JSONArray()
                .put(new JSONObject().put("action", " reboot ").put("details", "{\"now\":1}"))
                .put(new JSONObject().put("action", "dance"))
                .put("not an object")
                .put(new JSONObject().put("action", "STATISTICS").put("details", "{\"to_recipient\":\"a@b.example\"}")));
        Map<String, String> expected = new HashMap<>();
        expected.put("action_reboot", "{\"now\":1}");
        expected.put("action_statistics", "{\"to_recipient\":\"a@b.example\"}");
        assertEquals(expected, stored);
    }

    @Test
    public void oneActionRunsAtATimeInItsOrderAndEachNeedsItsDetails() throws Exception {
        stored.put("action_statistics", "{\"to_recipient\":\"a@b.example\"}");
        stored.put("action_reboot", "{}");
        stored.put("action_upgrade", "{\"url\":\"http://host/app.apk\"}");
        stored.put("action_settings", "{\"modified\":\"true\"}");
        // Each act runs at most one action. Over four calls, settings, upgrade and statistics run
        // in that order, while reboot with empty "{}" details never runs and stays stored.
        for (int i = 0; i < 4; i++) {
            manager.act();
        }
        assertEquals(List.of("settings", "upgrade http://host/app.apk", "statistics a@b.example"), done);
        assertEquals(Map.of("action_reboot", "{}"), stored);
    }
}
