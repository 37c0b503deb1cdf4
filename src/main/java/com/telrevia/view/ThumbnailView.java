/*
 * Shows a scrolling grid of series thumbnails and loads a series' images when one is tapped.
 * setOrientationMode inflates the layout and must run before the sizing, adapter and selection
 * methods, which all use the grid it creates. Portrait wraps the grid in a horizontal scroll view,
 * while landscape lets the grid scroll itself; head and tail image views are shown or hidden as
 * the content scrolls. A tap records the series on the CorePACSManager singleton. A worker thread
 * then fills the series' image list from the folder database, a cached image table, or a PACS
 * search saved into that table, and calls the ThumbnailListener back through a Handler.
 */
package com.telrevia.view;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.telrevia.R;
import com.telrevia.adapter.ThumbnailAdapter;
import com.telrevia.core.CorePACSImageDownloadManager;
import com.telrevia.core.CorePACSManager;
import com.telrevia.data.ImageInfo;
import com.telrevia.data.SeriesInfo;
import com.telrevia.database.DbSearchImage;
import com.telrevia.database.MyFolder_DBImage;
import com.telrevia.network.PACSClientSearchImage;
import com.telrevia.utils.Util;

import java.util.ArrayList;

public class ThumbnailView extends LinearLayout implements OnScrollListener, OnItemClickListener, ThumbnailScrollViewListener
{
	/**
	 * Values setOrientationMode accepts; any other value leaves the view with no inflated content.
	 */
	public static final int Orientation_Portrait = 1;
	public static final int Orientation_Landscape = 2;
	
	private ImageView headImageView;
	private ImageView tailImageView;
	ThumbnailHorizontalScrollView scrollView;
	private GridView gridView;
	
	private Context context;

	ThumbnailAdapter adapter;

	private ThumbnailListener listener;

	/**
	 * The list the adapter was built from; onItemClick looks it up by the tapped grid position, so
	 * its order must match the adapter's.
	 */
	private ArrayList<SeriesInfo> searchSeriesList = null;
	private ArrayList<ImageInfo> searchImageList;
	
	private String TAG = "ThumbnailView";
	/**
	 * Shared with the worker thread in onItemClick: true while the cached table already holds the
	 * series' images, false once they had to be fetched.
	 */
	boolean isDbImageDataSet;
	
	private int mode;
	
	/**
	 * Content size in pixels from setSeriesCount; width also drives the tail indicator during
	 * portrait scrolling.
	 */
	private int width;
	private int height;
	
	/**
	 * Cell size in dp, converted to pixels with the screen density.
	 */
	private int CellWidth = 90;
	private int CellHeight = 80;
	
	/**
	 * Bound to the thread that builds the view, so posted callbacks run there and not on the
	 * worker thread.
	 */
	private Handler mHandler = new Handler ();

	public ThumbnailView(Context context) {
		super(context);
		init(context);
	}
	
    public ThumbnailView(Context context, AttributeSet attrs)
    {
    	super(context, attrs);
    	
    	init(context);
    }
    
