/*
 * Binds a list of study records to ListView rows, showing patient text, series and instance
 * counts, modality, download progress, a downloaded badge taken from the local folder database,
 * and a thumbnail. getView reuses rows through a ViewHolder kept in the view tag and resets every
 * visibility from the study's flags on each call. Thumbnails come from a local folder file, from a
 * cache lookup while the adapter is busy, or from a background download. That download reports
 * back through onDownLoadFileCompleted, carrying a StudyUserData request. The callback draws only
 * when the row is still inside the visible range of the list view given to setListview and its
 * image view is still tagged with the same study.
 */
package com.telrevia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telrevia.R;
import com.telrevia.core.CorePACSImageDownloadManager;
import com.telrevia.core.CorePACSManager;
import com.telrevia.data.StudyInfo;
import com.telrevia.database.MyFolder_DBStudy;
import com.telrevia.network.PACSClientImageDownloaderEvent;
import com.telrevia.network.PACSClientImageDownloaderListener;
import com.telrevia.network.PACSClientServerStoredInfo;
import com.telrevia.utils.Util;
import com.telrevia.view.PACSProgress;

import java.util.ArrayList;

public class StudyListAdapter2 extends BaseAdapter implements PACSClientImageDownloaderListener
{
	private Context context;
	/**
	 * Held by reference, not copied; a null list counts as empty in getCount and yields null from
	 * getItem.
	 */
	private ArrayList<StudyInfo> list;
	private CorePACSImageDownloadManager imgManager;
	
	private ListView listView;
	/**
	 * When true, getView only looks up the thumbnail cache and starts no downloads.
	 */
	private boolean mBusy;
	/**
	 * Shared black placeholder used when no thumbnail path is known yet; decode failures use a
	 * fresh black drawable instead.
	 */
	ColorDrawable color;

	private LayoutInflater mInflater;
	/**
	 * Read on every bind to show or hide the checkbox column, so a change shows only after the
	 * rows are rebound.
	 */
	public boolean isDownLoadMode;	
	/**
	 * Reassigned from getInstance on every getView call.
	 */
	public MyFolder_DBStudy myFolder_DBStudy;
	String TAG = "StudyListAdapter2";
	
	public StudyListAdapter2(Context context_, ArrayList<StudyInfo> list_)
	{
		mInflater = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		list = list_;
		context = context_;
		
		imgManager = CorePACSImageDownloadManager.getInstance();
		color = new ColorDrawable(Color.BLACK);
	}

