package calrinor.client;

public enum SessionState {
	/** The session state is unknown. */
	Unknown,
	/** The session is in a disconnected state and can be resumed. */
	Disconnected,
	/** The session is waking up to begin or resume running. */
	Connecting,
	/** The session is active and running. */
	Active,
	/** The session has been unloaded in memory with no client attached, but can be resumed. */
	Stalled,
	/** The session has crashed and no longer running and cannot be resumed. */
	Failed,
	/** The session encountered a critical error and has been terminated. */
	Terminated;
	
	/**
	 * Matching ignores case; an unrecognized name maps to Unknown, and a null name throws.
	 */
	public static SessionState fromString(String sessionStateName) {
		// Unknown is never matched by name, so the string "Unknown" falls through to the same
		// default.
		return 	sessionStateName.equalsIgnoreCase(Disconnected.toString())  ? Disconnected :
				sessionStateName.equalsIgnoreCase(Connecting.toString()) ? Connecting :
				sessionStateName.equalsIgnoreCase(Active.toString()) ? Active :
				sessionStateName.equalsIgnoreCase(Stalled.toString()) ? Stalled :
				sessionStateName.equalsIgnoreCase(Failed.toString()) ? Failed :
				sessionStateName.equalsIgnoreCase(Terminated.toString()) ? Terminated :
		Unknown;
	}
}
