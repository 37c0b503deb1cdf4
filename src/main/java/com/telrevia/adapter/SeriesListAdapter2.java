/*
 * Binds each SeriesInfo to a serieslist_item row with description, image count, series number,
 * modality, download progress with a cancel button, and a checkbox in download mode. The thumbnail
 * is picked in one order: a fixed icon for KO, SR and PR, the my-folder thumbnail file, the cached
 * thumbnail while busy, or else a background download. Each ImageView is tagged with its row
 * position. onDownLoadFileCompleted draws a finished file only if that row is inside the visible
 * range of the ListView given to setListview and its ImageView still carries the same position.
 * Any failed decode leaves a black placeholder.
 */
package com.telrevia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telrevia.R;
import com.telrevia.core.CorePACSImageDownloadManager;
import com.telrevia.core.CorePACSManager;
import com.telrevia.data.SeriesInfo;
import com.telrevia.network.PACSClientImageDownloaderEvent;
import com.telrevia.network.PACSClientImageDownloaderListener;
import com.telrevia.utils.Util;
import com.telrevia.view.PACSProgress;

import java.util.ArrayList;

public class SeriesListAdapter2 extends ArrayAdapter<SeriesInfo> implements PACSClientImageDownloaderListener {

	/**
	 * Row child views cached as the row view's tag so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		ImageView thumbnailImageView = null;
		TextView desc = null;
		TextView imageCount = null;
		TextView seriesNo = null;
		TextView modality = null;
		public PACSProgress progressView;
		public Button cancelBtn;
		public TextView downCnt;
		public LinearLayout checkBoxLayout;
		public Button checkboxBtn;
	}

	private LayoutInflater mInflater;
	private ArrayList<SeriesInfo> list;
	private CorePACSImageDownloadManager imgManager;
	/**
	 * When true, getView uses only cached thumbnails and starts no download.
	 */
	private boolean mBusy;
	/**
	 * Needed by onDownLoadFileCompleted to find the visible rows.
	 */
	private ListView listView;
	/**
	 * Checkbox column visibility, applied only when getView binds a row.
	 */
	public boolean isDownLoadMode;
	
	private Context context;
	
	private SeriesListAdapterListener listener;
	
	public SeriesListAdapter2(Context context, ArrayList<SeriesInfo> list) {
		// Resource 0 because getView inflates the row layout itself; the list is shared with
		// ArrayAdapter.
		super(context, 0, list);
		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
		this.context = context;
		
		imgManager = CorePACSImageDownloadManager.getInstance();
	}

	/**
	 * A null list counts as empty.
	 */
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	public SeriesInfo getItem(int position) {
		return list == null ? null : list.get(position);
	}

