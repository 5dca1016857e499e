package se.dorvavik.visneto.actions;

import org.json.JSONObject;

/**
 * The adapter interface that users of the ActionManager needs to implement so
 * that the ActionManager can do its work.
 */
public interface ActionManagerAdapter {

	/**
	 * Stores a received action until it is run.
	 *
	 * Will be called by: ActionManager.actionsReceived(...)
	 */
	public void storeAction(String id, String details);

	/**
	 * Will be called by: ActionManager.act()
	 */
	public void removeAction(String actionId);

	/**
	 * Will be called by: ActionManager.act()
	 */
	public String getAction(String actionId);

	/**
	 * Will be called by: ActionManager.act()
	 */
	public void upgrade(JSONObject action);

	/**
	 * Will be called by: ActionManager.act()
	 */
	public void statistics(JSONObject action);

	/**
	 * Will be called by: ActionManager.act()
	 */
	public void reboot();

	/**
	 * Will be called by: ActionManager.act()
	 */
	public void fetchNewSettings();

}
