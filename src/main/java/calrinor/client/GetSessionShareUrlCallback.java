package calrinor.client;

/**
 * Exactly one of the two arguments is expected to carry the outcome.
 */
public interface GetSessionShareUrlCallback {
	
	/**
	 * @param shareUrl The session share URL.
	 * @param exception A throwable with information about what went wrong while trying to retrieve the session share URL.
	 */
	void invoke(String shareUrl, Throwable exception);

}
