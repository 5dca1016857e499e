package se.dorvavik.visneto.admin;

import se.dorvavik.visneto.network.RestApiResult;

/**
 * The adapter interface that users of the AdminFlow.registerUser(...) method
 * needs to implement so that this method can do its work.
 */
public interface AdminRegisterUserAdapter {

	/**
	 * Will be called by: AdminFlow.registerUser(...)
	 */
	public String getAppId();

	/**
	 * Will be called by: AdminFlow.registerUser(...)
	 */
	public String getAppSecret();

	/**
	 * Will be called by: AdminFlow.registerUser(...)
	 */
	public String getLicense();

	/**
	 * Will be called by: AdminFlow.registerUser(...)
	 */
	public String getRegistrationEmail();

	/**
	 * Will be called by: AdminFlow.registerUser(...)
	 */
	public String getRegistrationUrl();

	/**
	 * AdminFlow.registerUser(...) posts to getRegistrationUrl() and does not call this.
	 */
	public String getLoginUrl();

	/**
	 * Will be called by: AdminFlow.registerUser(...)
	 */
	public void success();

	/**
	 * Will be called by: AdminFlow.registerUser(...)
	 * @param result details from a failed REST API request
	 */
	public void registrationFailed(RestApiResult result);

	/**
	 * AdminFlow.registerUser(...) reports every failure through registrationFailed(result) and
	 * never calls this.
	 */
	public void failedUserAlreadyExist();
}