	/**
	 * Decodes preferring RGB_565 and copies the pixels through a w*h int array into a new RGB_565
	 * bitmap, recycling the first; logs and returns null when decodeFile fails.
	 */
	private Bitmap filePathToBitmap(String i_filePath) {
	    BitmapFactory.Options opts = new BitmapFactory.Options();
	    opts.inJustDecodeBounds = false;
	    opts.inPreferredConfig  = Bitmap.Config.RGB_565;
	    
	    Bitmap bitmap = BitmapFactory.decodeFile(i_filePath, opts);
	    if (bitmap == null) {
	    	Util.HLog("info", "bitmap == null :: " + i_filePath);
	    	
	    	bitmap = null;
	    }
	    else {
	        // copy the decoded pixels into a fresh RGB_565 bitmap and release the original
	        int w = bitmap.getWidth();
	        int h = bitmap.getHeight();
	        int[] pix = new int[w * h];
	        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
	        bitmap.recycle();
	        bitmap = Bitmap.createBitmap(pix, 0, w, w, h, Bitmap.Config.RGB_565);
	    }
	    
	    return bitmap;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		CorePACSManager manager = CorePACSManager.getInstance();
		CorePACSImageDownloadManager idmanager = CorePACSImageDownloadManager.getInstance();
		
		// Float position handed to didSeriesCancelClick.
		final float fp = position;
		
		final SeriesInfo seriesInfo = getItem(position);
		
		ViewHolder vh = null;
		View v = convertView;

        // New rows are inflated and tagged with a holder; recycled rows reuse theirs, so all view
        // state is reset below.
        if (v == null) {
            v = mInflater.inflate(R.layout.serieslist_item, null);
            vh = new ViewHolder();
            
            vh.thumbnailImageView 	= (ImageView) v.findViewById(R.id.thumbnailImageView);
            vh.desc 		 	  	= (TextView) v.findViewById(R.id.desc);
            vh.imageCount 		 	= (TextView) v.findViewById(R.id.imageCount);
            vh.seriesNo 			= (TextView) v.findViewById(R.id.seriesNo);
            vh.modality 			= (TextView) v.findViewById(R.id.modality);
            vh.progressView			= (PACSProgress) v.findViewById(R.id.progressView);
            vh.downCnt			 	= (TextView) v.findViewById(R.id.downcnt);
            vh.cancelBtn		 	= (Button)   v.findViewById(R.id.cancelbtn);
            
            vh.checkBoxLayout       = (LinearLayout) v.findViewById(R.id.checkboxlinearLayout);
            vh.checkboxBtn		 	= (Button)   v.findViewById(R.id.checkbox);
            
            v.setTag(vh);
        }
        else {
        	vh = (ViewHolder) convertView.getTag();
        }
            
        if (seriesInfo.isChecked == true) {
        	vh.checkboxBtn.setBackgroundResource(R.drawable.checkbox_on);
        }
        else {
        	vh.checkboxBtn.setBackgroundResource(R.drawable.checkbox_off);
        }
        
        if (seriesInfo.isCancel == true) {
        	vh.cancelBtn.setVisibility(View.INVISIBLE);
        }
        else {
        	vh.cancelBtn.setVisibility(View.VISIBLE);
        }
        
        if (seriesInfo.isDownLoading == true) {
        	
            vh.progressView.setVisibility(View.VISIBLE);
            
            // E.g. 30 of 120 gives 0.25 and "30 / 120"; instcnt 0 yields NaN or Infinity, not an
            // exception.
            float f = (float)seriesInfo.successCnt / (float)seriesInfo.instcnt;
            vh.downCnt.setText(new StringBuilder().append(seriesInfo.successCnt).append(" / ").append(seriesInfo.instcnt).toString());
            vh.progressView.setPosition(f);
            
            vh.cancelBtn.setVisibility(View.VISIBLE);
            vh.downCnt.setVisibility(View.VISIBLE); 
            
    		vh.downCnt.setVisibility(View.VISIBLE);
    		
    		// Modality and series number are hidden while progress is shown.
    		vh.modality.setVisibility(View.INVISIBLE);
    		vh.seriesNo.setVisibility(View.INVISIBLE);
    		
            if (seriesInfo.isCancel) {
            	vh.cancelBtn.setVisibility(View.INVISIBLE);
            }
            else {
            	vh.cancelBtn.setVisibility(View.VISIBLE);
            }
		    
        }
        else {
        	
        	// Cleared so a recycled row shows no stale progress.
        	vh.progressView.setPosition(0);
            vh.progressView.setVisibility(View.INVISIBLE);
            
            vh.cancelBtn.setVisibility(View.INVISIBLE);
            vh.downCnt.setVisibility(View.INVISIBLE); 
            
    		vh.modality.setVisibility(View.VISIBLE);
    		vh.seriesNo.setVisibility(View.VISIBLE);
        }
    
        if (isDownLoadMode == true) {
        	vh.checkBoxLayout.setVisibility(View.VISIBLE);
        }
        else {
        	vh.checkBoxLayout.setVisibility(View.GONE);
        }
        
       final ViewHolder fv = vh;
       vh.progressView.setFocusable(false);
       vh.checkboxBtn.setFocusable(false);
       // Set again on each bind so the toggle acts on the series currently in this row; it updates
       // isChecked itself without notifying the listener.
       vh.checkboxBtn.setOnClickListener(new Button.OnClickListener() {
    		public void onClick(View v) {
    			if (seriesInfo.isChecked) {
    				seriesInfo.isChecked = false;
    				fv.checkboxBtn.setBackgroundResource(R.drawable.checkbox_off);
                }
                else {
                	seriesInfo.isChecked = true;
                	fv.checkboxBtn.setBackgroundResource(R.drawable.checkbox_on);
                }
    		}
		});
       
       // Row view captured for the cancel callback.
       final View fv2 = v;
       vh.cancelBtn.setFocusable(false);
       vh.cancelBtn.setOnClickListener(new Button.OnClickListener() {
    		public void onClick(View v) {
    			if (listener != null) {
    				listener.didSeriesCancelClick(SeriesListAdapter2.this, fv2, fp);
    			}
    		}
		});
        
        
        if (seriesInfo != null) {
        	
        	if (seriesInfo.desc != null && seriesInfo.desc.length() != 0) {
        		vh.desc.setText(seriesInfo.desc);
        	}
        	else {
        		vh.desc.setText(" ");
        	}
    		
        	vh.imageCount.setText(new String(new StringBuilder().append(context.getString(R.string.Images)).append(" : ").append(seriesInfo.instcnt).toString()));
        	vh.seriesNo.setText(new String(new StringBuilder().append(context.getString(R.string.SeriesNo)).append(" : ").append(seriesInfo.seriesno).toString()));
        	vh.modality.setText(seriesInfo.modality);
        	
            // Row ImageView and position sent with the download request and read back in the
            // callback.
            final SeriseUserData userData = new SeriseUserData(vh.thumbnailImageView, position);
            // Compared by value in onDownLoadFileCompleted; a row recycled to another position
            // fails the check, one rebound to the same position passes.
            vh.thumbnailImageView.setTag(Integer.valueOf(position));
            // Black placeholder so the previous series' thumbnail is not kept.
            vh.thumbnailImageView.setImageDrawable(new ColorDrawable(0xFF000000));
            
            if (seriesInfo.modality.equalsIgnoreCase("KO")) {
            	vh.thumbnailImageView.setImageResource(R.drawable.ko);
            }
            else if (seriesInfo.modality.equalsIgnoreCase("SR")) {
            	vh.thumbnailImageView.setImageResource(R.drawable.sr);
            }
            else if (seriesInfo.modality.equalsIgnoreCase("PR")) {
            	vh.thumbnailImageView.setImageResource(R.drawable.pr);
            }
            else if (manager.getIsMyFolder() == true) {
            	String path = idmanager.makeMyFolderThumbFilePath(manager.getCurrentStudyInfo().uid, seriesInfo.uid);
            	
	    		Bitmap tb = filePathToBitmap(path);
	    		if (tb == null) {
	    			vh.thumbnailImageView.setImageDrawable(new ColorDrawable(0xFF000000));
	    		}
	    		else {
	    			vh.thumbnailImageView.setImageBitmap(tb);
	    		}
            }
            else if (mBusy) {
				String filePath = imgManager.getThumbCache(seriesInfo.uid);
				if (filePath == null) {
					vh.thumbnailImageView.setImageDrawable(new ColorDrawable(0xFF000000));
				}
				else {
					Bitmap tb = filePathToBitmap(filePath);
					if (tb != null) {
						vh.thumbnailImageView.setImageBitmap(tb);
					}
					else {
						vh.thumbnailImageView.setImageDrawable(new ColorDrawable(0xFF000000));
					}
				}			
            }
            else {
            	// File type 2 is passed unchanged; a non-null returned path is decoded now, a null
            	// keeps the placeholder, and this adapter with userData is registered for the
            	// callback.
            	int fileType = 2;
            	String uid = seriesInfo.uid;
            	String filePath = imgManager.backgroundDownloadThumbnailImageFile(fileType, uid, null, this, userData);
				if (filePath != null) {
					
					Bitmap tb = filePathToBitmap(filePath);
					if (tb != null) {
						vh.thumbnailImageView.setImageBitmap(tb);
					}
					else {
						vh.thumbnailImageView.setImageDrawable(new ColorDrawable(0xFF000000));
					}
				}
				else {
					vh.thumbnailImageView.setImageDrawable(new ColorDrawable(0xFF000000));
				}
            }
        }
        

		return v;
	}

	
	public void setBusy(boolean busy) {
		mBusy = busy;
	}
	
