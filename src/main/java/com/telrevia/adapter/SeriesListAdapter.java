/*
 * Binds each SeriesInfo in the list to a serieslist_item row showing its description, image count,
 * series number and modality, plus a progress bar and cancel button while it downloads and a
 * checkbox in download mode. The thumbnail is a fixed icon for KO, SR and PR; otherwise it comes
 * from a my-folder thumbnail file, then the image manager's cached thumbnail while busy, or else a
 * background download. The download manager reports finished files through onDownLoadFileCompleted
 * with the SeriseUserData built in getView. That callback draws only if the row is visible and its
 * ImageView is still tagged with the same SeriesInfo. It draws nothing unless setListview was
 * called.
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

public class SeriesListAdapter extends ArrayAdapter<SeriesInfo> implements PACSClientImageDownloaderListener {
	private static String TAG = "SeriesListAdapter";
	
	/**
	 * Caches a row's child views; stored as the row view's tag so a recycled row skips
	 * findViewById.
	 */
	public class ViewHolder {
		public ImageView thumbnailImageView;
		public TextView desc;
		public TextView imageCount;
		public TextView seriesNo;
		public TextView modality;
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
	 * When true, getView shows only an already cached thumbnail and starts no download.
	 */
	private boolean mBusy;
	/**
	 * Read by onDownLoadFileCompleted to get the visible position range.
	 */
	private ListView listView;
	private Context context;
	/**
	 * Controls the checkbox column; it is read only in getView, so rows already on screen change
	 * only when bound again.
	 */
	public  boolean isDownLoadMode;
	private SeriesListAdapterListener listener;

	public SeriesListAdapter(Context context, ArrayList<SeriesInfo> list) {
		// Resource 0 is passed because getView inflates serieslist_item itself; the same list
		// object backs ArrayAdapter and the getCount/getItem overrides.
		super(context, 0, list);
		
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
		imgManager = CorePACSImageDownloadManager.getInstance();
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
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
	 * Decodes preferring RGB_565, then copies the pixels through an int array into a new RGB_565
	 * bitmap and recycles the decoded one. Returns null when decodeFile fails. The copy costs w*h
	 * ints, e.g. a 200x150 image needs 30,000 ints, 120,000 bytes.
	 */
	private Bitmap filePathToBitmap(String i_filePath) {
	    BitmapFactory.Options opts = new BitmapFactory.Options();
	    opts.inJustDecodeBounds = false;
	    opts.inPreferredConfig  = Bitmap.Config.RGB_565;
	    
	    Bitmap bitmap = BitmapFactory.decodeFile(i_filePath, opts);
	    if (bitmap == null) {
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
		
		Util.HLog("error", "SeriesList getView Position: " + position);
		
		// Position as a float, captured for the cancel listener, which passes it to
		// didSeriesCancelClick.
		final float fp = position;
		
		final SeriesInfo seriesInfo = getItem(position);
		
		CorePACSManager manager = CorePACSManager.getInstance();
		CorePACSImageDownloadManager idmanager = CorePACSImageDownloadManager.getInstance();
		
		final ViewHolder vh;
		View v = convertView;
        // A new row is inflated and its holder attached; a recycled row reuses its holder, so
        // every view state below must be set again on each bind.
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
            vh.cancelBtn		 	= (Button)   v.findViewById(R.id.cancelBtn);
            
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
            
            // Fraction done, e.g. 12 of 48 gives 0.25 and the text "12 / 48"; with instcnt 0 the
            // float division gives NaN or Infinity instead of throwing.
            float f = (float)seriesInfo.successCnt / (float)seriesInfo.instcnt;
            vh.downCnt.setText(new StringBuilder().append(seriesInfo.successCnt).append(" / ").append(seriesInfo.instcnt).toString());
            vh.progressView.setPosition(f);
            
            vh.cancelBtn.setVisibility(View.VISIBLE);
            vh.downCnt.setVisibility(View.VISIBLE); 
            
    		vh.downCnt.setVisibility(View.VISIBLE);
    		
    		// While downloading, progress and count take the place of modality and series number.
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
        	
        	// Resets the bar so a recycled row does not keep another series' progress.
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
        
        vh.progressView.setFocusable(false);
        vh.checkboxBtn.setFocusable(false);
        // Replaced on every bind so it toggles the SeriesInfo now shown in this row; it flips
        // isChecked directly and calls no adapter listener.
        vh.checkboxBtn.setOnClickListener(new Button.OnClickListener() {
    		public void onClick(View v) {
    			if (seriesInfo.isChecked) {
    				seriesInfo.isChecked = false;
    				vh.checkboxBtn.setBackgroundResource(R.drawable.checkbox_off);
                }
                else {
                	seriesInfo.isChecked = true;
                	vh.checkboxBtn.setBackgroundResource(R.drawable.checkbox_on);
                }
    		}
		});
        
        // Row view captured for the cancel callback together with the float position.
        final View fv = v;
        
        vh.cancelBtn.setFocusable(false);
        vh.cancelBtn.setOnClickListener(new Button.OnClickListener() {
    		public void onClick(View v) {
    			// With no listener set, a cancel tap does nothing.
    			if (listener != null) {
    				listener.didSeriesCancelClick(SeriesListAdapter.this, fv, fp);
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
        	
            // Carries this row's ImageView and position to the download callback.
            final SeriseUserData userData = new SeriseUserData(vh.thumbnailImageView, position);
            // onDownLoadFileCompleted compares this tag by identity with the list item, so a
            // result for a row since recycled to another series is dropped.
            vh.thumbnailImageView.setTag(seriesInfo);
            // Black placeholder so a recycled row never keeps the previous thumbnail while a new
            // one is found.
            vh.thumbnailImageView.setImageDrawable(new ColorDrawable(0xFF000000));
            
            // KO, SR and PR series get a fixed icon and no thumbnail lookup.
            if (seriesInfo.modality.equalsIgnoreCase("KO")) {
            	vh.thumbnailImageView.setImageResource(R.drawable.ko);
            }
            else if (seriesInfo.modality.equalsIgnoreCase("SR")) {
            	vh.thumbnailImageView.setImageResource(R.drawable.sr);
            }
            else if (seriesInfo.modality.equalsIgnoreCase("PR")) {
            	vh.thumbnailImageView.setImageResource(R.drawable.pr);
            }
            else {
	            // A readable my-folder thumbnail ends getView early; a missing study, file or
	            // failed decode falls through to the cache or download step below.
	            if (manager.getIsMyFolder() == true) {
	            	if (manager.getCurrentStudyInfo() != null) {
	            		String path = idmanager.makeMyFolderThumbFilePath(manager.getCurrentStudyInfo().uid, seriesInfo.uid);
	            		
	    				Bitmap tb = filePathToBitmap(path);
	    				if (tb == null) {
	    					vh.thumbnailImageView.setImageDrawable(new ColorDrawable(0xFF000000));
	    				}
	    				else {
	    					vh.thumbnailImageView.setImageBitmap(tb);
	    					return v;
	    				}
	    				
	            	}
	            	else {
		            	vh.thumbnailImageView.setImageDrawable(new ColorDrawable(0xFF000000));
	            	}
	            }
	            
	            // While busy, only a thumbnail already in the manager's cache is shown.
	            if (mBusy) {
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
							// A cached file that fails to decode goes to deleteThumbCacheAndFile
							// before the placeholder is shown.
							imgManager.deleteThumbCacheAndFile(filePath);
							vh.thumbnailImageView.setImageDrawable(new ColorDrawable(0xFF000000));
						}
					}			
	            }
	            else {
	            	// File type 2 is passed unchanged with this adapter as listener and userData
	            	// for the callback; a non-null returned path is decoded right away, a null
	            	// leaves the placeholder.
	            	int fileType = 2;
	            	String uid = seriesInfo.uid;
	            	String filePath = imgManager.backgroundDownloadThumbnailImageFile(fileType, uid, null, this, userData);
					if (filePath != null) {
						
						Bitmap tb = filePathToBitmap(filePath);
						if (tb != null) {
							vh.thumbnailImageView.setImageBitmap(tb);
						}
						else {
							imgManager.deleteThumbCacheAndFile(filePath);
							vh.thumbnailImageView.setImageDrawable(new ColorDrawable(0xFF000000));
						}
					}
					else {
						vh.thumbnailImageView.setImageDrawable(new ColorDrawable(0xFF000000));
					}
	            }
            }
        }
        
        

		return v;
	}

	
	/**
	 * Takes effect on the next getView; rows already bound are not redrawn.
	 */
	public void setBusy(boolean busy) {
		mBusy = busy;
	}
	
	public void setListview(ListView i_listview) {
		listView = i_listview;
	}
	
	public void setSeriesListAdapterListener(SeriesListAdapterListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Called by the download manager with the SeriseUserData from getView. Records the first
	 * reported image UID as the series thumbnail_uid, then decodes the file only for a visible row
	 * still bound to that series; a failed decode goes to deleteThumbCacheAndFile and the
	 * placeholder is shown.
	 */
	@Override
	public void onDownLoadFileCompleted(PACSClientImageDownloaderEvent e, String url, String filePath, String imageUID) {
		// without a list view the range is empty, so no row gets updated
		int firstVisible = getCount() + 10;
    	// E.g. with 5 items and no list view, firstVisible is 15 and lastViisible -1, so every
    	// index is rejected.
    	int lastViisible = -1;
    	
    	if (listView != null) {
    		firstVisible = listView.getFirstVisiblePosition();
    		lastViisible = listView.getLastVisiblePosition();
    	}
    	
    	Util.HLog("info", "onDownLoadFileCompleted :: path = " + filePath);
    	SeriseUserData userData = (SeriseUserData)e.userData;
    	
    	// The index is the position from the getView that started the download and is used
    	// directly on the list.
    	SeriesInfo seriesinfo = list.get(userData.index);
    	if (seriesinfo.thumbnail_uid == null || seriesinfo.thumbnail_uid.length() == 0) {
    		seriesinfo.thumbnail_uid = imageUID;
    	}
    	
    	// Rows outside the visible range, or whose view now shows another series, do not get the
    	// bitmap. The thumbnail_uid update above still happens for every index.
    	if (userData.index < firstVisible || userData.index > lastViisible || userData.imageView.getTag() != seriesinfo) {
    		return;
    	}
    	
    	Bitmap bitmap = filePathToBitmap(filePath);
    	if (bitmap != null) {
    		userData.imageView.setImageBitmap(bitmap);
    	}
    	else {
    		Util.HLog("info", "##### bitmap = NULL !! ######");
    		imgManager.deleteThumbCacheAndFile(filePath);
    		
    		userData.imageView.setImageDrawable(new ColorDrawable(0xFF000000));
    	}
	}
	
	/**
	 * Byte-array results are ignored by this adapter.
	 */
	@Override
	public void onDownLoadDataCompleted(PACSClientImageDownloaderEvent e,
			byte[] data) {
	}
}
