package calrinor.client;

/**
 * Defines the status of a service request.
 */
public enum ServiceRequestStatus {
	/** The service request hasn't been started. */
	NotStarted,
	/** The service request was sent, awaiting the response. */
	InProgress,
	/** The service was completed successfully. */
	Success,
	/** The service request failed. */
	Failure

}