	public void setListview(ListView i_listview) {
		listView = i_listview;
	}
	
	/**
	 * Stores the first reported image UID as thumbnail_uid, then draws the file only for a visible
	 * row whose ImageView tag still equals the request's position.
	 */
	@Override
	public void onDownLoadFileCompleted(PACSClientImageDownloaderEvent e, String url, String filePath, String imageUID) {
		// without a list view the range is empty, so no row gets updated
		int firstVisible = getCount() + 10;
    	// E.g. 8 items and no list view give firstVisible 18 and lastViisible -1, rejecting all
    	// indexes.
    	int lastViisible = -1;
    	
    	if (listView != null) {
    		firstVisible = listView.getFirstVisiblePosition();
    		lastViisible = listView.getLastVisiblePosition();
    	}
    	
    	SeriseUserData userData = (SeriseUserData)e.userData;
    	
    	// Index recorded when getView requested the download, used straight on the list.
    	SeriesInfo seriesinfo = list.get(userData.index);
    	if (seriesinfo.thumbnail_uid == null || seriesinfo.thumbnail_uid.length() == 0) {
    		seriesinfo.thumbnail_uid = imageUID;
    	}
    	
    	if (userData.index < firstVisible || userData.index > lastViisible
    			|| !Integer.valueOf(userData.index).equals(userData.imageView.getTag())) {
    		return;
    	}
    	
    	Bitmap bitmap = filePathToBitmap(filePath);
    	if (bitmap != null) {
    		userData.imageView.setImageBitmap(bitmap);
    	}
    	else {
    		userData.imageView.setImageDrawable(new ColorDrawable(0xFF000000));
    	}
	}
	
	/**
	 * Byte-array results are not used here.
	 */
	@Override
	public void onDownLoadDataCompleted(PACSClientImageDownloaderEvent e,
			byte[] data) {
	}

	public void setSeriesListAdapterListener(SeriesListAdapterListener listener) {
		this.listener = listener;
	}
}
