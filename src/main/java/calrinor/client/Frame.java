/*
 * Holds one frame's index, id, MIME type, encoding quality and time delta in public mutable
 * fields, with the bytes assigned separately.
 */
package calrinor.client;

public class Frame {
	
	public int index;
	
	public String id;
	
	public String mimeType;
	
	public byte[] frameData;
	
	public int encodingQuality;
	
	public double deltaT;

	/**
	 * Initializes a new instance of the Frame class.
	 */
	public Frame(int index, String id, String mimeType, int encodingQuality, double deltaT) {
		this.index = index;
		this.id = id;
		this.mimeType = mimeType;
		// The constructor takes no bytes, so frameData stays null until a caller assigns it;
		// readers must check for null first.
		this.frameData = null;
		this.encodingQuality = encodingQuality;
		this.deltaT = deltaT;
	}
}
