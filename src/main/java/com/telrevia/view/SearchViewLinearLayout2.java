/*
 * Provides a study search form that inflates the search layout, gathers patient name, ID,
 * modality, body part, a from/to date range, a read-status choice and a referring-physician
 * choice, and runs a search when the search button is pressed. Every click on the form lands in
 * the single onClick, which branches on the view id: the modality and study-date buttons open
 * dialogs that write back into the form, the segmented buttons update the stored status and
 * physician indexes, and the date fields open a date picker. The search branch turns the form into
 * query strings, then either queries the local study database on the calling thread or runs the
 * network search on a worker thread and posts the outcome back through mHandler to the listener.
 * Save and load keep two separate snapshots of the form, one for folder mode and one for server
 * mode, so switching modes restores each form's own contents.
 */
package com.telrevia.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.telrevia.R;
import com.telrevia.WorklistTabbarActivityListener;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Acts as its own click listener: initSearchView registers this object on every interactive child,
 * so adding a new button means registering it there and adding an id branch in onClick.
 */
public class SearchViewLinearLayout2 extends LinearLayout implements View.OnClickListener{
	public String TAG = "SearchViewLinearLayout";
	private Context mContext; 
	
	private LayoutInflater mInflater;
	private EditText pNameEditText;
	private EditText pIdEditText;
	private EditText modalityEditText;
	private EditText bodypartEditText;
	private EditText monthEditText;
	private EditText typeEditText;
	private Button modalityButton;
	private Button studyDate;
	private Button  readButton;
	private Button  unreadButton;
	private Button  allButtom;
	private Button  meButton;
	private Button  anyButton;
	private ImageButton clearButton;;
	private Button  searchButton;
	
	private ImageButton tpBtn;;
	private ImageButton vpBtn;
	private ImageButton tmBtn;;
	private ImageButton vmBtn;
	private EditText fromButton;
	private EditText toButton;
	/**
	 * Holds READ (0), UNREAD (1) or ALL (2), and the search branch uses it directly as an index
	 * into the study_status_items array, so these constants must match that array's order.
	 */
	private int stutus_SelectedValue = ALL;//status
	/**
	 * Holds ME (0) or ANY (1) and indexes study_ref_items in the same way as the status value.
	 */
	private int ref_Selectedvalue = ANY;//ref
	
	/**
	 * One flag per entry of modalityString, with index 0 standing for the ALL row; the modality
	 * dialog reads its initial checks from this array and writes changes straight back into it.
	 */
	private boolean[] modealitySelected;
	
	private int mCurrentValue = ANY;
	private int mCurrentType = TODAY;
	private int mEndValue;
	private int mEndType = ALL;
	
	/**
	 * Points at whichever date field opened the picker; the picker's OK handler writes the chosen
	 * date into the field this refers to at that moment.
	 */
	public EditText selectEditText;
	
	/**
	 * These query strings are fields rather than locals because the worker thread's Runnable reads
	 * them after the search branch has filled them in.
	 */
	private String todateStr=null;
	private String fromdateStr=null;
	private String modalityStr="";
	private String refStr="";
	private String stutesStr="";
	/**
	 * Holds the localized ALL label at index 0 followed by the modality codes in sorted order, so
	 * its length is always one more than the modality list.
	 */
	private String[] modalityString ;
	/**
	 * Index of the chosen study-date option, used as the preselected row when the study-date
	 * dialog opens; choosing a date by hand moves it to the last option.
	 */
	public int lastStudyDate;
	
	private int mStartYear;
	private int mStartMonth;
	private int mStartDay;
	private int mEndYear;
	private int mEndMonth;
	private int mEndDay;
	
	/**
	 * Display format of the from/to fields, used both to write dates into them and to parse their
	 * text back during a search or when opening the picker.
	 */
	public SimpleDateFormat dateFormat ;
	
	/**
	 * A Handler created with no arguments binds to the Looper of the thread that constructs this
	 * view, so runnables the worker thread posts here run on that thread.
	 */
	Handler mHandler = new Handler();
	
    private WorklistTabbarActivityListener listener;
	
	/**
	 * Snapshot of the form for server mode, written by Save(false) and restored by load(false).
	 */
	private String sPtname=null;
	private String sPID=null;
	private String sModality=null;
	private String sStudyDate="All";
	private String sFromDate=null;
	private String sToDate=null;
	private String sbodyPart=null;
	private int slastStudyDate=0;
	private boolean[] smodealitySelected;
	
	/**
	 * Snapshot of the form for folder mode, written by Save(true) and restored by load(true).
	 */
	private String mPtname=null;
	private String mPID=null;
	private String mModality=null;
	private String mStudyDate="All";
	private String mFromDate=null;
	private String mToDate=null;
	private String mbodyPart=null;
	private int mlastStudyDate=0;
	private boolean[] mmodealitySelected;
	
