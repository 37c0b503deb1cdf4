/*
 * Robolectric tests for My Folder, which stores downloaded studies on the device. Before each
 * test, a PacsServer starts, the device's active network is set to mobile data, and the download
 * manager singleton is created again. Helpers log in and run the CT filter, put a list into
 * download mode, and wait on the manager's isDownloading flag. The offline tests must call
 * ctStudies before myFolderOffline, because myFolderOffline stops the server and relaunches the
 * app to the server list. Database checks read the raw SQLite files to prove that no field is
 * stored as plain text.
 */
package com.telrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telrevia.data.ImageInfo;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.database.MyFolder_DBImage;
import com.telrevia.database.MyFolder_DBSeries;
import com.telrevia.database.MyFolder_DBStudy;
import com.telrevia.core.CorePACSImageView;
import com.telrevia.network.PACSClientMyFolderDownloadManager;
import com.telrevia.network.PACSClientMyFolderDownloader;
import com.telrevia.view.PassCodeView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import pacs.PacsServer;

/** My Folder: encrypted local studies, passcode, download, offline browse, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealViewAnimator.class)
public class MyFolderTest {

	/**
	 * Set to null by myFolderOffline after it stops the server, so that down() does not stop it a
	 * second time.
	 */
	private PacsServer pacs;
	/**
	 * Assigned by ctStudies, which returns only a view; the networkChange test reads this field to
	 * get the activity it sends broadcasts from.
	 */
	private Activity main;

	@Before
	public void up() {
		pacs = PacsServer.start(0, null);
		network(ConnectivityManager.TYPE_MOBILE); // the setting "use3g" (on) allows downloads over it
		PACSClientMyFolderDownloadManager.CreateInstance(); // as in a newly started app process
	}

	@After
	public void down() {
		// Null once a test has gone offline through myFolderOffline.
		if (pacs != null)
			pacs.stop();
	}

	/** The device's active network: a ConnectivityManager type, or -1 for none. */
	private static void network(int type) {
		// Robolectric's shadow decides what the app sees as the active network. A type below zero
		// sets it to null, which means no network, so network(-1) takes the device offline; any
		// other type installs a connected NetworkInfo of that type.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static void waitDownloads() {
		// Polls the manager's shared flag for up to 60 seconds. Callers invoke this only after a
		// download click, so the flag belongs to the batch just started.
		Screens.waitFor(() -> !PACSClientMyFolderDownloadManager.getInstance().isDownloading, 60000);
	}

	/** Download mode, select all, download (the phone's study list view, or the tablet's screen). */
	private static void downloadAll(View v) {
		// The tablet screen has downloadModeBtn and the phone's list view has downloadmode, so a
		// null lookup of the first ID picks the second. The three clicks must come in this order:
		// select-all and download work only inside download mode.
		v.findViewById(v.findViewById(R.id.downloadModeBtn) == null ? R.id.downloadmode : R.id.downloadModeBtn).performClick();
		v.findViewById(R.id.selectAllBtn).performClick();
		v.findViewById(R.id.downloadBtn).performClick();
	}

	/** Logs in and runs the search filter "CT" (3 studies); returns the phone's study list view or the tablet's screen. */
	private View ctStudies(boolean tablet) {
		// The chained assignment also stores the activity in main.
		Activity a = main = LoginFlow.loginAndStart(tablet, pacs, "doctor", "password123");
		if (tablet) {
			// On the tablet, the first child of viewSwitcher1 is the filter list; position 1 is
			// the filter this method's comment calls CT.
			ListView filters = (ListView) ((ViewFlipper) a.findViewById(R.id.viewSwitcher1)).getChildAt(0);
			filters.performItemClick(filters.getChildAt(1), 1, 0);
			ListView studies = a.findViewById(R.id.studyListView);
			// Three rows are what that filter returns.
			Screens.waitFor(() -> studies.getChildCount() == 3, 10000);
			return a.getWindow().getDecorView();
		}
		ViewFlipper f = a.findViewById(R.id.worklistViewFlipper);
		Screens.idle(1000); // the default search (Today: LEE^MINHO, CR) starts a second after the screen opens
		// Two flipper children means a result list has been pushed over the search screen.
		Screens.waitFor(() -> f.getChildCount() == 2, 10000);
		// The phone first downloads everything the default search found, so LEE^MINHO's CR study
		// is also in My Folder; browseOffline later opens it as an 8-bit image.
		downloadAll(f.getCurrentView());
		waitDownloads();
		// Backs out to the search screen so the CT filter can be chosen.
		f.getCurrentView().findViewById(R.id.backButton).performClick();
		a.findViewById(R.id.searchfilter).performClick();
		ListView filters = (ListView) ((ViewFlipper) a.findViewById(R.id.viewSwitcher)).getChildAt(0);
		filters.performItemClick(filters.getChildAt(1), 1, 0);
		Screens.waitFor(() -> f.getChildCount() == 2, 10000);
		return f.getCurrentView();
	}

	/** Stops the stand-in, starts the app again and opens My Folder from the server list with a new passcode. */
	private Activity myFolderOffline(boolean tablet) {
		// Stopping the server first makes every later step depend on local data alone.
		pacs.stop();
		pacs = null;
		Activity srv = serverList(tablet);
		ListView rows = srv.findViewById(R.id.list);
		// Picks the row third from the end. As the passcode test shows, a new passcode is entered
		// twice, so "12341234" sets "1234" and confirms it, and My Folder's worklist intent is
		// started.
		rows.performItemClick(null, rows.getAdapter().getCount() - 3, 0);
		type(srv.findViewById(R.id.passcode), "12341234");
		return Screens.start(Screens.nextStarted());
	}

	/**
	 * Scans only the attached children, that is the rows on screen, and matches by prefix on
	 * pName. If no row matches, it fails with the name as the message.
	 */
	private static View row(ListView list, String ptname) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.pName)).getText().toString().startsWith(ptname))
				return list.getChildAt(i);
		throw new AssertionError(ptname);
	}

	private static int rowIndex(ListView list, String ptname) {
		// Adds the first visible position to turn a child index into the adapter position that
		// performItemClick expects. Example: child 1 with the first visible position at 2 gives
		// position 3.
		return list.indexOfChild(row(list, ptname)) + list.getFirstVisiblePosition();
	}

	private static Activity serverList(boolean tablet) {
		Screens.device(tablet);
		Screens.launch();
		Screens.start(Screens.nextStarted());
		// Gives the first screen time to start its successor, which is then the server list.
		Screens.idle(3100);
		return Screens.start(Screens.nextStarted());
	}

	/** A My Folder row shows the study date and the folder size apart. */
	private static void dateAndSizeApart(View row) {
		TextView date = row.findViewById(R.id.dttm), size = row.findViewById(R.id.downcnt);
		assertTrue(date.isShown() && size.isShown() && date.length() > 0 && size.length() > 0);
		// The date's right edge is its left plus its measured text width, and it must not pass the
		// size's left. Example: a date at x 10 whose text is 120 px wide ends at 130, so the size
		// must start at 130 or later.
		assertTrue(date.getLeft() + date.getPaint().measureText(date.getText().toString()) <= size.getLeft());
	}

	private static String dbText(String name) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// ISO-8859-1 maps each byte to exactly one char, so any ASCII text stored in the file
		// shows up unchanged as a substring.
		return new String(Files.readAllBytes(c.getDatabasePath(name).toPath()), StandardCharsets.ISO_8859_1);
	}

	/** Rows are encrypted at rest (no patient field in plain text) and read back whole, counts as integers. */
	@Test
	public void databaseRoundTrip() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// createInstance sets up the singletons that other tests later reach through getInstance.
		MyFolder_DBStudy st = MyFolder_DBStudy.createInstance(c);
		MyFolder_DBSeries se = MyFolder_DBSeries.createInstance(c);
		MyFolder_DBImage im = MyFolder_DBImage.createInstance(c);
		StudyInfo s = new StudyInfo();
		s.uid = "1.2.3.4.1.1"; s.ptname = "HONG^GILDONG"; s.ptid = "P0001"; s.accessno = "ACC0001";
		s.datetime = "2024-03-05 09:10:00"; s.modalities = "CT"; s.bodyparts = "CHEST"; s.desc = "CT CHEST";
		s.sex = "M"; s.age = "040Y"; s.study_key = "STK0001"; s.instcnt = 16; s.seriescnt = 2;
		assertTrue(st.insertStudy(s) > 0);
		// Changes the flag after the insert, so the read-back below also covers updateStudyInfo.
		s.hasStudyComments = true;
		assertTrue(st.updateStudyInfo(s));
		SeriesInfo r = new SeriesInfo();
		r.uid = "1.2.3.4.1.1.1"; r.modality = "CT"; r.desc = "AXIAL"; r.series_key = "SRK0101"; r.instcnt = 8;
		se.insertSeries(r, s.uid);
		assertTrue(se.updateSuccessCnt(r.uid, 8));
		ImageInfo i = new ImageInfo();
		i.uid = "1.2.3.4.1.1.1.1"; i.imageno = "1"; i.bitsallocated = 16; i.photometricinterpretation = "MONOCHROME2";
		im.insertImageInfo(i, r.uid, s.uid);

		// The three files are joined so that one contains() call searches them all.
		String all = dbText("myfolder_study.db") + dbText("MyFolder_DBSeries.db") + dbText("myFoler_Image.db");
		// The prefix 1.2.3.4.1 covers the study, series and image UIDs at once.
		for (String plain : new String[] { "HONG", "P0001", "ACC0001", "040Y", "STK0001", "1.2.3.4.1", "SRK0101", "MONOCHROME" })
			assertFalse(plain, all.contains(plain));

		// The search takes the plain patient name and ID, and the row comes back fully decoded.
		StudyInfo back = st.myFolderCursorToList(st.searchStudyList("HONG^GILDONG", "P0001", "CT", null, null, null)).get(0);
		assertEquals("HONG^GILDONG", back.ptname);
		assertEquals("040Y", back.age);
		assertTrue(back.hasStudyComments);
		SeriesInfo rb = se.myFolderCursorToList(se.selectSeriesByStudyUID(s.uid)).get(0);
		assertEquals("SRK0101", rb.series_key);
		assertEquals(8, se.getSuccessCnt(r.uid));
		ImageInfo ib = im.myFolderCursorToList(im.selectImageInfoSeriesUID(r.uid)).get(0);
		assertEquals(i.uid, ib.uid);
		assertEquals("MONOCHROME2", ib.photometricinterpretation);
	}

	/** Types on the keypad, whose twelve keys all lie inside the window. */
	private static void type(PassCodeView p, String digits) {
		// Digit d clicks ids[d - '0']. btn_back, at index 10, has its position checked but is
		// never pressed.
		int[] ids = { R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9, R.id.btn_back };
		// Lets the layout finish before the in-window checks.
		Screens.idle(100);
		for (int id : ids)
			assertTrue(p.getResources().getResourceEntryName(id), Screens.inWindow(p.findViewById(id)));
		for (char d : digits.toCharArray())
			p.findViewById(ids[d - '0']).performClick();
	}

	/** Set the passcode on first use, a wrong code says so, open My Folder with it, change it. */
	@Test
	public void passcode() {
		Activity a = serverList(false);
		ListView rows = a.findViewById(R.id.list);
		PassCodeView p = a.findViewById(R.id.passcode);
		TextView prompt = p.findViewById(R.id.title_txt);
		rows.performItemClick(null, 0, 0); // My Folder, no passcode yet
		assertEquals(a.getString(R.string.NEWPASSCODE), prompt.getText().toString());
		type(p, "1234");
		// A confirmation that differs from the first entry is rejected, and the prompt says so.
		type(p, "1235");
		assertEquals(a.getString(R.string.WRONGPASSCODE), prompt.getText().toString());
		type(p, "1234");
		Intent worklist = Screens.nextStarted();
		assertEquals(WorklistTabbarActivity.class.getName(), worklist.getComponent().getClassName());
		// The manager is now in My Folder mode.
		assertTrue(com.telrevia.core.CorePACSManager.getInstance().getIsMyFolder());

		rows.performItemClick(null, 1, 0); // Set My Passcode
		// Changing the passcode takes the old one, then the new one twice.
		type(p, "1234"); // old
		type(p, "9876");
		type(p, "9876");
		rows.performItemClick(null, 0, 0);
		assertEquals(a.getString(R.string.ENTERPASSCODE), prompt.getText().toString());
		type(p, "1234");
		assertEquals(a.getString(R.string.WRONGPASSCODE), prompt.getText().toString());
		// A wrong passcode starts no activity.
		assertEquals(null, Screens.nextStarted());
		type(p, "9876");
		assertEquals(WorklistTabbarActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
	}

	/** Tablet: download checked studies with progress, cancel one, then a series; download mode ends with the last. */
	@Test
	public void download() throws Exception {
		View a = ctStudies(true);
		ListView studies = a.findViewById(R.id.studyListView);
		a.findViewById(R.id.downloadModeBtn).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.myFolderButtonLinearLayout).getVisibility());
		a.findViewById(R.id.selectAllBtn).performClick();
		a.findViewById(R.id.downloadBtn).performClick();
		assertFalse(a.findViewById(R.id.downloadModeBtn).isEnabled());
		Screens.idle(100); // the rows are drawn again with their progress and cancel buttons
		row(studies, "LEE").findViewById(R.id.cancelbtn).performClick(); // still queued
		// The first row must show a progress count of at least one out of six, for example "3 /
		// 6".
		Screens.waitFor(() -> ((TextView) studies.getChildAt(0).findViewById(R.id.downcnt)).getText().toString().matches("[1-9]\\d* / 6"), 20000);
		waitDownloads();
		assertTrue(a.findViewById(R.id.downloadModeBtn).isEnabled());
		assertEquals(View.GONE, a.findViewById(R.id.myFolderButtonLinearLayout).getVisibility());
		MyFolder_DBStudy st = MyFolder_DBStudy.getInstance();
		assertTrue(st.hasStudy("1.2.3.4.1.1") && st.hasStudy("1.2.3.4.1.3"));
		// LEE's study was cancelled while still queued, so nothing of it was stored.
		assertFalse(st.hasStudy("1.2.3.4.1.6"));

		studies.performItemClick(row(studies, "LEE"), rowIndex(studies, "LEE"), 0);
		ListView series = a.findViewById(R.id.seriesListView);
		Screens.waitFor(() -> series.getChildCount() > 0, 10000);
		a.findViewById(R.id.downloadModeBtn).performClick();
		series.getChildAt(0).findViewById(R.id.checkbox).performClick();
		// Downloading just one series also adds its study row, which is checked next.
		a.findViewById(R.id.downloadBtn).performClick();
		waitDownloads();
		assertTrue(st.hasStudy("1.2.3.4.1.6"));
		assertTrue(MyFolder_DBSeries.getInstance().hasSeries("1.2.3.4.1.6.1"));
		// The files written by a network download are also checked for plain text.
		String db = dbText("myfolder_study.db") + dbText("MyFolder_DBSeries.db");
		for (String plain : new String[] { "HONG", "KIM^YUNA", "LEE^MINHO", "P0001", "P0003", "1.2.3.4.1" })
			assertFalse(plain, db.contains(plain));
	}

	/** Phone: in My Folder, searches by patient name, opens the study, its first series and the viewer. */
	private static int open(Activity a, String ptname, String uid) {
		ViewFlipper f = a.findViewById(R.id.worklistViewFlipper);
		// Backs out until only the search screen is left in the flipper.
		while (f.getChildCount() > 1)
			f.getCurrentView().findViewById(R.id.backButton).performClick();
		a.findViewById(R.id.workListBtn).performClick();
		((EditText) a.findViewById(R.id.pNameEditText)).setText(ptname);
		a.findViewById(R.id.searchButton).performClick();
		ListView studies = f.getCurrentView().findViewById(R.id.list);
		// If no result has this UID, n stays -1, getChildAt returns null and the test fails there.
		int n = -1;
		for (int i = 0; i < studies.getAdapter().getCount(); i++) {
			StudyInfo s = (StudyInfo) studies.getAdapter().getItem(i);
			assertEquals(ptname, s.ptname);
			if (s.uid.equals(uid))
				n = i;
		}
		Screens.idle(100);
		dateAndSizeApart(studies.getChildAt(n));
		studies.performItemClick(studies.getChildAt(n), n, 0);
		Screens.waitFor(() -> f.getChildCount() == 3, 5000);
		ListView series = f.getCurrentView().findViewById(R.id.list);
		Screens.idle(100);
		series.performItemClick(series.getChildAt(0), 0, 0);
		CorePACSImageView image = a.findViewById(R.id.pacsImgView);
		android.graphics.Bitmap before = image.MainImage;
		// Waits for a bitmap that differs from the one shown before the series opened.
		Screens.waitFor(() -> image.MainImage != null && image.MainImage != before, 10000);
		assertTrue(((TextView) a.findViewById(R.id.ptNameLbl)).getText().toString().startsWith(ptname));
		// The first image's bit depth: 16 for the CT chest and 8 for the CR.
		return com.telrevia.core.CorePACSManager.getInstance().getImageList().get(0).bitsallocated;
	}

	/** Phone, downloads over mobile data: find the downloaded studies offline, open their series and images (8-bit CR, 16-bit CT). */
	@Test
	public void browseOffline() throws Exception {
		downloadAll(ctStudies(false));
		waitDownloads();
		// Everything opened from here on comes from My Folder with the server down.
		Activity a = myFolderOffline(false);
		assertEquals(16, open(a, "HONG^GILDONG", "1.2.3.4.1.1"));
		assertEquals(8, open(a, "LEE^MINHO", "1.2.3.4.1.4"));
	}

	/** Tablet, stand-in stopped: delete a checked study, then a checked series of another. */
	@Test
	public void delete() throws Exception {
		downloadAll(ctStudies(true));
		waitDownloads();
		Activity a = myFolderOffline(true);
		ListView local = a.findViewById(R.id.studyListView);
		Screens.idle(100);
		// All three CT studies from the download are listed locally.
		assertEquals(3, local.getAdapter().getCount());
		dateAndSizeApart(local.getChildAt(0));
		a.findViewById(R.id.editModeBtn).performClick();
		row(local, "KIM").findViewById(R.id.checkbox).performClick();
		a.findViewById(R.id.deleteBtn).performClick();
		Screens.idle(100);
		assertEquals(2, local.getAdapter().getCount());
		MyFolder_DBStudy st = MyFolder_DBStudy.getInstance();
		assertFalse(st.hasStudy("1.2.3.4.1.3"));
		// Each study's images sit in a folder named by its UID under the My Folder root.
		java.io.File folder = new java.io.File(com.telrevia.core.CorePACSImageDownloadManager.getInstance().getMyFolderRootPath() + "1.2.3.4.1.3");
		Screens.waitFor(() -> !folder.exists(), 5000); // its image files go with it

		local.performItemClick(row(local, "HONG"), rowIndex(local, "HONG"), 0);
		ListView series = a.findViewById(R.id.seriesListView);
		Screens.waitFor(() -> series.getChildCount() == 2, 5000);
		series.getChildAt(0).findViewById(R.id.checkbox).performClick();
		a.findViewById(R.id.deleteBtn).performClick();
		Screens.idle(100);
		// HONG's study had two series; one remains.
		assertEquals(1, series.getAdapter().getCount());
		MyFolder_DBSeries se = MyFolder_DBSeries.getInstance();
		assertFalse(se.hasSeries("1.2.3.4.1.1.1"));
		assertTrue(se.hasSeries("1.2.3.4.1.1.2"));
		// The study's image count drops to that of the remaining series, 8.
		assertEquals(8, st.getInstCnt("1.2.3.4.1.1"));

		java.io.File hong = new java.io.File(folder.getParent(), "1.2.3.4.1.1"), lee = new java.io.File(folder.getParent(), "1.2.3.4.1.6");
		// Counts HONG's files before LEE's deletion, to prove that deletion leaves them alone.
		int kept = hong.list().length;
		local.performItemClick(row(local, "LEE"), rowIndex(local, "LEE"), 0); // its one series takes the study along
		// Waits until the series list shows LEE's series rather than HONG's.
		Screens.waitFor(() -> ((SeriesInfo) series.getAdapter().getItem(0)).uid.startsWith("1.2.3.4.1.6."), 5000);
		series.getChildAt(0).findViewById(R.id.checkbox).performClick();
		a.findViewById(R.id.deleteBtn).performClick();
		Screens.idle(100);
		assertFalse(st.hasStudy("1.2.3.4.1.6"));
		Screens.waitFor(() -> !lee.exists(), 5000);
		assertEquals(kept, hong.list().length); // no other study's files
	}

	/** Switches the device's network while a download runs; returns the dialog the app shows. */
	private static AlertDialog networkChange(Activity a, int type) {
		network(type);
		// Changing the shadow alone notifies nobody; the broadcast is what makes the app's
		// receiver react.
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Screens.idle(10);
		// Returns whatever dialog the app showed last, which may be null if it showed none.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Phone: mobile data during a download pauses it and asks (yes resumes); no network warns and cancels all. */
	@Test
	public void networkChange() throws Exception {
		// The test starts on Wi-Fi so that switching to mobile data is a change the app must
		// handle.
		network(ConnectivityManager.TYPE_WIFI);
		View list = ctStudies(false);
		Activity a = main;
		downloadAll(list);
		PACSClientMyFolderDownloadManager m = PACSClientMyFolderDownloadManager.getInstance();
		// Saved so that its state can be checked after the switch.
		PACSClientMyFolderDownloader head = m.getMyFolderDownloadQeueu().get(0);
		AlertDialog ask = networkChange(a, ConnectivityManager.TYPE_MOBILE);
		assertEquals(a.getString(R.string.use3g), LoginFlow.message());
		// The head of the queue is paused while the question is open.
		assertEquals(PACSClientMyFolderDownloader.STATE_STOPPED, head.getStateCodes());
		Thread.sleep(500); // the user reads the question
		// Answering yes resumes the queue, and all three studies are then stored.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitDownloads();
		MyFolder_DBStudy st = MyFolder_DBStudy.getInstance();
		assertTrue(st.hasStudy("1.2.3.4.1.1") && st.hasStudy("1.2.3.4.1.3") && st.hasStudy("1.2.3.4.1.6"));

		downloadAll(list); // on mobile data now
		assertTrue(m.isDownloading);
		// Losing every network shows a warning; confirming it should leave the queue empty and
		// download mode usable again.
		networkChange(a, -1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle(10);
		assertEquals(a.getString(R.string.CannotconnecttoWi_Fi), LoginFlow.message());
		assertEquals(0, m.getMyFolderDownloadQeueu().size());
		assertFalse(m.isDownloading);
		assertTrue(list.findViewById(R.id.downloadmode).isEnabled());
	}
}
