package com.telrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telrevia.core.CorePACSManager;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.view.SearchFavoritesLevel2;
import com.telrevia.view.SearchFilterLevel2View;
import com.telrevia.view.StudyDetailsListView;
import com.telrevia.view.StudyListView;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import pacs.PacsServer;

/** The worklist on a phone: WorklistTabbarActivity after a login as "doctor" against the PACS stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.RealViewAnimator.class)
public class PhoneWorklistTest {

	/**
	 * A new server starts for each test and down() stops it, so no session or stored data carries
	 * from one test to the next.
	 */
	private PacsServer server;
	private Activity main;

	@Before
	public void up() {
		server = PacsServer.start(0, null);
	}

	@After
	public void down() {
		server.stop();
	}

	/** Logs in; the "use default search" setting as given. */
	private View open(boolean defaultSearch) {
		// This must be set before loginAndStart, because the worklist reads it when it opens.
		// commit() writes synchronously, so the value is already there when login starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("defaultserver", 0).edit()
				.putBoolean("usedefault", defaultSearch).commit();
		main = LoginFlow.loginAndStart(false, server, "doctor", "password123");
		return top();
	}

	private View top() {
		return ((ViewFlipper) main.findViewById(R.id.worklistViewFlipper)).getCurrentView();
	}

	/** Waits until a list screen of the given type is on top and returns its rows' keys. */
	private List<String> rows(Class<?> type) {
		// Search replies arrive on worker threads, so the list screen appears later. Waiting also
		// on !isFinishing stops a closing activity's views from being read.
		Screens.waitFor(() -> type.isInstance(top()) && !main.isFinishing(), 20000);
		Adapter a = ((ListView) top().findViewById(R.id.list)).getAdapter();
		List<String> keys = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) {
			Object o = a.getItem(i);
			// Study rows are keyed by study_key and series rows by desc. Any other item type fails
			// the cast.
			keys.add(o instanceof StudyInfo ? ((StudyInfo) o).study_key : ((SeriesInfo) o).desc);
		}
		return keys;
	}

	private static void click(ListView l, int pos) {
		// The row view comes fresh from the adapter, so rows work even when the ListView never
		// laid them out. The id passed equals the position.
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for an alert (not the progress spinner) and returns its text. */
	private static String alert() {
		// ProgressDialog is an AlertDialog too, so it is excluded. Otherwise the spinner would be
		// read as the alert.
		Screens.waitFor(() -> dialog() != null && dialog().isShowing() && !(dialog() instanceof android.app.ProgressDialog), 20000);
		return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** Presses the latest dialog's positive button (its handler runs on the main looper). */
	private static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling for 0 ms runs what the click posted without moving the clock on.
		Screens.idle(0);
	}

	private void search(View form) {
		form.findViewById(R.id.searchButton).performClick();
	}

	@Test
	public void searchFormFindsStudiesByEveryField() {
		View s = open(false);
		s.findViewById(R.id.search).performClick();
		// date preset "Custom" makes the from/to fields editable; the from picker sets 2024-01-01
		s.findViewById(R.id.studydate).performClick();
		// Row 5 of the date presets is "Custom". Its OK fills both dates with today, as the next
		// assert shows.
		click(dialog().getListView(), 5);
		ok();
		EditText from = s.findViewById(R.id.fromDateEditText);
		assertEquals(LocalDate.now().toString(), from.getText().toString());
		from.performClick();
		((DatePicker) dialog().findViewById(R.id.datePicker)).updateDate(2024, 0, 1);
		ok();
		assertEquals("2024-01-01", from.getText().toString());
		search(s);
		assertEquals(List.of("STK0004", "STK0005", "STK0003", "STK0002", "STK0001"), rows(StudyListView.class));
		// Back pops the list and leaves the same form view s on top, so its fields are reused
		// below.
		main.onBackPressed();
		// clear, then patient name and a modality picked in the dialog
		s.findViewById(R.id.clearButton).performClick();
		assertEquals("", from.getText().toString());
		((EditText) s.findViewById(R.id.pNameEditText)).setText("hong");
		s.findViewById(R.id.modalitybutton).performClick();
		click(dialog().getListView(), 3); // ALL, CR, CT, MR
		dialog().findViewById(R.id.ok).performClick();
		assertEquals("MR", ((EditText) s.findViewById(R.id.modalityEditText)).getText().toString());
		search(s);
		assertEquals(List.of("STK0002"), rows(StudyListView.class));
		main.onBackPressed();
		// body part and "Me" as referring physician (doctor refers STK0001, STK0003, STK0004)
		s.findViewById(R.id.clearButton).performClick();
		((EditText) s.findViewById(R.id.bodypartEditText)).setText("chest");
		// "Me" fills in the logged-in user, "doctor". Chest studies that doctor refers leave
		// STK0004 and STK0001, newest first.
		s.findViewById(R.id.meButton).performClick();
		search(s);
		assertEquals(List.of("STK0004", "STK0001"), rows(StudyListView.class));
	}

	@Test
	public void noMatchShowsTheServersNoStudyAndNoSeriesTexts() {
		View s = open(false);
		s.findViewById(R.id.search).performClick();
		((EditText) s.findViewById(R.id.pNameEditText)).setText("hong");
		s.findViewById(R.id.UnreadButton).performClick();
		search(s);
		assertEquals("No study found.", alert());
		// With no match the form stays on top; no empty list is pushed.
		assertEquals(s, top());
		ok();
		// a study with no series shows the server's message and stays on the list
		s.findViewById(R.id.clearButton).performClick();
		((EditText) s.findViewById(R.id.bodypartEditText)).setText("knee");
		search(s);
		assertEquals(List.of("STK0005"), rows(StudyListView.class));
		click((ListView) top().findViewById(R.id.list), 0);
		assertEquals("No series found.", alert());
		assertTrue(top() instanceof StudyListView);
	}

	@Test
	public void searchFilterAndItsSecondLevel() {
		View s = open(false);
		// Child 0 of viewSwitcher is the search filter list and child 1 is the favourites.
		ListView filters = (ListView) ((ViewFlipper) s.findViewById(R.id.viewSwitcher)).getChildAt(0);
		click(filters, 1); // Today, CT, MR, Unread
		assertEquals(List.of("STK0003", "STK0001", "STK0006"), rows(StudyListView.class));
		main.onBackPressed();
		// The row's own button opens the second level instead of running the filter.
		filters.getAdapter().getView(1, null, filters).findViewById(R.id.button).performClick();
		assertTrue(top() instanceof SearchFilterLevel2View);
		click((ListView) top().findViewById(R.id.list), 0); // Head, Chest
		assertEquals(List.of("STK0003"), rows(StudyListView.class));
	}

	@Test
	public void favouriteAndItsSecondLevel() {
		View s = open(false);
		s.findViewById(R.id.favorite).performClick();
		ListView favs = (ListView) ((ViewFlipper) s.findViewById(R.id.viewSwitcher)).getChildAt(1);
		click(favs, 0); // Teaching, Follow-up, Chest, Neuro
		assertEquals(List.of("STK0002", "STK0001"), rows(StudyListView.class));
		main.onBackPressed();
		favs.getAdapter().getView(2, null, favs).findViewById(R.id.button).performClick();
		assertTrue(top() instanceof SearchFavoritesLevel2);
		ListView subs = top().findViewById(R.id.list);
		click(subs, 0); // 2024, 2019
		assertEquals(List.of("STK0001"), rows(StudyListView.class));
		main.onBackPressed();
		// The second sub-entry matches nothing, so it ends in the no-study alert, not an empty
		// list.
		click(subs, 1);
		assertEquals("No study found.", alert());
	}

	@Test
	public void defaultSearchRunsWhenTheWorklistOpens() {
		open(true);
		// The clock runs on a second so the work the worklist posts when it opens can run. rows()
		// then waits for the reply.
		Screens.idle(1000);
		assertEquals(List.of("STK0004"), rows(StudyListView.class));
	}

	/** Opens the study in the given row of the study list on top; returns its series. */
	private List<String> openStudy(int row) {
		click((ListView) top().findViewById(R.id.list), row);
		return rows(StudyDetailsListView.class);
	}

	private void filter(View s, int pos) {
		click((ListView) ((ViewFlipper) s.findViewById(R.id.viewSwitcher)).getChildAt(0), pos);
	}

	@Test
	public void studyOpensItsSeries() {
		View s = open(false);
		filter(s, 1); // CT: STK0003, STK0001, STK0006
		// Waiting for the list first makes openStudy click a row of the study list, not the form.
		rows(StudyListView.class);
		// Row 1 of the CT filter is STK0001.
		assertEquals(List.of("AXIAL 5mm", "LUNG 5mm"), openStudy(1));
		assertEquals(View.VISIBLE, top().findViewById(R.id.reportView).getVisibility());
		assertEquals("Dr. Kim", ((TextView) top().findViewById(R.id.creator)).getText().toString());
		main.onBackPressed();
		// the second time the series come from study.db
		assertEquals(List.of("AXIAL 5mm", "LUNG 5mm"), openStudy(1));
	}

	@Test
	public void reportTextScreenAndEmail() {
		View s = open(false);
		filter(s, 1);
		rows(StudyListView.class);
		openStudy(1); // STK0001, text/plain report with a transcribed message and an addendum
		// STK0001 has two reports; the second one's conclusion is checked.
		assertEquals(2, CorePACSManager.getInstance().reportList.size());
		assertEquals("No interval change.", CorePACSManager.getInstance().reportList.get(1).conclusion);
		top().findViewById(R.id.reportView).performClick();
		Intent in = Screens.nextStarted();
		assertEquals(ReportAvtivity.class.getName(), in.getComponent().getClassName());
		// Robolectric only records the start request, so the report screen is started here.
		Activity report = Screens.start(in);
		assertEquals("HONG^GILDONG", ((TextView) report.findViewById(R.id.studyData)).getText().toString());
		assertEquals("No acute cardiopulmonary abnormality.", ((TextView) report.findViewById(R.id.conclusion)).getText().toString());
		TextView transcribed = report.findViewById(R.id.temp);
		assertEquals(View.VISIBLE, transcribed.getVisibility());
		assertTrue(transcribed.getText().toString().startsWith("Dictated by Dr. Kim"));
		// e-mail the report text
		report.findViewById(R.id.mail).performClick();
		ok();
		// The mail intent arrives wrapped in a chooser, with the ACTION_SEND intent in
		// EXTRA_INTENT.
		Intent chooser = shadowOf(report).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Reading\n\nBoth lungs are clear."));
	}

	@Test
	public void reportPdfAndItsErrors() {
		View s = open(false);
		s.findViewById(R.id.search).performClick();
		search(s); // all six studies, newest first: 4, 5, 3, 2, 1, 6
		rows(StudyListView.class);
		openStudy(3); // STK0002: xml report with PDF, read
		top().findViewById(R.id.reportView).performClick();
		// The PDF is fetched on a worker thread. Each poll takes one started intent, and the loop
		// ends only when a PDF view intent points at a non-empty file.
		Screens.waitFor(() -> {
			Intent in = Screens.nextStarted();
			return in != null && "application/pdf".equals(in.getType()) && new File(in.getData().getPath()).length() > 0;
		}, 20000);
		main.onBackPressed();
		openStudy(2); // STK0003: exam status 230
		top().findViewById(R.id.reportView).performClick();
		assertEquals("The report is not final yet.", alert());
		ok();
		main.onBackPressed();
		openStudy(5); // STK0006: no PDF
		top().findViewById(R.id.reportView).performClick();
		assertEquals("No PDF report is available for this study.", alert());
		ok();
		// The same study now gets the "not enabled" message instead of "no PDF", so the server
		// setting takes precedence over a missing PDF.
		CorePACSManager.getInstance().getServerStoredInfo().use_cpase_pdf = false; // a server without PDF reports
		top().findViewById(R.id.reportView).performClick();
		assertEquals("PDF reports are not enabled on this server.", alert());
	}

	@Test
	public void shareStudyAndSeriesLinkBySms() {
		View s = open(false);
		filter(s, 1);
		rows(StudyListView.class);
		ListView studies = top().findViewById(R.id.list);
		assertTrue(studies.getOnItemLongClickListener().onItemLongClick(studies, null, 1, 1)); // consumed: the row does not open as well
		// OK confirms the share dialog; only then is the SMS intent started.
		ok();
		Intent sms = Screens.nextStarted();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").contains("HONG^GILDONG / P0001\n\nigxp://link.example?serverurl="));
		openStudy(1);
		ListView series = top().findViewById(R.id.list);
		assertTrue(series.getOnItemLongClickListener().onItemLongClick(series, null, 0, 0));
		ok();
		assertTrue(Screens.nextStarted().getStringExtra("sms_body").contains("&series_key="));
		// a device without SMS: OK on "cannot send" closes the message and sends nothing more
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		series.getOnItemLongClickListener().onItemLongClick(series, null, 1, 1);
		ok();
		assertEquals("This device cannot send SMS.", alert());
		ok();
		// No further dialog follows the "cannot send" one.
		assertTrue(!dialog().isShowing());
	}
}
