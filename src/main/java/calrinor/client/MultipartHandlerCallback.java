package calrinor.client;

import java.util.Map;

/**
 * Handles one part of a multipart response; any exception it throws goes back to the caller.
 */
public interface MultipartHandlerCallback {

	/**
	 * @param header The header.
	 * @param content The content as an array of bytes.
	 * @param headers The map of headers.
	 * @throws Exception
	 */
	void invoke(String header, byte[] content, Map<String, String> headers) throws Exception;
}
