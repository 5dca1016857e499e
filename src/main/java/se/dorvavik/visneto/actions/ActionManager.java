package se.dorvavik.visneto.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles actions from the Admin server (clients poll the server to collect
 * actions).
 */
public class ActionManager {

	private final ActionManagerAdapter adapter;

	public ActionManager(
			ActionManagerAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Received from a poll to the admin server
	 */
	public void actionsReceived(JSONArray actions) {

		// A null array throws before the loop starts. Inside the loop, any failure is caught per
		// entry, so one bad entry is skipped and the rest are still stored.
		for (int i = 0; i < actions.length(); i++) {
			try {
				// An element that is not a JSON object fails this cast and is caught below. Only
				// that entry is skipped.
				JSONObject action = (JSONObject) actions.get(i);
				// Missing "action" and missing "details" get defaults. An entry without a name
				// resolves to UNKNOWN and is not stored.
				String actionName = action.optString("action", "UNKNOWN");
				String details = action.optString("details", "{}");

				ActionType type = ActionType.of(actionName);

				if (type == ActionType.UNKNOWN) {
					continue;
				}

				adapter.storeAction(type.id(), details);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs the first stored (pending) action, if any, and removes it from
	 * storage.
	 */
	public void act() {

		// Only one action runs per call, checked in this order: SETTINGS, UPGRADE, REBOOT,
		// STATISTICS. SETTINGS and REBOOT run on any non-empty stored object. UPGRADE needs "url"
		// and STATISTICS needs "to_recipient".
		if (getAction(ActionType.SETTINGS).length() > 0) {
			// admin requested a fetch of settings for this client
			adapter.removeAction(ActionType.SETTINGS.id());
			adapter.fetchNewSettings();
			return;
		}

		JSONObject upgradeAction = getAction(ActionType.UPGRADE);
		if (upgradeAction.has("url")) {
			// admin requested an upgrade of this client
			adapter.removeAction(ActionType.UPGRADE.id());
			adapter.upgrade(upgradeAction);
			return;
		}

		if (getAction(ActionType.REBOOT).length() > 0) {
			// admin requested a reboot of this client
			adapter.removeAction(ActionType.REBOOT.id());
			adapter.reboot();
			return;
		}

		JSONObject statisticsAction = getAction(ActionType.STATISTICS);
		if (statisticsAction.has("to_recipient")) {
			// admin requested fetch of statistics to a recipient
			adapter.removeAction(ActionType.STATISTICS.id());
			adapter.statistics(statisticsAction);
		}
	}

	/**
	 * Utility helper to return a stored action as a JSONObject
	 */
	private JSONObject getAction(ActionType type) {
		JSONObject action;
		try {
			// Stored text that does not parse as a JSON object falls back to an empty object, so
			// that action counts as not pending.
			action = new JSONObject(adapter.getAction(type.id()));
		} catch (JSONException e) {
			action = new JSONObject();
		}
		return action;
	}
}
