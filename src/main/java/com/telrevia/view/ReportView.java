/*
 * A panel showing one report for a study: a patient line, the study date and description, the
 * author and time, optional transcribed text, the reading and the conclusion. initView fills the
 * content once from the ReportInfo and StudyInfo given to the three-argument constructor. The
 * plain constructors leave both null, so they only set up the layout and the button listeners.
 * Close and mail presses go to a ReportListener, and the mail button is enabled from the server's
 * useEMail setting in CorePACSManager.
 */
package com.telrevia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrevia.R;
import com.telrevia.core.CorePACSManager;
import com.telrevia.data.ReportInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.network.PACSClientServerStoredInfo;

public class ReportView extends LinearLayout implements View.OnClickListener {

	
	private TextView studyData;
	private TextView studyDate;
	private TextView studyDesc;
	private TextView reportCreator;
	private TextView reportedDate;
	private TextView temp;
	private TextView reading;
	private TextView conclusion;
	private Button close;
	private Button mail;
	private ReportListener listener;
	private String path = null;
	private LayoutInflater mInflater;
	private ReportInfo info;
	private StudyInfo studyInfo;
	boolean isLand;
	
	public ReportView(Context context){
		super(context);
		initView(context);
	}
	public ReportView(Context context, AttributeSet attrs){
		super(context, attrs);
		initView(context);
	}
	
	/**
	 * The fields are assigned before initView because initView reads them to fill the text.
	 */
	public ReportView(Context context, ReportInfo info, StudyInfo studyInfo) {
		super(context);
		this.info = info;
		this.studyInfo = studyInfo;
		initView(context);
	}
	public ReportView(Context context, ReportInfo info, StudyInfo studyInfo, String filePath) {
		super(context);
		this.info = info;
		this.studyInfo = studyInfo;
		this.path = filePath;
	}
	
	private void initView(Context context){
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setEnabled(true);
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);
		View v = li.inflate(R.layout.report, this, false);
		addView(v);
				
		studyData = (TextView) v.findViewById(R.id.studyData);
		studyDate = (TextView) v.findViewById(R.id.studyDate);
		studyDesc = (TextView) v.findViewById(R.id.studyDesc);
		reportCreator = (TextView) v.findViewById(R.id.reportCreator);
		reportedDate = (TextView) v.findViewById(R.id.reportedDate);
		mail = (Button) v.findViewById(R.id.mail);
		temp = (TextView) v.findViewById(R.id.temp);
		reading = (TextView) v.findViewById(R.id.reading);
		conclusion = (TextView) v.findViewById(R.id.conclusion);
		close = (Button) v.findViewById(R.id.close);
		close.setOnClickListener(this);
		mail.setOnClickListener(this);
		
		
		
		// Text is filled only when both objects are present; otherwise the layout keeps its
		// defaults.
		if(info != null && studyInfo != null)
		{
			try {
				
	            // Each value starts empty, so a null or empty source shows as blank instead of the
	            // text "null" that string concatenation would produce.
	            String PN = "";
	            String PID = "";
	            String SEX = "";
	            String AGE = "";
	            String CNAME = "";
	            String CTIME = "";


	            if(info.ptname != null && info.ptname.length() > 0)
	                PN = info.ptname;
	            if(info.ptid != null && info.ptid.length() > 0)
	                PID = info.ptid;
	            if(studyInfo.sex != null && studyInfo.sex.length() > 0)
	                SEX = studyInfo.sex;
	            if(studyInfo.age != null && studyInfo.age.length() > 0)
	                AGE = studyInfo.age;
	            if(info.reportername != null && info.reportername.length() > 0)
	                CNAME = info.reportername;
	            if(info.createdttm != null && info.createdttm.length() > 0)
	                CTIME = info.createdttm;

	            // For example, PN "PT", PID "123", SEX "M" and AGE "40" give "PT( 123 )M / 40".
	            studyData.setText(PN + "(" + String.format(" %s )%s / %s", PID, SEX, AGE));


				studyDate.setText( studyInfo.datetime);

				studyDesc.setText(studyInfo.desc);

	            // If the layout has no reportedDate view, the time is appended to the creator
	            // line; otherwise the creator line ends in " at " and the time goes in its own
	            // view.
	            if(reportedDate == null)
	            {
					reportCreator.setText( CNAME +String.format(" at %s" , CTIME));
	            }
	            else{
					reportCreator.setText( CNAME + String.format(" at "));
					reportedDate.setText(CTIME);
	            }			
				// Transcribed text is shown only when it is non-null and non-empty; otherwise the
				// view is set to GONE and takes no space.
				if(info.transcribedmessage != null)
				{
					if(info.transcribedmessage.length() != 0)
					{
						temp.setText(info.transcribedmessage);
						temp.setVisibility(VISIBLE);
					}
					else
						temp.setVisibility(GONE);
				}
				else{
					temp.setVisibility(GONE);
				}
					
				reading.setText(info.reporttext);
				conclusion.setText(info.conclusion);	
				
				// The mail button keeps its layout default when the manager or its stored server
				// info is absent.
				CorePACSManager corePACSManager = CorePACSManager.getInstance();
				if(corePACSManager != null)
				{
					PACSClientServerStoredInfo storedInfo = corePACSManager.getServerStoredInfo();
					if(storedInfo != null)
					{
						if(storedInfo.useEMail)
							mail.setEnabled(true);
						else
							mail.setEnabled(false);
					}
				}			
			}
			catch(java.lang.NullPointerException e)
			{
				// A NullPointerException while filling hides the mail button; text set before the
				// failure stays in place.
				e.getStackTrace();
				mail.setVisibility(INVISIBLE);
			}
		}
		
		
	}

	public void setReportInfo(ReportInfo info, StudyInfo title) {
	}

	/**
	 * Dispatches on the view id; without a listener both buttons do nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.close) {
			if (listener != null)
				listener.close();
		} else if (v.getId() == R.id.mail) {
			if (listener != null)
				listener.eamilComirmShowDialog();
		}
	}

	public void setListener(ReportListener listener) {
		this.listener = listener;
	}
}
