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
import android.widget.TextView;

import com.telrevia.core.SimpleCrypto;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pacs.PacsServer;

/** J38-J39: mobilepacsviewer opened by a shared igxp link or by another app's interface call. */
@RunWith(RobolectricTestRunner.class)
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
	}
}
