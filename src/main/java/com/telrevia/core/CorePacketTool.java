/*
 * Sends a GET request on a new background thread to a path resolved against the CorePACSManager
 * base URL, and passes the response stream, or null on failure, to the registered listener. The
 * listener runs on that worker thread, so it must hand results back to the UI thread itself.
 * Connect and read timeouts are 30 seconds each.
 */
package com.telrevia.core;

import com.telrevia.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class CorePacketTool {
	public static final int CONN_TIMEOUT = 30000;
	
	protected OnExecuteRequestListener m_listener;
	
	private URL m_url;
	private HttpURLConnection m_Connection;
	private HttpsURLConnection m_sConnection;
	
	/**
	 * CompleteRequestion receives either an open response stream, which the receiver must read and
	 * close, or null after a failed request.
	 */
	public interface OnExecuteRequestListener {
		void CompleteRequestion(InputStream inputstream);
	}
	
	/**
	 * Needs a CorePACSManager instance with a base URL set. A null or empty path does nothing, and
	 * the listener is not called. m_url is a field read by the worker thread, so keep one
	 * CorePacketTool object per request in flight.
	 */
	public void requestURL(String _url) {
		CorePACSManager manager = CorePACSManager.getInstance();
		
		if(_url != null && !_url.equals("")) {
			m_url = manager.generateFullURL(_url);
			Util.HLog("info", "CorePacketTool : requestURL : "+ m_url.toString());
			Thread process = new Thread() {
				public void run() {
					super.run();
					try {
						if ("https".equalsIgnoreCase(m_url.getProtocol())) {
							m_sConnection = (HttpsURLConnection) m_url.openConnection();
							m_sConnection.setHostnameVerifier(new HostnameVerifier() {
								@Override
								public boolean verify(String hostname, SSLSession session) {
									return true;
								}
							});
							m_sConnection.setConnectTimeout(CONN_TIMEOUT);
							m_sConnection.setReadTimeout(CONN_TIMEOUT);
							m_sConnection.setUseCaches(false);
							
							InputStream inputstream = m_sConnection.getInputStream();
							// The listener is read when the reply arrives, so setting it before
							// requestURL makes sure the result is not dropped.
							if(m_listener != null)
								m_listener.CompleteRequestion(inputstream);
						}
						else {
							m_Connection = (HttpURLConnection) m_url.openConnection();
							m_Connection.setConnectTimeout(CONN_TIMEOUT);	// Timeout for connect in milliseconds(millis)
							m_Connection.setReadTimeout(CONN_TIMEOUT);
							m_Connection.setUseCaches(false);				// Do NOT cache this URL

							InputStream inputstream = m_Connection.getInputStream();
							if(m_listener != null)
								m_listener.CompleteRequestion(inputstream);
						}
						
					} catch (MalformedURLException e) {
						e.printStackTrace();
						Util.HLog("error", "CorePacketTool : " + e.getMessage());
						if(m_listener != null)
							m_listener.CompleteRequestion(null);
					} catch (IOException e) {
						e.printStackTrace();
						Util.HLog("error", "CorePacketTool : " + e.getMessage());
						if(m_listener != null)
							m_listener.CompleteRequestion(null);
					}
				}
			};
			process.start();
		}
	}
	
	public void setOnExecuteRequestListener(OnExecuteRequestListener _listener) {
		m_listener = _listener;
	}
}