	/**
	 * Result code of the latest search; 0 means success, and the worker thread writes it before
	 * the posted Runnable reads it.
	 */
	private int res;
	
	MyFolder_DBStudy myFolder_DBStudy;
	
	LinearLayout refLinearLayout;
	LinearLayout statusLinearLayout;
	
	/**
	 * Classification and Description strings taken from the error bundle for the current result
	 * code, passed on to the error dialog.
	 */
	private String mErrorType;
	private String mErrorMessage;
	  
	public static final int UNREAD = 1;
	public static final int READ = 0;
	
	public static final int ANY = 1;
	public static final int ME = 0;
	
	public static final int ALL = 2;
	
	/**
	 * The date-range constants double as indexes into the study_date and study_dateEX string
	 * arrays.
	 */
	public static final int TODAY = 0;
	public static final int LAST_1_WEEK = 1;
	public static final int LAST_1_MONTH = 2;
	public static final int LAST_1_YEAR = 3;
	
	/**
	 * The listener is assigned only after initSearchView returns, so the init code must not depend
	 * on it.
	 */
	public SearchViewLinearLayout2(Context context,WorklistTabbarActivityListener listener) {
		super(context);
		mContext = context; 
		initSearchView(context);
		this.listener = listener;
	}
	
	
	/**
	 * Builds the form: inflates the layout, looks up the child views, sets the initial study-date
	 * label, registers click handlers, picks the date format and fills the modality choices.
	 */
	void initSearchView(Context context){
		myFolder_DBStudy = MyFolder_DBStudy.getInstance();
		
		
		mContext = context; 
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		mInflater = (LayoutInflater) mContext.getSystemService(infService);
		
		setEnabled(true);
		String inflaterName = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(inflaterName);
	
		// The layout is inflated without attaching it and then added explicitly, so it becomes
		// this LinearLayout's only child.
		View v = inflater.inflate(R.layout.search, this, false);
		this.addView(v);
		
		pNameEditText = (EditText)v.findViewById(R.id.pNameEditText);
		pIdEditText = (EditText)v.findViewById(R.id.pIdEditText);
		modalityEditText = (EditText)v.findViewById(R.id.modalityEditText);
		bodypartEditText = (EditText)v.findViewById(R.id.bodypartEditText);
		
		modalityButton = (Button)v.findViewById(R.id.modalitybutton);
		
		readButton = (Button)v.findViewById(R.id.ReadButton);
		unreadButton = (Button)v.findViewById(R.id.UnreadButton);
		allButtom = (Button)v.findViewById(R.id.Allbutton);
		
		meButton = (Button)v.findViewById(R.id.meButton);
		anyButton = (Button)v.findViewById(R.id.anyButton);
		studyDate = (Button)v.findViewById(R.id.studydate);
		
		refLinearLayout = (LinearLayout)v.findViewById(R.id.refLinearLayout);
		statusLinearLayout = (LinearLayout)v.findViewById(R.id.statusLinearLayout);
		
		
		CorePACSManager manager = CorePACSManager.getInstance();
		Resources res = context.getResources();
		// useStudydateALL decides whether the form starts with the ALL label or the FromToday
		// label, and both saved snapshots start with the same label.
		if (manager.useStudydateALL) {
			studyDate.setText(R.string.All);
			mStudyDate = res.getString(R.string.All);
			sStudyDate = res.getString(R.string.All);
		}
		else {
			studyDate.setText(R.string.FromToday);
			mStudyDate = res.getString(R.string.FromToday);
			sStudyDate = res.getString(R.string.FromToday);
		}
			
		
		lastStudyDate = 0;
		
		clearButton = (ImageButton)v.findViewById(R.id.clearButton);
		searchButton = (Button)v.findViewById(R.id.searchButton);		
		
		fromButton = (EditText)v.findViewById(R.id.fromDateEditText);
		toButton = (EditText)v.findViewById(R.id.toDateEditText);
	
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
		
		// With no input type and no focus, tapping a date field does not bring up the keyboard;
		// the click goes to onClick, which opens a date picker instead.
		toButton.setInputType(InputType.TYPE_NULL);
		fromButton.setInputType(InputType.TYPE_NULL);
		
		fromButton.setFocusable(false);
		toButton.setFocusable(false);
		
		// setDateFormat must run before any date is shown or parsed, because a later null
		// dateFormat makes the date setters do nothing.
		setDateFormat();
		
		
		ArrayList<CodeInfo> mlist;
		PACSClientServerStoredInfo serverInfo = CorePACSManager.getInstance().getServerStoredInfo();

		// Modality codes come from the server info when it exists, otherwise from the list that
		// PACSClientGetModallityList reads under the name "modalitys".
		if (serverInfo != null ) {
			mlist = serverInfo.modalityList;
		}
		else {
			PACSClientGetModallityList getmodality = new PACSClientGetModallityList();
			getmodality.getModalityListFromFile("modalitys", context);
			mlist =  getmodality.modalityList;
		}
		
		// Returning here leaves modalityString and all three flag arrays null, which
		// clearModalityList guards against.
		if (mlist == null) {
			return;
		}
		
		// Example: codes MR, CT, US sort to CT, MR, US, giving modalityString [ALL label, CT, MR,
		// US] and flag arrays of length 4.
		modalityString = new String[mlist.size()+1];
		String temp[] = new String[mlist.size()];
		
		modealitySelected = new boolean[mlist.size()+1];
		smodealitySelected = new boolean[mlist.size()+1];
		mmodealitySelected = new boolean[mlist.size()+1];
		
		for(int i = 0; i < mlist.size(); i++)
			temp[i] = mlist.get(i).code;

		Arrays.sort(temp);
		
		modalityString[0] = res.getString(R.string.ALL);
		
		// The loop starts at 1, so each index 0 flag keeps the false default that Java gives a new
		// boolean array.
		for(int i = 1; i < mlist.size()+1; i++){
				modalityString[i] = temp[i-1];
				modealitySelected[i] = false;	
				smodealitySelected[i] = false;	
				mmodealitySelected[i] = false;	
		}	
	}
	
