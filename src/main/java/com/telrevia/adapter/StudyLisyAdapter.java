/*
 * Shows a list of PACS studies as rows, each with a thumbnail, patient and exam text, report and
 * download status, an optional checkbox and a cancel button. It also fills in thumbnails as they
 * arrive from a background downloader. getView binds one StudyInfo to a recycled row through a
 * ViewHolder and reads shared state from the CorePACSManager and MyFolder_DBStudy singletons. A
 * thumbnail comes from a fixed icon, the local my-folder store, the thumbnail cache, or a
 * background request whose completion reaches onDownLoadFileCompleted with a StudyUserData
 * carrying the target view and position. The caller must set the list view with setListview for
 * finished downloads to be drawn, and setBusy limits binding to cached thumbnails.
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
import android.widget.AbsListView;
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

public class StudyLisyAdapter extends BaseAdapter implements PACSClientImageDownloaderListener{
	private static String TAG = "StudyLisyAdapter";
	private static boolean D = false;
	
	/**
	 * Receives cancel clicks from rows and is also set through setListener; while it is null,
	 * cancel clicks do nothing.
	 */
	public StudyListAapterListener listener;
	private Context context;
	private ArrayList<StudyInfo> list;
	private LayoutInflater mInflater;
	private ListView listView;
	/**
	 * While true, getView shows only cached thumbnails and starts no download; it is changed only
	 * through setBusy.
	 */
	private boolean mBusy;
	private CorePACSImageDownloadManager imgManager;
	/**
	 * One black drawable shared by rows as the placeholder while a thumbnail is missing or
	 * pending.
	 */
	private ColorDrawable color;
	/**
	 * Reassigned from the singleton on every getView call.
	 */
	public MyFolder_DBStudy myFolder_DBStudy;
	/**
	 * Position drawn with the fixed highlight color; the starting value of -1 matches no row.
	 */
	private int SelectIndex;
	
	/**
	 * Keeps a row's child views so a recycled row skips the findViewById lookups; it is stored as
	 * the row's tag.
	 */
	public class ViewHolder {
		public ImageView thumbnailImageView;
		public ImageView reportImageView;
		public TextView pName;
		public TextView pId ;
		public TextView bodyPart ;
		public TextView desc ;
		public TextView dttm ;
		public TextView count ;
		public TextView modality ;
		public LinearLayout checkBoxLayout;
		public PACSProgress progressView;
		public TextView downCnt;
		public Button cancelBtn;
		public ImageView gauge;
		public Button checkboxBtn;
	}

	/**
	 * When true, every row shows its checkbox column; when false the column is GONE and takes no
	 * space.
	 */
	public boolean isDownLoadMode;
	
	public StudyLisyAdapter(Context _context, ArrayList<StudyInfo> _list) {
			mInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.list = _list;
			this.context = _context;
			imgManager = CorePACSImageDownloadManager.getInstance();
			color = new ColorDrawable(Color.BLACK); 
			SelectIndex = -1;
	}
	
	/**
	 * Redraws all rows, so the old highlight is cleared and the new one drawn in one pass.
	 */
	public void setSelectItem(int _index) {
		SelectIndex = _index;
		notifyDataSetChanged();
	}
	
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		Util.HLog("debug", "<^^> notifyDataSetChanged ");
	}
	
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	public StudyInfo getItem(int position) {
		// Throws if position is outside the list; returns null only when there is no list at all.
		return list == null ? null : list.get(position);
	}

	public long getItemId(int position) {
		// Always 0, so row ids cannot tell studies apart.
		return 0;
	}
	
	/**
	 * Decodes at RGB_565, two bytes per pixel, and returns null when the file cannot be decoded,
	 * which callers treat as a broken cache entry.
	 */
	private Bitmap filePathToBitmap(String _path) {
		BitmapFactory.Options opts   = new BitmapFactory.Options();
		opts.inJustDecodeBounds     = false;
		opts.inPreferredConfig      = Bitmap.Config.RGB_565;
		
		Bitmap bitmap = BitmapFactory.decodeFile(_path, opts);
		if (null == bitmap) {
			//exception case
			bitmap = null;
		} else {
			//copy the pixels into a fresh RGB_565 bitmap and release the decoded one
			int w1 = bitmap.getWidth();
			int h1 = bitmap.getHeight();
			
			// One int per pixel, so a 200 by 150 image needs 30000 ints while the copy is made.
			int[] pixels = new int[w1*h1];
			bitmap.getPixels(pixels, 0, w1, 0, 0, w1, h1);
			bitmap.recycle();
			
			bitmap = Bitmap.createBitmap(pixels, 0, w1, w1, h1, Bitmap.Config.RGB_565);
		}
		return bitmap;
	}
	
	/**
	 * Every branch sets the visibility of each status view because a recycled row still carries
	 * the previous study's state; thumbnail work comes last and returns early once an image is
	 * set.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final StudyInfo studyInfo = getItem(position);
		final float fp = position;
		
		String pid;
		String ptname;
		String sex;
		String age;
		String desct;
		String bod;
		String dttmt;
		
		CorePACSManager manager = CorePACSManager.getInstance();
		CorePACSImageDownloadManager idmanager = CorePACSImageDownloadManager.getInstance();
		PACSClientServerStoredInfo serverInfo = manager.getServerStoredInfo();
		
		final ViewHolder holder;
		
		if(convertView == null)
		{
			// Inflated without a parent, so the row's layout params are set by hand: full width
			// and a fixed height of 220 pixels.
			convertView = mInflater.inflate(R.layout.studylist_item, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 220));

			holder = new ViewHolder();
			holder.thumbnailImageView = (ImageView)convertView.findViewById(R.id.thumbnailImageView);
			holder.reportImageView = (ImageView)convertView.findViewById(R.id.reportImageView);
			holder.pName = (TextView)convertView.findViewById(R.id.pName);
			holder.pId = (TextView)convertView.findViewById(R.id.pIdAgeSex);
			holder.bodyPart = (TextView)convertView.findViewById(R.id.bodyport);
			holder.desc = (TextView)convertView.findViewById(R.id.desc);
			holder.dttm = (TextView)convertView.findViewById(R.id.dttm);
			holder.count = (TextView)convertView.findViewById(R.id.count);
			holder.modality = (TextView)convertView.findViewById(R.id.modality);
			holder.checkBoxLayout = (LinearLayout)convertView.findViewById(R.id.checkboxlinearLayout);
			//Progress
			holder.progressView = (PACSProgress)convertView.findViewById(R.id.progressView);
			holder.downCnt = (TextView)convertView.findViewById(R.id.downcnt);
			//Download Cancel
			holder.cancelBtn = (Button)convertView.findViewById(R.id.cancelbtn);
			holder.gauge = (ImageView)convertView.findViewById(R.id.gauge);
			holder.checkboxBtn = (Button)convertView.findViewById(R.id.checkbox);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		// Taken after the row is inflated, so a cancel on a newly drawn row hands on the row.
		final View fv = convertView;
		
		//List item background
		if(position == SelectIndex) {
			// The selected row gets a solid color instead of the selector drawable, so it stays
			// marked when not pressed.
			convertView.setBackgroundColor(Color.argb(0XFF, 0X36, 0XD1, 0XF1));
		} else {
			convertView.setBackgroundResource(R.drawable.list_selector);
		}
		
		if(studyInfo.isChecked)
			holder.checkboxBtn.setBackgroundResource(R.drawable.checkbox_on);
		else
			holder.checkboxBtn.setBackgroundResource(R.drawable.checkbox_off);
		
		// Together with the branches below, the cancel button ends up visible only for a row that
		// is downloading and not cancelled.
		if(studyInfo.isCancel)
			holder.cancelBtn.setVisibility(View.INVISIBLE);
		else
			holder.cancelBtn.setVisibility(View.VISIBLE);
		
		if (studyInfo.isDownLoading) {
			holder.progressView.setVisibility(View.VISIBLE);
			// Fraction done, e.g. 3 of 12 instances gives 0.25; the cast makes this float
			// division, so it is not truncated to 0.
			float p = (float)studyInfo.successCnt / studyInfo.instcnt;
			holder.progressView.setPosition(p);
			
			holder.dttm.setVisibility(View.INVISIBLE);
			holder.downCnt.setVisibility(View.VISIBLE);
			holder.downCnt.setText(String.format("%d / %d", studyInfo.successCnt, studyInfo.instcnt));
			holder.count.setVisibility(View.INVISIBLE);
			holder.cancelBtn.setVisibility(View.VISIBLE);
			holder.reportImageView.setVisibility(View.INVISIBLE);
			if(studyInfo.isCancel)
				holder.cancelBtn.setVisibility(View.INVISIBLE);
			else
				holder.cancelBtn.setVisibility(View.VISIBLE);
			
			holder.reportImageView.setVisibility(View.INVISIBLE );
			
			holder.modality.setVisibility(View.GONE);
		} else {
			// Reset to 0 so the bar does not keep the previous study's position.
			holder.progressView.setPosition(0);
			holder.progressView.setVisibility(View.INVISIBLE);
			
			holder.dttm.setVisibility(View.VISIBLE);
			holder.downCnt.setVisibility(View.INVISIBLE);
			holder.count.setVisibility(View.VISIBLE);
			
			if(serverInfo != null)
			{
				int display_reporticon_status = serverInfo.display_ReportIcon_status;
				int exam_stat = studyInfo.examstat;
				
				// The icon shows only when the server uses reports, the study has one, the
				// my-folder view is off and the exam status has reached the server's threshold;
				// e.g. a threshold of 3 with examstat 2 hides it.
				boolean display_reporticon = serverInfo.useReport && studyInfo.hasreport && !manager.getIsMyFolder() && exam_stat >= display_reporticon_status;
				
				if(display_reporticon == true)
				{
					holder.reportImageView.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.reportImageView.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				holder.reportImageView.setVisibility(View.INVISIBLE);
			}

			holder.cancelBtn.setVisibility(View.INVISIBLE);
			holder.downCnt.setVisibility(View.INVISIBLE);
			
			holder.modality.setVisibility(View.VISIBLE);
		}
		
		// Runs after the download branch, so in my-folder view the progress text is replaced by
		// the disk size of the study's folder, found by joining the root path with the uid.
		if(manager.getIsMyFolder()) {
			StringBuilder p = new StringBuilder();
			p.append(imgManager.getMyFolderRootPath());
			String uid = studyInfo.uid;
			p.append(uid);
			String path = p.toString();
			long f = manager.getDirSize(path);
			
			holder.downCnt.setVisibility(View.VISIBLE);
			holder.downCnt.setText(manager.getDisplaySize(f));
		}
		
		myFolder_DBStudy = MyFolder_DBStudy.getInstance();
		boolean hasStudy = myFolder_DBStudy.hasStudy(studyInfo.uid);
		// Number of instances stored locally for the study, compared with its instcnt below.
		int instCnt = myFolder_DBStudy.getInstCnt(studyInfo.uid);
		
		
		if(hasStudy) {
			if(manager.getIsMyFolder()) {
				holder.gauge.setVisibility(View.INVISIBLE);				
			} else {
				holder.gauge.setVisibility(View.VISIBLE);
				
				// Full icon when local storage holds at least as many instances as the study, e.g.
				// 50 of 50; 40 of 50 gives the half icon.
				if(instCnt >= studyInfo.instcnt)
					holder.gauge.setImageResource(R.drawable.downloaded_icon_full);				
				else
					holder.gauge.setImageResource(R.drawable.downloaded_icon_half);				
			}
		} else {
			holder.gauge.setVisibility(View.INVISIBLE);
		}
		
		if(isDownLoadMode) {
			holder.checkBoxLayout.setVisibility(View.VISIBLE);
		} else {
			holder.checkBoxLayout.setVisibility(View.GONE);
		}
		
		final ViewHolder vh = holder;
		// A focusable button inside a list row would take focus and stop the row's own item
		// clicks.
		holder.checkboxBtn.setFocusable(false);
		// Listeners are set again on every bind, so a recycled button acts on the study now shown;
		// a click flips isChecked on the StudyInfo itself and swaps the image without redrawing
		// the list.
		holder.checkboxBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(studyInfo.isChecked) {
					studyInfo.isChecked = false;
					vh.checkboxBtn.setBackgroundResource(R.drawable.checkbox_off);
				} else {
					studyInfo.isChecked = true;
					vh.checkboxBtn.setBackgroundResource(R.drawable.checkbox_on);
				}
			}
		});
		
		holder.cancelBtn.setFocusable(false);
		// Passes the row view and its position, as a float, to the listener, which does the
		// cancelling.
		holder.cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(listener != null)
					listener.didStudyCancelClick(StudyLisyAdapter.this, fv, fp);
			}
		});
		
		holder.progressView.setFocusable(false);
		
		// Null identity fields become empty text, while the body part, description and date fall
		// back to a single space.
		if(studyInfo.ptid == null)
			pid = "";
		else
			pid = studyInfo.ptid;
		
		ptname = studyInfo.ptname == null ? "" : studyInfo.ptname;
		
		if(studyInfo.sex == null)
			sex = "";
		else
			sex = studyInfo.sex;
		
		if(studyInfo.age == null)
			age = "";
		else
			age = studyInfo.age;
		
		if(studyInfo.bodyparts == null)
			bod = " ";
		else
			bod = studyInfo.bodyparts;
		
		if(studyInfo.desc == null)
			desct = " ";
		else
			desct = studyInfo.desc;
		
		if(studyInfo.datetime == null)
			dttmt = " ";
		else
			dttmt = studyInfo.datetime;
		
		if(studyInfo != null) {
			
			holder.pName.setText(studyInfo.ptname);
			
			// Shows the patient id, then sex and age separated by a slash, e.g. "P01 F/30".
			holder.pId.setText(pid + " " + sex + "/" + age);
			holder.bodyPart.setText(bod);
			holder.desc.setText(desct);
			// Series count, then instance count, e.g. "3/120".
			holder.count.setText(studyInfo.seriescnt+"/"+studyInfo.instcnt);
			holder.modality.setText(studyInfo.modalities);
			
			// Multi-valued modalities come separated by backslashes and are shown with slashes, so
			// "CT\\MR" becomes "CT/MR". A null modalities value is treated as empty.
			StringBuffer b = new StringBuffer(studyInfo.modalities == null ? "" : studyInfo.modalities);
			int i = b.indexOf("\\");
			while(i > -1) {
				b.setCharAt(i, '/');
				i = b.indexOf("\\");
			}
			
			// Appends the server's label for the exam status to the date, except in my-folder
			// view.
			if(manager.getServerStoredInfo() != null && !manager.getIsMyFolder())
				holder.dttm.setText(dttmt + manager.getServerStoredInfo().getExamDees(studyInfo.examstat));
			else
				holder.dttm.setText(dttmt);
			
			holder.modality.setText(b);
		
			// The KO, SR and PR markers get fixed icons and return before any file or network
			// work.
			if(studyInfo.thumbnailUid != null && studyInfo.thumbnailUid.equalsIgnoreCase("KO"))
			{
				holder.thumbnailImageView.setImageResource(R.drawable.ko);
				return convertView;
			}
			else if(studyInfo.thumbnailUid != null && studyInfo.thumbnailUid.equalsIgnoreCase("SR"))
			{
				holder.thumbnailImageView.setImageResource(R.drawable.sr);
				return convertView;
			}
			else if(studyInfo.thumbnailUid != null && studyInfo.thumbnailUid.equalsIgnoreCase("PR"))
			{
				holder.thumbnailImageView.setImageResource(R.drawable.pr);
				return convertView;
			}
			
			if(manager.getIsMyFolder()) {
					//myfolder thumbnail view
					String path = idmanager.makeMyFolderThumbFilePath(studyInfo.uid, studyInfo.uid);
					Bitmap bitmap = filePathToBitmap(path);
					if (bitmap != null) {
						holder.thumbnailImageView.setImageBitmap(bitmap);
						return convertView;
					} else {
						holder.thumbnailImageView.setImageDrawable( new ColorDrawable(Color.BLACK) );					
					}
					
					return convertView;
			}

			
			// Carries the row's image view and position through to the download callback.
			StudyUserData userData = new StudyUserData(holder.thumbnailImageView, position);
			
			if(this.mBusy) {
				// Only a cached path is used; when there is none, the placeholder stays until a
				// later bind while not busy.
				String path = imgManager.getThumbCache(studyInfo.uid);
				if(path == null) {
					holder.thumbnailImageView.setImageDrawable(color);
					return convertView;
				}
				Bitmap bitmap = filePathToBitmap(path);
				if (bitmap != null) {
					holder.thumbnailImageView.setImageBitmap(bitmap);
				} else {
					// An undecodable cache file is removed together with its cache entry, so it is
					// not decoded again.
					imgManager.deleteThumbCacheAndFile(path);
					holder.thumbnailImageView.setImageDrawable(new ColorDrawable(Color.BLACK));
				}
				return convertView;
			}
			
			int ft = 1;
			String uid = studyInfo.uid;
			// This adapter is passed as the listener and userData as the payload that
			// onDownLoadFileCompleted reads back; a null result leaves the shared placeholder in
			// place.
			String path = imgManager.backgroundDownloadThumbnailImageFile(ft, uid, null,
						this, userData);
			if (null != path) {
				Bitmap bitmap = filePathToBitmap(path);
				if(bitmap != null) {
					holder.thumbnailImageView.setImageBitmap(bitmap);
				} else {
					imgManager.deleteThumbCacheAndFile(path);
					holder.thumbnailImageView.setImageDrawable(new ColorDrawable(Color.BLACK));
				}
				return convertView;
			} else {
				holder.thumbnailImageView.setImageDrawable(this.color);
			}
		}

		return convertView;
	}
	
	public void onDownLoadDataCompleted(PACSClientImageDownloaderEvent e, byte[] downloadData){
		
	}
	
	public void onDownLoadFileCompleted(PACSClientImageDownloaderEvent e, String url, String filePath, String uid) {
		// These defaults fail the range check below, e.g. 5 >= 99999 is false, so with no list
		// view set the uid is still recorded but nothing is drawn.
		int isFirst = 99999;
		int isLast = -1;
		
		if (null != this.listView) {
			isFirst = this.listView.getFirstVisiblePosition();
			isLast  = this.listView.getLastVisiblePosition();		
		}
		
		try {
			// A userData of another type, or an index no longer in the list, throws and ends in
			// the catch below.
			StudyUserData data = (StudyUserData)e.userData;
			StudyInfo d = list.get(data.index);
			// Records the downloaded uid only when the study had none, so a marker that is already
			// set is kept.
			if (d.thumbnailUid == null || d.thumbnailUid.length() == 0) {
				d.thumbnailUid = uid;
			}
			// The upper bound is isLast, which is already an absolute position. For example, with
			// first 10 and last 15, positions up to 15 pass.
			if ((data.index >= isFirst) && (data.index <= isLast)) {
				// The same marker check as in getView, applied after the uid may have just been
				// recorded.
				if(d.thumbnailUid != null && d.thumbnailUid.equalsIgnoreCase("KO"))
				{
						data.imageView.setImageResource(R.drawable.ko);
				}
				else if(d.thumbnailUid != null && d.thumbnailUid.equalsIgnoreCase("SR"))
				{
						data.imageView.setImageResource(R.drawable.sr);  
				}
				else if(d.thumbnailUid != null && d.thumbnailUid.equalsIgnoreCase("PR"))
				{
						data.imageView.setImageResource(R.drawable.pr);
				}
				else
				{
					Bitmap bitmap = filePathToBitmap(filePath);
					if(bitmap != null) {
						data.imageView.setImageBitmap(bitmap);
					} else {
						imgManager.deleteThumbCacheAndFile(filePath);
						data.imageView.setImageDrawable(new ColorDrawable(Color.BLACK));
					}					
				}
			}
		} catch (Exception ex) {
			// the list may have changed since the download started; ignore
		}
	}
	
	
	/**
	 * Affects only rows bound after the call; rows already drawn keep their images.
	 */
	public void setBusy(boolean b) {
		this.mBusy = b;
	}
	
	/**
	 * Without this, finished downloads are never drawn, because of the visible-range check in
	 * onDownLoadFileCompleted.
	 */
	public void setListview(ListView v) {
		this.listView = v;
	}
	
	/**
	 * Same effect as assigning the public listener field directly.
	 */
	public void setListener(StudyListAapterListener _listener)
	{
		listener = _listener;
	}
}
