package com.telrevia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.telrevia.core.CorePACSManager;
import com.telrevia.data.ServerInfo;
import com.telrevia.database.DbServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pacs.PacsServer;

/**
 * Test helper: logs in as a user would. It starts the app's launcher activity (which sets up the
 * app's core manager), stores the stand-in as a server the way ServerListActivity does after
 * "Add Server", opens LoginActivity with the extras ServerListActivity passes, types the ID and
 * password into the fields and presses the login button.
 */
public class LoginFlow {

	public static final String SERVER_NAME = "Stand-in PACS";

	/** Logs in and returns the main screen's intent (phone WorklistTabbarActivity, tablet FlipsideActivity). */
	public static Intent login(boolean tablet, PacsServer server, String id, String password) {
		LoginActivity login = open(tablet, server);
		Intent main = submit(login, id, password);
		// A null intent means a dialog came up instead, so its text goes into the failure.
		if (main == null)
			throw new AssertionError("login failed: " + message());
		return main;
	}

	/** Logs in and starts the main screen. */
	public static Activity loginAndStart(boolean tablet, PacsServer server, String id, String password) {
		return Screens.start(login(tablet, server, id, password));
	}

	/** The stand-in's base URL. */
	public static String url(PacsServer server) {
		return "http://127.0.0.1:" + server.port() + "/pacs";
	}

	/** Launches the app, stores the server (once) and opens its login screen, as a tap on its row does. */
	public static LoginActivity open(boolean tablet, PacsServer server) {
		return open(tablet, server, null);
	}

	/** As {@link #open(boolean, PacsServer)} with the device's language set, e.g. "ko-rKR". */
	public static LoginActivity open(boolean tablet, PacsServer server, String locale) {
		Screens.device(tablet);
		// The "+" adds the locale to the device qualifiers set just above instead of replacing
		// them.
		if (locale != null)
			RuntimeEnvironment.setQualifiers("+" + locale);
		Screens.launch();
		Screens.nextStarted(); // the splash; the server list is not needed here
		DbServer db = new DbServer(RuntimeEnvironment.getApplication());
		db.writeOpen();
		android.database.Cursor c = db.selectSelectedServer(SERVER_NAME);
		// Insert only when no row has this name, so several opens in one test never store the
		// server twice.
		if (c.getCount() == 0)
			db.insertServer(new ServerInfo(SERVER_NAME, url(server), ""));
		c.close();
		db.close();
		// the user has granted the storage permission that the login screen asks for
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent in = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
		in.putExtra("servername", SERVER_NAME);
		in.putExtra("serverurl", url(server));
		in.putExtra("isPhone", !tablet);
		LoginActivity login = (LoginActivity) Screens.start(in);
		// the screen fetches the server's error texts in the background; a user reads the screen first
		Screens.waitFor(() -> {
			try {
				// Until the texts arrive the lookup may throw or give an "Unknown" description;
				// both count as not ready.
				return !CorePACSManager.getInstance().getErrorMessage(20001).getString("Description").startsWith("Unknown");
			} catch (RuntimeException e) {
				return false;
			}
		}, 10000);
		return login;
	}

	/**
	 * Types the ID and password, presses login and waits until a main screen is asked for (returned)
	 * or a dialog shows (null; see {@link #message()}).
	 */
	public static Intent submit(Activity login, String id, String password) {
		// Only a dialog newer than this one counts as the answer to this press, so a dialog left
		// from an earlier attempt is ignored.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.idEdit)).setText(id);
		((EditText) login.findViewById(R.id.passEdit)).setText(password);
		login.findViewById(R.id.loginBtm).performClick();
		// A one-element array, because the lambda can only capture effectively final locals.
		Intent[] main = new Intent[1];
		Screens.waitFor(() -> {
			main[0] = Screens.nextStarted();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// The progress dialog shown while logging in is an AlertDialog too, so it is excluded;
			// only a result dialog ends the wait.
			return main[0] != null || (d != null && d != before && d.isShowing() && !(d instanceof ProgressDialog));
		}, 20000);
		return main[0];
	}

	/** The text of the latest alert dialog, or null. */
	public static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}
}
