package se.dorvavik.visneto.actions;

/**
 * Enumeration of all the possible actions that can be sent from the Admin
 * server.
 */
public enum ActionType {

	UPGRADE,

	SETTINGS,

	REBOOT,

	RESTART,

	STATISTICS,

	UNKNOWN;


	/**
	 * Parses a string to an ActionType.
	 */
	public static ActionType of(String action) {

		if (action == null || action.isEmpty()) {
			return ActionType.UNKNOWN;
		}

		// Trimming and upper-casing let " reboot " match REBOOT.
		String actionAsUpperCase = action.trim().toUpperCase();

		try {
			return ActionType.valueOf(actionAsUpperCase);
		} catch (Exception e) {
			// for unsupported action, fallback to 'UNKNOWN'
			return UNKNOWN;
		}
	}


	/**
	 * Returns the ActionType's key in storage.
	 */
	public String id() {
		// For example, SETTINGS gives "action_settings".
		return "action_" + name().toLowerCase();
	}
}
