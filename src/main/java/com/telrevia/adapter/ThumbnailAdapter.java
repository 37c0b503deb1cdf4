/*
 * Feeds a grid of series thumbnails and receives download-complete callbacks for them. getView
 * picks a selection overlay from comparison or current-series state, then fills the image from a
 * fixed modality icon, a my-folder file, the thumbnail cache while scrolling, or a background
 * download. Each requested download carries a ThunbnailUserData with the row's ImageView and
 * position. onDownLoadFileCompleted decodes the file and draws it only if that position is still
 * on screen and the recycled view is still tagged with it. The public selection fields and mBusy
 * are read on each getView, so changes to them show on the next redraw.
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
import android.widget.GridView;
import android.widget.ImageView;

import com.telrevia.R;
import com.telrevia.core.CorePACSImageDownloadManager;
import com.telrevia.core.CorePACSManager;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.network.PACSClientImageDownloaderEvent;
import com.telrevia.network.PACSClientImageDownloaderListener;

import java.util.ArrayList;

public class ThumbnailAdapter extends BaseAdapter implements PACSClientImageDownloaderListener
{
	private String TAG = "ThumbnailAdapter";
	private LayoutInflater mInflater;
	private boolean mBusy;

	private CorePACSImageDownloadManager imgManager;
	private CorePACSManager manager;

	public ArrayList<SeriesInfo> list;

	private Context context;
	private GridView gridView;

	public boolean isCompare = false;
	public int selectedViewindex;
	public SeriesInfo seriesInfo0;
	public SeriesInfo seriesInfo1;

	public SeriesInfo currSeriesInfo;

	/**
	 * gridView may be null here and set later through setListview; until then no completed
	 * download is drawn.
	 */
	public ThumbnailAdapter(Context context2, ArrayList<SeriesInfo> _list, GridView girdView)
	{
		mInflater = (LayoutInflater) context2.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = _list;
		this.context = context2;
		this.imgManager = CorePACSImageDownloadManager.getInstance();
		this.manager = CorePACSManager.getInstance();
		this.gridView = girdView;
	}

	/**
	 * Reports zero rows whenever the shared manager's callType is "v" in any letter case, which
	 * hides the whole grid; a null list also gives zero.
	 */
	public int getCount()
	{
		int rtnvalue = 0;
		String calltype = CorePACSManager.getInstance().callType;
		if (calltype == null || !calltype.equalsIgnoreCase("v"))
		{
			if (this.list != null)
				rtnvalue = this.list.size();
		}
		return rtnvalue;
	}

	public SeriesInfo getItem(int position)
	{
		if (this.list == null)
			return null;

		return this.list.get(position);
	}

	public long getItemId(int position)
	{
		return 0;
	}

	/**
	 * Decodes the file as RGB_565, copies its pixels into a new bitmap and recycles the decoded
	 * one, so only the copy is returned. Returns null if the file can't be decoded, and callers
	 * treat that as a bad cache file.
	 */
	private Bitmap filePathToBitmap(String _filepath)
	{
		Bitmap bitmap = null;
		BitmapFactory.Options option = null;
		option = new BitmapFactory.Options();
		option.inJustDecodeBounds = false;
		option.inPreferredConfig = Bitmap.Config.RGB_565;

		bitmap = BitmapFactory.decodeFile(_filepath, option);
		if (bitmap != null)
		{
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int[] pixelArray = new int[width * height];
			bitmap.getPixels(pixelArray, 0, width, 0, 0, width, height);
			bitmap.recycle();
			bitmap = Bitmap.createBitmap(pixelArray, 0, width, width, height, Bitmap.Config.RGB_565);
		}
		return bitmap;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		final SeriesInfo item = this.getItem(position);

		if (convertView == null)
			convertView = mInflater.inflate(R.layout.thumbnail_item, null);

		ImageView selected = (ImageView) convertView.findViewById(R.id.selected);
		selected.setVisibility(View.VISIBLE);

		ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
		final ThunbnailUserData userData = new ThunbnailUserData(imageView, position);
		// The tag records which position this possibly recycled view now shows.
		// onDownLoadFileCompleted compares against it, so a late download never lands in a row
		// that has moved on.
		imageView.setTag(Integer.valueOf(position));

		imageView.setImageDrawable(new ColorDrawable(Color.BLACK));

		// The overlay is hidden by default and only the branches below show it; when not comparing
		// and currSeriesInfo is null it stays hidden.
		selected.setVisibility(View.GONE);

		// Needs seriesInfo0 and seriesInfo1 to be non-null. Example: if the item is seriesInfo0
		// and selectedViewindex is 1, it gets the left "touch" overlay. If the item is
		// seriesInfo1, selectedViewindex 0 gives the right "touch" overlay and 1 gives the right
		// "selected" one.
		if (this.isCompare) // 2개 시리즈 비교 중일 때
		{
			String uid0 = this.seriesInfo0.uid;
			String uid1 = this.seriesInfo1.uid;

			// A series shown on both sides gets the left selected overlay whatever
			// selectedViewindex is.
			if (item.uid.equals(uid0) && item.uid.equals(uid1))
			{
				selected.setImageResource(R.drawable.thumbnail_l_selected);
				selected.setVisibility(View.VISIBLE);
			}
			else if (uid0.equals(item.uid))
			{
				if (this.selectedViewindex == 0)
				{
					selected.setImageResource(R.drawable.thumbnail_l_selected);
					selected.setVisibility(View.VISIBLE);
				}
				else
				{
					selected.setImageResource(R.drawable.thumbnail_l_touch);
					selected.setVisibility(View.VISIBLE);
				}
			}
			else if (uid1.equals(item.uid))
			{
				if (!uid0.equals(uid1))
				{
					if (this.selectedViewindex == 0)
					{
						selected.setImageResource(R.drawable.thumbnail_r_touch);
						selected.setVisibility(View.VISIBLE);
					}
					else
					{
						selected.setImageResource(R.drawable.thumbnail_r_selected);
						selected.setVisibility(View.VISIBLE);
					}
				}
			}
			else
			{
				selected.setImageDrawable(new ColorDrawable(Color.BLACK));
				selected.setVisibility(View.GONE);
			}

		}
		else
		// 일반 보고 있을때
		{
			if (currSeriesInfo != null)
			{
				if (currSeriesInfo.uid.equals(item.uid))
				{
					selected.setImageResource(R.drawable.thumbnail_l_selected);
					selected.setVisibility(View.VISIBLE);
				}
				else
				{
					selected.setVisibility(View.GONE);
				}
			}
		}

		CorePACSImageDownloadManager idmanager = CorePACSImageDownloadManager.getInstance();

		imageView.setImageDrawable(new ColorDrawable(Color.BLACK));

		// Series whose modality is KO, SR or PR, in any case, show a fixed icon and never start a
		// download.
		if (item.modality.equalsIgnoreCase("KO"))
		{
			imageView.setImageResource(R.drawable.ko);
		}
		else if (item.modality.equalsIgnoreCase("SR"))
		{
			imageView.setImageResource(R.drawable.sr);
		}
		else if (item.modality.equalsIgnoreCase("PR"))
		{
			imageView.setImageResource(R.drawable.pr);
		}
		else
		{
			// In my-folder mode the thumbnail is read from a local path built from the current
			// study and series uids; with no current study the cell stays black.
			if (manager.getIsMyFolder() == true)
			{ // myfolder
				StudyInfo info = manager.getCurrentStudyInfo();
				if (info != null)
				{
					String filepath = idmanager.makeMyFolderThumbFilePath(info.uid, item.uid);
					Bitmap bitmap = this.filePathToBitmap(filepath);

					if (bitmap != null)
						imageView.setImageBitmap(bitmap);
					else
						imageView.setImageDrawable(new ColorDrawable(Color.BLACK));
				}
			}
			else
			{ // origin
				// While scrolling, only the cache is consulted, so moving through the grid starts
				// no downloads. A cache miss stays black until a redraw with mBusy false.
				if (mBusy)
				{ // 스크롤중일때
					String filepath = this.imgManager.getThumbCache(item.uid);
					if (filepath == null)
					{
						imageView.setImageDrawable(new ColorDrawable(Color.BLACK));
					}
					else
					{
						Bitmap bitmap = this.filePathToBitmap(filepath);
						if (bitmap != null)
						{
							imageView.setImageBitmap(bitmap);
						}
						else
						{
							// A cached file that won't decode is deleted together with its cache
							// entry, and the cell stays black.
							this.imgManager.deleteThumbCacheAndFile(filepath);

							imageView.setImageDrawable(new ColorDrawable(Color.BLACK));
						}
					}
				}
				else
				{ // 스크롤 아닐때
					int type = 2;

					// Passes this adapter as the listener, with userData for the callback. A
					// non-null path is decoded and drawn at once; on null the cell stays black,
					// and any later drawing comes from onDownLoadFileCompleted.
					String filepath = this.imgManager.backgroundDownloadThumbnailImageFile(type, item.uid, null, this, userData);
					if (filepath != null)
					{
						Bitmap bitmap = this.filePathToBitmap(filepath);
						if (bitmap != null)
						{
							imageView.setImageBitmap(bitmap);
						}
						else
						{
							this.imgManager.deleteThumbCacheAndFile(filepath);

							imageView.setImageDrawable(new ColorDrawable(Color.BLACK));
						}
					}
					else
					{
						imageView.setImageDrawable(new ColorDrawable(Color.BLACK));
					}
				}
			}
		}

		return convertView;
	}

	@Override
	public void onDownLoadFileCompleted(PACSClientImageDownloaderEvent _event, String _url, String _filePath, String _imageUID)
	{
		int firstVisiblePosition;
		int lastVisiblePosition;
		if (this.gridView != null)
		{
			firstVisiblePosition = this.gridView.getFirstVisiblePosition();
			lastVisiblePosition = this.gridView.getLastVisiblePosition();
		}
		else
		{
			// With no grid the range is empty: with 5 rows, first is 15 and last is -1, so no
			// index passes the check below and nothing is drawn.
			firstVisiblePosition = this.getCount() + 10;
			lastVisiblePosition = -1;
		}

		// Relies on the event's userData being the ThunbnailUserData passed from getView; its
		// index must still be inside list.
		ThunbnailUserData userData = (ThunbnailUserData) _event.userData;
		SeriesInfo info = this.list.get(userData.index);

		// Records the image uid for a series that had none, and never overwrites an existing one.
		if (info.thumbnail_uid == null || info.thumbnail_uid.length() == 0)
		{ // 첨부터 다운받는중이라면 imageuid가 없으니 넣어줌
			info.thumbnail_uid = _imageUID;
		}

		// Both checks are needed. Visibility alone would draw into a view reused for another row,
		// and the tag alone would draw rows that are off screen; files for those are left as
		// cached files.
		if (userData.index >= firstVisiblePosition && userData.index <= lastVisiblePosition
				&& Integer.valueOf(userData.index).equals(userData.imageView.getTag()))
		{ // 현재 보고 있는 화면(gridview)에서만 바뀌게, 화면 외부는 캐시로 남겨둔다.
			// 이미지 보고 있음
			Bitmap bitmap = this.filePathToBitmap(_filePath);
			if (bitmap != null)
			{
				userData.imageView.setImageBitmap(bitmap);
			}
			else
			{
				this.imgManager.deleteThumbCacheAndFile(_filePath);

				userData.imageView.setImageDrawable(new ColorDrawable(Color.BLACK));
			}
		}
	}

	@Override
	public void onDownLoadDataCompleted(PACSClientImageDownloaderEvent _event, byte[] _data)
	{

	}

	/**
	 * Set true while the grid scrolls, so getView reads only cached thumbnails.
	 */
	public void setBusy(boolean _isbusy)
	{
		this.mBusy = _isbusy;
	}

	public void setListview(GridView v)
	{
		this.gridView = v;
	}

}
