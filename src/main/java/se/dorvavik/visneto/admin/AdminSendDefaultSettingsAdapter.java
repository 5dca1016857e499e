package se.dorvavik.visneto.admin;

import org.json.JSONArray;

import se.dorvavik.visneto.network.RestApiResult;

/**
 * The adapter interface that users of the AdminFlow.sendDefaultConfig(...)
 * method needs to implement so that this method can do its work.
 */
public interface AdminSendDefaultSettingsAdapter {

	/**
	 * Will be called by: AdminFlow.sendDefaultConfig(...)
	 */
	public void success();

	/**
	 * Will be called by: AdminFlow.sendDefaultConfig(...)
	 */
	public void failed(RestApiResult result);

	/**
	 * Will be called by: AdminFlow.sendDefaultConfig(...)
	 */
	public JSONArray getSettings();

	/**
	 * AdminFlow.sendDefaultConfig(...) posts to getClientSettingsUrl() and does not call this.
	 */
	public String getAdminBaseUrl();

	/**
	 * Will be called by: AdminFlow.sendDefaultConfig(...)
	 */
	public String getClientSettingsUrl();

	/**
	 * Will be called by: AdminFlow.sendDefaultConfig(...)
	 */
	public String getClientId();

	/**
	 * Will be called by: AdminFlow.sendDefaultConfig(...)
	 */
	public String getClientSecret();

}
