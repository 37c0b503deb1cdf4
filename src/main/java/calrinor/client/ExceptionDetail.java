package calrinor.client;

/**
 * Defines an exception that has been returned from the server.
 */
public class ExceptionDetail {

	/** The message of the exception thrown on the server. */
	private final String message;
	/** A string of the runtime type of the exception thrown on the server. */
	private final String runtimeType;
	/** The stack trace of the exception thrown on the server */
	private final String stackTrace;

	/**
	 * Initializes a new instance of the ExceptionDetail class.
	 * @param message The message of the exception thrown on the server.
	 * @param runtimeType The runtime type of the exception thrown on the server.
	 * @param stackTrace The StackTrace of the exception thrown on the server.
	 */
	public ExceptionDetail(String message, String runtimeType, String stackTrace) {
		// Values are stored as given; none of them is checked for null or parsed.
		this.message = message;
		this.runtimeType = runtimeType;
		this.stackTrace = stackTrace;
	}

	/**
	 * Gets the message of the exception thrown on the server.
	 * @return The message of the exception thrown on the server.
	 */
	public String getMessage() {
		// May be null when the server sent no message, since the constructor does not check.
		return message;
	}

	/**
	 * Gets the name of the runtime type of the exception thrown from the server.
	 */
	public String getRuntimeType() {
		return runtimeType;
	}

	/**
	 * Gets the stack trace of the exception thrown on the server.
	 * @return The stack trace of the exception thrown on the server.
	 */
	public String getStackTrace() {
		// Returned as a string, not as StackTraceElement objects.
		return stackTrace;
	}
}
