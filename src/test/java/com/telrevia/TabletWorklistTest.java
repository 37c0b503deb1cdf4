/*
 * Robolectric tests of the tablet worklist: each test starts a PacsServer, logs in as doctor
 * through open, then drives the search form, search filters, favourites, the series list, the
 * report panel and sharing. Search results and dialogs come from background work, so the helpers
 * wait up to 20 s for list rows or an alert before reading them. Rows are compared as sorted keys,
 * so their order in the adapter does not matter. Popups and dialogs are found through the latest
 * PopupWindow and AlertDialog the shadows record, so each helper reads whatever opened most
 * recently.
 */
package com.telrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.view.ReportView;
import com.telrevia.view.WorkListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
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

/** The worklist on a tablet: FlipsideActivity's WorkListView after a login as "doctor" against the PACS stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.RealViewAnimator.class)
public class TabletWorklistTest {

	private PacsServer server;
	/**
	 * The activity after login and the worklist inside it; both are set by open and used by every
	 * helper.
	 */
	private Activity main;
	private WorkListView work;

	@Before
	public void up() {
		server = PacsServer.start(0, null);
	}

	@After
	public void down() {
		server.stop();
	}

	private void open(boolean defaultSearch) {
		// Stored before login so the worklist already sees it when it opens; true makes it search
		// on its own.
		RuntimeEnvironment.getApplication().getSharedPreferences("defaultserver", 0).edit()
				.putBoolean("usedefault", defaultSearch).commit();
		main = LoginFlow.loginAndStart(true, server, "doctor", "password123");
		work = main.findViewById(R.id.serverWorkListView);
	}

	/** Waits for rows in the list and returns their keys, sorted. */
	private List<String> rows(int list) {
		ListView l = main.findViewById(list);
		// Returns only once the list has at least one row; an empty list never meets the wait, so
		// this cannot check for an empty result.
		Screens.waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() > 0, 20000);
		Adapter a = l.getAdapter();
		List<String> keys = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) {
			Object o = a.getItem(i);
			// Study rows give their study_key and series rows their desc; any other item type
			// fails the cast.
			keys.add(o instanceof StudyInfo ? ((StudyInfo) o).study_key : ((SeriesInfo) o).desc);
		}
		// Sorting makes the assertions independent of adapter order.
		Collections.sort(keys);
		return keys;
	}

	private int row(String studyKey) {
		ListView l = main.findViewById(R.id.studyListView);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (((StudyInfo) l.getAdapter().getItem(i)).study_key.equals(studyKey))
				return i;
		// Thrown with the missing key as its message when no row matches.
		throw new AssertionError(studyKey);
	}

	private static void click(ListView l, int pos) {
		// Unlike ViewerFlow.clickRow, this passes a freshly built row view, and pos as the id as
		// well.
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
	}

	private ListView tab(int child) {
		// The tests use child 0 of the flipper as the search-filter list and child 1 as the
		// favourites list.
		return (ListView) ((ViewFlipper) main.findViewById(R.id.viewSwitcher1)).getChildAt(child);
	}

	private static ListView popupList() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return p.getContentView().findViewById(R.id.list);
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String alert() {
		// A ProgressDialog is skipped, so a loading spinner is never read as the message.
		Screens.waitFor(() -> dialog() != null && dialog().isShowing() && !(dialog() instanceof ProgressDialog), 20000);
		return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle(0);
	}

	private View form() {
		main.findViewById(R.id.searchButton).performClick(); // the Search tab
		return work.searchViewLinearLayout;
	}

	@Test
	public void searchFormFindsStudiesByEveryField() {
		open(false);
		View f = form();
		f.findViewById(R.id.studydate).performClick();
		click(popupList(), 5); // All, Today, week, month, year, Custom
		EditText from = f.findViewById(R.id.fromDateEditText);
		from.performClick();
		View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2024, 5, 1);
		picker.findViewById(R.id.button).performClick();
		assertEquals("2024-06-01", from.getText().toString());
		((EditText) f.findViewById(R.id.pNameEditText)).setText("kim");
		f.findViewById(R.id.searchButton).performClick();
		// The name "kim" together with the from-date leaves two studies.
		assertEquals(List.of("STK0003", "STK0005"), rows(R.id.studyListView));
		f.findViewById(R.id.clearButton).performClick();
		// Clear also empties the date field.
		assertEquals("", from.getText().toString());
		f.findViewById(R.id.modalitybutton).performClick();
		click(dialog().getListView(), 2); // ALL, CR, CT, MR
		dialog().findViewById(R.id.ok).performClick();
		((EditText) f.findViewById(R.id.bodypartEditText)).setText("head");
		f.findViewById(R.id.meButton).performClick();
		f.findViewById(R.id.searchButton).performClick();
		assertEquals(List.of("STK0003"), rows(R.id.studyListView));
	}

	@Test
	public void noMatchShowsTheServersNoStudyAndNoSeriesTexts() {
		open(false);
		View f = form();
		((EditText) f.findViewById(R.id.pNameEditText)).setText("nobody");
		f.findViewById(R.id.searchButton).performClick();
		// The alert carries the server's text; ok dismisses it before the next search.
		assertEquals("No study found.", alert());
		ok();
		((EditText) f.findViewById(R.id.pNameEditText)).setText("");
		// An empty name searches everything, so STK0005 is listed and can be opened.
		f.findViewById(R.id.searchButton).performClick();
		rows(R.id.studyListView);
		click((ListView) main.findViewById(R.id.studyListView), row("STK0005")); // no series
		assertEquals("No series found.", alert());
	}

	@Test
	public void searchFilterAndItsSecondLevel() {
		open(false);
		click(tab(0), 1); // Today, CT, MR, Unread
		assertEquals(List.of("STK0001", "STK0003", "STK0006"), rows(R.id.studyListView));
		// Each filter row has its own button that opens a popup of second-level choices; position
		// 1 under CT leaves STK0001.
		tab(0).getAdapter().getView(1, null, tab(0)).findViewById(R.id.button).performClick();
		click(popupList(), 1); // Head, Chest
		assertEquals(List.of("STK0001"), rows(R.id.studyListView));
	}

	@Test
	public void favouriteAndItsSecondLevel() {
		open(false);
		main.findViewById(R.id.searchFavorites).performClick();
		click(tab(1), 1); // Teaching, Follow-up, Chest, Neuro
		assertEquals(List.of("STK0003"), rows(R.id.studyListView));
		tab(1).getAdapter().getView(2, null, tab(1)).findViewById(R.id.button).performClick();
		ListView subs = popupList();
		click(subs, 0); // 2024, 2019
		assertEquals(List.of("STK0001"), rows(R.id.studyListView));
		// The same popup list is clicked again without being reopened; this choice matches no
		// study.
		click(subs, 1);
		assertEquals("No study found.", alert());
	}

	@Test
	public void defaultSearchRunsWhenTheWorklistOpens() {
		open(true);
		// No search is pressed: the list fills with STK0004 on its own.
		assertEquals(List.of("STK0004"), rows(R.id.studyListView));
	}

	private void openStudy(String key) {
		click((ListView) main.findViewById(R.id.studyListView), row(key));
		// Waits for series rows, so a study without series fails here.
		rows(R.id.seriesListView);
	}

	private void all() {
		// Search on an empty form lists every study.
		form().findViewById(R.id.searchButton).performClick();
		rows(R.id.studyListView);
	}

	@Test
	public void studyOpensItsSeriesAndReportPanel() {
		open(false);
		all();
		openStudy("STK0001");
		assertEquals(List.of("AXIAL 5mm", "LUNG 5mm"), rows(R.id.seriesListView));
		assertEquals("No acute cardiopulmonary abnormality.", ((TextView) main.findViewById(R.id.conclusionText)).getText().toString());
		TextView transcribed = main.findViewById(R.id.temp);
		assertEquals(View.VISIBLE, transcribed.getVisibility());
		// The transcription label is shown and holds the dictation text.
		assertTrue(transcribed.getText().toString().startsWith("Dictated by Dr. Kim"));
	}

	@Test
	public void reportPopupAndEmail() {
		open(false);
		all();
		openStudy("STK0001");
		// The panel is two levels above reportcreator; a click on it opens a ReportView popup.
		panel().performClick();
		View report = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertTrue(report instanceof ReportView);
		assertEquals("Both lungs are clear. No pleural effusion. Heart size is normal. No mediastinal mass.",
				((TextView) report.findViewById(R.id.reading)).getText().toString());
		report.findViewById(R.id.mail).performClick();
		// After the confirmation is accepted, the started intent carries the ACTION_SEND intent in
		// EXTRA_INTENT.
		ok();
		Intent mail = Screens.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Conclusion\n\nNo acute cardiopulmonary abnormality."));
	}

	private View panel() {
		// Two getParent steps up from the report creator button.
		return (View) main.findViewById(R.id.reportcreator).getParent().getParent();
	}

	@Test
	public void reportPdfAndItsErrors() {
		open(false);
		all();
		openStudy("STK0002"); // xml report with PDF, read
		panel().performClick();
		// The PDF is fetched in the background, so this polls until a started intent of type
		// application/pdf points to a non-empty file.
		Screens.waitFor(() -> {
			Intent in = Screens.nextStarted();
			return in != null && "application/pdf".equals(in.getType()) && new File(in.getData().getPath()).length() > 0;
		}, 20000);
		openStudy("STK0003"); // exam status 230
		panel().performClick();
		assertEquals("The report is not final yet.", alert());
		ok();
		openStudy("STK0006"); // no PDF
		panel().performClick();
		// A study without a PDF shows its own alert instead of starting a viewer.
		assertEquals("No PDF report is available for this study.", alert());
	}

	@Test
	public void shareStudyAndSeriesLinkBySms() {
		open(false);
		all();
		ListView studies = main.findViewById(R.id.studyListView);
		// The listener is called directly; a true result means the long click is consumed.
		assertTrue(studies.getOnItemLongClickListener().onItemLongClick(studies, null, row("STK0001"), 0)); // consumed: the row does not open as well
		ok();
		Intent sms = Screens.nextStarted();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		// The SMS body holds the patient name and ID, a blank line, then the share link.
		assertTrue(sms.getStringExtra("sms_body").contains("HONG^GILDONG / P0001\n\nigxp://share.example?serverurl="));
		openStudy("STK0001");
		ListView series = main.findViewById(R.id.seriesListView);
		// A long click on series row 1 shares a link that also carries series_key.
		assertTrue(series.getOnItemLongClickListener().onItemLongClick(series, null, 1, 1));
		ok();
		assertTrue(Screens.nextStarted().getStringExtra("sms_body").contains("&series_key="));
	}
}
