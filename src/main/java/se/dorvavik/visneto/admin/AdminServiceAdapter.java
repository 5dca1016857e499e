package se.dorvavik.visneto.admin;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapter interface that users of the AdminService needs to implement so
 * that the AdminService can do its work.
 */
public interface AdminServiceAdapter {

	/**
	 * storeSetting should return YES only when the stored value actually changed. AdminService
	 * reloads settings if any key returns YES and otherwise polls actions. Returning YES for
	 * unchanged values would make every settings poll reload and never poll actions.
	 */
	public enum SettingsUpdated { YES, NO }

	/**
	 * In case the value is not changed in the settings-store, NO is returned.
	 *
	 * Will be called by: AdminService.pollSettings()
	 */
	public SettingsUpdated storeSetting(String key, String value);

	/**
	 * Will be called by: AdminService.pollSettings()
	 *   AdminService.pollActions()
	 */
	public void reloadSettings();

	/**
	 * Will be called by: AdminService.pollSettings()
	 *   AdminService.pollActions()
	 *   AdminService.exportDefaultConfig()
	 *   AdminService.sendClientInfo()
	 */
	public boolean isConnectedToAdmin();

	/**
	 * Will be called by: AdminService.pollActions()
	 */
	public void actionsReceived(JSONArray actions);

	/**
	 * Will be called by: AdminService.pollSettings()
	 *   AdminService.pollActions()
	 *   AdminService.exportDefaultConfig()
	 *   AdminService.sendClientInfo()
	 */
	public String getLicense();

	/**
	 * Will be called by: AdminService.pollSettings()
	 *   AdminService.pollActions()
	 *   AdminService.exportDefaultConfig()
	 *   AdminService.sendClientInfo()
	 */
	public String getClientSecret();

	/**
	 * Will be called by: AdminService.pollSettings()
	 *   AdminService.pollActions()
	 *   AdminService.exportDefaultConfig()
	 *   AdminService.sendClientInfo()
	 */
	public String getClientId();

	/**
	 * Will be called by: AdminService.pollSettings()
	 *   AdminService.pollActions()
	 *   AdminService.exportDefaultConfig()
	 *   AdminService.sendClientInfo()
	 */
	public Context getContext();

	/**
	 * Will be called by: AdminService.exportDefaultConfig()
	 */
	public JSONArray getSettings();

	/**
	 * Will be called by: AdminService.pollSettings()
	 */
	public String getAdminClientSettingsUrl();

	/**
	 * Will be called by: AdminService.pollActions()
	 */
	public String getAdminClientActionsUrl();

	/**
	 * Will be called by: AdminService.exportDefaultConfig()
	 */
	public String getClientSettingsUrl();

	/**
	 * Will be called by: AdminService.sendClientInfo()
	 */
	public String getClientInfoUrl();

	/**
	 * Will be called by: AdminService.sendClientInfo()
	 */
	public JSONObject getClientInfo();

	/**
	 * Will be called by: AdminService.pollActions()
	 */
	public int getPollInterval();

	/**
	 * Will be called by: AdminService.pollActions()
	 */
	public void stopAdminPoll();

	/**
	 * Will be called by: AdminService.exportDefaultConfig()
	 */
	public int getDefaultConfigExportInterval();

	/**
	 * AdminService does not call this. It keeps its poll and export times in memory, and they
	 * restart whenever the service is constructed.
	 */
	public String getLastPollTimestamp();

}