    public void setOrientationMode (int mode) {
    	switch (mode) {
		case Orientation_Portrait:{
			this.mode = Orientation_Portrait;
			
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rootView = inflater.inflate(R.layout.thumbnailview_port,
					this, false);
			
			addView(rootView);
						
			scrollView = (ThumbnailHorizontalScrollView) rootView
					.findViewById(R.id.horizontalScrollView);
			// In portrait the scroll view reports scrolling, so the grid gets no scroll listener
			// of its own.
			scrollView.setThumbnailScrollViewListener(this);
			
			headImageView = (ImageView) rootView.findViewById(R.id.head);
			tailImageView = (ImageView) rootView.findViewById(R.id.tail);
			
			gridView = (GridView) rootView.findViewById(R.id.grid);
			gridView.setOnItemClickListener(this);
			
			gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			break;
		}
			
		case Orientation_Landscape: {
			this.mode = Orientation_Landscape;
			
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rootView = inflater.inflate(R.layout.thumbnailview,
					this, false);
			
			headImageView = (ImageView) rootView.findViewById(R.id.head);
			tailImageView = (ImageView) rootView.findViewById(R.id.tail);

			addView(rootView);
			
			gridView = (GridView) rootView.findViewById(R.id.grid);
			// Landscape relies on the grid's own scroll callbacks for the indicators and the
			// adapter's busy state.
			gridView.setOnScrollListener(this);
			gridView.setOnItemClickListener(this);

			gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);

			break;
		}
			
		default:
			break;
		}
    }
    
    public void setSeriesCount (int selectedSeriesCount) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		int windowWidth = d.getWidth();
		int windowHeight = d.getHeight();
    	
    	Resources r1 = context.getResources();
		int dpCellWidth = (int) (TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, CellWidth,
				r1.getDisplayMetrics()));
		int dpCellHeight = (int) (TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, CellHeight,
				r1.getDisplayMetrics()));
	
		int dpHorizontalSpacing = (int) (TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10,
				r1.getDisplayMetrics()));
    	
		// Each series adds one cell plus 10 dp of spacing. At density 2 with 5 series, that is
		// (180 + 20) × 5 = 1000 px.
		width = (dpHorizontalSpacing * selectedSeriesCount) + (dpCellWidth * selectedSeriesCount) ;
    	gridView.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT));
    	
    	// Height uses the same per-series sum and is compared with the screen only in landscape.
    	height = (dpHorizontalSpacing * selectedSeriesCount) + (dpCellHeight * selectedSeriesCount);
    	
    	if (mode == Orientation_Portrait){
			if (width > windowWidth) {
				tailImageView.setVisibility(View.GONE);
			}
    	} else {
			if (height> windowHeight) {
				tailImageView.setVisibility(View.GONE);
			}
    	}
    }
    
    
    private void init(Context context) {
    	this.context = context;
    }
    
    public ListAdapter getListAdapter () {
    	return gridView.getAdapter();
    }
    
	/**
	 * selected picks the current series: 0 chooses wis1 and any other value chooses wis2. The list
	 * is kept because taps look series up in it by position.
	 */
	public void setAdapter (ArrayList<SeriesInfo> list, SeriesInfo wis1, SeriesInfo wis2, int selected, boolean compare) {
		adapter = new ThumbnailAdapter(context, list, gridView);		
		adapter.selectedViewindex = selected;
		adapter.seriesInfo0 = wis1;
		adapter.seriesInfo1 = wis2;
		adapter.isCompare = compare;
		
		if(selected ==0)
			adapter.currSeriesInfo = wis1;
		else
			adapter.currSeriesInfo = wis2;
		
		searchSeriesList = list;
		gridView.setAdapter(adapter);
		adapter.setListview(gridView);
	}
	
	public void setAdapter (ArrayList<SeriesInfo> list, SeriesInfo wis1, SeriesInfo wis2, int selected) {
		adapter = new ThumbnailAdapter(context, list, gridView);		
		adapter.selectedViewindex = selected;
		adapter.seriesInfo0 = wis1;
		adapter.seriesInfo1 = wis2;
		adapter.isCompare = false;
		
		if(selected ==0)
			adapter.currSeriesInfo = wis1;
		else
			adapter.currSeriesInfo = wis2;
		
		searchSeriesList = list;
		gridView.setAdapter(adapter);
		adapter.setListview(gridView);
	}
	
	
	/**
	 * The given adapter is shown but not stored in the adapter field, so scroll state changes
	 * still go to the adapter stored before.
	 */
	public void setAdapter (ThumbnailAdapter adapter, SeriesInfo currSeriesInfo) {
		gridView.setAdapter(adapter);
		adapter.currSeriesInfo = currSeriesInfo;
		adapter.setListview(gridView);
	}
	
	/**
	 * Rebuilds over the last stored list so that the adapter gets the new current series.
	 */
	public void setAdapter (SeriesInfo currSeriesInfo) {
		adapter = new ThumbnailAdapter(context, searchSeriesList,gridView);
		gridView.setAdapter(adapter);
		adapter.currSeriesInfo = currSeriesInfo;
		adapter.setListview(gridView);
	}
	
	public void setAdapter (ArrayList<SeriesInfo> list, SeriesInfo currSeriesInfo) {
		adapter = new ThumbnailAdapter(context, list,gridView);
		searchSeriesList = list;
		adapter.currSeriesInfo = currSeriesInfo;
		gridView.setAdapter(adapter);
		adapter.setListview(gridView);
	}
	
	public void setNumColumns (int cnt) {
		gridView.setNumColumns(cnt);
	}
	
	public void setSelection (int position) {
		gridView.setSelection(position);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		CorePACSImageDownloadManager idmanager = CorePACSImageDownloadManager.getInstance();
		
		switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:{
				// Once scrolling stops, the adapter leaves busy mode and each visible child is
				// passed back through getView with its existing view, so it is rebound at its
				// position.
				adapter.setBusy(false);
				
				int first = view.getFirstVisiblePosition();
				int count = view.getChildCount();
		            for (int i=0; i<count; i++) {
		                    View v = view.getChildAt(i);
		                    adapter.getView(first + i, v, view);
		            }
				break;
			}
			
			// While the user drags or flings, the adapter is put in busy mode and pending
			// thumbnail downloads are dropped.
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				adapter.setBusy(true);
				adapter.setBusy(true);
				idmanager.clearThumbnailDownload();
				break;
				
			case OnScrollListener.SCROLL_STATE_FLING:
				adapter.setBusy(true);
				idmanager.clearThumbnailDownload();
				break;

		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The head shows while the first item is scrolled off; the tail hides once the last item
		// is in view.
		if (firstVisibleItem > 0) {
			headImageView.setVisibility(View.VISIBLE);
		}
		else if (firstVisibleItem == 0) {
			headImageView.setVisibility(View.GONE);
		}
		
		if (firstVisibleItem + visibleItemCount == totalItemCount) { //check end item
			tailImageView.setVisibility(View.GONE);
		}
		else {
			tailImageView.setVisibility(View.VISIBLE);
		}
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

		// The selection goes to the shared manager and the grid is rebuilt around it before the
		// worker starts; on success or a reported error, the worker's posted callbacks remove the
		// dialog shown here.
		CorePACSManager manager = CorePACSManager.getInstance();
		manager.setSeriesIndex(position);
		SeriesInfo wis = searchSeriesList.get(position);
		manager.setSeriesInfo(wis);

		listener.thumbnailshowDialog();
	
		setAdapter(manager.getSeriesInfo());
		setSelection(position);
		
		try{
			Thread t = new Thread(new Runnable() {
				// A field so that the posted runnables can read the result code after run assigns
				// it.
				private int res;
				private String mErrorType, mErrorMessage;
				
				@Override
				public void run() {
					
					CorePACSManager manager = CorePACSManager.getInstance();
					SeriesInfo seriesInfo = searchSeriesList.get(position);
					PACSClientSearchImage image = new PACSClientSearchImage();

					MyFolder_DBImage myFolder_DBImage = MyFolder_DBImage.getInstance();
					
					// Folder mode reads the images straight from the folder database, and an empty
					// result is reported as error code 10000 instead of changing series.
					if(manager.getIsMyFolder()){								
						try{
							Cursor c = myFolder_DBImage.selectImageInfoSeriesUID(seriesInfo.uid);		
							
							searchImageList = myFolder_DBImage.myFolderCursorToList(c);
							c.close();
							
							if(searchImageList.size() == 0) {
								res = 10000;
								manager.getErrorMessage(res);
								// Posts the dialog switch to the Handler's thread instead of
								// calling the listener from the worker.
								mHandler.postDelayed(new Runnable() {											
									@Override
									public void run() {
										listener.thumbnailremoveDialog();
										listener.thumbnailshowDialog(res);
									}
								}, 30);
								
							} else {

								manager = CorePACSManager.getInstance();
								manager.setImageList(searchImageList);
								
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										listener.thumbnailremoveDialog();
										listener.seriesChange();
									}
								}, 30);
							}

						} catch (Exception e) {
							e.getStackTrace();
						}	
							
					} else {
						DbSearchImage db = new DbSearchImage(context);
						db.writeOpen();
						
				    	isDbImageDataSet = true;
						
						Cursor c = db.selectImageInfoSeriesUID(seriesInfo.uid);
						
						// An empty cache means a PACS search runs and the manager gets the series
						// list and position; a nonzero result is shown as an error and ends the
						// thread.
						if(c.getCount() == 0){
							res = image.searchImage(seriesInfo.uid);
							
							manager.setSeriesList(searchSeriesList, position);
							
							if(res != 0){
								manager.getErrorMessage(res);	
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										listener.thumbnailremoveDialog();
										listener.thumbnailshowDialog(res);
									}
								}, 30);	
								
								return;												
							}

							isDbImageDataSet = false;
						}

						if (isDbImageDataSet) {
							searchImageList = new ArrayList<ImageInfo>();
							
							while(c.moveToNext()) {
								ImageInfo imageInfo = new ImageInfo(c);
								searchImageList.add(imageInfo);
							}

						} else {
							// All search results are inserted in one transaction. A row that
							// returns -1 is only logged and the rest still commit, while an
							// SQLException rolls the batch back; the table is then re-read, as in
							// the cached path.
							SQLiteDatabase sqldb = db.getDb();
							sqldb.beginTransaction();

							try {
								for (int i = 0; i < image.list.size(); i++) {
									long err = db.insertImageInfo(image.list.get(i),seriesInfo.uid);
									if (err == -1) {
										Util.HLog("error", "SQLException 1");

									}
								}

								sqldb.setTransactionSuccessful();

							} catch (SQLException e) {
								Util.HLog("error", "SQLException");

							} finally {
								sqldb.endTransaction();
							}
							
							c = db.selectImageInfoSeriesUID(seriesInfo.uid);
							
							searchImageList = new ArrayList<ImageInfo>();
							
							while (c.moveToNext()) {
								ImageInfo imageInfo = new ImageInfo(c);
								searchImageList.add(imageInfo);
							}
						
						}

						// Both database paths end here: the manager gets the image list before the
						// listener hears of the series change.
						manager = CorePACSManager.getInstance();
						manager.setImageList(searchImageList);
						c.close();

						db.close();
					
						mHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								listener.thumbnailremoveDialog();
								listener.seriesChange();
							}
						}, 30);	
						
					}
				}
			});	
			
			t.start();
			
		}catch(NullPointerException e){
			e.getStackTrace();
		} catch (IndexOutOfBoundsException e){
			e.getStackTrace();
		}
	}

	@Override
	public void onScrollViewScrollChanged(int l, int t, int oldl, int oldt) {
		// Portrait only. The head shows once scrolled at least one cell width. The tail shows
		// while the visible right edge is short of the content width from setSeriesCount, e.g. 720
		// + 200 < 1000.
		if (mode == Orientation_Portrait){
			Resources r1 = context.getResources();
			int dpWidth = (int) (TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, CellWidth,
					r1.getDisplayMetrics()));
	    	
			if (l < dpWidth) {
				headImageView.setVisibility(View.GONE);
			}
			else {
				headImageView.setVisibility(View.VISIBLE);
			}
			
			if (getWidth() + l  < width)
				tailImageView.setVisibility(View.VISIBLE);
			else
				tailImageView.setVisibility(View.GONE);
			
		}
	}
	
	/**
	 * Must be set before any thumbnail is tapped, since onItemClick calls the listener without a
	 * null check.
	 */
	public void setThumbnailListener (ThumbnailListener listener) {
		this.listener = listener;
	}
}
