package se.dorvavik.visneto.admin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.net.HttpURLConnection;
import java.util.Iterator;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.dorvavik.visneto.common.MacAddress;
import se.dorvavik.visneto.network.RestApi;
import se.dorvavik.visneto.network.RestApiBody;
import se.dorvavik.visneto.network.RestApiHeader;
import se.dorvavik.visneto.network.RestApiResult;
import se.dorvavik.visneto.network.RestApiResultListener;
import se.dorvavik.visneto.network.RestApiUrl;

/**
 * The AdminService wraps the main/common flows the client has with the ADMIN
 * service.
 */
public class AdminService {

	private DateTime lastTime = DateTime.now();

	/**
	 * This starts at construction time, so the first action poll happens only after one full poll
	 * interval has passed.
	 */
	private DateTime lastTimeActionsPolled = DateTime.now();

	/**
	 * This starts at construction time, so the first export waits the full interval of days.
	 */
	private DateTime lastDefaultConfigExported = DateTime.now();

	/** Attributes and methods from the Visneto app that we need. */
	private final AdminServiceAdapter adapter;


	public AdminService(AdminServiceAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Polls the admin server for settings, sending along details about the
	 * device.
	 */
	public void pollSettings() {

		if (!adapter.isConnectedToAdmin()) {
			return;
		}

		RestApiHeader header = new RestApiHeader();
		header.put("id", adapter.getClientId());
		header.put("secret", adapter.getClientSecret());
		header.put("license", adapter.getLicense());
		header.put("mac", MacAddress.read());
		// The device details travel as a JSON string in a request header, not in the body.
		header.put("details", this.getDeviceDetails());

		RestApiUrl url =
				new RestApiUrl(adapter.getAdminClientSettingsUrl());

		RestApi restApi = new RestApi();
		restApi.getAsync(adapter.getContext(), url, header,
				new RestApiResultListener() {

			// Only success is handled. A failed settings poll is ignored and does not poll
			// actions.
			@Override
			public void success(RestApiResult result) {
				handleSuccessfulResult(result);
			}
		});
	}


	/**
	 * Returns a JSON string with details about the device.
	 */
	private String getDeviceDetails() {
		JSONObject details = new JSONObject();
		try {
			details.put("Build.VERSION.RELEASE", Build.VERSION.RELEASE);
			details.put("Build.VERSION.SDK_INT", Build.VERSION.SDK_INT);
			details.put("Build.MODEL", Build.MODEL);
			details.put("Build.BRAND", Build.BRAND);
			details.put("Build.MANUFACTURER", Build.MANUFACTURER);
			details.put("Build.SERIAL", Build.SERIAL);
			details.put("Build.BOARD", Build.BOARD);
			details.put("Build.DEVICE", Build.DEVICE);
			details.put("Build.DISPLAY", Build.DISPLAY);
			details.put("Build.HARDWARE", Build.HARDWARE);
			details.put("Build.PRODUCT", Build.PRODUCT);
			// This is null when the package is not found. The package keys are then left out.
			PackageInfo info = getPackageInfo();
			if (info != null) {
				details.put("PackageName", info.packageName);
				details.put("VersionName", info.versionName);
				details.put("VersionCode", info.versionCode);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return details.toString();
	}


	/**
	 * Returns the package info of this app, or null if not found.
	 */
	private PackageInfo getPackageInfo() {
		try {
			Context ctx = adapter.getContext();
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}



	/**
	 * Polls the admin server for actions, at most once per poll interval.
	 */
	public void pollActions() {

		if (!adapter.isConnectedToAdmin()) {
			return;
		}

		DateTime currentTime = DateTime.now();
		// The comparison is strict and in seconds. With an interval of 60 and a last poll at
		// 12:00:00, the next poll happens only after 12:01:00.
		if (currentTime.isAfter(
				lastTimeActionsPolled.plusSeconds(
						adapter.getPollInterval()))) {

			// The timestamp is set before the request, so a failed request still waits a full
			// interval before retrying.
			lastTimeActionsPolled = currentTime;

			RestApiHeader actionHeader = new RestApiHeader();
			actionHeader.put("id", adapter.getClientId());
			actionHeader.put("secret", adapter.getClientSecret());
			actionHeader.put("license", adapter.getLicense());
			actionHeader.put("mac", MacAddress.read());

			RestApiUrl actionUrl = new RestApiUrl(
					adapter.getAdminClientActionsUrl());

			RestApi restApi = new RestApi();
			restApi.getAsync(adapter.getContext(), actionUrl, actionHeader,
					new RestApiResultListener() {

				@Override
				public void success(RestApiResult result) {
					handleSuccessfulActionsResult(result);
				}

				@Override
				public void error(RestApiResult result) {
					// Errors other than 410 are ignored and retried at the next interval.
					if (result.getResponseCode() == HttpURLConnection.HTTP_GONE) {
						/*
						 * On "410 GONE" polling is stopped and the settings
						 * are reloaded.
						 */
						adapter.stopAdminPoll();
						adapter.reloadSettings();
					}
				}
			});
		}
	}


	/**
	 * Exports the default client config to the admin server in intervals from
	 * getDefaultConfigExportInterval().
	 */
	public void exportDefaultConfig() {

		if (!adapter.isConnectedToAdmin()) {
			return;
		}

		DateTime currentTime = DateTime.now();
		// The interval is in days. For example, 7 allows at most one export per week after the
		// last one.
		int exportInterval = adapter.getDefaultConfigExportInterval();

		// An interval of 0 or less disables the export.
		if (exportInterval > 0 &&
				currentTime.isAfter(
						lastDefaultConfigExported.plusDays(exportInterval))) {

			// Update timestamp to avoid multiple exports at once.
			this.lastDefaultConfigExported = currentTime;

			RestApiUrl url = new RestApiUrl(
					adapter.getClientSettingsUrl());

			RestApiHeader header = new RestApiHeader();
			header.put("id", adapter.getClientId());
			header.put("secret", adapter.getClientSecret());
			header.put("license", adapter.getLicense());
			header.put("mac", MacAddress.read());

			RestApiBody body = new RestApiBody();
			body.put("default_settings", adapter.getSettings());

			// Fails silently.
			RestApi restApi = new RestApi();
			restApi.postAsync(adapter.getContext(), url, header, body,
					new RestApiResultListener() {}
			);
		}
	}


	/**
	 * Sends various client info to the admin server.
	 */
	public void sendClientInfo() {

		if (!adapter.isConnectedToAdmin()) {
			return;
		}

		RestApiUrl url = new RestApiUrl(adapter.getClientInfoUrl());

		RestApiHeader header = new RestApiHeader();
		header.put("id", adapter.getClientId());
		header.put("secret", adapter.getClientSecret());
		header.put("license", adapter.getLicense());
		header.put("mac", MacAddress.read());

		RestApiBody body = new RestApiBody();
		body.put("info", adapter.getClientInfo());

		RestApi restApi = new RestApi();
		restApi.postAsync(adapter.getContext(), url, header, body,
				new RestApiResultListener() {}
		);
	}

	/**
	 * Received from a poll to the admin server
	 */
	private void handleSuccessfulResult(RestApiResult result) {

		JSONObject response = result.getResponseObject();
		boolean settingsChanged = false;

		// store admin-settings through the adapter
		if (response.has("data")) {
			try {
				JSONObject data = response.getJSONObject("data");

				Iterator<String> keys = data.keys();

				while (keys.hasNext()) {
					String key = keys.next();
					// optString turns non-string values into text. A nested object is stored as
					// its JSON text.
					String value = data.optString(key);

					// Every key is stored even after one returns YES. Settings are reloaded once
					// per poll, not per key.
					if (AdminServiceAdapter.SettingsUpdated.YES ==
							adapter.storeSetting(key, value)) {
						settingsChanged = true;
					}
				}
			} catch (JSONException e) {
				// If "data" is not an object, settingsChanged stays false, so actions are still
				// polled.
				e.printStackTrace();
			}
		}

		// if settings changed, reload the settings
		// else poll for actions
		if (settingsChanged) {
			// When settings change, actions are not polled by this call. They wait for a later
			// poll.
			adapter.reloadSettings();
		} else {
			// pollActions() applies its own interval, so most settings polls send no actions
			// request.
			pollActions();
		}
	}


	/**
	 * Received from a poll to the admin server
	 */
	private void handleSuccessfulActionsResult(RestApiResult result) {

		JSONObject response = result.getResponseObject();

		// forward actions to the adapter
		if (response.has("data")) {
			try {
				JSONArray actions = response.getJSONArray("data");
				// An empty action list is not forwarded to the adapter.
				if (actions.length() > 0) {
					adapter.actionsReceived(actions);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
