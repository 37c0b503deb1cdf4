package com.telrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telrevia.core.CorePACSManager;
import com.telrevia.core.SimpleCrypto;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import pacs.PacsServer;

/** mobilepacsviewer opened by a shared igxp link or by another app's interface call. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinksTest {

	private PacsServer server;
	private Activity entry;

	@After
	public void stop() {
		server.stop();
	}

	private String serve(boolean useTimestamp) {
		server = PacsServer.start(0, null, useTimestamp);
		return "http://127.0.0.1:" + server.port() + "/pacs";
	}

	private static String enc(String v) throws Exception {
		return SimpleCrypto.encrypt(mobilepacsviewer.SMS_LINK_KEY, v);
	}

	/** A study link as the worklist shares it. */
	private static String studyLink(String host, String base, String studyKey) throws Exception {
		return "igxp://" + host + "?serverurl=" + enc(base) + "&accno=" + enc("ACC" + studyKey.substring(3)) + "&type="
				+ enc("study") + "&study_key=" + enc(studyKey) + "&issms=" + enc("1");
	}

	/** A tapped link: Android picks the activity through the manifest's filters. */
	private static Intent tap(String link) {
		Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(in, 0);
		return in.setClassName(r.activityInfo.packageName, r.activityInfo.name);
	}

	/** Starts mobilepacsviewer; returns the screen it asks for, or null when it shows a dialog instead. */
	private Intent open(boolean tablet, Intent in) {
		Screens.device(tablet);
		if (in.getComponent() == null)
			in.setClassName(RuntimeEnvironment.getApplication(), mobilepacsviewer.class.getName());
		ShadowAlertDialog.reset();
		entry = Screens.start(in);
		Screens.waitFor(() -> {
			Screens.idle(40);
			return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
					|| ShadowAlertDialog.getLatestAlertDialog() != null;
		}, 20000);
		return Screens.nextStarted();
	}

	/** The error dialog's message, after pressing its OK. */
	private String okOnError() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle(10);
		return text;
	}

	/** Long-presses a worklist row, confirms the SMS and returns the link in the message. */
	private static String share(ListView list, int row) {
		ShadowAlertDialog.reset();
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		Screens.idle(10);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle(10);
		Matcher m = Pattern.compile("igxp://\\S+").matcher(Screens.nextStarted().getStringExtra("sms_body"));
		assertTrue(m.find());
		return m.group();
	}

	private static ListView rows(ListView list) {
		Screens.waitFor(() -> {
			Screens.idle(100);
			return list.getCount() > 0;
		}, 20000);
		return list;
	}

	/** On the phone, a study shared from the study list opens its series; a series shared there opens the viewer. */
	@Test
	public void phoneSharedLinksOpenSeriesThenViewer() throws Exception {
		serve(false);
		WorklistTabbarActivity phone = (WorklistTabbarActivity) LoginFlow.loginAndStart(false, server, "doctor", "password123");
		Screens.waitFor(() -> {
			Screens.idle(100);
			return phone.studyListView != null;
		}, 20000);
		String link = share(rows(phone.studyListView.findViewById(R.id.list)), 0);
		assertTrue(link.startsWith("igxp://link.example?"));
		WorklistTabbarActivity study = (WorklistTabbarActivity) Screens.start(open(false, tap(link)));
		assertEquals("STK0004", CorePACSManager.getInstance().getCurrentStudyInfo().study_key);
		link = share(rows(study.studyDetailsListView.findViewById(R.id.list)), 1);
		assertTrue(link.startsWith("igxp://mobileviewer.example?"));
		WorklistTabbarActivity viewer = (WorklistTabbarActivity) Screens.start(open(false, tap(link)));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.PACSImageTabView).getVisibility());
		assertEquals("SRK0402", CorePACSManager.getInstance().getSeriesInfo().series_key);
	}

	/** On the tablet, a series shared from the worklist opens the viewer. */
	@Test
	public void tabletSharedSeriesLinkOpensViewer() throws Exception {
		serve(false);
		Activity tablet = LoginFlow.loginAndStart(true, server, "doctor", "password123");
		rows(tablet.findViewById(R.id.studyListView)).performItemClick(null, 0, 0);
		String link = share(rows(tablet.findViewById(R.id.seriesListView)), 1);
		assertTrue(link.startsWith("igxp://share.example?"));
		Activity flip = Screens.start(open(true, tap(link)));
		assertEquals(FlipsideActivity.class, flip.getClass());
		assertEquals(View.VISIBLE, flip.findViewById(R.id.serverImageTabView2).getVisibility());
		assertEquals("SRK0402", CorePACSManager.getInstance().getSeriesInfo().series_key);
	}

	/** On the phone, a call with extras opens the screen that CallType names (s: lists and viewer), with capture. */
	@Test
	public void phoneCallWithExtrasOpensCallTypeScreen() throws Exception {
		String base = serve(false);
		Intent call = new Intent().putExtra("ServerUrl", base).putExtra("AccessionNo", "ACC0001").putExtra("CallType", "s")
				.putExtra("StudyStartDate", "2024-01-01").putExtra("StudyEndDate", "2024-12-31")
				.putExtra("UserID", "doctor").putExtra("UserPassword", "password123")
				.putExtra("UseCapture", true).putExtra("SocketAddress", "127.0.0.1:9");
		Activity phone = Screens.start(open(false, call));
		assertEquals(View.VISIBLE, phone.findViewById(R.id.PACSImageTabView).getVisibility());
		assertEquals(View.VISIBLE, phone.findViewById(R.id.captureBtn).getVisibility());
		assertEquals("STK0001", CorePACSManager.getInstance().getCurrentStudyInfo().study_key);
	}

	/** On the tablet, a call (link form) with CallType v opens the viewer; closing goes back to its return URL. */
	@Test
	public void tabletCallGoesBackToReturnUrl() throws Exception {
		String base = serve(false);
		String back = "caller://done";
		Activity tablet = Screens.start(open(true, tap("igxp://call.example?serverurl=" + enc(base) + "&PatientID=" + enc("P0001")
				+ "&type=" + enc("v") + "&returnurl=" + enc(back))));
		assertEquals(View.VISIBLE, tablet.findViewById(R.id.serverImageTabView2).getVisibility());
		assertEquals("STK0002", CorePACSManager.getInstance().getCurrentStudyInfo().study_key);
		tablet.onBackPressed();
		assertEquals(back, Screens.nextStarted().getDataString());
		assertTrue(tablet.isFinishing());
	}

	/** A link that comes to the open screen is read on its own, without the earlier link's values; a link may have no query. */
	@Test
	public void linkToTheOpenScreenAndLinkWithoutQuery() throws Exception {
		String base = serve(false);
		assertNull(open(false, tap(studyLink("link.example", base, "STK0099"))));
		((mobilepacsviewer) entry).onNewIntent(tap("igxp://link.example?serverurl=" + enc(base) + "&type=" + enc("study") + "&study_key=" + enc("STK0001")));
		Screens.waitFor(() -> {
			Screens.idle(40);
			return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
		}, 20000);
		assertEquals(WorklistTabbarActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
		assertEquals("STK0001", CorePACSManager.getInstance().getCurrentStudyInfo().study_key);
		// no query, so no server to ask: the error shows, and OK closes
		assertNull(open(false, tap("igxp://link.example")));
		okOnError();
		assertTrue(entry.isFinishing());
	}

	/** With EXTERNAL_INTERFACE_USE_TIMESTAMP a link needs a fresh dt (raw in the request, so a URL-safe form). */
	@Test
	public void timestampRuleHoldsWhenServerUsesIt() throws Exception {
		String link = studyLink("share.example", serve(true), "STK0001");
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		assertNull(open(false, tap(link)));
		assertEquals("A timestamp is required for this link.", okOnError());
		assertNull(open(false, tap(link + "&dt=" + enc(f.format(new Date(System.currentTimeMillis() - 3600000))))));
		assertEquals("The link has expired or its timestamp is invalid.", okOnError());
		Intent main = open(false, tap(link + "&dt=" + enc(f.format(new Date()))));
		assertEquals(WorklistTabbarActivity.class.getName(), main.getComponent().getClassName());
	}

	/** Bad password, no such study, a study without series: the message, then OK closes (to the return URL). */
	@Test
	public void errorShowsServerMessageAndOkGoesBack() throws Exception {
		String base = serve(false);
		Intent call = new Intent().putExtra("ServerUrl", base).putExtra("PatientID", "P0001")
				.putExtra("UserID", "doctor").putExtra("UserPassword", "wrong");
		assertNull(open(true, call));
		assertEquals("Invalid user ID or password.", okOnError());
		assertTrue(entry.isFinishing());
		String back = "caller://back";
		assertNull(open(false, tap(studyLink("link.example", base, "STK0099") + "&returnurl=" + enc(back))));
		assertEquals("No studies found.", okOnError());
		assertTrue(entry.isFinishing());
		assertEquals(back, Screens.nextStarted().getDataString());
		assertNull(open(false, call.putExtra("PatientID", "P0002").putExtra("UserPassword", "password123")));
		assertEquals("No series found.", okOnError());
	}
}
