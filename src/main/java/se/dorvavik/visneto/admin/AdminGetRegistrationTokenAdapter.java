package se.dorvavik.visneto.admin;

/**
 * The adapter interface that users of the AdminFlow.getRegistrationToken(...)
 * method needs to implement so that this method can do its work.
 */
public interface AdminGetRegistrationTokenAdapter {

	/**
	 * Will be called by: AdminFlow.getRegistrationToken(...)
	 */
	public String getId();

	/**
	 * Will be called by: AdminFlow.getRegistrationToken(...)
	 */
	public String getRegistrationTokenUrl();

	/**
	 * Will be called by: AdminFlow.getRegistrationToken(...)
	 */
	public String getSecret();

	/**
	 * Will be called by: AdminFlow.getRegistrationToken(...)
	 * @param registrationToken the returned registration token
	 * @param id the returned id
	 */
	public void success(String registrationToken, String id);

	/**
	 * Will be called by: AdminFlow.getRegistrationToken(...)
	 */
	public void failed();
}
