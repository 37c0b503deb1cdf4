package com.telrevia.view;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.telrevia.core.CorePACSImageDownloadManager;
import com.telrevia.core.CorePACSManager;
import com.telrevia.data.ImageDownUserInfo;
import com.telrevia.data.ImageInfo;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.data.WindowingInfo;
import com.telrevia.network.PACSClientImageDownloaderListener;
import com.telrevia.utils.PACSImageDecodeJpegFileListener;
import com.telrevia.utils.Util;
import java.util.ArrayList;

/**
 * Hosts two image views side by side. Every per-view array below has two slots, indexed by the
 * view index (0 or 1).
 */
public class PACSImageTabViewEX extends LinearLayout implements PACSClientImageDownloaderListener,
        PACSImageViewListener, SpeedBarListener, PACSSeekBarListener, ThumbnailListener,
        ReportListener, PACSImageDecodeJpegFileListener
{
	private Handler mHandler;
	private PACSProgress bgProgress;

	private boolean uesProgressBar = false;
	
	/**
	 * Slot i of each of these arrays belongs to view i. Each runnable touches only the slot of its
	 * own viewIndex.
	 */
	private PACSSeekBar[] bfProgress = new PACSSeekBar[2];
	private TextView[] bgcnt_lbl = new TextView[2];
	private int[] imgTotal = new int[2];
	private int[] progressType = new int[2];
	private int[] currViewIndex = new int[2];
	private int[] currBgIndex = new int[2];
	private int[] currMBgIndex = new int[2];
	private int[] frameCount = new int[2];
	
	private ArrayList<ImageInfo>[] list = new ArrayList[2];
	private boolean[] isStopBgDown = new boolean[2];
	private boolean[] isPostDownBg = new boolean[2];
	private boolean[] isPostMDownBg = new boolean[2];
	private SeriesInfo[] currSeriesInfo = new SeriesInfo[2];
	private StudyInfo[] currStudyInfo = new StudyInfo[2];
	private WindowingInfo[] wwlInfo = new WindowingInfo[2];
	
	/**
	 * Static, so the selected view index is shared by every instance of this class.
	 */
	private static int selectedIndex = 0;
	

	/**
	 * Background pass over the image list of one view. It starts at currBgIndex and asks the
	 * download manager for each image in turn.
	 */
	private class DownBgRunnable implements Runnable
	{
		private int viewIndex;
		
		public DownBgRunnable(int index)
		{
			this.viewIndex = index;
		}
		
		public void run()
		{
			CorePACSImageDownloadManager idmanager = CorePACSImageDownloadManager.getInstance();
			CorePACSManager manager = CorePACSManager.getInstance();
			
			// The start index is kept so the progress UI is only updated when this pass actually
			// moved forward.
			int orgIndex = currBgIndex[viewIndex];
			boolean isEnd = false;
			
			int unSelectedIndex;
			if(viewIndex == 0) unSelectedIndex = 1;
			else unSelectedIndex = 0;
			
			
			// Every exit clears isPostDownBg, so a new pass can be posted for this view
			// afterwards.
			if(list[viewIndex] == null)
			{
				isPostDownBg[viewIndex] = false;
				return;
			}
			
			if(list[viewIndex].size() <= 0)
			{
				isPostDownBg[viewIndex] = false;
				return;
			}
			
			if(currBgIndex[viewIndex] < list[viewIndex].size())
			{
				int i;
				
				for(i=currBgIndex[viewIndex]; i<list[viewIndex].size(); ++i)
				{
					// The stop flag is reset when it is honoured. One stop request therefore ends
					// exactly one pass.
					if(isStopBgDown[viewIndex]) {
						isStopBgDown[viewIndex] = false;
						isPostDownBg[viewIndex] = false;
						return;
					}
					if(list[0].size()>0 && list[1].size()>0)
					{
						ImageInfo image0 = list[0].get(0);
						ImageInfo image1 = list[1].get(0);
						
						if(image0.uid.equals(image1))
						{
							if(isPostDownBg[unSelectedIndex] && viewIndex!=selectedIndex)
							{
							}
						}
					}
					
					ImageInfo imageinfo = list[viewIndex].get(i);
					
					ImageDownUserInfo userData = new ImageDownUserInfo();
					userData.imgInfo = imageinfo;
					// downType 2 marks a per-image background request. The multi-frame pass uses
					// 3, so the listener callback can tell the two apart.
					userData.downType = 2;
					userData.viewIndex = viewIndex;
					
					// Both bounds use imageWidthMax, so the image is fitted into a square box. The
					// float size is truncated to int when passed on.
					SizeF size = getAspectFitScale(
													idmanager.imageWidthMax, 
													idmanager.imageWidthMax, 
													imageinfo.width, 
													imageinfo.height
												  );
					
					int contentsType = 
						idmanager.getDownloadContentsType(
								currSeriesInfo[viewIndex].modality,
								imageinfo,
								manager.useRawdownload());
					String filePath = null;
					
					// My-folder requests pass 1 in the eighth argument. The other requests pass 0.
					if(manager.getIsMyFolder() == true) 
					{ 
						filePath = idmanager.backgroundDownloadImageFile(
								currStudyInfo[viewIndex], 
								imageinfo.uid, 
								(int)(size.width), 
								(int)(size.height), 
								imageinfo.windowcenter, 
								imageinfo.windowwidth, 
								0,
								1, 
								contentsType,
								imageinfo.dicomfilepath,
								PACSImageTabViewEX.this, 
								(Object)userData,
								viewIndex);
					}
					else 
					{
						// For 16-bit images without raw download, the window values stored in
						// wwlInfo for this index replace the image's own values, and the contents
						// type is sent as 0.
						if(manager.useRawDownload == false && imageinfo.bitsallocated == 16) {
							int ww = wwlInfo[viewIndex].getWW(currBgIndex[viewIndex]);
							int wl = wwlInfo[viewIndex].getWL(currBgIndex[viewIndex]);
							filePath = idmanager.backgroundDownloadImageFile(
									currStudyInfo[viewIndex], 
									imageinfo.uid, 
									(int)(size.width), 
									(int)(size.height), 
									wl, 
									ww, 
									0,
									0,
									0,
									imageinfo.dicomfilepath,
									PACSImageTabViewEX.this, 
									(Object)userData,
									viewIndex);
						}						
						else {
							filePath = idmanager.backgroundDownloadImageFile(
									currStudyInfo[viewIndex], 
									imageinfo.uid, 
									(int)(size.width), 
									(int)(size.height), 
									imageinfo.windowcenter, 
									imageinfo.windowwidth, 
									0,
									0,
									contentsType,
									imageinfo.dicomfilepath,
									PACSImageTabViewEX.this, 
									(Object)userData,
									viewIndex);	
						}
					}
					Util.HLog("info", "jdoe DownBgRunnable" + filePath);
					// A null path ends the pass at image i. The index reached is saved so the next
					// pass resumes from there.
					if( filePath == null )
					{
						if(orgIndex != i) 
						{
							currBgIndex[viewIndex] = i;
							// The cast to float is needed; int division would give 0 until the
							// end. Example: 3 / 12 gives a position of 0.25.
							float position = (float)currBgIndex[viewIndex] / imgTotal[viewIndex];
							
							bgProgress.setPosition(position);
							
							switch(progressType[viewIndex])
							{
								case 1:
									if (!uesProgressBar) {
										bfProgress[viewIndex].setBackgroundPosiotion(position);
										
										String str = new String(currBgIndex[viewIndex] + "/" + imgTotal[viewIndex]);
										bgcnt_lbl[viewIndex].setText(str);
									}
									else {
										String str = new String(currBgIndex[viewIndex] + "/" + imgTotal[viewIndex]);
										bgcnt_lbl[viewIndex].setText(str);
									}
									break;
								case 2:
									bfProgress[viewIndex].setBackgroundPosiotion(position);
									
									if(!uesProgressBar)
									{
										String str = new String(currBgIndex[viewIndex] + "/" + imgTotal[viewIndex]);
										bgcnt_lbl[viewIndex].setText(str);
									}
									else
									{	
										bgcnt_lbl[viewIndex].setText((int)(bfProgress[viewIndex].getBackgroundPosiotion() * 100) + "%%");
									}
									
									break;
							}
						}
						isPostDownBg[viewIndex] = false;
						return;
					}
				}
				// Reached only when every remaining image returned a path. Then i equals the list
				// size.
				currBgIndex[viewIndex] = i;
				// isEnd is true only when the index reaches imgTotal, so imgTotal is expected to
				// match the list size.
				if(currBgIndex[viewIndex] == imgTotal[viewIndex]) isEnd = true;
				float position = (float)currBgIndex[viewIndex] / imgTotal[viewIndex];
				bgProgress.setPosition(position);
				switch(progressType[viewIndex])
				{
					case 1:
						if (!uesProgressBar) {
							bfProgress[viewIndex].setBackgroundPosiotion(position);
							
							if(!uesProgressBar)
							{
								String str = new String(currBgIndex[viewIndex] + "/" + imgTotal[viewIndex]);
								bgcnt_lbl[viewIndex].setText(str);
							}
							else
							{	
								bgcnt_lbl[viewIndex].setText((int)(bfProgress[viewIndex].getBackgroundPosiotion() * 100) + "%%");
							}
						}
						else {
							String str = new String(currBgIndex[viewIndex] + "/" + imgTotal[viewIndex]);
							bgcnt_lbl[viewIndex].setText(str);
							// With the progress bar in use, the indicators are hidden once the
							// last image is reached.
							if(uesProgressBar && isEnd)
							{
								bgProgress.setVisibility(View.INVISIBLE);
								bgcnt_lbl[viewIndex].setVisibility(View.INVISIBLE);
							}
						}
						break;
					case 2:
						bfProgress[viewIndex].setBackgroundPosiotion(position);
						
						if(!uesProgressBar)
						{
							String str = new String(currBgIndex[viewIndex] + "/" + imgTotal[viewIndex]);
							bgcnt_lbl[viewIndex].setText(str);
						}
						else
						{	
							bgcnt_lbl[viewIndex].setText((int)(bfProgress[viewIndex].getBackgroundPosiotion() * 100) + "%%");
						}
						
						break;
				}
				isPostDownBg[viewIndex] = false;
				return;
			}
			// Reached when currBgIndex is already at or past the end of the list. The pass only
			// hides the indicators.
			bgProgress.setVisibility(View.INVISIBLE);
			
			if(uesProgressBar) {
				bgcnt_lbl[viewIndex].setVisibility(View.INVISIBLE);
			}
			
			isPostDownBg[viewIndex] = false;
		};
	};
	
	/**
	 * Background pass over the frames of the image currently shown in one view, from currMBgIndex
	 * up to frameCount.
	 */
	private class DownMBgRunnable implements Runnable
	{
		int viewIndex;
		
		public DownMBgRunnable(int index)
		{
			this.viewIndex = index;
		}
		
		public void run()
		{
			CorePACSImageDownloadManager idmanager = CorePACSImageDownloadManager.getInstance();
			CorePACSManager manager = CorePACSManager.getInstance();
			
			int orgIndex = currMBgIndex[selectedIndex];
			boolean isEnd = false;
			int i;
			
			if(list != null)
			{
				// The same image is requested once per frame, and the frame index i is passed as
				// the seventh argument.
				for(i=currMBgIndex[viewIndex]; i<frameCount[viewIndex]; ++i)
				{
					// Clearing isPostMDownBg from outside cancels the pass before its next frame.
					if(isPostMDownBg[viewIndex] == false) {
						bgProgress.setVisibility(View.INVISIBLE);
						bgcnt_lbl[viewIndex].setVisibility(View.INVISIBLE);
						return;
					}
					
					// The stop flag is consumed here, as in the single-image pass, and the
					// indicators are hidden.
					if(isStopBgDown[viewIndex]) {
						isStopBgDown[viewIndex] = false;
						isPostMDownBg[viewIndex] = false;
						
						bgProgress.setVisibility(View.INVISIBLE);
						bgcnt_lbl[viewIndex].setVisibility(View.INVISIBLE);
						return;
					}
					
					ImageInfo imageinfo = list[viewIndex].get(currViewIndex[viewIndex]);
					
					ImageDownUserInfo userData = new ImageDownUserInfo();
					userData.imgInfo = imageinfo;
					// downType 3 marks a multi-frame background request.
					userData.downType = 3;
					userData.viewIndex = viewIndex;
					
					SizeF size = getAspectFitScale(
							idmanager.imageWidthMax, 
							idmanager.imageWidthMax, 
							imageinfo.width, 
							imageinfo.height
						  );
					
					int contentsType = idmanager.getDownloadContentsType(
							currSeriesInfo[viewIndex].modality, 
							imageinfo, 
							manager.useRawdownload()
							);
					
					String filePath = null;
					if(manager.getIsMyFolder() == true) 
					{ 
						filePath = idmanager.backgroundDownloadImageFile(
								currStudyInfo[viewIndex], 
								imageinfo.uid, 
								(int)(size.width), 
								(int)(size.height), 
								imageinfo.windowcenter, 
								imageinfo.windowwidth, 
								i,
								1, 
								contentsType,
								imageinfo.dicomfilepath,
								PACSImageTabViewEX.this,
								(Object)userData,
								viewIndex);
					}
					else 
					{ 
						// This branch replaces the image's window values with those stored in
						// wwlInfo and sends a contents type of 0.
						if(manager.useRawDownload == true && imageinfo.bitsallocated != 16) {
							int ww = wwlInfo[viewIndex].getWW(currBgIndex[viewIndex]);
							int wl = wwlInfo[viewIndex].getWL(currBgIndex[viewIndex]);
							filePath = idmanager.backgroundDownloadImageFile(
									currStudyInfo[viewIndex], 
									imageinfo.uid, 
									(int)(size.width), 
									(int)(size.height), 
									wl, 
									ww, 
									i,
									0,
									0,
									imageinfo.dicomfilepath,
									PACSImageTabViewEX.this, 
									(Object)userData,
									viewIndex);
						}
						else {
							filePath = idmanager.backgroundDownloadImageFile(
									currStudyInfo[viewIndex], 
									imageinfo.uid, 
									(int)(size.width), 
									(int)(size.height), 
									imageinfo.windowcenter, 
									imageinfo.windowwidth, 
									i,
									0,
									contentsType,
									imageinfo.dicomfilepath,
									PACSImageTabViewEX.this, 
									(Object)userData,
									viewIndex);
						}
					}
					// A null path stops at frame i and saves it in currMBgIndex so the next pass
					// resumes there.
					if( filePath == null )
					{

						if(orgIndex != i) 
						{
							currMBgIndex[viewIndex] = i;
							// Example: frame 5 of 20 gives a position of 0.25.
							float position = (float)currMBgIndex[viewIndex] / frameCount[viewIndex];
							
							bgProgress.setPosition(position);
							
							switch(progressType[viewIndex])
							{
							case 1:
									if (!uesProgressBar) 
									{
									String str = new String(currBgIndex[viewIndex] + "/" + imgTotal[viewIndex]);
									bgcnt_lbl[viewIndex].setText(str);
									}
									else {
										String str = new String(currBgIndex[viewIndex] + "/" + imgTotal[viewIndex]);
										bgcnt_lbl[viewIndex].setText(str);
									}
									break;
							case 3:
								float mPos = (float)currMBgIndex[viewIndex] / frameCount[viewIndex];
								bfProgress[viewIndex].setBackgroundPosiotion(mPos);
								if(!uesProgressBar)
								{
									String str = new String(currMBgIndex[viewIndex] + "/" + frameCount[viewIndex]);
									bgcnt_lbl[viewIndex].setText(str);
								}
								else
								{	
									bgcnt_lbl[viewIndex].setText((int)(bfProgress[viewIndex].getBackgroundPosiotion() * 100) + "%%");
								}
								break;
							}							
						}
						isPostMDownBg[viewIndex] = false;
						
						
						return;
					}
				}
				// All remaining frames returned a path, so the index equals frameCount and isEnd
				// is set.
				currMBgIndex[viewIndex] = i;
				if(currMBgIndex[viewIndex] == frameCount[viewIndex]) isEnd = true;
				float position = (float)currMBgIndex[viewIndex] / frameCount[viewIndex];
				bgProgress.setPosition(position);
				
				switch(progressType[viewIndex])
				{
					case 1:
						if (!uesProgressBar) {
							String str = new String(currBgIndex[viewIndex] + "/" + imgTotal[viewIndex]);
							bgcnt_lbl[viewIndex].setText(str);
						} else {
							String str = new String(currBgIndex[viewIndex] + "/" + imgTotal[viewIndex]);
							bgcnt_lbl[viewIndex].setText(str);
							// With the progress bar in use, the indicators are hidden once all
							// frames are done.
							if(isEnd)
							{
								bgProgress.setVisibility(View.INVISIBLE);
								bgcnt_lbl[viewIndex].setVisibility(View.INVISIBLE);
							}
						}
						break;
					case 3:
						float mPos = (float)currMBgIndex[viewIndex] / frameCount[viewIndex];
						bfProgress[viewIndex].setBackgroundPosiotion(mPos);
						
						if(!uesProgressBar)
						{
							String str = new String(currMBgIndex[viewIndex] + "/" + frameCount[viewIndex]);
							bgcnt_lbl[viewIndex].setText(str);
						}
						else
						{	
							bgcnt_lbl[viewIndex].setText((int)(bfProgress[viewIndex].getBackgroundPosiotion() * 100) + "%%");
						}
						break;
				}				
				isPostMDownBg[viewIndex] = false;
				return;
			}
			isPostMDownBg[viewIndex] = false;
		};
	};

	private class SizeF {
		public float width;
		public float height;
		
		public SizeF(float w, float h)
		{
			this.width = w;
			this.height = h;
		}
	};


	/**
	 * Runnable posted on mHandler. Its type picks which expiry callback runs.
	 */
	class Timer implements Runnable  {

		// 1: cine playback timer, 0: hidden timer
		int type = -1;

		public Timer(int teye)
		{
			type = teye;
		}

		/**
		 * postDelayed returns false when the message could not be queued. That case is only logged
		 * and nothing retries it.
		 */
		void start(int delay) {
			if (! mHandler.postDelayed(this,  delay))
				Util.HLog("error", "Timer Handler Error!!");
		}

		/**
		 * Removes any pending post of this timer, so an expiry that has not fired yet will not
		 * run.
		 */
		void stop(){
			mHandler.removeCallbacks(this);
		}

		public void run() {

			// Any type other than 0 or 1 does nothing when the timer fires.
			if (type == 1) {
				cineTimerExpired((Timer) this);
			} else if (type == 0) {
				hiddenTimerExpired((Timer) this);
			}
		}
	}
	
}