	/**
	 * Falls back to the MM/dd/yy pattern when there is no manager or no server info; otherwise it
	 * adopts the server's format and resets the date fields to the first study-date option.
	 */
	public void setDateFormat()
	{
		CorePACSManager manager = CorePACSManager.getInstance();
		String[] str;
		
		if (manager == null || manager.getServerStoredInfo() == null) {
			dateFormat = new SimpleDateFormat("MM/dd/yy");
			return;
		}
		
		Resources res = getResources();
		
		if (manager.useStudydateALL)
			str = res.getStringArray(R.array.study_dateEX);
		else
			str = res.getStringArray(R.array.study_date);
		
		PACSClientServerStoredInfo serverInfo = manager.getServerStoredInfo();
		dateFormat = serverInfo.dateFormat;
		
		if (manager.useStudydateALL)
			setStudyDeteEditText(str[TODAY]);
		else
			setStudyDeteEditText(str[TODAY]);
	}
	
	
	/**
	 * Changes only the background drawable of the named button; onClick calls it first with the
	 * old value and false, then with the new value and true, so exactly one button looks selected.
	 * Values other than ME and ANY change nothing.
	 */
	void refPhysicianButtonSelected(int selectedButton, Boolean Selected){

		if(Selected){

			if(selectedButton == ME){
				meButton.setBackgroundResource(R.drawable.search_segmented_control_selected_01);		
			}
			else if(selectedButton == ANY){
				anyButton.setBackgroundResource(R.drawable.search_segmented_control_selected_03);
			}	
		}else if(!Selected){
			if(selectedButton == ME){
				meButton.setBackgroundResource(R.drawable.search_segmented_control_normal_01);		
			}
			else if(selectedButton == ANY){
				anyButton.setBackgroundResource(R.drawable.search_segmented_control_normal_03);
			}	
		}
		
		
	}
	
	/**
	 * Same pattern for the three status buttons, using 0, 1 and 2, which match READ, UNREAD and
	 * ALL.
	 */
	void stutusButtonSelected(int selectedButton, Boolean Selected){
		if(Selected)
		{
			if(selectedButton == 0){
				readButton.setBackgroundResource(R.drawable.search_segmented_control_selected_01);		
			}
			else if(selectedButton == 1){
				unreadButton.setBackgroundResource(R.drawable.search_segmented_control_selected_02);
			}
			else if(selectedButton == 2){
				allButtom.setBackgroundResource(R.drawable.search_segmented_control_selected_03);
			}		
		}
		else if(!Selected)
		{
			if(selectedButton == 0){
				readButton.setBackgroundResource(R.drawable.search_segmented_control_normal_01);		
			}
			else if(selectedButton == 1){
				unreadButton.setBackgroundResource(R.drawable.search_segmented_control_normal_02);
			}
			else if(selectedButton == 2){
				allButtom.setBackgroundResource(R.drawable.search_segmented_control_normal_03);
			}
		}
		
	}
	
