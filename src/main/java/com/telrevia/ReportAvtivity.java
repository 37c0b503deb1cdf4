/*
 * Shows the current report and study, both read from the CorePACSManager singleton once in
 * onCreate, and lets the user close the screen or send the report text through an email chooser.
 * onCreate fills the header views, using "" for null or empty fields, and hides the
 * transcribed-message view when there is nothing in it. The mail button opens a confirmation
 * dialog. Its OK button builds a "Reading"/"Conclusion" body from the report, and its Cancel
 * button opens the same chooser with no body.
 */
package com.telrevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telrevia.core.CorePACSManager;
import com.telrevia.data.ReportInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.network.PACSClientServerStoredInfo;

public class ReportAvtivity extends Activity implements View.OnClickListener
{
	private ReportInfo	info;
	private StudyInfo	studyInfo;

	private TextView	studyData;
	private TextView	studyData2;
	private TextView	studyDate;
	private TextView	studyDesc;
	private TextView	reportCreator;
	private TextView	reportedDate;
	private TextView	temp;
	private TextView	reading;
	private TextView	conclusion;
	private Button		close;
	private Button		mail;
	
	private String  path = null;
	/**
	 * Dialog id passed to showDialog in onClick and matched in onCreateDialog. It only has to
	 * differ from any other dialog id this activity uses.
	 */
	final int EMAIL_COMIRM = 6;
	
	/**
	 * Any "com.telrevia.action.FINISH" broadcast closes this screen. It is registered in onCreate
	 * and unregistered in onDestroy, so the two calls must stay paired.
	 */
	private void registerFinishReceiver() {
        IntentFilter filter = new IntentFilter("com.telrevia.action.FINISH");
        registerReceiver(finishedReceiver,filter);
    }
    
    private void unregisterFinishReceiver() {
        IntentFilter filter = new IntentFilter("com.telrevia.action.FINISH");
        unregisterReceiver(finishedReceiver);
    }
    
    private BroadcastReceiver finishedReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		registerFinishReceiver();
		CorePACSManager pacsManager = CorePACSManager.getInstance();
		
		this.setContentView(R.layout.report);
		
		// Both objects are read once here. The OK handler in onCreateDialog reads the report
		// again, so it sends whatever report is current when the button is pressed.
		studyInfo = pacsManager.getCurrentStudyInfo();		
		info = pacsManager.getCurrReportInfo();
		studyData = (TextView) this.findViewById(R.id.studyData);
		studyData2 = (TextView) this.findViewById(R.id.studyData2);
		studyDate = (TextView) this.findViewById(R.id.studyDate);
		studyDesc = (TextView) this.findViewById(R.id.studyDesc);
		reportCreator = (TextView) this.findViewById(R.id.reportCreator);
		reportedDate = (TextView) this.findViewById(R.id.reportedDate);
		mail = (Button) this.findViewById(R.id.mail);
		temp = (TextView) this.findViewById(R.id.temp);
		reading = (TextView) this.findViewById(R.id.reading);
		conclusion = (TextView) this.findViewById(R.id.conclusion);

