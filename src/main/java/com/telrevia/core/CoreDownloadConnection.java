package com.telrevia.core;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * A single HTTP or HTTPS download; the instance keeps the connection and stream from
 * getDownloadConnection for the other methods.
 */
public class CoreDownloadConnection
{
	
	private HttpURLConnection Connection = null;
	private HttpsURLConnection sConnection = null;
	private URL url = null;
	private InputStream inputstream = null;
	
	private boolean ishttps;
	
	public CoreDownloadConnection()
	{
		
		this.ishttps = false;
	}
	
	public InputStream getDownloadConnection(String _url)
	{
		// A null or empty URL returns null without opening anything.
		if (_url == null || _url.equals("") )
		{
			return null;
		}
		
		this.inputstream = null;
		try
		{
			this.url = new URL(_url);
			
			// HTTPS is chosen by the URL's protocol, and ishttps decides which
			// connection getStatusCode reads.
			if("https".equalsIgnoreCase(this.url.getProtocol()))
			{
				this.sConnection = (HttpsURLConnection) this.url.openConnection();

				this.ishttps = true;
				this.sConnection.setConnectTimeout(60000);
				this.sConnection.setReadTimeout(60000);
				this.sConnection.setUseCaches(false);
				
				this.inputstream = this.sConnection.getInputStream();
			}
			else
			{
				this.ishttps = false;
				this.Connection = (HttpURLConnection) this.url.openConnection();
				
				this.Connection.setConnectTimeout(60000);
				this.Connection.setReadTimeout(60000);
				this.Connection.setUseCaches(false);

				
				this.inputstream = this.Connection.getInputStream();
			}
			
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		// On error this returns null.
		return this.inputstream;
	}

	public void writeFile(FileOutputStream _f_outstream) throws IOException
	{
		
		try
		{
			// Copies in 1 KiB chunks until end of stream. Neither stream is closed here; the
			// caller owns both. A read or write error goes to the caller, so a cut-off file is
			// not taken as complete.
			byte[] buffer = new byte[1024];
			
			while (true)
			{
				int byteData = this.inputstream.read(buffer);
				if (byteData == -1)
				{// 파일 끝
					break;
				}
				
				_f_outstream.write(buffer, 0, byteData);
			}
		}
		catch (IOException e)
		{
			
			e.printStackTrace();
			throw e;
		}
		
	}
	
	/**
	 * Returns -1 on I/O error. It throws if no connection was opened.
	 */
	public int getStatusCode()
	{
		int rtnvalue = -1;
		try
		{
			if (this.ishttps)
				rtnvalue = this.sConnection.getResponseCode();
			else
				rtnvalue = this.Connection.getResponseCode();

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return rtnvalue;
	}

	public byte[] getDataArray()
	{
		byte[] rtnValue = null;

		try
		{
			byte raster[] = new byte[4096];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			while (true)
			{
				int read = inputstream.read(raster);
				// A read of zero bytes also ends the loop, not only -1.
				if (!(0 < read))
					break;

				baos.write(raster, 0, read);
			}

			baos.close();
			rtnValue = baos.toByteArray();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return rtnValue;
	}
		
}
