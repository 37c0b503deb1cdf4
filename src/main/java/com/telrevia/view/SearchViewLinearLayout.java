/*
 * A search-filter panel for a study list. It inflates a form with patient name, ID, modality, body
 * part, a date-range preset with from/to fields, and segmented buttons for read status and
 * referring physician. A single onClick dispatches every control: the modality dialog and the date
 * popups write into the form, and the search button turns the form into query strings, then runs
 * the lookup on a background thread against either the local folder database or the PACS search
 * client. Results and errors return to the UI thread through a Handler and go to the two listeners
 * set through the setters. Save and load keep two separate copies of the form, one for the local
 * folder and one for the server list, so switching between them restores each.
 */
package com.telrevia.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.telrevia.FlipsideActivity;
import com.telrevia.FlipsideActivityListener;
import com.telrevia.R;
import com.telrevia.adapter.SearchFilterLevel2Adapter;
import com.telrevia.core.CorePACSManager;
import com.telrevia.data.CodeInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.database.MyFolder_DBStudy;
import com.telrevia.network.PACSClientGetModallityList;
import com.telrevia.network.PACSClientSearchStudy;
import com.telrevia.network.PACSClientServerStoredInfo;
import com.telrevia.utils.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The panel is its own click listener: every control registers this instance, and onClick tells
 * them apart by view id.
 */
