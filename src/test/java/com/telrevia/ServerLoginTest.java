/*
 * Robolectric tests that drive the server list and login screens against a PacsServer started
 * fresh before each test and stopped after it. Helpers prepare state by writing servers into
 * DbServer and the "defaultserver" preferences, then walk the launcher, splash and server list
 * screens. Each screen the app asks for is started by hand from its intent, and form results are
 * handed back to the list as Android would. Login goes through LoginFlow, and the tests then check
 * the CorePACSManager singleton, which keeps the session after a successful login.
 */
package com.telrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telrevia.core.CorePACSManager;
import com.telrevia.data.ServerInfo;
import com.telrevia.database.DbServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pacs.PacsServer;

/** Servers (add, edit, delete, default) and login against the PACS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerLoginTest {

	private PacsServer pacs;

	@Before
	public void up() {
		pacs = PacsServer.start(0, null);
	}

	@After
	public void down() {
		pacs.stop();
	}

	/**
	 * Holds the default server under "servername" and "serverurl"; tests read it to see which
	 * entry is the default.
	 */
	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("defaultserver", 0);
	}

	/**
	 * Writes the server straight into the database before the app starts, so the list shows it;
	 * asDefault also records it as the default, which makes the list ask for that server's login
	 * at once.
	 */
	private void store(String name, String url, boolean asDefault) {
		DbServer db = new DbServer(RuntimeEnvironment.getApplication());
		db.writeOpen();
		db.insertServer(new ServerInfo(name, url, ""));
		db.close();
		if (asDefault)
			prefs().edit().putString("servername", name).putString("serverurl", url).commit();
	}

	/** Launcher → splash → server list, as at the app's start. */
	private Activity serverList(boolean tablet) {
		// Set before launch so the screens are built from the chosen family's layouts.
		Screens.device(tablet);
		Screens.launch();
		Screens.start(Screens.nextStarted());
		// Moves the main looper's clock past the splash screen's posted work, after which it has
		// asked for the server list.
		Screens.idle(3100);
		return Screens.start(Screens.nextStarted());
	}

	private ListView rows(Activity list) {
		return list.findViewById(R.id.list);
	}

	private String row(Activity list, int i, int text) {
		ListView rows = rows(list);
		// Builds a fresh row from the adapter instead of reading drawn children, so it works for
		// rows not laid out yet; text is a view id inside the row.
		return ((TextView) rows.getAdapter().getView(i, null, rows).findViewById(text)).getText().toString();
	}

	/** Fills the server form, presses Done and hands the result back to the list, as Android does. */
	private Activity editServer(Activity list, Intent edit, String name, String url, boolean https, boolean asDefault) {
		Activity form = Screens.start(edit);
		((EditText) form.findViewById(R.id.idText)).setText(name);
		((EditText) form.findViewById(R.id.passwardText)).setText(url);
		((CheckBox) form.findViewById(R.id.usehttps)).setChecked(https);
		((CheckBox) form.findViewById(R.id.checkboxKeepPassword)).setChecked(asDefault);
		form.findViewById(R.id.btn_done).performClick();
		// Only a form that accepted its input finishes; on a validation error no result reaches
		// the list, so the list stays as it was.
		if (form.isFinishing())
			shadowOf(list).receiveResult(edit, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		return form;
	}

	/** Long-presses a server row and taps a row of the action popup. */
	private void popupAction(Activity list, int position, int item) {
		// Calls the long-click listener directly with the drawn child; the short idle lets the
		// popup show.
		rows(list).getOnItemLongClickListener().onItemLongClick(rows(list), rows(list).getChildAt(position), position, 0);
		Screens.idle(10);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView actions = popup.getContentView().findViewById(R.id.hui_ServerListPopupList);
		View cell = actions.getAdapter().getView(item, null, actions);
		long t = SystemClock.uptimeMillis();
		// The action fires on a down and up touch pair at (1, 1) on a freshly built cell, not on
		// an item click.
		cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private String dialogText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Fails early if no alert is showing, rather than reading text from a dismissed dialog.
		assertTrue(d.isShowing());
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	private void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Lets work that the button's handler posts to the main looper run before the test goes
		// on.
		Screens.idle(10);
	}

	@Test
	public void addServerWithItsDialogs() {
		Activity list = serverList(false);
		assertTrue(shadowOf(list).clickMenuItem(Menu.FIRST + 1)); // menu "Add Server"
		assertEquals(EditServerActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
		rows(list).performItemClick(null, 2, 0); // row "Add Server"
		Intent edit = Screens.nextStarted();
		assertEquals(EditServerActivity.class.getName(), edit.getComponent().getClassName());
		// The empty name is checked first; the empty URL is checked only after the name is filled
		// in.
		Activity form = editServer(list, edit, "", "127.0.0.1/pacs", false, false);
		assertEquals("Server name is required.", dialogText());
		press(DialogInterface.BUTTON_POSITIVE);
		((EditText) form.findViewById(R.id.idText)).setText("Main");
		((EditText) form.findViewById(R.id.passwardText)).setText("");
		form.findViewById(R.id.btn_done).performClick();
		assertEquals("Server URL is required.", dialogText());
		// The rejected form stays open, so the same intent is used again for the valid entry.
		assertFalse(form.isFinishing());

		editServer(list, edit, "Main", "127.0.0.1:8080/pacs", true, true);
		// The new server takes row 0, ahead of the three rows the list shows without stored
		// servers (row 2 of these was "Add Server").
		assertEquals(4, rows(list).getAdapter().getCount());
		assertEquals("Main", row(list, 0, android.R.id.text1));
		assertEquals("Default", row(list, 0, android.R.id.text2));
		assertEquals("https://127.0.0.1:8080/pacs", prefs().getString("serverurl", null));
		// https on a URL without a scheme whose host merely contains "http"
		Activity web = editServer(list, edit, "Web", "myhttphost/pacs", true, false);
		// A scheme is still added although the text contains "http", so only a real scheme counts.
		assertEquals("https://myhttphost/pacs", shadowOf(web).getResultIntent().getStringExtra("URL"));
	}

	@Test
	public void editServerAndItsDefault() {
		store("Old", "https://127.0.0.1/pacs", true);
		Activity list = serverList(true);
		popupAction(list, 0, 0); // Edit
		Intent edit = Screens.nextStarted();
		assertTrue(edit.getBooleanExtra("EditMode", false));
		// Opens the form only to check that it is filled from the stored entry; finishing it sends
		// no result, and the same intent is edited again below.
		Activity form = Screens.start(edit);
		assertEquals("Old", ((EditText) form.findViewById(R.id.idText)).getText().toString());
		assertTrue(((CheckBox) form.findViewById(R.id.usehttps)).isChecked());
		assertTrue(((CheckBox) form.findViewById(R.id.checkboxKeepPassword)).isChecked());
		form.finish();

		// https off switches the scheme; the default follows the edited entry
		editServer(list, edit, "New", "https://127.0.0.1/pacs", false, true);
		// Still four rows: the edit replaced the entry instead of adding one.
		assertEquals(4, rows(list).getAdapter().getCount());
		assertEquals("New", row(list, 0, android.R.id.text1));
		assertEquals("Default", row(list, 0, android.R.id.text2));
		assertEquals("http://127.0.0.1/pacs", ((ServerInfo) rows(list).getAdapter().getItem(0)).getURL());
		assertEquals("http://127.0.0.1/pacs", prefs().getString("serverurl", null));

		// renamed with Default unchecked, it is no longer the default
		popupAction(list, 0, 0);
		editServer(list, Screens.nextStarted(), "Renamed", "http://127.0.0.1/pacs", false, false);
		// Unchecking Default removes the preference entirely, so it reads as null and not as an
		// empty string.
		assertNull(prefs().getString("servername", null));
	}

	@Test
	public void deleteServerClearsDefault() {
		store("Kept", "http://127.0.0.1/b", false);
		store("Gone", "http://127.0.0.1/a", true);
		Activity list = serverList(false);
		// The stored default makes the list ask for its login right away; it is taken off here so
		// later checks do not see it.
		Screens.nextStarted(); // the default server's login
		// Row 1 is "Gone", inserted second; "Kept" moves up to row 0 after the deletion.
		popupAction(list, 1, 1); // Delete
		assertEquals("This server will be deleted.", dialogText());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(4, rows(list).getAdapter().getCount());
		assertEquals("Kept", row(list, 0, android.R.id.text1));
		assertNull(prefs().getString("servername", null));
		Screens.idle(10);
		// Checks the rows as drawn after the idle, so a reused row view must also have lost the
		// "Default" label.
		for (int i = 0; i < rows(list).getChildCount(); i++) // as drawn: "My Folder" now reuses the default's row
			assertEquals("", ((TextView) rows(list).getChildAt(i).findViewById(android.R.id.text2)).getText().toString());
	}

	@Test
	public void defaultServerOpensItsLogin() {
		store("Other", "http://127.0.0.1/x", false);
		store("Home", LoginFlow.url(pacs), true);
		serverList(true);
		Intent login = Screens.nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("Home", login.getStringExtra("servername"));
		assertEquals(LoginFlow.url(pacs), login.getStringExtra("serverurl"));
		// The default for the extra is true, so this passes only if the list sent false for the
		// tablet.
		assertFalse(login.getBooleanExtra("isPhone", true));
	}

	private void logsIn(boolean tablet, Class<?> main) {
		LoginActivity login = LoginFlow.open(tablet, pacs);
		// Null here because a rejected login starts no main screen.
		assertNull(LoginFlow.submit(login, "admin", "wrong"));
		assertEquals("Invalid user ID or password.", LoginFlow.message());
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// The same login screen is used again after the error dialog was closed.
		Intent in = LoginFlow.submit(login, "admin", "secret");
		assertEquals(main.getName(), in.getComponent().getClassName());
		assertEquals(LoginFlow.SERVER_NAME, in.getStringExtra("servername"));
		CorePACSManager m = CorePACSManager.getInstance();
		assertEquals("admin", m.getUserId());
		assertNotNull(m.getSessionKey());
		assertTrue(m.getServerStoredInfo().searchFilterList.size() > 0);
		assertNotNull(m.getUserProfile());
		// A successful login clears the password field.
		assertEquals("", ((EditText) login.findViewById(R.id.passEdit)).getText().toString());
	}

	@Test
	public void phoneLogin() {
		logsIn(false, WorklistTabbarActivity.class);
	}

	@Test
	public void tabletLogin() {
		logsIn(true, FlipsideActivity.class);
	}

	@Test
	public void forcedLogin() {
		// The first login keeps its session open, so a second login with the same ID is asked to
		// end it.
		LoginFlow.login(false, pacs, "doctor", "password123");
		LoginActivity again = LoginFlow.open(false, pacs);
		assertNull(LoginFlow.submit(again, "doctor", "password123"));
		assertEquals("This ID is already logged in elsewhere. Log in here and end the other session?", LoginFlow.message());
		press(DialogInterface.BUTTON_NEGATIVE); // OK: log in with force=y
		Intent[] main = new Intent[1];
		// The forced login runs on a worker thread, so the test polls for the next screen; the
		// array carries the intent out of the lambda.
		Screens.waitFor(() -> (main[0] = Screens.nextStarted()) != null, 20000);
		assertEquals(WorklistTabbarActivity.class.getName(), main[0].getComponent().getClassName());
	}

	@Test
	public void rememberId() {
		LoginActivity login = LoginFlow.open(true, pacs);
		((EditText) login.findViewById(R.id.idEdit)).setText("doctor");
		login.findViewById(R.id.checkBox).performClick();
		assertEquals(R.drawable.login_checkbox_normal,
				shadowOf(login.findViewById(R.id.checkBox).getBackground()).getCreatedFromResId());
		// Submitting with the box changed stores the ID for the next login screen.
		assertTrue(LoginFlow.submit(login, "doctor", "password123") != null);

		LoginActivity next = LoginFlow.open(true, pacs);
		assertEquals("doctor", ((EditText) next.findViewById(R.id.idEdit)).getText().toString());
		next.findViewById(R.id.checkBox).performClick(); // forget it
		// A third login screen shows an empty ID, so unchecking the box on the second one erased
		// the stored ID.
		assertEquals("", ((EditText) LoginFlow.open(true, pacs).findViewById(R.id.idEdit)).getText().toString());
	}

	@Test
	public void legalNotice() {
		// Opened under a Korean locale, where the about button is visible.
		LoginActivity login = LoginFlow.open(false, pacs, "ko-rKR");
		View about = login.findViewById(R.id.about);
		assertEquals(View.VISIBLE, about.getVisibility());
		about.performClick();
		Intent in = Screens.nextStarted();
		assertEquals(LegalActivity.class.getName(), in.getComponent().getClassName());
		Activity legal = Screens.start(in);
		assertEquals(LoginFlow.SERVER_NAME, ((TextView) legal.findViewById(R.id.titleTextView)).getText().toString());
		legal.findViewById(R.id.close).performClick();
		assertTrue(legal.isFinishing());
	}
}
