package calrinor.client;

import org.jdom.Element;

import calrinor.event.EventArgs;

/**
 * Either field may be null: a command can complete with no response and no exception.
 */
public class CommandResponseEventArgs implements EventArgs
{
	private final Element response;

	private final ExceptionDetail exception;

	public CommandResponseEventArgs(Element response, ExceptionDetail exception)
	{
		this.response = response;
		this.exception = exception;
	}

	/**
	 * An optional response to a command that the server may output as a result of the command.
	 *
	 * @return The optional response to a command that the server may output.
	 */
	public Element getResponse()
	{
		return this.response;
	}

	/**
	 * Gets details of the exception from the server.
	 *
	 * @return the details of the exception.
	 */
	public ExceptionDetail getException()
	{
		return this.exception;
	}
}
