package com.telrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.telrevia.core.CorePACSManager;
import com.telrevia.view.HelpView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import pacs.PacsServer;

/**
 * Settings, help, logout and exit, and auto-logout on phone and tablet, against the PACS
 * stand-in. The auto-logout manager is instrumented so that its idle clock is the test's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.telrevia.network.PACSClientAutoLogoutManager")
public class SettingsHelpLogoutTest {

	/**
	 * One minute in milliseconds; the idle times below are whole minutes, e.g. 11 * MIN = 660000.
	 */
	private static final long MIN = 60000;
	private static final String PAGE = "file:///android_asset/index_t.html";
	private PacsServer pacs;

	@Before
	public void up() {
		pacs = PacsServer.start(0, null);
	}

	@After
	public void down() {
		pacs.stop();
	}

	/** Logs in and builds the main screen (phone WorklistTabbarActivity, tablet FlipsideActivity). */
	@SuppressWarnings("unchecked")
	private ActivityController<Activity> main(boolean tablet, boolean interfaceCall) {
		// Only tabletAutoLogout passes true, and there Help's timeout leads back to the main
		// screen with "FinishSelf".
		Intent in = LoginFlow.login(tablet, pacs, "doctor", "password123").putExtra("isInterfaceCall", interfaceCall);
		Class<?> type = tablet ? FlipsideActivity.class : WorklistTabbarActivity.class;
		// setup() takes the screen through create, start and resume, so the idle clock starts
		// running from here.
		return Robolectric.buildActivity((Class<Activity>) type, in).setup();
	}

	/** True while the stand-in still holds the session (a logout under way is given its time). */
	private boolean live(String key) throws Exception {
		// Real time, not looper time: a logout sent from an app worker thread gets 300 ms to reach
		// the server before the session is looked up.
		Thread.sleep(300);
		try (InputStream in = new URL(LoginFlow.url(pacs) + "/getserverstoredinformation?session_key=" + key).openStream()) {
			// Any reply without error code 0 counts as a dead session.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<error_code>0</error_code>");
		}
	}

	/** Opens the menu's Settings item on the main screen; returns its intent (the screen is built with it). */
	private static Intent openSettings(Activity main) {
		// Settings is the menu item at index 2, so reordering the menu breaks every test that
		// opens Settings.
		shadowOf(main).clickMenuItem(2);
		return Screens.nextStarted();
	}

	private static View row(ListView list, int pos) {
		// setSelection scrolls the row into view before its child view is looked up.
		list.setSelection(pos);
		Screens.idle(50);
		// getChildAt counts only visible children: position 11 with first visible 5 is child 6.
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	private static void check(ListView list, int pos) {
		row(list, pos).findViewById(R.id.checkBox).performClick();
	}

	/** Picks an auto-logout time (0: 10, 1: 30, 2: 60 min) in the settings row's dialog. */
	private static void autoLogoutTime(ListView list, int which) {
		// Row 3 is the auto-logout time row; a click on it opens the time dialog.
		list.performItemClick(row(list, 3), 3, 3);
		ListView times = ShadowAlertDialog.getLatestAlertDialog().getListView();
		times.performItemClick(times.getChildAt(which), which, which);
		// The pick is confirmed with the positive button.
		button(AlertDialog.BUTTON_POSITIVE);
	}

	private static void button(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// The clock runs on by 10 ms so that work the click posted gets to run.
		Screens.idle(10);
	}

	private static void back(Activity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Waits for the app's worker threads while the main looper's clock runs on (the app posts with delays). */
	private static void until(BooleanSupplier done) {
		// Each poll moves the main looper on by 50 ms, so delayed posts fire while worker threads
		// are awaited; the wait gives up after 10000.
		Screens.waitFor(() -> {
			Screens.idle(50);
			return done.getAsBoolean();
		}, 10000);
	}

	/** The next screen the app asks for, once its worker thread has asked. */
	private static Intent started() {
		// A one-element array because the lambda cannot assign a local variable.
		Intent[] next = new Intent[1];
		until(() -> (next[0] = Screens.nextStarted()) != null);
		return next[0];
	}

	/** The app in the background for the given time, then in front again. */
	private static void away(ActivityController<?> c, long millis) {
		// The absence is counted while the screen is paused; the timeout shows up after resume.
		c.pause();
		Screens.idle(millis);
		c.resume();
	}

	/** Waits for the timeout dialog. */
	private static void timedOut() {
		// Another dialog can be the latest one, so both its showing state and its timeout text are
		// checked.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "Your session has timed out.".equals(LoginFlow.message()));
	}

	@Test
	public void phoneSettings() throws Exception {
		ActivityController<Activity> main = main(false, false);
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class, openSettings(main.get())).setup();
		ListView list = c.get().findViewById(R.id.list);
		assertEquals(13, list.getCount());
		// Each click flips that row's checkbox; rows 2 and 11 are read back below.
		check(list, 2);
		check(list, 8);
		check(list, 11);
		check(list, 12);
		// Index 2 is 60 minutes, which is what keeps the session through the 11-minute absence
		// below.
		autoLogoutTime(list, 2);
		View bar = row(list, 9).findViewById(R.id.seekBar2);
		long t = SystemClock.uptimeMillis();
		float w = bar.getWidth(), y = bar.getHeight() / 2f;
		// The drag ends at half the bar's width, read back below as an auto-delete value of 0.5
		// within 0.05.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.8f + 4, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, w * 0.5f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, w * 0.5f, y, 0));
		CorePACSManager m = CorePACSManager.getInstance();
		assertFalse(m.useDefaultSearchFilter());
		assertFalse(m.useAutoDelete());
		assertFalse(m.use3GDownload());
		assertEquals(0.5f, m.getAutoDeleteValue(), 0.05f);
		// a row built again as it scrolls back shows its new state
		assertFalse(((CheckBox) list.getAdapter().getView(2, null, list).findViewById(R.id.checkBox)).isChecked());
		assertTrue(((CheckBox) list.getAdapter().getView(11, null, list).findViewById(R.id.checkBox)).isChecked());
		// 60 minutes: eleven minutes away keeps the session
		String key = m.getSessionKey();
		// 11 minutes ends the session at the default time (see phoneAutoLogout) but not at 60.
		away(c, 11 * MIN);
		assertTrue(live(key));
		// raw download applies from the next start
		Screens.launch();
		assertTrue(CorePACSManager.getInstance().useRawDownload);
	}

	@Test
	public void tabletSettings() throws Exception {
		ActivityController<Activity> main = main(true, false);
		Intent in = openSettings(main.get());
		SettingActivity s = (SettingActivity) Screens.start(in);
		ListView list = s.findViewById(R.id.list);
		// The tablet list has 15 rows, the phone list 13.
		assertEquals(15, list.getCount());
		check(list, 5);
		check(list, 13);
		s.finish();
		// The result is handed to the main screen by hand; only then does it read the changed
		// settings and hide the compare button.
		shadowOf(main.get()).receiveResult(in, Activity.RESULT_CANCELED, null);
		assertFalse(CorePACSManager.getInstance().useCompare());
		assertEquals(View.GONE, main.get().findViewById(R.id.comparebtn).getVisibility());
		// The viewer test writes this same key before a study is opened.
		assertTrue(s.getSharedPreferences("defaultserver", 0).getBoolean("useRawDownload", false));
	}

	@Test
	public void tabletHelp() {
		FlipsideActivity main = (FlipsideActivity) main(true, false).get();
		main.findViewById(R.id.serverWorkListView).findViewById(R.id.helpBtn).performClick();
		Intent in = Screens.nextStarted();
		HelpActivity help = (HelpActivity) Screens.start(in);
		assertEquals(View.VISIBLE, help.findViewById(R.id.titlebar).getVisibility());
		assertEquals(View.GONE, help.findViewById(R.id.myFolderTitlebar).getVisibility());
		WebView web = help.findViewById(R.id.webView);
		assertEquals(PAGE, web.getUrl());
		// a link opens in the view (the web engine keeps the history); back walks it, then closes
		shadowOf(web).pushEntryToHistory(PAGE);
		// True means the client loaded the link in this view itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PAGE + "#viewer"));
		assertEquals(PAGE + "#viewer", web.getUrl());
		shadowOf(web).pushEntryToHistory(PAGE + "#viewer");
		back(help);
		// The first back goes back a page instead of closing Help.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(help.isFinishing());
		back(help);
		assertTrue(help.isFinishing());
		// the toggle switches the main screen to My Folder
		main.findViewById(R.id.serverWorkListView).findViewById(R.id.helpBtn).performClick();
		in = Screens.nextStarted();
		help = (HelpActivity) Screens.start(in);
		help.findViewById(R.id.serverToggleBtn).performClick();
		// Help's result is passed to the main screen by hand.
		shadowOf(main).receiveResult(in, shadowOf(help).getResultCode(), shadowOf(help).getResultIntent());
		assertTrue(CorePACSManager.getInstance().getIsMyFolder());
		// Help built again from the same intent now shows the My Folder title bar.
		help = (HelpActivity) Screens.start(in);
		assertEquals(View.VISIBLE, help.findViewById(R.id.myFolderTitlebar).getVisibility());
	}

	@Test
	public void phoneHelp() {
		Activity main = main(false, false).get();
		main.findViewById(R.id.helpBtn111).performClick();
		HelpView help = main.findViewById(R.id.helpView);
		assertEquals(View.VISIBLE, help.getVisibility());
		assertEquals(PAGE, help.webview.getUrl());
		shadowOf(help.webview).pushEntryToHistory(PAGE);
		assertTrue(shadowOf(help.webview).getWebViewClient().shouldOverrideUrlLoading(help.webview, PAGE + "#myfolder"));
		shadowOf(help.webview).pushEntryToHistory(PAGE + "#myfolder");
		// On a phone Help is a view inside the main screen, so back goes through the main screen.
		main.onBackPressed();
		assertEquals(1, shadowOf(help.webview).getGoBackInvocations());
		assertEquals(View.VISIBLE, help.getVisibility());
		main.onBackPressed();
		assertEquals(View.INVISIBLE, help.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.worklistViewFlipper).getVisibility());
	}

	@Test
	public void phoneLogoutAndExit() throws Exception {
		LoginActivity login = LoginFlow.open(false, pacs);
		Activity main = Screens.start(LoginFlow.submit(login, "doctor", "password123"));
		String key = CorePACSManager.getInstance().getSessionKey();
		// back on the search screen asks to log out and goes back to the login screen
		main.onBackPressed();
		button(AlertDialog.BUTTON_POSITIVE);
		// Logout ends on a worker thread, so the main screen closes later.
		until(main::isFinishing);
		assertFalse(live(key));
		// Logout returns to the login screen, which stays open.
		assertFalse(login.isFinishing());
		// exit logs out and closes every screen
		main = Screens.start(LoginFlow.submit(login, "doctor", "password123"));
		key = CorePACSManager.getInstance().getSessionKey();
		main.findViewById(R.id.exitBtn111).performClick();
		button(AlertDialog.BUTTON_POSITIVE);
		// Exit closes the login screen too, after the worker thread is done.
		until(login::isFinishing);
		assertTrue(main.isFinishing());
		assertFalse(live(key));
	}

	@Test
	public void tabletLogoutAndExit() throws Exception {
		LoginActivity login = LoginFlow.open(true, pacs);
		Activity main = Screens.start(LoginFlow.submit(login, "doctor", "password123"));
		String key = CorePACSManager.getInstance().getSessionKey();
		main.onBackPressed();
		button(AlertDialog.BUTTON_POSITIVE);
		until(main::isFinishing);
		assertFalse(live(key));
		assertFalse(login.isFinishing());
		// exit, here from Help's title bar, logs out and closes every screen
		main = Screens.start(LoginFlow.submit(login, "doctor", "password123"));
		key = CorePACSManager.getInstance().getSessionKey();
		main.findViewById(R.id.serverWorkListView).findViewById(R.id.helpBtn).performClick();
		Activity help = Screens.start(Screens.nextStarted());
		help.findViewById(R.id.exitBtn).performClick();
		button(AlertDialog.BUTTON_POSITIVE);
		until(login::isFinishing);
		assertTrue(main.isFinishing());
		assertTrue(help.isFinishing());
		assertFalse(live(key));
	}

	@Test
	public void phoneAutoLogout() throws Exception {
		ActivityController<Activity> main = main(false, false);
		String key = CorePACSManager.getInstance().getSessionKey();
		// 9 minutes away is under the default time and keeps the session; 11 minutes is over it.
		away(main, 9 * MIN);
		assertTrue(live(key));
		away(main, 11 * MIN);
		timedOut();
		// The session is already gone on the server before the dialog is confirmed.
		assertFalse(live(key));
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void tabletAutoLogout() throws Exception {
		// main screen
		ActivityController<Activity> main = main(true, false);
		String key = CorePACSManager.getInstance().getSessionKey();
		away(main, 11 * MIN);
		timedOut();
		button(AlertDialog.BUTTON_POSITIVE);
		until(main.get()::isFinishing);
		assertFalse(live(key));
		// Settings: back to the login screen
		main = main(true, false);
		key = CorePACSManager.getInstance().getSessionKey();
		ActivityController<SettingActivity> s = Robolectric.buildActivity(SettingActivity.class, openSettings(main.get())).setup();
		away(s, 11 * MIN);
		timedOut();
		assertFalse(live(key));
		button(AlertDialog.BUTTON_POSITIVE);
		// The next screen is asked for from a worker thread, so it is waited for.
		Intent next = started();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// CLEAR_TOP drops the screens above the login screen.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Help in an interface call: back to the main screen, which closes
		main = main(true, true);
		main.get().findViewById(R.id.serverWorkListView).findViewById(R.id.helpBtn).performClick();
		ActivityController<HelpActivity> h = Robolectric.buildActivity(HelpActivity.class, Screens.nextStarted()).setup();
		away(h, 11 * MIN);
		timedOut();
		button(AlertDialog.BUTTON_POSITIVE);
		Intent back = started();
		assertEquals(FlipsideActivity.class.getName(), back.getComponent().getClassName());
		// The "FinishSelf" extra makes the main screen close once it receives this intent.
		assertTrue(back.getBooleanExtra("FinishSelf", false));
		main.newIntent(back);
		assertTrue(main.get().isFinishing());
	}
}
