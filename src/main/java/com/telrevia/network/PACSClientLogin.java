/*
 * Logs a user in to a PACS server and keeps any token key the server returns. Each login overload
 * builds a relative login query, with the password and the Wi-Fi MAC address AES-CBC encrypted and
 * URL-encoded, and asks the CorePACSManager singleton to fetch the XML reply. pasingXMLData reads
 * that reply: it returns the error_code, stores the session key on the manager, and records a
 * token key in this object's fields, so getHasTokenKey reflects the most recent login made through
 * the same instance.
 */
package com.telrevia.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.telrevia.core.CorePACSManager;
import com.telrevia.utils.Util;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PACSClientLogin {

	private String	bn	= "1";
	/**
	 * The 16 characters give 16 key bytes, so makeAESKey yields an AES-128 key from it.
	 */
	private String	secretkey	= "0123456789abcdef";
	public final static String	interfaceversion	= "2.1.4.3";
	private String	tokenkey;
	/**
	 * Becomes true only after a reply whose tokenkey text is not blank; both constructors and
	 * every login call reset it to false.
	 */
	private boolean	hastokenkey;
	private Context	context;

	private static String	TAG	= "PACSClientManger";

	public PACSClientLogin( Context context ) {
		this.context = context;
		hastokenkey = false;
	}

	/**
	 * The stored token key is returned by getTokenKey, but login sends only the token key passed
	 * to it as an argument.
	 */
	public PACSClientLogin( Context context, String tokenkey ) {
		this.context = context;
		hastokenkey = false;
		this.tokenkey = tokenkey;
	}

	public static SecretKeySpec makeAESKey( String sKey ) {
		byte[] key = null;
		try {
			sKey.getBytes( "ASCII" );
		} catch ( UnsupportedEncodingException e ) {
			e.printStackTrace();
		}
		// The key bytes come from the platform default charset, and AES accepts only 16, 24 or 32
		// bytes, so a key string of any other byte length makes cipher init in aesEncode fail.
		key = sKey.getBytes();

		SecretKeySpec skey = new SecretKeySpec( key, "AES" );

		return skey;
	}

	public static byte[] aesEncode( byte[] src, SecretKeySpec skey ) {
		// The IV is a new 16-byte array, one AES block, and with PKCS5 padding the output is the
		// input rounded up to the next multiple of 16: 5 bytes give 16, 16 bytes give 32.
		byte[] iv = new byte[16];
		byte[] encrypted = null;

		IvParameterSpec ivParameterSpec = new IvParameterSpec( iv );

		try {
			Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
			cipher.init( Cipher.ENCRYPT_MODE, skey, ivParameterSpec );

			encrypted = cipher.doFinal( src );
		} catch ( Exception e ) {
			// Any cipher failure is rethrown unchecked, so it propagates out of login instead of
			// yielding a result code.
			throw new RuntimeException( e );
		}

		return encrypted;
	}

	/**
	 * Returns null for a null input, and login concatenates that as the text "null".
	 */
	private String rijndaelEncryption( String pwd ) {
		String result = null;
		if ( pwd != null ) {
			byte[] pwdarray = null;
			try {
				pwdarray = pwd.getBytes( "ASCII" );
			} catch ( UnsupportedEncodingException e ) {
				e.printStackTrace();
			}
			SecretKeySpec aesKey = makeAESKey( this.secretkey );
			byte[] encPwd = aesEncode( pwdarray, aesKey );
			String enPass = null;
			try {
				// ISO-8859-1 maps each byte 0 to 255 to one char, and URLEncoder then writes that
				// char as UTF-8: byte 0x41 stays A, 0x20 becomes +, and 0xE9 becomes %C3%A9.
				enPass = URLEncoder.encode( new String( encPwd, "8859_1" ),
					"UTF-8" );
			} catch ( UnsupportedEncodingException e ) {
				e.printStackTrace();
			}

			result = enPass;
		}
		return result;
	}

	private String getMacAddress() {
		String macAddress = null;

		// From API 23 the address is read from the wlan0 network interface; older versions ask
		// WifiManager.
		if ( Build.VERSION.SDK_INT >= 23 ) {

			try {
				List<NetworkInterface> all = Collections
					.list( NetworkInterface.getNetworkInterfaces() );
				for ( NetworkInterface nif : all ) {
					if ( !nif.getName().equalsIgnoreCase( "wlan0" ) ) continue;

					byte[] macBytes = nif.getHardwareAddress();
					// An interface without a hardware address returns an empty string, not the
					// fallback address.
					if ( macBytes == null ) {
						return "";
					}

					StringBuilder res1 = new StringBuilder();
					for ( byte b : macBytes ) {
						// toHexString does not pad, so byte 0x0A is written as a, not 0a, and the
						// trailing colon is removed after the loop.
						res1.append( Integer.toHexString( b & 0xFF ) + ":" );
					}

					if ( res1.length() > 0 ) {
						res1.deleteCharAt( res1.length() - 1 );
					}
					macAddress = res1.toString();
					Util.HLog( "info", "Mac Address = " + macAddress );
					return macAddress;

				}
			} catch ( Exception ex ) {
			}
			// No wlan0 interface found: fall back to the placeholder address
			return "02:00:00:00:00:00";

		} else {
			WifiManager wifiManager = (WifiManager) this.context
				.getSystemService( Context.WIFI_SERVICE );
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			macAddress = wifiInfo == null ? null : wifiInfo.getMacAddress();
			// With no address, Wi-Fi is switched on and the address read again; it can still be
			// null, which rijndaelEncryption passes through as null.
			if ( macAddress == null ) {
				wifiManager.setWifiEnabled( true );
				macAddress = wifiInfo == null ? null : wifiInfo
					.getMacAddress();
			}
		}

		Util.HLog( "info", "Mac Address = " + macAddress );
		return macAddress;
	}

	private int pasingXMLData( InputStream aInputStream ) {
		// Returned unchanged when the stream is null, the reply has no error_code element, or
		// parsing fails before error_code is read.
		int result = -20037;
		int tag = 0;

		if ( aInputStream == null ) {
			Util.HLog( "error", "pasingXMLData :: InputStream == null!!" );
		} else {
			try {
				XmlPullParserFactory pullParserFactory;

				pullParserFactory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = pullParserFactory.newPullParser();

				parser.setInput( aInputStream, null );
				int parserEvent = parser.getEventType();
				// tag records which of error_code, sessionkey or tokenkey was opened last; any end
				// tag resets it to 0, so text outside those elements is ignored.
				while ( parserEvent != XmlPullParser.END_DOCUMENT ) {
					switch ( parserEvent ) {
						case XmlPullParser.START_TAG:
							String startTagName = parser.getName();
							if ( startTagName.compareTo( "error_code" ) == 0 ) {
								tag = 1;
							} else if ( startTagName.compareTo( "sessionkey" ) == 0 ) {
								tag = 2;
							} else if ( startTagName.compareTo( "tokenkey" ) == 0 ) {
								tag = 3;
							}
							break;
						case XmlPullParser.TEXT:
							String text = parser.getText();
							switch ( tag ) {
								case 1:
									// A non-numeric value throws, which ends the loop in the catch
									// below, so tags after it are not read.
									result = Integer.parseInt( text );
									break;
								case 2:
									CorePACSManager cm = CorePACSManager
										.getInstance();
									// The session key goes to the shared manager, where logout
									// reads it.
									cm.setSessionKey( text );
									break;
								case 3:
									tokenkey = new String( text );
									if ( tokenkey != null
										&& tokenkey.trim().length() != 0 ) {
										hastokenkey = true;
									}
									break;
							}
							break;
						case XmlPullParser.END_TAG:
							tag = 0;
							break;
					}
					parserEvent = parser.next();
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		return result;
	}


	/**
	 * Returns the server's error_code, with 0 or more treated as success, or -20037 when the
	 * manager, userid or userpwd is null, userid cannot be encoded, or the reply gives no
	 * error_code.
	 */
	public int login( String userid, String userpwd, String force,
		String tokenkey, boolean isextcall ) {

		String url;
		int result = -20037;
		InputStream aInputStream = null;

		CorePACSManager cm = CorePACSManager.getInstance();

		if ( cm != null && userid != null && userpwd != null ) {
			String encuserid = null;
			try {
				encuserid = URLEncoder.encode( userid, "UTF-8" );
			} catch ( UnsupportedEncodingException e ) {
				e.printStackTrace();
				return result;
			}
			
			// Any CustomMode other than Normal adds the device model and the isextcall flag to the
			// query; force is appended without encoding.
			if ( CorePACSManager.CustomMode.equals( "Normal" ) ) {
				url = new String( "login?" + "id=" + encuserid + "&pwd="
					+ rijndaelEncryption( userpwd ) + "&interfaceversion="
					+ interfaceversion + "&force=" + force
					+ "&macaddress=" + rijndaelEncryption( getMacAddress() )
					+ "&clienttype=MobileViewer@Android" );
			} else {
				url = new String( "login?" + "id=" + encuserid + "&pwd="
					+ rijndaelEncryption( userpwd ) + "&interfaceversion="
					+ interfaceversion + "&force=" + force
					+ "&macaddress=" + rijndaelEncryption( getMacAddress() )
					+ "&clienttype=MobileViewer@Android"
					+ "&model=" + Build.MODEL 
					+ "&isexternalcall=" + isextcall );
			}

			// This is the tokenkey argument, not the field, and an empty one is left out of the
			// query.
			if ( tokenkey != null && tokenkey.length() > 0 ) {
				StringBuffer sb = new StringBuffer( url );
				try {
					String encTokenKey = URLEncoder.encode( tokenkey, "UTF-8" );
					sb.append( "&tokenkey=" + encTokenKey );
					url = sb.toString();
				} catch ( UnsupportedEncodingException e ) {
					e.printStackTrace();
				}

			}

			// Reset before the request so that a failed or token-less reply leaves the flag false.
			hastokenkey = false;

			aInputStream = cm.getXMLData( url );

			result = pasingXMLData( aInputStream );

			// The user id is stored only on success, for logout to send later.
			if ( result >= 0 ) {
				cm.setUserId( userid );
			}
		} else {
			Util.HLog( "error", "login :: WADOClientManager == null!!" );
		}

		return result;
	}

	/**
	 * Same request as the other overload with checkUserAccount added, unencoded, as the
	 * CheckUserAccount parameter.
	 */
	public int login( String userid, String userpwd, String force,
		String tokenkey, String checkUserAccount, boolean isextcall ) {

		String url;
		int result = -20037;
		InputStream aInputStream = null;

		CorePACSManager cm = CorePACSManager.getInstance();

		if ( cm != null && userid != null && userpwd != null ) {
			String encuserid = null;
			try {
				encuserid = URLEncoder.encode( userid, "UTF-8" );
			} catch ( UnsupportedEncodingException e ) {
				e.printStackTrace();
				return result;
			}

			if ( CorePACSManager.CustomMode.equals( "Normal" ) ) {
				url = new String( "login?" + "id=" + encuserid + "&pwd="
					+ rijndaelEncryption( userpwd ) + "&interfaceversion="
					+ interfaceversion + "&force=" + force
					+ "&macaddress=" + rijndaelEncryption( getMacAddress() )
					+ "&CheckUserAccount=" + checkUserAccount 
					+ "&clienttype=MobileViewer@Android" );
			} else {
				url = new String( "login?" + "id=" + encuserid + "&pwd="
					+ rijndaelEncryption( userpwd ) + "&interfaceversion="
					+ interfaceversion + "&force=" + force
					+ "&macaddress=" + rijndaelEncryption( getMacAddress() )
					+ "&CheckUserAccount=" + checkUserAccount
					+ "&clienttype=MobileViewer@Android"
					+ "&model=" + Build.MODEL 
					+ "&isexternalcall=" + isextcall );
			}

			if ( tokenkey != null && tokenkey.length() > 0 ) {
				StringBuffer sb = new StringBuffer( url );
				try {
					String encTokenKey = URLEncoder.encode( tokenkey, "UTF-8" );
					sb.append( "&tokenkey=" + encTokenKey );
					url = sb.toString();
				} catch ( UnsupportedEncodingException e ) {
					e.printStackTrace();
				}

			}

			hastokenkey = false;

			aInputStream = cm.getXMLData( url );

			result = pasingXMLData( aInputStream );

			if ( result >= 0 ) {
				cm.setUserId( userid );
			}
		} else {
			Util.HLog( "error", "login :: WADOClientManager == null!!" );
		}

		return result;
	}

	public String getTokenKey() {
		return tokenkey;
	}
	/**
	 * True only when the last login through this object got a non-blank tokenkey in its reply.
	 */
	public boolean getHasTokenKey(){
		return hastokenkey;
	}
}
