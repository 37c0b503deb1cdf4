package calrinor.client;

import calrinor.event.EventArgs;

/**
 * Event data that carries the request whose status became Success or Failure.
 */
public class ServiceRequestCompletedEventArgs implements EventArgs {
	
	/**
	 * The ServiceRequest object on which the event occured.
	 */
	private final ServiceRequest request;
	
	/**
	 * Creates a new instance of the ServiceRequestCompletedEventArgs class for the given ServiceRequest object.
	 * @param request The ServiceRequest object on which the event occured.
	 */
	public ServiceRequestCompletedEventArgs(ServiceRequest request) {
		this.request = request;
	}
	
	/**
	 * Gets the ServiceRequest object which triggered the event.
	 * @return The ServiceRequest object which triggered the event.
	 */
	public ServiceRequest getServiceRequest() {
		return this.request;
	}
	
	
}
