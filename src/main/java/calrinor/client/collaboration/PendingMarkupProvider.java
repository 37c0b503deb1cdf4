package calrinor.client.collaboration;

/**
 * Interface for a PendingMarkupProvider object.
 * 
 * A tool supports the PendingMarkupProvider interface by keeping the state (pending changes) to markup local to the instance, to be
 * sent to the host at a later time.
 */
public interface PendingMarkupProvider {

	/**
	 * When this method is called the provider is responsible for updating any markup state items that have yet to be sent to the host.
	 */
	public void updatePendingMarkup();
}
