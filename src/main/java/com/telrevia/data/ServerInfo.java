/*
 * Immutable record of one server connection (name, URL, user id and token key), read back only
 * through getters.
 */
package com.telrevia.data;

public class ServerInfo {

	private int _id;
	private String _name;
	private String _url;
	private String _userId;
	private String _tokenkey;

	public ServerInfo(int id, String name, String url, String userId) {
		this._id = id;
		this._name = name;
		this._url = url;
		this._userId = userId;
		this._tokenkey = "";
	}

	/**
	 * Constructors without an id leave _id at Java's default 0, and those without a token key set
	 * it to an empty string rather than null.
	 */
	public ServerInfo(String name, String url, String userId) {
		this._name = name;
		this._url = url;
		this._userId = userId;
		this._tokenkey = "";
	}

	public ServerInfo(int id, String name, String url, String userId,
			String tokenkey) {
		this._id = id;
		this._name = name;
		this._url = url;
		this._userId = userId;
		this._tokenkey = tokenkey;
	}

	public ServerInfo(String name, String url, String userId, String tokenkey) {
		this._name = name;
		this._url = url;
		this._userId = userId;
		this._tokenkey = tokenkey;
	}

	public int getId(){
		return _id;
	}
	public String getName() {
		return _name;
	}

	public String getURL() {
		return _url;
	}

	public String getUserID() {
		return _userId;
	}

	public String getTokenkey() {
		return _tokenkey;
	}
}