public class SearchViewLinearLayout extends LinearLayout implements
		View.OnClickListener {
	// filter
	public EditText pNameEditText;
	private EditText pIdEditText;
	private EditText modalityEditText, bodypartEditText;
	private Button modalityButton, studyDate;
	private Button readButton, unreadButton, allButtom;
	private Button meButton, anyButton;
	private ImageButton clearButton;
	private Button searchButton;
	private EditText fromButton, toButton;
	private LinearLayout refLinearLayout, statusLinearLayout;
	/**
	 * Checked flags for the modality dialog, which edits this array directly; index 0 is the ALL
	 * row and index i matches modalityString[i].
	 */
	private boolean modealitySelected[];
	/**
	 * Selection saved for the server list by Save and put back by load.
	 */
	private boolean smodealitySelected[];
	/**
	 * Selection saved for the local folder by Save and put back by load.
	 */
	private boolean mmodealitySelected[];
	/**
	 * Dialog labels: the localized ALL label at index 0, then the modality codes sorted
	 * alphabetically.
	 */
	private String modalityString[];
	/**
	 * Format used both to show and to parse the from/to fields; it comes from the server info, or
	 * MM/dd/yy when there is none.
	 */
	private SimpleDateFormat dateFormat;
	/**
	 * Result code of the last search, written on the worker thread and read in the posted
	 * runnables; 0 is success, and 10001 is set for an empty local folder result.
	 */
	private int res;

	private WorkListViewListener listener;
	private FlipsideActivityListener flipsidelistener;

	private String mErrorType;
	private String mErrorMessage;

	MyFolder_DBStudy myFolder_DBStudy;

	private Context mContext;

	public String TAG = "SearchViewLinearLayout";

	/**
	 * Index of the highlighted status button (READ, UNREAD or ALL), also used to index
	 * study_status_items at search time; starts at ALL.
	 */
	private int stutus_SelectedValue = 2;
	/**
	 * ME or ANY, also used to index study_ref_items at search time; starts at ANY.
	 */
	private int ref_Selectedvalue = 1;

	public static final int READ = 0, UNREAD = 1;
	/**
	 * These values double as array indices, so they must stay in step with the order of the status
	 * and referring resource arrays.
	 */
	public static final int ME = 0, ANY = 1, ALL = 2;

	private LayoutInflater mInflater;

	/**
	 * Created with the view, so it posts to the thread that built the panel; the search worker
	 * uses it to get back to that thread.
	 */
	private Handler mHandler = new Handler();

	// DatePicker
	private int mCurrentValue = 1;
	private int mCurrentType = 0;

	private EditText monthEditText;

	// end
	private int mEndType = 2;

	private int mEndValue;
	private int mEndDay;
	private int mEndMonth;
	private int mEndYear;

	private int mStartDay;
	private int mStartMonth;
	private int mStartYear;

	private ImageButton tpBtn, tmBtn, vpBtn, vmBtn;

	/**
	 * Preset codes read by the int overload of setStudyDeteEditText.
	 */
	public static final int TODAY = 0;
	public static final int LAST_1_WEEK = 1;
	public static final int LAST_1_MONTH = 2;
	public static final int LAST_1_YEAR = 3;

	/**
	 * Query values rebuilt on every search click and then read by the worker thread.
	 */
	private String todateStr = null;

	private String fromdateStr = null;

	private String modalityStr = "";

	private String refStr = "";

	private String stutesStr = "";

	/**
	 * Position of the chosen preset in the study date list, used to preselect it when the popup
	 * opens; picking a date by hand sets it to the last entry.
	 */
	private int lastStudyDate;

	/**
	 * Dialog ids passed to flipsidelistener.showDialog and removeDialog.
	 */
	public static final int DIALOG_LOADING_PROGRESS = 0;
	public static final int DIALOG_SEARCH_PROGRESS = 1;
	public static final int DIALOG_SEARCH_ERROR = 2;
	public static final int DIALOG_MODALITY = 3;

	public SearchViewLinearLayout(Context context) {
		super(context);
		initSearchView(context);
	}

	/**
	 * Builds the form in a fixed order: views are bound before listeners are wired and before
	 * setDateFormat runs, because setDateFormat can write into the from/to fields.
	 */
	void initSearchView(Context context) {
		// work folder
		myFolder_DBStudy = MyFolder_DBStudy.getInstance();

		mContext = context;

		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// this the component to listen event of panel
		this.setEnabled(true);

		// Inflated without attaching, then added as this layout's only child, so every later
		// findViewById goes through v.
		View v = ((LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search,
				this, false);
		addView(v);

		// filter
		pNameEditText = (EditText) v.findViewById(R.id.pNameEditText);
		pIdEditText = (EditText) v.findViewById(R.id.pIdEditText);
		modalityEditText = (EditText) v.findViewById(R.id.modalityEditText);
		bodypartEditText = (EditText) v.findViewById(R.id.bodypartEditText);

		modalityButton = (Button) v.findViewById(R.id.modalitybutton);
		readButton = (Button) v.findViewById(R.id.ReadButton);
		unreadButton = (Button) v.findViewById(R.id.UnreadButton);
		allButtom = (Button) v.findViewById(R.id.Allbutton);
		meButton = (Button) v.findViewById(R.id.meButton);
		anyButton = (Button) v.findViewById(R.id.anyButton);
		studyDate = (Button) v.findViewById(R.id.studydate);

		CorePACSManager manager = CorePACSManager.getInstance();
		Resources res = mContext.getResources();
		// Both branches start at position TODAY (0), the first preset; only the button label and
		// the saved per-mode labels differ.
		if (manager.useStudydateALL) {
			studyDate.setText(R.string.All);
			lastStudyDate = TODAY;
			mStudydate = res.getString(R.string.All);
			sStudydate = res.getString(R.string.All);
		} else {
			studyDate.setText(R.string.FromToday);
			lastStudyDate = TODAY;
			mStudydate = res.getString(R.string.FromToday);
			sStudydate = res.getString(R.string.FromToday);
		}

		// bottom
		clearButton = (ImageButton) v.findViewById(R.id.clearButton);
		searchButton = (Button) v.findViewById(R.id.searchButton);
		fromButton = (EditText) v.findViewById(R.id.fromDateEditText);
		toButton = (EditText) v.findViewById(R.id.toDateEditText);

		refLinearLayout = (LinearLayout) v.findViewById(R.id.refLinearLayout);
		statusLinearLayout = (LinearLayout) v
				.findViewById(R.id.statusLinearLayout);

		// filter
		modalityButton.setOnClickListener(this);
		studyDate.setOnClickListener(this);
		readButton.setOnClickListener(this);
		unreadButton.setOnClickListener(this);
		allButtom.setOnClickListener(this);
		anyButton.setOnClickListener(this);
		meButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		toButton.setOnClickListener(this);
		fromButton.setOnClickListener(this);
		// With no input type and no focus, the keyboard never opens on these fields, so a click
		// reaches onClick and opens the date picker popup instead.
		toButton.setInputType(InputType.TYPE_NULL);
		fromButton.setInputType(InputType.TYPE_NULL);
		fromButton.setFocusable(false);
		toButton.setFocusable(false);

		this.setDateFormat();

		// get the modality keep from the module server
		CorePACSManager corepacsmanager = CorePACSManager.getInstance();
		PACSClientServerStoredInfo serverstore = corepacsmanager
				.getServerStoredInfo();
		// Modalities come from the server info when it exists, otherwise from a list previously
		// stored in a "modalitys" file.
		ArrayList<CodeInfo> mlist = null;
		if (serverstore != null) {
			mlist = serverstore.modalityList;
		} else {
			// the offline mode, using the modality stored the last time
			PACSClientGetModallityList getmodality = new PACSClientGetModallityList();
			getmodality.getModalityListFromFile("modalitys", context);
			mlist = getmodality.modalityList;
		}

		// With no list the selection arrays stay null; clearModalityList checks for that.
		if (mlist != null) {
			// The arrays are one longer than the list so slot 0 can hold ALL. For example, codes
			// CT, MR, CR are sorted to CR, CT, MR, which gives modalityString [ALL, CR, CT, MR].
			modalityString = new String[mlist.size() + 1];
			String[] temp = new String[mlist.size()];

			modealitySelected = new boolean[mlist.size() + 1];
			smodealitySelected = new boolean[mlist.size() + 1];
			mmodealitySelected = new boolean[mlist.size() + 1];

			int i = 0;
			for (i = 0; i < mlist.size(); i++) {
				temp[i] = mlist.get(i).code;
			}
			java.util.Arrays.sort(temp);
			modalityString[0] = res.getString(R.string.ALL);
			for (i = 1; i < mlist.size() + 1; i++) {
				modalityString[i] = temp[i - 1];
				modealitySelected[i] = false;
				mmodealitySelected[i] = false;
				smodealitySelected[i] = false;
			}
		}

		// disabel the softkeyboard
		InputMethodManager im = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides any soft keyboard already showing for this window.
		im.hideSoftInputFromWindow(pNameEditText.getWindowToken(), 0);
	}

	/**
	 * Turns off the text fields, the date fields and the filter, clear and search buttons.
	 */
	public void diseableComponent() {
		pNameEditText.setEnabled(false);
		pIdEditText.setEnabled(false);
		modalityEditText.setEnabled(false);
		bodypartEditText.setEnabled(false);
		fromButton.setEnabled(false);
		toButton.setEnabled(false);
		modalityButton.setEnabled(false);
		studyDate.setEnabled(false);
		readButton.setEnabled(false);
		unreadButton.setEnabled(false);
		meButton.setEnabled(false);
		anyButton.setEnabled(false);

		clearButton.setEnabled(false);
		searchButton.setEnabled(false);
	}

	// set the date format via the date format from module server
	public void setDateFormat() {
		CorePACSManager manager = CorePACSManager.getInstance();
		// The fallback branch only sets the format and leaves the date fields as they are; the
		// server branch also applies the first preset label, which clears and disables both date
		// fields.
		if (manager == null || manager.getServerStoredInfo() == null) {
			dateFormat = new SimpleDateFormat("MM/dd/yy");
		} else {
			PACSClientServerStoredInfo info = manager.getServerStoredInfo();
			dateFormat = info.dateFormat;

			String[] str;
			if (manager.useStudydateALL ) {
				str = this.getResources().getStringArray(R.array.study_dateEX);
			} else {
				str = this.getResources().getStringArray(R.array.study_date);
			}
			if(manager.useStudydateALL ){
			setStudyDeteEditText(str[0]);
			}else{
			setStudyDeteEditText(str[0]);
			}
		}

	}

	// setting the status of the referring physician

	void refPhysicianButtonSelected(int selectedButton, Boolean Selected) {
		if (Selected) {
			if (selectedButton == ME) {
				meButton.setBackgroundResource(R.drawable.search_segmented_control_selected_01);
			} else if (selectedButton == ANY) {
				anyButton
						.setBackgroundResource(R.drawable.search_segmented_control_selected_03);
			}
		} else {
			if (!Selected) {
				if (selectedButton == ME) {
					meButton.setBackgroundResource(R.drawable.search_segmented_control_normal_01);
				} else if (selectedButton == ANY) {
					anyButton
							.setBackgroundResource(R.drawable.search_segmented_control_normal_03);
				}
			}
		}
	}

	// setting the status of the stutus
	void stutusButtonSelected(int selectedButton, Boolean Selected) {
		if (Selected) {
			if (selectedButton == READ) {
				readButton
						.setBackgroundResource(R.drawable.search_segmented_control_selected_01);
			} else if (selectedButton == UNREAD) {
				unreadButton
						.setBackgroundResource(R.drawable.search_segmented_control_selected_02);
			} else if (selectedButton == ALL) {
				allButtom
						.setBackgroundResource(R.drawable.search_segmented_control_selected_03);
			}
		} else {
			if (!Selected) {
				if (selectedButton == READ) {
					readButton
							.setBackgroundResource(R.drawable.search_segmented_control_normal_01);
				} else if (selectedButton == UNREAD) {
					unreadButton
							.setBackgroundResource(R.drawable.search_segmented_control_normal_02);
				} else if (selectedButton == ALL) {
					allButtom
							.setBackgroundResource(R.drawable.search_segmented_control_normal_03);
				}
			}
		}
	}

	// if one of the bottloms is clicked, it would response the action.
	@Override
	public void onClick(View v) {
		// Multi-choice dialog backed directly by modealitySelected, with a custom button bar view;
		// it cannot be cancelled, so it closes through OK.
		if (v.getId() == R.id.modalitybutton) {
			// use the dialog to select the modality
			View v1 = mInflater.inflate(R.layout.buttonbar, null);
			final AlertDialog a = new AlertDialog.Builder(mContext)
					.setView(v1)
					.setMultiChoiceItems(modalityString, modealitySelected,
							new DialogInterface.OnMultiChoiceClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton, boolean isChecked) {
									AlertDialog a = (AlertDialog) dialog;

									// select all
									if (whichButton == 0) {
										if (isChecked) {
											for (int i = 0; i < modalityString.length; i++) {
												modealitySelected[i] = true;
											}
										} else {
											for (int i = 0; i < modalityString.length; i++) {
												modealitySelected[i] = false;
												a.getListView().setItemChecked(
														i, false);
											}

										}
									} else {
										// Picking any single modality unchecks ALL, so ALL and
										// individual codes are not kept checked together.
										modealitySelected[0] = false;
										a.getListView().setItemChecked(0, false);
										modealitySelected[whichButton] = isChecked;
										a.getListView().setItemChecked(
												whichButton, isChecked);
									}
									// Forces the list to redraw after its checks were changed by
									// hand.
									a.getListView().requestLayout();
									a.getListView().invalidateViews();

								}
							}).setCancelable(false).create();

			Button b = (Button) v1.findViewById(R.id.ok);
			b.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					if (a.getListView() == null) {
						a.dismiss();
						return;
					}
					// The checked ids are used as row positions into modalityString.
					long[] l = a.getListView().getCheckItemIds();
					String[] s = modalityString;
					String b = "";
					for (int i = 0; i < l.length; i++) {
						// If row 0 is checked the result is just the ALL label and the loop stops.
						// Otherwise the labels are joined with commas; for example, rows 1 and 3
						// of [ALL, CR, CT, MR] give "CR,MR".
						if (l[i] == 0) {
							b = getResources().getString(R.string.ALL);
							break;
						} else {
							if (b.equals("")) {
								b = s[(int) l[i]];
							} else {
								b = b + "," + s[(int) l[i]];
							}
						}

					}

					a.dismiss();
					// The comma list goes into modalityEditText; the search click later turns it
					// into the query form.
					setModalityText(b);
				}
			});

			a.show();

		} else if (v.getId() == R.id.studydate) {

			// Preset popup: the label list comes from the array that matches useStudydateALL, and
			// the popup opens beside the button.
			CorePACSManager manager = CorePACSManager.getInstance();
			View v1 = mInflater.inflate(R.layout.studydate_popup, null);

			ListView list = (ListView) v1.findViewById(R.id.list);

			Resources res = getResources();
			final String[] str;
			if (manager.useStudydateALL ) {
				str = res.getStringArray(R.array.study_dateEX);
			} else {
				str = res.getStringArray(R.array.study_date);
			}
			final String[] titles = str;

			final SearchFilterLevel2Adapter a = new SearchFilterLevel2Adapter(
					mContext, titles);
			list.setDividerHeight(0);

			list.setAdapter(a);
			// Scrolls to the last chosen preset.
			list.setSelection(lastStudyDate);

			Resources r = getResources();
			getResources().getDrawable(R.drawable.action_sheet);
			// 331 dp and 416 dp are converted to pixels; the width sizes the popup, and the height
			// only feeds the vertical offset below.
			int width = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 331, r.getDisplayMetrics());
			int height = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 416, r.getDisplayMetrics());

			final PopupWindow popup = new PopupWindow(v.getContext());
			// A touch outside the popup closes it and is consumed.
			popup.setTouchInterceptor(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						popup.dismiss();

						return true;
					}
					return false;
				}
			});

			int[] location = new int[2];
			v.getLocationOnScreen(location);
			popup.setBackgroundDrawable(new BitmapDrawable());
			popup.setContentView(v1);
			popup.setWidth(width);
			popup.setHeight(LayoutParams.WRAP_CONTENT);
			popup.setTouchable(true);
			popup.setFocusable(true);
			popup.setOutsideTouchable(true);

			// Places the popup to the right of the button, with its top raised a quarter of the
			// 416 dp height above the button's middle. For example, at density 1 a button at y 200
			// with height 60 gives y = 200 + 30 - 104 = 126.
			float x = location[0] + v.getWidth();
			float y = location[1] + v.getHeight() / 2 - height / 4;
			popup.showAtLocation(v, Gravity.NO_GRAVITY, (int) x, (int) y);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> p, View v, int pst,
						long id) {
					// The chosen label fills the from/to fields, becomes the button text and is
					// remembered by position.
					setStudyDeteEditText(titles[pst]);
					studyDate.setText(titles[pst]);
					lastStudyDate = pst;
					popup.dismiss();
				}

			});

		} else if (v.getId() == R.id.ReadButton) {
			// Each segment click unhighlights the old choice and highlights the new one; clicking
			// the current choice does nothing.
			if (stutus_SelectedValue != READ) {
				// if it has select, then deslect it, else it will do nothing !
				stutusButtonSelected(stutus_SelectedValue, false);
				stutusButtonSelected(READ, true);
				stutus_SelectedValue = READ;
			}
		} else if (v.getId() == R.id.UnreadButton) {
			if (stutus_SelectedValue != UNREAD) {
				// if it has select, then deslect it, else it will do nothing !
				stutusButtonSelected(stutus_SelectedValue, false);
				stutusButtonSelected(UNREAD, true);
				stutus_SelectedValue = UNREAD;
			}
		} else if (v.getId() == R.id.Allbutton) {
			if (stutus_SelectedValue != ALL) {
				// if it has select, then deslect it, else it will do nothing !
				stutusButtonSelected(stutus_SelectedValue, false);
				stutusButtonSelected(ALL, true);
				stutus_SelectedValue = ALL;
			}
		} else if (v.getId() == R.id.meButton) {
			if (ref_Selectedvalue != ME) {
				// if it has select, then deslect it, else it will do nothing !
				refPhysicianButtonSelected(ref_Selectedvalue, false);
				refPhysicianButtonSelected(ME, true);
				ref_Selectedvalue = ME;
			}
		} else if (v.getId() == R.id.anyButton) {
			if (ref_Selectedvalue != ANY) {
				// if it has select, then deslect it, else it will do nothing !
				refPhysicianButtonSelected(ref_Selectedvalue, false);
				refPhysicianButtonSelected(ANY, true);
				ref_Selectedvalue = ANY;
			}
		} else if (v.getId() == R.id.clearButton) {
			onClearBntClick();

		} else if (v.getId() == R.id.searchButton) {

			// search
			// getting the filter information
			Resources reso = getResources();
			// The selected indices pick the status and referring strings from these arrays to send
			// with the query.
			String[] stutes = reso.getStringArray(R.array.study_status_items);
			String[] ref = reso.getStringArray(R.array.study_ref_items);

			// Reset on every search so values from an earlier search are not reused when a
			// conversion below fails.
			todateStr = null;
			fromdateStr = null;
			modalityStr = "";
			refStr = ref[ref_Selectedvalue];
			stutesStr = stutes[stutus_SelectedValue];

			Util.HLog("info", "stuuesStr = " + stutesStr);

			try {
				// transfer the helful information for modality to search
				if (modalityEditText.getText() != null
						&& !modalityEditText.getText().equals("")) {
					int len = modalityEditText.getText().toString().trim()
							.length();
					StringBuffer buffer = new StringBuffer(len * 2);
					buffer.append(modalityEditText.getText().toString().trim());
					Resources r = getResources();
					if (!buffer.toString().equals(r.getString(R.string.ALL))) {

						int i = buffer.indexOf(",");
						while (i > -1) {
							buffer.replace(i, i + 1, "\\");
							i = buffer.indexOf(",");
						}
						modalityStr = buffer.toString();
					} else {
						modalityStr = "";
					}

				}

				// change the date format for request to the module server
				SimpleDateFormat StudydateFormat = new SimpleDateFormat(
						"yyyy-MM-dd");
				String temp = toButton.getText().toString();
				if (temp == null && temp.length() <= 0) {
					todateStr = null;
				} else {
					Date todate = dateFormat.parse(temp);
					todateStr = StudydateFormat.format(todate);
				}

				temp = fromButton.getText().toString();
				if (temp == null && temp.length() <= 0) {
					fromdateStr = null;
				} else {
					Date fromdate = dateFormat.parse(temp);
					fromdateStr = StudydateFormat.format(fromdate);

				}

			} catch (ParseException e) {
				System.out.print(e);
			} catch (Exception e) {
				System.out.print(e);
			}

			// The shown list is cleared before the new results arrive.
			if (listener != null) {
				listener.clearList();
			}

			if (flipsidelistener != null) {
				flipsidelistener.showDialog(DIALOG_SEARCH_PROGRESS);
			}

			FlipsideActivity.REQUEST_TYPE = 0;

			// Worker thread: the local folder branch reads a cursor, converts it to a list and
			// closes it; the server branch calls searchStudy, which returns the result code. The
			// outcome is then posted back through mHandler.
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						CorePACSManager corepacsmanager = CorePACSManager
								.getInstance();
						ArrayList<StudyInfo> list = null;
						PACSClientSearchStudy study = null;
						if (corepacsmanager.getIsMyFolder()) {
							Cursor c = myFolder_DBStudy.searchStudyList(
									pNameEditText.getText().toString(),
									pIdEditText.getText().toString(),
									modalityStr, bodypartEditText.getText()
											.toString(), fromdateStr, todateStr);
							list = myFolder_DBStudy.myFolderCursorToList(c);
							c.close();
							// An empty local result is turned into result 10001, its
							// classification and description are fetched, and an error dialog is
							// posted.
							if (list.size() <= 0) {
								res = 10001;
								// get Description and clssifcation
								CorePACSManager manager = CorePACSManager
										.getInstance();
								Bundle extras = manager.getErrorMessage(res);
								mErrorType = extras
										.getString("Classification");
								mErrorMessage = extras
										.getString("Description");

								if (listener != null) {

									flipsidelistener.setErrorType(mErrorType);
									flipsidelistener
											.setErrorMessge(mErrorMessage);
									flipsidelistener.setSearchResult(res);

								}

								mHandler.post(new Runnable() {
									public void run() {
										if (listener != null) {
											flipsidelistener
													.removeDialog(DIALOG_SEARCH_PROGRESS);
											if (res != 0) {
												flipsidelistener
														.showDialog(DIALOG_SEARCH_ERROR);
											}
										}
									}
								});

							} else {
								// A non-empty local result counts as success.
								flipsidelistener.setSearchResult(0);
								res = 0;
							}

						} else {
							study = new PACSClientSearchStudy();

							// Arguments the panel has no input for are passed as empty strings,
							// nulls or false.
							res = study.searchStudy(fromdateStr, todateStr,
									pIdEditText.getText().toString(),
									pNameEditText.getText().toString(),
									modalityStr, "", stutesStr, "",
									bodypartEditText.getText().toString(),
									refStr, null, null, null, false);

							if (flipsidelistener != null)
								flipsidelistener.setSearchResult(res);
							// For any nonzero code the manager supplies the classification and
							// description shown in the error dialog.
							if (res != 0) {
								// get description and classfication
								Bundle extras = corepacsmanager
										.getErrorMessage(res);
								mErrorType = extras
										.getString("Classification");
								mErrorMessage = extras
										.getString("Description");
								if (flipsidelistener != null) {
									flipsidelistener
											.setErrorMessge(mErrorMessage);
									flipsidelistener.setErrorType(mErrorType);
								}
							}
						}

						// Final copies so the posted runnable can reach the results.
						final ArrayList<StudyInfo> flist = list;

						final PACSClientSearchStudy fstudy = study;

						study = new PACSClientSearchStudy();

						// Back on the handler's thread: the progress dialog is removed, then
						// either the error dialog is shown or the list is reloaded, from the local
						// list or from the search client's stored study list.
						mHandler.post(new Runnable() {
							public void run() {
								CorePACSManager corepacsmanager = CorePACSManager
										.getInstance();
								if (flipsidelistener != null) {
									flipsidelistener
											.removeDialog(DIALOG_SEARCH_PROGRESS);
								}
								if (res != 0) {

									if (flipsidelistener != null) {
										flipsidelistener
												.showDialog(DIALOG_SEARCH_ERROR);
									}
								} else {
									if (listener != null) {
										if (corepacsmanager.getIsMyFolder()) {
											listener.reloadStudyList(flist);
										} else {
											listener.reloadStudyList(fstudy
													.getStudyList());

										}
									}
								}
							}
						});
					} catch (RuntimeException e) {
						Util.HLog("error", "searchStudy " + e);
					} finally {
						mHandler.post(new Runnable() {
							public void run() {
								if (flipsidelistener != null) {
									flipsidelistener
											.removeDialog(DIALOG_SEARCH_PROGRESS);
								}
							}
						});
					}
				}
			});

			t.start();

		} else if (v.getId() == R.id.toDateEditText) {

			try {
				pickerPopUp((EditText) v);
			} catch (Exception e) {
				System.out.println(e);
			}

		} else if (v.getId() == R.id.fromDateEditText) {

			try {
				pickerPopUp((EditText) v);
			} catch (Exception e) {
				System.out.println(e);
			}

		}

	}

	public void setModalityText(String modality) {
		modalityEditText.setText(modality);
	}

	/**
	 * Fills the from/to fields for a preset code, always setting to as now. The week case
	 * subtracts 7 × 86400 × 1000 = 604,800,000 ms; the month and year cases subtract the
	 * calendar's maximum day count for that unit, in days. Does nothing when dateFormat is null or
	 * the code is unknown.
	 */
	void setStudyDeteEditText(int type) {
		Date currdate = new Date();
		if (dateFormat != null) {

			if (type == TODAY) {

				fromButton.setText(dateFormat.format(currdate));
				toButton.setText(dateFormat.format(currdate));
			} else if (type == LAST_1_WEEK) {
				long currentTime = System.currentTimeMillis();
				currentTime -= 7l * 86400l * 1000l;
				Date date = new Date(currentTime);
				fromButton.setText(dateFormat.format(date));
				toButton.setText(dateFormat.format(currdate));
			} else if (type == LAST_1_MONTH) {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.WEEK_OF_YEAR));
				long currentTime = new Date().getTime();

				currentTime -= cal.getActualMaximum(Calendar.DAY_OF_MONTH)
						* 86400l * 1000l;
				Date date = new Date(currentTime);
				fromButton.setText(dateFormat.format(date));
				toButton.setText(dateFormat.format(currdate));
			} else if (type == LAST_1_YEAR) {
				Calendar cal = Calendar.getInstance();
				long currentTime = System.currentTimeMillis();

				currentTime -= cal.getActualMaximum(Calendar.DAY_OF_YEAR)
						* 86400l * 1000l;
				Date date = new Date(currentTime);
				fromButton.setText(dateFormat.format(date));
				toButton.setText(dateFormat.format(currdate));
			}
		}
	}

	/**
	 * Matches the label against the preset array in use. The first label clears and disables both
	 * fields, meaning no date filter. Labels two to five set today, the last 7 days, a month back
	 * and a year back, and enable the fields. Any other label sets both fields to today. Assumes
	 * the array holds at least five labels.
	 */
	public void setStudyDeteEditText(String type) {
		CorePACSManager manager = CorePACSManager.getInstance();
		Resources res = getResources();
		String[] str;
		if (manager.useStudydateALL) {
			str = res.getStringArray(R.array.study_dateEX);
		} else {
			str = res.getStringArray(R.array.study_date);
		}

		Date currdate = new Date();
		if (dateFormat != null) {

			if (type.equals(str[0])) {

				fromButton.setText(null);
				toButton.setText(null);
				fromButton.setEnabled(false);
				toButton.setEnabled(false);
			} else if (type.equals(str[1])) {

				fromButton.setText(dateFormat.format(currdate));
				toButton.setText(dateFormat.format(currdate));
				fromButton.setEnabled(true);
				toButton.setEnabled(true);
			} else if (type.equals(str[2])) {
				long currentTime = System.currentTimeMillis();
				currentTime -= 7l * 86400l * 1000l;
				Date date = new Date(currentTime);
				fromButton.setText(dateFormat.format(date));
				toButton.setText(dateFormat.format(currdate));
				fromButton.setEnabled(true);
				toButton.setEnabled(true);
			} else if (type.equals(str[3])) {

				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.WEEK_OF_YEAR));
				long currentTime = new Date().getTime();

				currentTime -= cal.getActualMaximum(Calendar.DAY_OF_MONTH)
						* 86400l * 1000l;
				Date date = new Date(currentTime);
				fromButton.setText(dateFormat.format(date));
				toButton.setText(dateFormat.format(currdate));
				fromButton.setEnabled(true);
				toButton.setEnabled(true);
			} else if (type.equals(str[4])) {
				Calendar cal = Calendar.getInstance();
				long currentTime = System.currentTimeMillis();

				currentTime -= cal.getActualMaximum(Calendar.DAY_OF_YEAR)
						* 86400l * 1000l;
				Date date = new Date(currentTime);
				fromButton.setText(dateFormat.format(date));
				toButton.setText(dateFormat.format(currdate));
				fromButton.setEnabled(true);
				toButton.setEnabled(true);
			} else {
				fromButton.setText(dateFormat.format(currdate));
				toButton.setText(dateFormat.format(currdate));
				fromButton.setEnabled(true);
				toButton.setEnabled(true);
			}
		}
	}

	/**
	 * Shows a DatePicker popup beside the field, started at the date parsed from the field's text.
	 * OK writes the chosen date back in dateFormat and switches the preset button to the last
	 * label, marking a hand-picked range.
	 */
	public void pickerPopUp(final EditText temp) {

		View v1 = mInflater.inflate(R.layout.datepicker_popup, null);

		Button b = (Button) v1.findViewById(R.id.button);

		getResources().getDrawable(R.drawable.action_sheet);

		Resources r = getResources();
		int width = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 331, r.getDisplayMetrics());
		int height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 416, r.getDisplayMetrics());
		final PopupWindow popup = new PopupWindow(temp.getContext());

		popup.setTouchInterceptor(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popup.dismiss();
					return true;
				}
				return false;
			}
		});

		int[] location = new int[2];
		temp.getLocationOnScreen(location);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setContentView(v1);
		popup.setWidth(width);
		popup.setHeight(LayoutParams.WRAP_CONTENT);
		popup.setTouchable(true);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);

		float x = location[0] + temp.getWidth();
		float y = location[1] + temp.getHeight() / 2 - height / 4;

		// If the text does not parse, the catch skips both the picker setup and the OK handler
		// wiring, and the popup is still shown below.
		try {
			final DatePicker picker = (DatePicker) v1
					.findViewById(R.id.datePicker);
			String string = temp.getText().toString();

			Date date = dateFormat.parse(string);

			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			picker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH), null);

			b.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					Calendar cal = Calendar.getInstance();
					// DatePicker and Calendar both count months from 0, so the value passes
					// straight through; the time of day stays at now, but only the date is
					// formatted.
					cal.set(Calendar.YEAR, picker.getYear());
					cal.set(Calendar.MONTH, picker.getMonth());
					cal.set(Calendar.DAY_OF_MONTH, picker.getDayOfMonth());
					Date date = cal.getTime();
					temp.setText(dateFormat.format(date));

					Resources res = getResources();

					CorePACSManager manager = CorePACSManager.getInstance();
					String[] titles;
					if (manager.useStudydateALL) {
						titles = res.getStringArray(R.array.study_dateEX);
					} else {
						titles = res.getStringArray(R.array.study_date);
					}
					studyDate.setText(titles[titles.length - 1]);
					lastStudyDate = titles.length - 1;
					popup.dismiss();
				}
			});

		} catch (ParseException e) {
			System.out.println(e);
		} catch (Exception e) {
			System.out.println(e);
		}

		popup.showAtLocation(temp, Gravity.NO_GRAVITY, (int) x, (int) y);
	}

	/**
	 * Resets the counter to 1 and sets its upper bound by unit: type 0 gives 30, type 1 gives 12,
	 * type 2 gives 10. Other types keep the old values, and the counter is always written to
	 * monthEditText.
	 */
	public void setDateValue(int type) {
		if (type == 0) {
			mCurrentValue = 1;
			mEndValue = 30;
		} else if (type == 1) {
			mCurrentValue = 1;
			mEndValue = 12;
		} else if (type == 2) {
			mCurrentValue = 1;
			mEndValue = 10;
		}
		monthEditText.setText(String.valueOf(mCurrentValue));
	}

	/**
	 * Sets to as today and from as today minus the count in monthEditText, in days, months or
	 * years according to mCurrentType, both as d/M/yyyy. Calendar.add carries across boundaries,
	 * so a count of 2 in months from month 3 lands in month 1. Non-numeric text makes parseInt
	 * throw.
	 */
	public void setEndValue() {

		Calendar c = Calendar.getInstance();
		toButton.setText(c.get(Calendar.DAY_OF_MONTH) + "/"
				+ (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR));

		mEndDay = c.get(Calendar.DAY_OF_MONTH);
		mEndMonth = c.get(Calendar.MONTH) + 1;
		mEndYear = c.get(Calendar.YEAR);

		if (mCurrentType == 0) {
			c.add(Calendar.DAY_OF_MONTH,
					-Integer.parseInt(monthEditText.getText().toString()));
		} else if (mCurrentType == 1) {
			c.add(Calendar.MONTH,
					-Integer.parseInt(monthEditText.getText().toString()));
		} else if (mCurrentType == 2) {
			c.add(Calendar.YEAR,
					-Integer.parseInt(monthEditText.getText().toString()));
		}

		fromButton.setText(c.get(Calendar.DAY_OF_MONTH) + "/"
				+ (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR));
		mStartDay = c.get(Calendar.DAY_OF_MONTH);
		mStartMonth = c.get(Calendar.MONTH) + 1;
		mStartYear = c.get(Calendar.YEAR);

	}

	/**
	 * Restores the defaults: empty text, the first preset (date fields cleared and disabled), no
	 * modality flags, status ALL and referring ANY.
	 */
	public void onClearBntClick()

	{
		pNameEditText.setText("");
		pIdEditText.setText("");
		modalityEditText.setText("");
		bodypartEditText.setText("");
		lastStudyDate = TODAY;
		CorePACSManager manager = CorePACSManager.getInstance();
		Resources res = getResources();
		String[] str;
		if (manager.useStudydateALL) {
			str = res.getStringArray(R.array.study_dateEX);
		} else {
			str = res.getStringArray(R.array.study_date);
		}

		if(manager.useStudydateALL ){
		setStudyDeteEditText(str[0]);
		}else{
		setStudyDeteEditText(str[0]);
		}
		lastStudyDate = TODAY;
		clearModalityList();

		if (manager.useStudydateALL) {
			studyDate.setText(R.string.All);
		} else {
			studyDate.setText(R.string.FromToday);
		}

		// The old segment is unhighlighted first so only the default stays highlighted.
		stutusButtonSelected(stutus_SelectedValue, false);
		stutusButtonSelected(ALL, true);
		stutus_SelectedValue = ALL;
		refPhysicianButtonSelected(ref_Selectedvalue, false);
		refPhysicianButtonSelected(ANY, true);
		ref_Selectedvalue = ANY;
	}

	// set the interface to work flow activity, it can response the event
	// uddated
	public void setWorkListViewListener(WorkListViewListener mlistener) {
		listener = mlistener;
	}

	public void setFlipsideActivityListener(FlipsideActivityListener mlistener) {
		flipsidelistener = mlistener;
	}

	// hides the referring physician and status filters in my folder, shows
	// them otherwise
	public void setMyFolder(boolean ismyfolder) {
		// INVISIBLE rather than GONE, so the hidden rows keep their space and the layout does not
		// shift.
		if (ismyfolder) {
			refLinearLayout.setVisibility(View.INVISIBLE);
			statusLinearLayout.setVisibility(View.INVISIBLE);
		} else {
			refLinearLayout.setVisibility(View.VISIBLE);
			statusLinearLayout.setVisibility(View.VISIBLE);
		}
	}

	// clear modality
	public void clearModalityList() {
		// Null when no modality list was found at construction.
		if (modealitySelected == null) {
			return;
		}
		for (int i = 0; i < modealitySelected.length; i++) {
			modealitySelected[i] = false;
		}
	}

	// these fields keep the entered filter separately for my folder and for
	// the study list, so each can be restored when switching between them
	private String mPtname = null;
	private String mPID = null;
	private String mModality = null;
	private String mFromDate = null;
	private String mToDate = null;
	private String mbodyPart = null;
	/**
	 * Overwritten in initSearchView with the resource label, since field initializers run before
	 * the constructor body.
	 */
	private String mStudydate = "All";
	private int mlastStudyDate = 0;

	/**
	 * Copies the live form into the local folder set or the server list set. The selection array
	 * is stored by reference, so the saved set and the live one are the same object until load
	 * swaps in the other.
	 */
	public void Save(boolean isMyfolder) {
		if (isMyfolder) {
			mbodyPart = bodypartEditText.getText().toString();
			mPtname = pNameEditText.getText().toString();
			mPID = pIdEditText.getText().toString();
			mModality = modalityEditText.getText().toString();
			mFromDate = fromButton.getText().toString();
			mToDate = toButton.getText().toString();
			mStudydate = studyDate.getText().toString();
			mlastStudyDate = lastStudyDate;

			mmodealitySelected = modealitySelected;
		} else {
			sbodyPart = bodypartEditText.getText().toString();
			sPtname = pNameEditText.getText().toString();
			sPID = pIdEditText.getText().toString();
			sModality = modalityEditText.getText().toString();
			sFromDate = fromButton.getText().toString();
			sToDate = toButton.getText().toString();
			sStudydate = studyDate.getText().toString();
			slastStudyDate = lastStudyDate;

			smodealitySelected = modealitySelected;

		}
	}

	private String sPtname = null;
	private String sPID = null;
	private String sModality = null;
	private String sFromDate = null;
	private String sToDate = null;
	private String sbodyPart = null;
	private String sStudydate = "All";
	private int slastStudyDate = 0;

	/**
	 * Puts back the saved text directly, without calling setStudyDeteEditText, so the date fields
	 * get the saved strings. Before any Save the saved strings are null, and setText(null) shows
	 * an empty field.
	 */
	public void load(boolean isMyfolder) {

		if (isMyfolder) {
			bodypartEditText.setText(mbodyPart);
			pNameEditText.setText(mPtname);
			pIdEditText.setText(mPID);
			modalityEditText.setText(mModality);
			fromButton.setText(mFromDate);
			toButton.setText(mToDate);

			studyDate.setText(mStudydate);
			lastStudyDate = mlastStudyDate;
			modealitySelected = mmodealitySelected;

		} else {
			bodypartEditText.setText(sbodyPart);
			pNameEditText.setText(sPtname);
			pIdEditText.setText(sPID);
			modalityEditText.setText(sModality);
			fromButton.setText(sFromDate);
			toButton.setText(sToDate);
			studyDate.setText(sStudydate);
			lastStudyDate = slastStudyDate;

			modealitySelected = smodealitySelected;
		}
	}

}