	@Override
	public void onClick(View v) {
		if ((R.id.modalitybutton ==  v.getId())) {
			View v1 = mInflater.inflate(R.layout.buttonbar, null);
			
			// The dialog shares modealitySelected as its checked-state array, so the checks
			// survive between openings of the dialog.
			final AlertDialog a = new AlertDialog.Builder(mContext)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.Modality)
					.setView(v1)
					.setMultiChoiceItems(modalityString, modealitySelected, new DialogInterface.OnMultiChoiceClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
		            		
			            	AlertDialog a = (AlertDialog)dialog;
			            					            	
			            	// Row 0 is ALL: checking it sets every flag to true, and unchecking it
			            	// clears every flag and every row's check mark.
			            	if(whichButton == 0){
			            		if(isChecked)
			            		{
			            			for(int i = 0; i < modalityString.length; i++)
			            				modealitySelected[i] = true;
			            		}
			            		else{
			            			for(int i = 0; i < modalityString.length; i++){
			            				modealitySelected[i] = false;
			            				((AlertDialog)dialog).getListView().setItemChecked(i, false);
			            			}
			            				
			            		}
			            	}else{
			            		// Any other row first unchecks ALL and then stores and shows its
			            		// own new state.
			            		modealitySelected[0] = false;
			            		((AlertDialog)dialog).getListView().setItemChecked(0, false);
			            		modealitySelected[whichButton] = isChecked;
			            		((AlertDialog)dialog).getListView().setItemChecked(whichButton, isChecked);
			            	}
				            ((AlertDialog)dialog).getListView().requestLayout();
				            ((AlertDialog)dialog).getListView().invalidateViews();
			            	
			            }
			        })			       
					.setCancelable(false)
					.create();
			
			// The dialog has no built-in buttons and cannot be cancelled, so this OK button from
			// the buttonbar layout is the way to close it.
			Button b = (Button)v1.findViewById(R.id.ok);
			
			b.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(a.getListView() != null){
							
						// Each id is used directly as an index into modalityString, which makes id
						// 0 the ALL row.
						long[] l = a.getListView().getCheckItemIds(); ;
						String[] s = modalityString;
						String b = "";
						for(int i = 0 ; i < l.length ; i ++){
							// If the ALL row is checked, the text becomes the ALL label and the
							// loop stops. Example: checked ids 1 and 3 with [ALL, CT, MR, US] give
							// "CT,US".
							if(l[i] == 0){
								Resources r = getResources();
								b = r.getString(R.string.ALL);
								break;
							}
							if(b.equals("")){
								b = s[(int)l[i]];
							}else{
								b = b + "," +s[(int)l[i]];
							}
						}
		            		
						a.dismiss();
							
						setModalityText(b);
					}else{
						a.dismiss();
					}
				}
			});;
				
				      
			a.show();
		} else if (R.id.studydate ==  v.getId())
		{
			// Opens a single-choice dialog over the study-date option names, with the row from
			// lastStudyDate already checked.
			CorePACSManager manager = CorePACSManager.getInstance();
			Resources res = getResources();
			String[] str;
			
			if (manager.useStudydateALL)
				str = res.getStringArray(R.array.study_dateEX);
			else
				str = res.getStringArray(R.array.study_date);
			
			final String[] titles = str;
			
			final AlertDialog a = new AlertDialog.Builder(mContext)
				.setTitle(R.string.Studydate)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						AlertDialog a = (AlertDialog)dialog;
						
						// The checked row becomes the new lastStudyDate and drives both the date
						// fields and the button label; Cancel leaves all three unchanged.
						lastStudyDate = a.getListView().getCheckedItemPosition();
						
						int pos = lastStudyDate;
						setStudyDeteEditText(titles[pos]);
						setStudyDate(titles[pos]);
						
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.setSingleChoiceItems(titles, lastStudyDate, null)
				.setCancelable(false)
				.create();
				a.show();
		}
		else if (R.id.ReadButton ==  v.getId()) {
			// Each segmented button follows the same steps: clear the old highlight, highlight the
			// new button, then store the new value. Clicking the button that is already selected
			// does nothing.
			if(stutus_SelectedValue != READ){
				stutusButtonSelected(stutus_SelectedValue, false);
				stutusButtonSelected(READ, true);	
				stutus_SelectedValue = READ;
				
			}
		}
		else if (R.id.UnreadButton ==  v.getId()) {
			if(stutus_SelectedValue != UNREAD){
				stutusButtonSelected(stutus_SelectedValue, false);
				stutusButtonSelected(UNREAD, true);	
				stutus_SelectedValue = UNREAD;
			}
				
		}
		else if (R.id.Allbutton ==  v.getId()) {
			if(stutus_SelectedValue != ALL){
				stutusButtonSelected(stutus_SelectedValue, false);
				stutusButtonSelected(ALL, true);	
				
				stutus_SelectedValue = ALL;
				
			}
		}
		else if (R.id.meButton ==  v.getId()) {
			if(ref_Selectedvalue != ME){
				refPhysicianButtonSelected(ref_Selectedvalue, false);
				refPhysicianButtonSelected(ME, true);	
				
				ref_Selectedvalue = ME;
				
			}
		}
		else if (R.id.anyButton ==  v.getId()) {
			if(ref_Selectedvalue != ANY){
				refPhysicianButtonSelected(ref_Selectedvalue, false);
				refPhysicianButtonSelected(ANY, true);	

				ref_Selectedvalue = ANY;
			}
		}
		else if (R.id.clearButton ==  v.getId()) {
			onClearBntClick();
		}

		else if (R.id.searchButton ==  v.getId()) {
			Resources reso = getResources();
			final String[] stutes = reso.getStringArray(R.array.study_status_items);
			final String[] ref = reso.getStringArray(R.array.study_ref_items);
			// Resets the query values on every search so nothing carries over from the previous
			// one.
			todateStr=null;
			fromdateStr=null;
			modalityStr="";
			refStr=ref[ref_Selectedvalue];
			stutesStr=stutes[stutus_SelectedValue];
			
			
			try {
				// The query dates are sent as yyyy-MM-dd, whatever the display format is.
				final SimpleDateFormat StudydateFormat = new SimpleDateFormat("yyyy-MM-dd");
				
				String temp;
				Date fromdate;
				Date todate ;

				// Example: "CT,MR" becomes "CT\MR"; if the field holds exactly the ALL label, the
				// modality value is sent as an empty string.
				if (modalityEditText.getText() != null && !modalityEditText.getText().equals("")) {
					int len = modalityEditText.getText().toString().trim().length();
				
					StringBuffer buffer = new StringBuffer(len*2);
					buffer.append(modalityEditText.getText().toString().trim());
					
					Resources r = getResources();
					if ( ! (buffer.toString().equals(r.getString(R.string.ALL))) ) {			
						// the server expects modalities separated by backslashes
						int i = buffer.indexOf(",");
						while(i > -1){
							buffer.replace(i,i+1,"\\");
							i =  buffer.indexOf(",");
						}
						
						modalityStr = buffer.toString();
					}
					else {
						modalityStr = "";
					}
					
					Util.HLog("info", "ModalityStr = " + modalityStr);
				
				}
				// The field text is parsed with the display format and written out again in
				// yyyy-MM-dd form.
				temp = toButton.getText().toString();
				if (temp != null || temp.length() > 0)
				{
					todate = dateFormat.parse(temp);
					todateStr = StudydateFormat.format(todate);
					
				}else {
					todateStr = null;
				}
				
				temp = fromButton.getText().toString();
				
				if (temp != null || temp.length() > 0)
				{
					fromdate = dateFormat.parse(temp);
					fromdateStr = StudydateFormat.format(fromdate);
				}else {
					fromdateStr = null;
				}
			
				
				Util.HLog("info", "syhan modalityStr" + modalityStr);
			
			} catch (ParseException e) {
				System.out.print(e);
				
			}catch (Exception e) {
				
				System.out.print(e);
			}
			
			
			// Dialog id 1 is the progress dialog, and every search path below removes it again.
			if(listener != null)
				listener.showDialog(1);
			CorePACSManager manager = CorePACSManager.getInstance();
			// In folder mode the search runs against the local study database on this thread, and
			// the return below skips the network path.
			if(manager.getIsMyFolder())
			{
				Cursor c = myFolder_DBStudy.searchStudyList(pNameEditText.getText().toString(),
						pIdEditText.getText().toString(), 
						modalityStr, 
						bodypartEditText.getText().toString(), 
						fromdateStr, todateStr);
				
				ArrayList<StudyInfo> list = myFolder_DBStudy.myFolderCursorToList(c);
				
				// The cursor is closed as soon as its rows have been turned into the list.
				c.close();
				
				if(listener != null)
					listener.removeDialog(1);
				
				// An empty local result is reported through the error bundle for code 10001 and
				// dialog id 2.
				if(list.size() <= 0) {
					
					res = 10001;
					
					Bundle data = CorePACSManager.getInstance().getErrorMessage(res);
					
					mErrorType = data.getString("Classification");
					mErrorMessage = data.getString("Description");
					
					//Notify error!!!!
					if(listener != null)
						listener.showDialog(2, mErrorType, mErrorMessage, 0,res);
				} else {
					listener.reloadStudyList(list);
				}
				
				return;
				
			}
								
								// The network search runs off the calling thread and reads the
								// text fields from the worker thread; its outcome is passed back
								// through mHandler.
								new Thread(new Runnable() {

									@Override
									public void run() {
										try{
										PACSClientSearchStudy study = new PACSClientSearchStudy();
										res = study.searchStudy(fromdateStr
														, todateStr
														, pIdEditText.getText().toString()
														, pNameEditText.getText().toString()
														, modalityStr
														, ""
														, stutesStr
														, ""
														, bodypartEditText.getText().toString(), refStr,null,null,null,false);
										// The error text is fetched on the worker thread, before
										// the post, so the posted Runnable only has to show it.
										if(res != 0){
											Bundle data = CorePACSManager.getInstance().getErrorMessage(res);
											
											mErrorType = data.getString("Classification");
											mErrorMessage = data.getString("Description");
										}
										
										// On the handler's thread this removes the progress dialog
										// and then shows either the error dialog or the new study
										// list.
										mHandler.post(new Runnable() {									
											@Override
											public void run() {
												
												if(listener != null){
													listener.removeDialog(1);
												}
												if(res != 0){
													//Notify error!!!!
													if(listener != null)
														listener.showDialog(2, mErrorType, mErrorMessage, 0,res);
												}else {
													if(listener != null)
														listener.reloadStudyList(study.getStudyList());
												}
												
											}
										});
										
										} catch (RuntimeException e) {
											Util.HLog("error", "searchStudy " + e);
										}
										finally
										{
											mHandler.post(new Runnable() {									
												@Override
												public void run() {
													if(listener != null){
														listener.removeDialog(1);
													}
												}
											});	
										}
									}
								}).start();
			
		} 
		else if (R.id.toDateEditText ==  v.getId()) {
			
			// Remembers which field is being edited and seeds the picker from its text; if that
			// text is empty or does not parse, the exception is caught below and no picker
			// appears.
			final EditText tempEditText = (EditText)v; 
			
			selectEditText = tempEditText;
			
            try {
            	Calendar today;
            	today = Calendar.getInstance();
            	
	            Date date = dateFormat.parse(selectEditText.getText().toString());
	
	            Calendar cal = Calendar.getInstance();
	            cal.setTime(date);
	               
	            View v1 = mInflater.inflate(R.layout.datepicker_popup, null);
	            final DatePicker picker = (DatePicker)v1.findViewById(R.id.datePicker);
	            
	            
	            // The picker and Calendar both count months from zero, so the month passes through
	            // unchanged.
	            picker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
	            
	            AlertDialog.Builder a = new AlertDialog.Builder(mContext);
	            
	            a.setTitle(R.string.Date);
	            a.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							// The calendar starts at the current moment and only its year, month
							// and day are replaced, so the stored time of day is the current one
							// and only the date part is shown.
							Calendar cal = Calendar.getInstance();
							
							cal.set(Calendar.YEAR, picker.getYear());
							cal.set(Calendar.MONTH, picker.getMonth());
							cal.set(Calendar.DAY_OF_MONTH, picker.getDayOfMonth());
							
							Date date = cal.getTime();
							
							selectEditText.setText(dateFormat.format(date));
							
							Resources res = getResources();
							String[] str;						
							CorePACSManager manager = CorePACSManager.getInstance();
							if (manager.useStudydateALL)
								str = res.getStringArray(R.array.study_dateEX);
							else
								str = res.getStringArray(R.array.study_date);
							
							// A hand-picked date sets the label to the last study-date option and
							// moves lastStudyDate there, so the study-date dialog later opens on
							// that row.
							setStudyDate(str[str.length - 1]);
							
							lastStudyDate = str.length - 1;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
	            });
	            a.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
	            });
	            a.setView(v1);
	            a.setCancelable(false);
	            // The Builder's show() builds and shows its own dialog, so the dialog created here
	            // is not the one that appears.
	            a.create();
	           	a.show();
			} catch (Exception e) {
				Util.HLog("error", "syhan" + e);
				e.getStackTrace();
			}
        } else if (R.id.fromDateEditText ==  v.getId()) {
            
			final EditText tempEditText = (EditText)v; 
			// Same flow as the to-date picker, but for the from-date field.
			selectEditText = tempEditText;
			
            try {
            	Calendar today;
            	today = Calendar.getInstance();
            	
	            Date date = dateFormat.parse(selectEditText.getText().toString());
	
	            Calendar cal = Calendar.getInstance();
	            cal.setTime(date);
	            
	            View v1 = mInflater.inflate(R.layout.datepicker_popup, null);
	            final DatePicker picker = (DatePicker)v1.findViewById(R.id.datePicker);
	                        
	            picker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
	            
	            AlertDialog.Builder a = new AlertDialog.Builder(mContext);
	            
	            a.setTitle(R.string.Date);
	            a.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							Calendar cal = Calendar.getInstance();
							
							cal.set(Calendar.YEAR, picker.getYear());
							cal.set(Calendar.MONTH, picker.getMonth());
							cal.set(Calendar.DAY_OF_MONTH, picker.getDayOfMonth());
							
							Date date = cal.getTime();
							
							selectEditText.setText(dateFormat.format(date));
							
							Resources res = getResources();
							String[] str;						
							CorePACSManager manager = CorePACSManager.getInstance();
							if (manager.useStudydateALL)
								str = res.getStringArray(R.array.study_dateEX);
							else
								str = res.getStringArray(R.array.study_date);
							
							setStudyDate(str[str.length - 1]);
							
							lastStudyDate = str.length - 1; 
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
	            });
	            a.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
	            });
	            a.setView(v1);
	            a.setCancelable(false);
	            a.create();
	            a.show();
			} catch (Exception e) {
				Util.HLog("error", "syhan" + e);
				e.getStackTrace();
			}
        } 	
	}

	public void setModalityText(String modality){
		modalityEditText.setText(modality);
	}
	
	public void setStudyDate(String str) {
		studyDate.setText(str);
	}
	
	/**
	 * Fills the date fields from a range constant, with both ends ending today. A null dateFormat
	 * or an unknown type leaves the fields as they are.
	 */
	public void setStudyDeteEditText(int type) {

		Date currdate;	
		currdate = new Date();
		
		if (dateFormat != null){
			if(type == TODAY){
				fromButton.setText(dateFormat.format(currdate));
				toButton.setText(dateFormat.format(currdate));
				
			}
			else if(type == LAST_1_WEEK){
				long currentTime;
				
				// 1 × 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, exactly one week, which still fits
				// in an int before it is subtracted.
				currentTime = System.currentTimeMillis() - (LAST_1_WEEK * 7 * 24 * 60 * 60 * 1000);
				
				Date date = new Date(currentTime);
								
				fromButton.setText(dateFormat.format(date));
				toButton.setText(dateFormat.format(currdate));
				
			}
			else if(type == LAST_1_MONTH){
				long currentTime;
				
				Calendar cal = Calendar.getInstance();
				// The day of the month is set to the current week number and then the length of
				// the month the calendar ends up in is subtracted; the 24L keeps the product in
				// long arithmetic.
				cal.set(Calendar.DATE, cal.get(Calendar.WEEK_OF_YEAR));
				currentTime = (new Date()).getTime();
				currentTime = currentTime - (cal.getActualMaximum(Calendar.DAY_OF_MONTH)*24L * 60 * 60 * 1000);
				
				Date date = new Date(currentTime);
				
				fromButton.setText(dateFormat.format(date));
				toButton.setText(dateFormat.format(currdate));			
				
			}
			else if(type == LAST_1_YEAR){
				long currentTime;
				Calendar cal = Calendar.getInstance();
				currentTime = System.currentTimeMillis();
				// Subtracts the number of days in the current year, 365 or 366.
				currentTime = currentTime - (cal.getActualMaximum(Calendar.DAY_OF_YEAR)*24L * 60 * 60 * 1000);
				
				Date date = new Date(currentTime);
				
				fromButton.setText(dateFormat.format(date));
				toButton.setText(dateFormat.format(currdate));
				
			}
		}
	}
	
	/**
	 * Matches the label against the chosen option array by position: entry 0 empties and disables
	 * both fields, entry 1 puts today in both, and entries 2, 3 and 4 go back one week, one
	 * month-length and one year-length; any other label puts today in both. An enabled field opens
	 * a picker when clicked.
	 */
	public void setStudyDeteEditText(String type) {
		
		CorePACSManager manager = CorePACSManager.getInstance();
		Resources res = getResources();
		String[] str;
		
		if (manager.useStudydateALL)
			str = res.getStringArray(R.array.study_dateEX);
		else
			str = res.getStringArray(R.array.study_date);
		
		Date currdate;	
		currdate = new Date();
		
		if (dateFormat != null){
			if(type.equals(str[TODAY])){
				fromButton.setText(null);
				toButton.setText(null);
				
				fromButton.setEnabled(false);
				toButton.setEnabled(false);
			}
			else if(type.equals(str[LAST_1_WEEK])){
				fromButton.setText(dateFormat.format(currdate));
				toButton.setText(dateFormat.format(currdate));
				
				fromButton.setEnabled(true);
				toButton.setEnabled(true);
			}
			else if(type.equals(str[LAST_1_MONTH])){
				long currentTime;
				
				currentTime = System.currentTimeMillis() - (LAST_1_WEEK * 7 * 24 * 60 * 60 * 1000);
				
				Date date = new Date(currentTime);
								
				fromButton.setText(dateFormat.format(date));
				toButton.setText(dateFormat.format(currdate));
				
				fromButton.setEnabled(true);
				toButton.setEnabled(true);
			}
			else if(type.equals(str[LAST_1_YEAR])){
				long currentTime;
				
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.DATE, cal.get(Calendar.WEEK_OF_YEAR));
				currentTime = (new Date()).getTime();
				currentTime = currentTime - (cal.getActualMaximum(Calendar.DAY_OF_MONTH) * 24L * 60 * 60 * 1000);
				
				Date date = new Date(currentTime);
				
				fromButton.setText(dateFormat.format(date));
				toButton.setText(dateFormat.format(currdate));
				
				fromButton.setEnabled(true);
				toButton.setEnabled(true);
			}
			else if(type.equals(str[LAST_1_YEAR+1])){
				long currentTime;
				Calendar cal = Calendar.getInstance();
				currentTime = System.currentTimeMillis();
				currentTime = currentTime - (cal.getActualMaximum(Calendar.DAY_OF_YEAR)*24L * 60 * 60 * 1000);
				
				Date date = new Date(currentTime);
				
				fromButton.setText(dateFormat.format(date));
				toButton.setText(dateFormat.format(currdate));
				
				fromButton.setEnabled(true);
				toButton.setEnabled(true);
			}
			else {
				fromButton.setText(dateFormat.format(currdate));
				toButton.setText(dateFormat.format(currdate));
				
				fromButton.setEnabled(true);
				toButton.setEnabled(true);
			}
		}
	}
	
	/**
	 * Resets the form to its starting state: empty text fields, the first study-date option, no
	 * modality flags, the starting date label, status ALL and physician ANY.
	 */
	public void onClearBntClick(){
		pNameEditText.setText("");
		pIdEditText.setText("");
		modalityEditText.setText("");
		bodypartEditText.setText("");
		lastStudyDate = 0;
		
		CorePACSManager manager = CorePACSManager.getInstance();
		Resources res = getResources();
		String[] str;
		
		if (manager.useStudydateALL) {
			str = res.getStringArray(R.array.study_dateEX);
			setStudyDeteEditText(str[TODAY]);
		}
		else 
		{
			str = res.getStringArray(R.array.study_date);
			setStudyDeteEditText(str[TODAY]);
		}
		
		lastStudyDate = 0;
		
		clearModalityList();
		
		if (manager.useStudydateALL)
			studyDate.setText(R.string.All);
		else
			studyDate.setText(R.string.FromToday);
		
		// The old highlight is cleared before the default is highlighted, so no button other than
		// the default stays selected.
		stutusButtonSelected(stutus_SelectedValue, false);
		stutusButtonSelected(ALL, true);	
		stutus_SelectedValue = ALL;
		refPhysicianButtonSelected(ref_Selectedvalue, false);
		refPhysicianButtonSelected(ANY, true);	
		ref_Selectedvalue = ANY;
	}
	
	/**
	 * INVISIBLE hides the physician and status rows while keeping their space in the layout, so
	 * the rest of the form does not move.
	 */
	public void setMyFolder(boolean isMyfolder)
	{
		if(isMyfolder) {
			refLinearLayout.setVisibility(INVISIBLE);
			statusLinearLayout.setVisibility(INVISIBLE);
		}
		else {
			refLinearLayout.setVisibility(VISIBLE);
			statusLinearLayout.setVisibility(VISIBLE);
		}
	}
	
	public void clearModalityList() {
		// The flags are null when initSearchView returned early because no modality list was
		// available.
		if (modealitySelected == null) {
			return;
		}
		for (int i = 0; i < modealitySelected.length; i++) {
			modealitySelected[i] = false;
		}
	}
	
	/**
	 * Copies the current form into the snapshot for the given mode. The flags array is assigned,
	 * not copied, so the snapshot and the live selection stay the same array until load swaps
	 * another one in.
	 */
	public void Save(boolean isMyfolder)
	{
		if(isMyfolder) 
		{
			mbodyPart = bodypartEditText.getText().toString();
			mPtname = pNameEditText.getText().toString();
			mPID = pIdEditText.getText().toString();	
			mModality = modalityEditText.getText().toString();
			mFromDate = fromButton.getText().toString();		
			mToDate = toButton.getText().toString();
			mStudyDate = studyDate.getText().toString();
			mlastStudyDate = lastStudyDate;
			mmodealitySelected = modealitySelected;
		}
		else
		{
			sbodyPart = bodypartEditText.getText().toString();
			sPtname = pNameEditText.getText().toString();
			sPID = pIdEditText.getText().toString();	
			sModality = modalityEditText.getText().toString();
			sFromDate = fromButton.getText().toString();		
			sToDate = toButton.getText().toString();
			sStudyDate = studyDate.getText().toString();
			slastStudyDate = lastStudyDate;
			smodealitySelected = modealitySelected;
		}
	}
	
	/**
	 * Restores the snapshot for the given mode. Before any Save, the text fields come back empty
	 * and the label is the one set at init. The restored flags array becomes the live array that
	 * the modality dialog edits.
	 */
	public void load(boolean isMyfolder) {
		if(isMyfolder) {
			bodypartEditText.setText(mbodyPart);
			pNameEditText.setText(mPtname);
			pIdEditText.setText(mPID);
			modalityEditText.setText(mModality);
			fromButton.setText(mFromDate);
			toButton.setText(mToDate);
			studyDate.setText(mStudyDate);
			lastStudyDate = mlastStudyDate;
			modealitySelected = mmodealitySelected;
		}			
		else {
			bodypartEditText.setText(sbodyPart);
			pNameEditText.setText(sPtname);
			pIdEditText.setText(sPID);
			modalityEditText.setText(sModality);
			fromButton.setText(sFromDate);
			toButton.setText(sToDate);
			studyDate.setText(sStudyDate);
			lastStudyDate = slastStudyDate;
			modealitySelected = smodealitySelected;
		}
	}
	
	/**
	 * Disables the listed inputs and buttons so the form cannot be edited or searched; nothing
	 * shown here turns them back on.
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
}
