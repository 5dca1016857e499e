/*
 * Sends user registration, client registration, token fetch and default-settings requests to the
 * admin server through one shared RestApi. Each flow builds its header and optional body from an
 * adapter and reports the asynchronous outcome back to that adapter. One cancel flag, toggled by
 * cancel() and resume(), is checked before a request is sent and again when its result arrives.
 * cancel() never touches requests already handed to RestApi; it only suppresses their adapter
 * callbacks.
 */
package se.dorvavik.visneto.admin;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import se.dorvavik.visneto.network.RestApi;
import se.dorvavik.visneto.network.RestApiBody;
import se.dorvavik.visneto.network.RestApiHeader;
import se.dorvavik.visneto.network.RestApiResult;
import se.dorvavik.visneto.network.RestApiResultListener;
import se.dorvavik.visneto.network.RestApiUrl;

/**
 * The AdminFlow wraps the main/common flows the client has with the ADMIN
 * service.
 */
public class AdminFlow {

	/**
	 * Read by every flow both before sending and inside each callback, so one cancel() silences
	 * all pending results until resume().
	 */
	private final AtomicBoolean isCancelled = new AtomicBoolean(false);

	private final RestApi restApi;


	/**
	 * Lets user provide a RestApi.
	 */
	public AdminFlow(RestApi restApi) {
		this.restApi = restApi;
	}


	/**
	 * Registers a new user.
	 */
	public void registerUser(Context context, final
			AdminRegisterUserAdapter adapter) {

		// While cancelled nothing is sent, and the adapter gets no callback at all, neither
		// success nor failure.
		if (isCancelled.get()) {
			return;
		}

		RestApiHeader header = new RestApiHeader();
		header.put("id", adapter.getAppId());
		header.put("secret", adapter.getAppSecret());
		header.put("license", adapter.getLicense());

		RestApiBody body = new RestApiBody();
		body.put("role", "USER");
		body.put("email", adapter.getRegistrationEmail());

		restApi.postAsync(context, new RestApiUrl(adapter.getRegistrationUrl()),
				header, body, new RestApiResultListener() {
			@Override
			public void resultReceived(RestApiResult result) {
				// Checked again because cancel() may have been called after the request was sent;
				// the result is then dropped without telling the adapter.
				if (isCancelled.get()) {
					return;
				}

				if (result.success()) {
					adapter.success();
				} else {
					adapter.registrationFailed(result);
				}
			}
		});
	}


	/**
	 * Registers a client setting the generated clientId and clientSecret.
	 */
	public void registerClient(Context context, final
			AdminRegisterClientAdapter adapter) {

		if (isCancelled.get()) {
			return;
		}

		RestApiHeader header = new RestApiHeader();
		header.put("clientid", adapter.getClientId());
		header.put("registrationsecret", adapter.getRegistrationSecret());
		header.put("mac", adapter.getMac());
		header.put("license", adapter.getLicense());

		RestApiBody body = new RestApiBody();
		body.put("secret", adapter.getClientSecret());

		restApi.postAsync(context, new RestApiUrl(adapter.getVerificationUrl()),
				header, body, new RestApiResultListener() {
			@Override
			public void resultReceived(RestApiResult result) {
				if (isCancelled.get()) {
					return;
				}

				if (result.success()) {
					adapter.success();
				} else {
					adapter.failed(result);
				}
			}
		});
	}


	/**
	 * Fetches the registration "token" for a user, needed during the
	 * registration of the client.
	 */
	public void getRegistrationToken(Context context, final
			AdminGetRegistrationTokenAdapter adapter) {

		if (isCancelled.get()) {
			return;
		}

		RestApiHeader header = new RestApiHeader();
		header.put("id", adapter.getId());
		header.put("secret", adapter.getSecret());

		restApi.getAsync(context,
				new RestApiUrl(adapter.getRegistrationTokenUrl()), header,
				new RestApiResultListener() {

			@Override
			public void resultReceived(RestApiResult result) {
				if (isCancelled.get()) {
					return;
				}

				if (result.success()) {
					// Reads "registration_token" and "id" from the result by key and passes them
					// in that order.
					adapter.success(result.getValue("registration_token"),
							result.getValue("id"));
				} else {
					// failed() takes no argument, so the failed result's details are not passed on
					// in this flow.
					adapter.failed();
				}
			}
		});
	}


	/**
	 * Aborts any pending REST API operations.
	 */
	public void cancel() {
		// Only sets the flag; requests already passed to restApi still run, but their results are
		// ignored on arrival.
		isCancelled.set(true);
	}


	/**
	 * Resumes REST API operations.
	 */
	public void resume() {
		// Since the flag is read when a result arrives, a request sent before cancel() whose
		// result arrives after resume() is delivered again.
		isCancelled.set(false);
	}


	/**
	 * Sends the default client config to the admin server.
	 */
	public void sendDefaultConfig(Context context, final
			AdminSendDefaultSettingsAdapter adapter) {

		if (isCancelled.get()) {
			return;
		}

		RestApiUrl url = new RestApiUrl(adapter.getClientSettingsUrl());

		RestApiHeader header = new RestApiHeader();
		header.put("id", adapter.getClientId());
		header.put("secret", adapter.getClientSecret());

		RestApiBody body = new RestApiBody();
		body.put("default_settings", adapter.getSettings());

		restApi.postAsync(context, url, header, body,
				new RestApiResultListener() {

			@Override
			public void resultReceived(RestApiResult result) {
				// The flag is checked inside each branch here rather than once up front, with the
				// same effect as in the other flows.
				if (result.success()) {
					if (!isCancelled.get()) {
						adapter.success();
					}
				} else {
					if (!isCancelled.get()) {
						adapter.failed(result);
					}
				}
			}
		});
	}
}
