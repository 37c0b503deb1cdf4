/*
 * An event handed to PACSClientImageDownloaderListener, with the downloader as its source and the
 * ImageDownloaderParam stored in userData.
 */
package com.telrevia.network;

import java.util.EventObject;

public class PACSClientImageDownloaderEvent extends EventObject {
	
	private static final long serialVersionUID = -53229638L;
	public Object userData;
	
	public PACSClientImageDownloaderEvent(Object source, int error, Object userData) {
		super(source);
		this.userData = userData;
	}
}
