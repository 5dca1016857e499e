package se.dorvavik.visneto.admin;

import se.dorvavik.visneto.network.RestApiResult;

/**
 * The adapter interface that users of the AdminFlow.registerClient(...) method
 * needs to implement so that this method can do its work.
 */
public interface AdminRegisterClientAdapter {

	/**
	 * Will be called by: AdminFlow.registerClient(...)
	 */
	public String getClientId();

	/**
	 * Will be called by: AdminFlow.registerClient(...)
	 */
	public String getRegistrationSecret();

	/**
	 * Will be called by: AdminFlow.registerClient(...)
	 */
	public String getLicense();

	/**
	 * Will be called by: AdminFlow.registerClient(...)
	 */
	public String getMac();

	/**
	 * Will be called by: AdminFlow.registerClient(...)
	 */
	public String getClientSecret();

	/**
	 * Will be called by: AdminFlow.registerClient(...)
	 */
	public String getVerificationUrl();

	/**
	 * Will be called by: AdminFlow.registerClient(...)
	 */
	public void success();

	/**
	 * AdminFlow.registerClient(...) calls only the overload that takes a RestApiResult, so this
	 * one is not called from there.
	 */
	public void failed();

	/**
	 * Will be called by: AdminFlow.registerClient(...)
	 * @param result details from a failed REST API request
	 */
	public void failed(RestApiResult result);
}