	public int getCount()
	{
		return list == null ? 0 : list.size();
	}
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		Util.HLog("debug", "<^^> notifyDataSetChanged ");
	}
	
	public StudyInfo getItem(int position)
	{
		return list == null ? null : list.get(position); 
	}
	
	public long getItemId(int position)
	{
		return 0;
	}

	
	 /**
	  * Decodes the whole file in RGB_565 and returns null when decoding fails. It then copies the
	  * pixels into a new bitmap of the same size and recycles the decoded one. For a 256x256 image
	  * the copy needs 65536 ints.
	  */
	 private Bitmap filePathToBitmap(String filePath)
	{
		Bitmap bitmap = null;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		bitmap = BitmapFactory.decodeFile( filePath, options );
		
		if( bitmap != null )
		{
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
            
            int[] pixels = new int[w * h];
            bitmap.getPixels( pixels, 0, w, 0, 0, w, h );
            bitmap.recycle();
            bitmap = Bitmap.createBitmap( pixels, 0, w, w, h, Bitmap.Config.RGB_565 );
		}
		
		return bitmap;
	}
	
	/**
	 * Rebinds every visible property on each call because a recycled row still shows the previous
	 * study's state. Order matters: the downloading branch sets downCnt first, and in My Folder
	 * mode the size block further down overwrites downCnt with the folder size.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;

		final StudyInfo studyInfo = getItem( position );
		final CorePACSManager manager = CorePACSManager.getInstance();
		final CorePACSImageDownloadManager idmanager = CorePACSImageDownloadManager.getInstance();
		String pid;
		String pname;
		String sex;
		String age;
		String bodyparts;
		String desct;
		String dttm;
		
		// Inflation and the findViewById lookups happen only for a new row; recycled rows fetch
		// the same holder from the tag.
		if( convertView == null )
		{
			convertView = mInflater.inflate(R.layout.studylist_item, null);
			convertView.setBackgroundResource(R.drawable.list_selector);
			viewHolder = new ViewHolder();
			viewHolder.thumbnailImageView = (ImageView) convertView.findViewById(R.id.thumbnailImageView);
			viewHolder.reportImageView = (ImageView) convertView.findViewById(R.id.reportImageView);
			viewHolder.pNameTextView = (TextView) convertView.findViewById(R.id.pnamesexage);
			viewHolder.pIdTextView = (TextView) convertView.findViewById(R.id.pid);
			viewHolder.descTextView = (TextView) convertView.findViewById(R.id.desc);
			viewHolder.dttmTextView = (TextView) convertView.findViewById(R.id.dttm);
			viewHolder.count1TextView = (TextView) convertView.findViewById(R.id.count1);
			viewHolder.count2TextView = (TextView) convertView.findViewById(R.id.count2);
			viewHolder.modalityTextView = (TextView) convertView.findViewById(R.id.modality);
			viewHolder.checkBoxLayout = (LinearLayout) convertView.findViewById(R.id.checkboxlinearLayout);
			viewHolder.progressView = (PACSProgress) convertView.findViewById(R.id.progressView);
			viewHolder.downCnt = (TextView) convertView.findViewById(R.id.downcnt);
			viewHolder.cancelBtn = (Button) convertView.findViewById(R.id.cancelbtn);
			viewHolder.gauge = (ImageView) convertView.findViewById(R.id.gauge);
			viewHolder.checkboxBtn = (Button) convertView.findViewById(R.id.checkbox);
			viewHolder.countLinearLayout = (LinearLayout) convertView.findViewById(R.id.countLinearLayout);
			
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		//check
		if( studyInfo.isChecked )
			viewHolder.checkboxBtn.setBackgroundResource( R.drawable.checkbox_on );
		else
			viewHolder.checkboxBtn.setBackgroundResource( R.drawable.checkbox_off );

		// 취소버튼
		
		if( studyInfo.isCancel )
			viewHolder.cancelBtn.setVisibility(View.INVISIBLE);
		else
			viewHolder.cancelBtn.setVisibility(View.VISIBLE);
				
		// Gauch, dttm, report icon
		if( studyInfo.isDownLoading )
		{
			viewHolder.progressView.setVisibility(View.VISIBLE);
			// Fraction of instances fetched so far, e.g. 12 of 48 gives 0.25.
			float ratio = (float) studyInfo.successCnt / studyInfo.instcnt;
			viewHolder.progressView.setPosition(ratio);
			viewHolder.dttmTextView.setVisibility( View.INVISIBLE );
			viewHolder.downCnt.setVisibility( View.VISIBLE );
			// Produces text such as "12 / 48".
			viewHolder.downCnt.setText( String.format( "%d / %d", studyInfo.successCnt, studyInfo.instcnt ) );			
			viewHolder.cancelBtn.setVisibility(View.VISIBLE);
			viewHolder.reportImageView.setVisibility( View.INVISIBLE );

			// Cancel visibility is applied again here because the line above forced it visible.
			if( studyInfo.isCancel )
				viewHolder.cancelBtn.setVisibility(View.INVISIBLE);
			else
				viewHolder.cancelBtn.setVisibility(View.VISIBLE);				
			viewHolder.countLinearLayout.setVisibility(View.INVISIBLE);
			viewHolder.modalityTextView.setVisibility(View.GONE);			
		}
		else
		{
			// The bar is reset to zero so a recycled row that was downloading doesn't keep its old
			// fill.
			viewHolder.progressView.setPosition(0.0f);
			viewHolder.progressView.setVisibility(View.INVISIBLE );
			viewHolder.dttmTextView.setVisibility( View.VISIBLE );
			viewHolder.modalityTextView.setVisibility(View.VISIBLE);			
			viewHolder.downCnt.setVisibility( View.INVISIBLE );
			
			PACSClientServerStoredInfo serverInfo = manager.getServerStoredInfo();
			
			if( serverInfo != null )
			{
				int display_reporticon_status = serverInfo.display_ReportIcon_status;
				int exam_stat = studyInfo.examstat;
				// The report icon needs reports enabled on the server, a report on the study, no
				// My Folder mode, and an exam status at or above the server's threshold. For
				// example, with a threshold of 3 a study with status 2 shows no icon.
				if( serverInfo.useReport && studyInfo.hasreport && !manager.getIsMyFolder()
						&& exam_stat >= display_reporticon_status )
				{
					viewHolder.reportImageView.setVisibility( View.VISIBLE );
				}
				else
					viewHolder.reportImageView.setVisibility( View.INVISIBLE );
			}
			else
				viewHolder.reportImageView.setVisibility( View.INVISIBLE );

			// Outside a download the cancel button is hidden whatever isCancel says.
			viewHolder.cancelBtn.setVisibility( View.INVISIBLE );
			viewHolder.downCnt.setVisibility( View.INVISIBLE );
			viewHolder.modalityTextView.setVisibility(View.VISIBLE);			
			viewHolder.countLinearLayout.setVisibility(View.VISIBLE);

		}
		
		// downloaded icon
		myFolder_DBStudy = MyFolder_DBStudy.getInstance();
		// The badge is full when the local instance count equals the study's count and half
		// otherwise, e.g. 30 of 48 gives half; it is hidden in My Folder mode or when the study
		// isn't stored locally.
		boolean hasStudy = myFolder_DBStudy.hasStudy( studyInfo.uid );
		int instCnt = myFolder_DBStudy.getInstCnt( studyInfo.uid );
		
		 if( hasStudy )
		 {
			 if( !manager.getIsMyFolder() )
			 {
				 viewHolder.gauge.setVisibility( View.VISIBLE );
				 if( instCnt == studyInfo.instcnt  )
					 viewHolder.gauge.setImageResource( R.drawable.downloaded_icon_full );
				 else
					 viewHolder.gauge.setImageResource( R.drawable.downloaded_icon_half );
			 }
			 else
				 viewHolder.gauge.setVisibility(View.INVISIBLE );
		 }
		 else	// 없으면
			 viewHolder.gauge.setVisibility( View.INVISIBLE );
		
		//checkbox
		if( isDownLoadMode )
			viewHolder.checkBoxLayout.setVisibility( View.VISIBLE );
		else
			viewHolder.checkBoxLayout.setVisibility( View.GONE );
			
		//size
		if( manager.getIsMyFolder() )
		{
			// The uid is appended straight onto the root path string; String.valueOf turns a null
			// root into the text "null".
			String path = new StringBuilder( String.valueOf( imgManager.getMyFolderRootPath() ) ).append( studyInfo.uid ).toString();			
			long size = manager.getDirSize( path );
			viewHolder.downCnt.setVisibility( View.VISIBLE );
			viewHolder.downCnt.setText( manager.getDisplaySize( size ) );
		}
		
		//listener
		final ViewHolder vh = viewHolder;

		// Child views are made non-focusable so the list row itself can still receive item clicks.
		viewHolder.progressView.setFocusable( false );
		
		viewHolder.checkboxBtn.setFocusable(false);
		// A new listener is attached on every bind so it toggles the study now shown in this row,
		// not one from an earlier binding. It updates the model flag and the button background
		// directly, without notifyDataSetChanged.
		viewHolder.checkboxBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (studyInfo.isChecked)
				{
					studyInfo.isChecked = false;
					vh.checkboxBtn.setBackgroundResource(R.drawable.checkbox_off);
				}
				else
				{
					studyInfo.isChecked = true;
					vh.checkboxBtn.setBackgroundResource(R.drawable.checkbox_on);
				}
			}
		});

		// The row view and its position (as a float) are captured for the cancel callback.
		final View fv = convertView;
		final float fp = position;
		viewHolder.cancelBtn.setFocusable(false);
		viewHolder.cancelBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With no listener set, the cancel click does nothing.
				if( listener != null )
					listener.didStudyCancelClick( StudyListAdapter2.this, fv, fp );
			}
		});
		
		//use studyinfo
		if( studyInfo.ptid == null || studyInfo.ptid.trim().length() == 0 )
			pid = "";
		else
			pid = studyInfo.ptid;

		// Blank or whitespace-only name, sex and age become empty strings, while description and
		// date become a single space.
		if( studyInfo.ptname == null || studyInfo.ptname.trim().length() == 0 )
			pname = "";
		else
			pname = studyInfo.ptname;
		if( studyInfo.sex == null || studyInfo.sex.trim().length() == 0 )
			sex = "";
		else
			sex = studyInfo.sex;
		if( studyInfo.age == null || studyInfo.age.trim().length() == 0 )
			age = "";
		else
			age = studyInfo.age;
		if( studyInfo.bodyparts == null || studyInfo.bodyparts.trim().length() == 0 )
			bodyparts = " ";
		else
			bodyparts = studyInfo.bodyparts;
		if( studyInfo.desc == null || studyInfo.desc.trim().length() == 0 )
			desct = " ";
		else
			desct = studyInfo.desc;

		if( studyInfo.datetime == null || studyInfo.datetime.trim().length() == 0 )
			dttm = " ";
		else 
			dttm = studyInfo.datetime;
			

		if( studyInfo != null )
		{
			// Joined as name/sex/age, so an empty sex gives "name//age".
			viewHolder.pNameTextView.setText( new StringBuilder(pname).append("/").append(sex).append("/").append(age).toString() );
			viewHolder.pIdTextView.setText( pid );
			viewHolder.descTextView.setText( desct );
			viewHolder.count1TextView.setText( new Integer(studyInfo.seriescnt).toString() );
			viewHolder.count2TextView.setText( new Integer(studyInfo.instcnt).toString() );
			viewHolder.modalityTextView.setText( studyInfo.modalities );
			
			// show "\"-separated modalities with "/"
			{
				// Every backslash becomes a slash, so "CT\MR" is shown as "CT/MR"; the search
				// restarts from the beginning after each replacement.
				StringBuffer m = new StringBuffer( studyInfo.modalities );
				int loc = m.indexOf("\\");
				while( loc > -1 ) 
				{
					m.setCharAt(loc, '/');
					loc = m.indexOf("\\");
				}
				viewHolder.modalityTextView.setText( m );
			}

			// Outside My Folder mode, the exam status text from the server info is appended to the
			// date.
			if( manager.getServerStoredInfo() != null && !manager.getIsMyFolder() )
				viewHolder.dttmTextView.setText( new StringBuilder(dttm).append( manager.getServerStoredInfo().getExamDees(studyInfo.examstat)).toString() );
			else
				viewHolder.dttmTextView.setText( dttm );

			// thumnail image
			viewHolder.thumbnailImageView.setTag( studyInfo );
			// The thumbnailUid values KO, SR and PR, in any case, pick fixed drawables instead of
			// an image file. The study stored in the tag just before this is what the download
			// callback compares against.
			if( studyInfo.thumbnailUid != null && studyInfo.thumbnailUid.equalsIgnoreCase("KO") )
			{	
				viewHolder.thumbnailImageView.setImageResource( R.drawable.ko );
			}
			else if( studyInfo.thumbnailUid != null && studyInfo.thumbnailUid.equalsIgnoreCase("SR") )
			{
				viewHolder.thumbnailImageView.setImageResource( R.drawable.sr );
			}
			else if( studyInfo.thumbnailUid != null && studyInfo.thumbnailUid.equalsIgnoreCase("PR") )
			{	
				viewHolder.thumbnailImageView.setImageResource( R.drawable.pr );
			}
			else
			{
				// In My Folder mode the thumbnail file is decoded right here, with the uid passed
				// as both arguments, and black is shown when it is missing.
				if( manager.getIsMyFolder() )
				{
					String filePath = idmanager.makeMyFolderThumbFilePath( studyInfo.uid, studyInfo.uid );
					Bitmap bitmap = filePathToBitmap( filePath );
					if( bitmap != null )
						viewHolder.thumbnailImageView.setImageBitmap( bitmap );
					else
						viewHolder.thumbnailImageView.setImageDrawable( new ColorDrawable(Color.BLACK ));
				}
				else
				{
					// Carries the target image view, row position and study to the completion
					// callback.
					StudyUserData userData = new StudyUserData( viewHolder.thumbnailImageView, position );
					userData.studyInfo = studyInfo;

					// While busy only an existing cache entry is decoded, and a miss leaves the
					// shared placeholder.
					if( mBusy )
					{
						String filePath = imgManager.getThumbCache( studyInfo.uid );
						
						if( filePath == null )
							viewHolder.thumbnailImageView.setImageDrawable( color );
						else
						{
							Bitmap bitmap = filePathToBitmap( filePath );
							if( bitmap != null )
								viewHolder.thumbnailImageView.setImageBitmap( bitmap );
							else
								viewHolder.thumbnailImageView.setImageDrawable( new ColorDrawable(Color.BLACK ));
						}
					}
					else
					{
						StudyInfo value = studyInfo ;
						int ext_num = 1;
						String uid = value.uid;
						
						// A non-null returned path is decoded at once. On null the placeholder
						// stays until onDownLoadFileCompleted receives this adapter's userData.
						String filePath = imgManager.backgroundDownloadThumbnailImageFile( ext_num, uid, null, this, userData );
						
						if( filePath != null )
						{
							Bitmap bitmap = filePathToBitmap( filePath );
							if( bitmap != null )
								viewHolder.thumbnailImageView.setImageBitmap( bitmap );
							else
								viewHolder.thumbnailImageView.setImageDrawable( new ColorDrawable(Color.BLACK ));
						}
						else
						{
							viewHolder.thumbnailImageView.setImageDrawable( color );
						}
					}
				}
			}
		}
		return convertView;
	}
	
	/**
	 * Holds one row's child views; it is stored as the row's tag so recycled rows skip the
	 * lookups.
	 */
	public class ViewHolder
	{
		public ImageView thumbnailImageView;
		public ImageView reportImageView;
		public TextView pNameTextView;
		public TextView pIdTextView;
		public TextView descTextView;
		public TextView dttmTextView;
		public TextView count1TextView;
		public TextView count2TextView;
		public TextView modalityTextView;
		public LinearLayout checkBoxLayout;
		public LinearLayout countLinearLayout;
		
		public PACSProgress progressView;
		public TextView downCnt;
		public Button cancelBtn;
		public ImageView gauge;
		public Button checkboxBtn;
	}

	/**
	 * Takes effect on the next getView; rows already bound are not redrawn here.
	 */
	public void setBusy(boolean b) {
		mBusy = b;
	}
	
	/**
	 * Without this, every download callback falls outside the visible range and draws nothing.
	 */
	public void setListview(ListView listView_)
	{
		listView = listView_;
	}
	
	public StudyListAapterListener listener;
	
	/**
	 * The listener receives cancel clicks along with this adapter, the row view and its position.
	 */
	public void setListener( StudyListAapterListener listener_ )
	{
		listener = listener_ ;
	}

	@Override
	public void onDownLoadFileCompleted(PACSClientImageDownloaderEvent event,final String url, final String filePath, String uid)
	{
		// visible range; nothing counts as visible without a list view
		int pos1 = 99999;
		int pos2 = -1;
		if( listView != null )
		{
			// These are adapter positions. With rows 10 to 18 on screen, a completion for index 25
			// is dropped and the row draws again on its next bind.
			pos1 = listView.getFirstVisiblePosition();
			pos2 = listView.getLastVisiblePosition();
		}
		// This assumes that every download this adapter starts passes a StudyUserData as its user
		// data.
		final StudyUserData userData = (StudyUserData) event.userData;
		// The callback may arrive after the list has been replaced or shortened, so the study is
		// taken from the request rather than from the row position.
		StudyInfo path = userData.studyInfo;
		// An empty thumbnailUid is filled from the callback's uid, which changes the shared
		// StudyInfo so that later binds apply the KO/SR/PR check to it.
		if( path.thumbnailUid== null || path.thumbnailUid.length() == 0 )
			path.thumbnailUid = uid;

		// Identity comparison with the tag: if the image view has been recycled for another study,
		// its tag differs and the stale image is not drawn.
		if( userData.index >= pos1 && userData.index <= pos2 && userData.imageView.getTag() == path )
		{
			if( path.thumbnailUid != null && path.thumbnailUid.equalsIgnoreCase("KO") )
				userData.imageView.setImageResource( R.drawable.ko );
			else if( path.thumbnailUid != null && path.thumbnailUid.equalsIgnoreCase("SR") )
				userData.imageView.setImageResource( R.drawable.sr );
			else if( path.thumbnailUid != null && path.thumbnailUid.equalsIgnoreCase("PR") )
				userData.imageView.setImageResource( R.drawable.pr );
			else
			{
				// Decode failure leaves a black drawable, as in getView.
				Bitmap bitmap = filePathToBitmap( filePath );
				if( bitmap != null )
					userData.imageView.setImageBitmap( bitmap );
				else
					userData.imageView.setImageDrawable( new ColorDrawable(Color.BLACK ));
			}
		}
	}
	
	/**
	 * Raw data completions are ignored; only file completions update thumbnails.
	 */
	@Override
	public void onDownLoadDataCompleted(PACSClientImageDownloaderEvent event,byte[] data)
	{
	}
}