		// With no current report, no view is filled and neither button gets a listener. Close and
		// mail then do nothing, and the layout's default text stays.
		if( info != null )
		{

			String reportername;
			String reportedtime;
			String name;
			String id;
			String sex;
			String age;

			// Each of the six blocks below maps null or empty to "", so the concatenations never
			// print "null".
			if (info.ptname != null && info.ptname.length() > 0)
			{
				name = info.ptname;
			} else {
				name = "";
			}
			
			if (info.ptid != null && info.ptid.length() > 0)
			{
				id = info.ptid;
			} else {
				id = "";
			}

			if (studyInfo.sex != null && studyInfo.sex.length() > 0)
			{
				sex = studyInfo.sex;
			} else {
				sex = "";
			}
			
			if (studyInfo.age != null && studyInfo.age.length() > 0)
			{
				age = studyInfo.age;
			} else {
				age = "";
			}
			
			if (info.reportername != null && info.reportername.length() > 0)
			{
				reportername = info.reportername;
			} else {
				reportername = "";
			}
			
			if (info.createdttm != null && info.createdttm.length() > 0)
			{
				reportedtime = info.createdttm;
			} else {
				reportedtime = "";
			}

			
			studyData.setText(name);
			// With ptid "123", sex "M" and age "40" this shows " ( 123 ) M / 40". With ptid null
			// it shows " (  ) M / 40".
			studyData2.setText(" ( "+ id +" ) "+sex+" / " + age);
			studyDate.setText(studyInfo.datetime);
			studyDesc.setText(studyInfo.desc);
			// The trailing " at " makes this view and reportedDate read together as "<name> at
			// <time>".
			reportCreator.setText(reportername + " at ");
			reportedDate.setText(reportedtime);
			// The view is shown only for a non-null, non-empty message. Otherwise it is set to
			// GONE, so it takes no space in the layout.
			if (info.transcribedmessage != null) {
				if (info.transcribedmessage.length() != 0) {
					temp.setText(info.transcribedmessage);
					temp.setVisibility(View.VISIBLE);
				}
				else
					temp.setVisibility(View.GONE);
			}
			else
				temp.setVisibility(View.GONE);
			// These two fields are passed as they are, without the "" fallback used for the header
			// fields.
			reading.setText(info.reporttext);
			conclusion.setText(info.conclusion);
	
			close = (Button) this.findViewById(R.id.close);
			
			// The mail button keeps its layout state unless server info is present. In that case,
			// useEMail alone decides whether it is enabled.
			if (pacsManager != null) {
				PACSClientServerStoredInfo serverInfo = pacsManager.getServerStoredInfo();
				if (serverInfo != null) {
					if (serverInfo.useEMail)
						mail.setEnabled(true);
					else
						mail.setEnabled(false);
				}
			}
			
			mail.setOnClickListener(this);
			close.setOnClickListener(this);
		}
		
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onDestroy() {
		unregisterFinishReceiver();
		super.onDestroy();
	}

	public void onClick(View v)
	{
		if (v.getId() == R.id.close)
			this.finish();
		else if (v.getId() == R.id.mail){
			// The managed-dialog API calls onCreateDialog the first time this id is shown and
			// reuses that dialog afterwards.
			showDialog(EMAIL_COMIRM);
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // Stays null for any id other than EMAIL_COMIRM, which tells the framework there is no
        // dialog for that id.
        AlertDialog alert = null;
        
        switch (id) {
	        case EMAIL_COMIRM:
	            AlertDialog.Builder builder = new AlertDialog.Builder(this)            
	            .setMessage(R.string.Areyousureyouwanttoincludereport)
	            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	CorePACSManager pacsManager = CorePACSManager.getInstance();
	                	// Starts as null. If reading the report throws, the finally block still
	                	// opens the chooser, with a null EXTRA_TEXT.
	                	String reportdata = null;
	    				try {
	    					ReportInfo reportinfo = pacsManager.getCurrReportInfo();
	    					String repText = reportinfo.reporttext;
	    			        String conclText = reportinfo.conclusion;
	    					
	    					if( reportinfo.reporttext == null )
	    						repText = "";
	    					if( reportinfo.conclusion == null )
	    						conclText = "";
	    					// With reporttext "Normal" and conclusion null, the body is
	    					// "Reading\n\nNormal\n\nConclusion\n\n".
	    					reportdata =  "Reading"+"\n\n"+  repText  + "\n\n"+
	    							"Conclusion"+"\n\n"+ conclText;
	    				} catch (Exception e) {
							e.getStackTrace();
						}
					    finally
					    {
	                        // The chooser, titled "Email", lists the apps that accept ACTION_SEND
	                        // for this type, and the user picks one.
	                        Intent email = new Intent(Intent.ACTION_SEND);
	                        email.addCategory(Intent.CATEGORY_DEFAULT);
	                    	email.setType("text/csv");
	                    	email.putExtra(Intent.EXTRA_TEXT, reportdata);
	                        ReportAvtivity.this.startActivity(Intent.createChooser(email, "Email"));
					    }
	                }
	            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                // Cancel does not abandon sending. It opens the same chooser without
	                // EXTRA_TEXT, so the message starts empty.
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	
	                	Intent email = new Intent(Intent.ACTION_SEND);
                       email.addCategory(Intent.CATEGORY_DEFAULT);
                   	email.setType("text/csv");
                       ReportAvtivity.this.startActivity(Intent.createChooser(email, "Email"));
	                	
	                }
	            }).setCancelable(false);
	            // show() creates the dialog, so its message TextView exists and can be centred on
	            // the next line. With setCancelable(false) above, the user must press OK or
	            // Cancel.
	            alert = builder.show();
	            ((TextView)alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
            	break;
        	}
        return alert;
    }	
}
