package calrinor.client;

/**
 * A null exception means the URL was invalidated.
 */
public interface InvalidateSessionShareUrlCallback {

	/**
	 * @param exception A throwable with information about what went wrong while trying to invalidate the session share URL.
	 */
	void invoke(Throwable exception);
}
