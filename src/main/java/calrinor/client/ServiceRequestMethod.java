package calrinor.client;

/**
 * Defines the method used with a ServiceRequest object.
 */
public enum ServiceRequestMethod {
	/** The HTTP GET method. */
	Get,
	/** The HTTP POST method. */
	Post,
	/** The HTTP DELETE method. */
	Delete
}
