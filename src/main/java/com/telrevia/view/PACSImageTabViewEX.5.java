package com.telrevia.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrevia.FlipsideActivityListener;
import com.telrevia.core.CorePACSImage;
import com.telrevia.core.CorePACSImageDownloadManager;
import com.telrevia.core.CorePACSImageView;
import com.telrevia.core.CorePACSManager;
import com.telrevia.data.ImageDownUserInfo;
import com.telrevia.data.ImageInfo;
import com.telrevia.data.ReportInfo;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.data.WindowingInfo;
import com.telrevia.network.PACSClientImageDownloaderEvent;
import com.telrevia.network.PACSClientImageDownloaderListener;
import com.telrevia.network.PACSClientWriteTimeLog;
import com.telrevia.utils.PACSImageDecodeJpegFileListener;
import com.telrevia.utils.Util;

import java.io.File;
import java.util.ArrayList;

/**
 * View class for the switching PACS images tab view UI
 */
public class PACSImageTabViewEX extends LinearLayout implements PACSClientImageDownloaderListener, PACSImageViewListener, SpeedBarListener, PACSSeekBarListener, ThumbnailListener, ReportListener, PACSImageDecodeJpegFileListener {

	private float cineTimeDelay;
	private boolean isSyncWWLMode;
	private Context context;
	private boolean uesProgressBar = false;
	private PACSProgress bgProgress;
	private FlipsideActivityListener listener;
	private boolean isHiddenLoading, isNeedRemoveDialog;
	private LinearLayout loadingView;
	private LinearLayout toolbar;

	// ============================================================================================
	// 2 Viewer
	// ============================================================================================
	private CorePACSImageView[] imgView = new CorePACSImageView[2];
	private CorePACSImage[] pacsImg = new CorePACSImage[2];
	private PACSSeekBar[] bfProgress = new PACSSeekBar[2];
	private TextView[] scale_lbl = new TextView[2];
	private TextView[] width_lbl = new TextView[2];
	private TextView[] level_lbl = new TextView[2];
	private TextView[] bgcnt_lbl = new TextView[2];
	private ProgressBar[] loading = new ProgressBar[2];
	private int[] imgTotal = new int[2];
	private int[] progressType = new int[2];
	private int[] currViewIndex = new int[2];
	private int[] currBgIndex = new int[2];
	private int[] currMBgIndex = new int[2];
	private int[] frameCount = new int[2];
	private int[] currFrameIndex = new int[2];
	private boolean[] isPlay = new boolean[2];
	private ArrayList<ImageInfo>[] list = (ArrayList<ImageInfo>[]) new ArrayList[2];
	private int[] lastWL = new int[2];
	private int[] lastWW = new int[2];
	private boolean[] isStopBgDown = new boolean[2];
	private boolean buttonclick = false;
	private PopupWindow reortPopup;
	private String[] currImageFilePath = new String[2];
	private Timer[] cineTimer = new Timer[2];
	private boolean[] isStartTimer = new boolean[2];
	private SeriesInfo[] currSeriesInfo = new SeriesInfo[2];
	private StudyInfo[] currStudyInfo = new StudyInfo[2];
	private boolean[] isEnableWindowing = new boolean[2];
	private boolean[] isUseingWindowing = new boolean[2];
	private WindowingInfo[] wwlInfo = new WindowingInfo[2];
	private PopupWindow popup;
	private boolean useWindowing;

	/**
	 * Undoes a windowing edit on one viewer. It restores the last saved W/L, then resumes the
	 * background loading that windowing had stopped.
	 */
	private void discardButton(int index) {
		int ww = wwlInfo[index].getWW(currViewIndex[index]);
		int wl = wwlInfo[index].getWL(currViewIndex[index]);

		pacsImg[index].changeWWL(lastWL[index], lastWW[index]);
		imgView[index].invalidate();

		int bitAllocated = pacsImg[index].getBitsallocated();

		CorePACSManager css = CorePACSManager.getInstance();
		// Raw and 8-bit images are fully redrawn by changeWWL, so the popup is just closed and the
		// download state is left alone.
		if (css.useRawdownload() || bitAllocated == 8) {
			if (popup.isShowing()) {
				// buttonclick marks the popup as closed by a button and not by dismissing it from
				// outside.
				buttonclick = true;
				popup.dismiss();
			}
			return;
		} else if ((css.useRawdownload() == false) && bitAllocated == 16) {
			viewImageAtIndex(currViewIndex[index], currFrameIndex[index], wl, ww, true, index, false);
		}

		width_lbl[index].setText("W:" + lastWW[index]);
		level_lbl[index].setText("L:" + lastWL[index]);

		isStopBgDown[index] = false;
		if (uesProgressBar) {
			bgProgress.setVisibility(View.VISIBLE);
			bgcnt_lbl[index].setVisibility(View.VISIBLE);
		} else {
			bgcnt_lbl[index].setVisibility(View.VISIBLE);
		}
		startBackgroundDownload(index);
		// When a multi-frame image is on its first frame, the frame count restarts at 1 because
		// frame 0 is already on screen. A single-frame image resets it to 0.
		if (frameCount[index] > 1) {
			if (currFrameIndex[index] == 0) {
				currMBgIndex[index] = 1;
			}
		} else {
			currMBgIndex[index] = 0;
		}

		String read_cnt = new String(currBgIndex[index] + "/" + imgTotal[index]);
		bgcnt_lbl[index].setText(read_cnt);
		// imgTotal must be nonzero, or the position becomes NaN or infinity.
		float position = currBgIndex[index] / (float) imgTotal[index];
		bgProgress.setPosition(position);
		if (frameCount[index] > 1) {
			currMBgIndex[index] = 1;
			startMultiBackgroundDownload(index);
		}
		isUseingWindowing[index] = false;
		if (popup.isShowing()) {
			buttonclick = true;
			popup.dismiss();
		}
	}

	/**
	 * pop up report view view
	 * 
	 * @param report
	 * @param currStudyInfo
	 * @param v
	 */
	void popUpReportView(ReportInfo report, StudyInfo currStudyInfo, View v) {
		ReportView reportView = new ReportView(context, report, currStudyInfo);
		reportView.setListener(this);

		int dp65 = 65;
		int dp127 = 127;
		int w = getWidth();
		int h = getHeight();

		WindowManager wmManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wmManager.getDefaultDisplay();
		int roat = display.getRotation();

		// Only one report popup is shown at a time, and it is checked only after the view has been
		// built.
		if (reortPopup != null && reortPopup.isShowing()) {
			return;
		}

		// Portrait keeps a 127-pixel margin on each side and 65 at top and bottom; landscape uses
		// 31 and 178. The values are raw pixels even though the names say dp. Other rotation
		// values show nothing.
		switch (roat) {
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			reortPopup = new PopupWindow(reportView, w - dp127 - dp127, h - dp65 - dp65, true);
			reortPopup.showAtLocation(this.toolbar, Gravity.NO_GRAVITY, dp127, dp65);
			break;
		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			reortPopup = new PopupWindow(reportView, w - 62, h - 178 - 178, true);
			reortPopup.showAtLocation(this.toolbar, Gravity.NO_GRAVITY, dp127 / 4, 178);
			break;
		}
	}

	/**
	 * Holds the width and height returned by getAspectFitScale.
	 */
	private class SizeF {
		public float width;
		public float height;

		public SizeF(float width, float height) {
			this.width = width;
			this.height = height;
		}
	}

	@Override
	public void onDownLoadFileCompleted(PACSClientImageDownloaderEvent event, String url, String filePath, String uid) {

		ImageDownUserInfo data = (ImageDownUserInfo) event.userData;

		CorePACSManager css = CorePACSManager.getInstance();
		// Results that belong to the other folder mode are dropped, so a download started before a
		// mode switch cannot overwrite the current viewers.
		if (data.isMyFolder != css.getIsMyFolder()) {
			return;
		}

		CorePACSImageDownloadManager imgManager = CorePACSImageDownloadManager.getInstance();

		int index = 0;
		float position;
		boolean isEnd = false;

		// Only the viewer slot named by viewIndex is touched from here on; downType then picks the
		// job: 1 shows the image, 2 advances the series background count, 3 advances the frame
		// count, 4 opens a PDF.
		if(data == null) 
			return;
		index = data.viewIndex;
		loading[index].setVisibility(View.INVISIBLE);

		switch (data.downType) {
		case 1: {
			// For a single-image series the finished displayed image is also the end of loading,
			// so the time log is written here instead of by the background count.
			if(list[index].size() == 1) {
				PACSClientWriteTimeLog plog = new PACSClientWriteTimeLog();
				plog.writeTimeLog(currStudyInfo[index].uid, currSeriesInfo[index].uid, false);
			}
			
			isHiddenLoading = true;
			currImageFilePath[index] = filePath;
			Util.HLog("info", "syhan onDownLoadFileCompleted" + filePath);
			ImageInfo info = list[index].get(currViewIndex[index]);
			SizeF size = getAspectFitScale(CorePACSImageDownloadManager.getInstance().imageWidthMax, CorePACSImageDownloadManager
					.getInstance().imageWidthMax, info.width, info.height);
			int contentsType = imgManager.getDownloadContentsType(currSeriesInfo[index].modality, info, true);

			int ww = wwlInfo[index].getWW(currViewIndex[index]);
			int wl = wwlInfo[index].getWL(currViewIndex[index]);
			// The raw decoder is used only when raw download is on and the contents type is 1. Any
			// other case goes to a JPEG decoder picked by bits allocated: 8 gets the windowing
			// decoder.
			if (css.useRawdownload() && contentsType == 1) {
				pacsImg[index].decodeRawFile(filePath, (int) size.width, (int) size.height, wl, ww, info);
			} else {
				if (pacsImg[index].getBitsallocated() == 8) {
					pacsImg[index].decodeJpegWindowingFile(filePath, wl, ww, info);
				} else {
					pacsImg[index].decodeJpegFile(filePath, wl, ww, info);
				}
			}
			width_lbl[index].setText("W:" + pacsImg[index].getWW());
			level_lbl[index].setText("L:" + pacsImg[index].getWL());
			
		}
			break;

		case 2: {
			currBgIndex[index]++;
			// The count is clamped to the total, so extra callbacks still show a full bar and do
			// not go past it. With 40 images, the 40th completion sets isEnd and writes the time
			// log once.
			if (currBgIndex[index] >= imgTotal[index]) {
				currBgIndex[index] = (int) imgTotal[index];
				isEnd = true;
				PACSClientWriteTimeLog plog = new PACSClientWriteTimeLog();
				plog.writeTimeLog(currStudyInfo[index].uid, currSeriesInfo[index].uid, false);
			}

			// Fraction done, from 0 to 1. For 10 of 40 images this is 0.25. An imgTotal of zero
			// gives NaN or infinity here.
			position = currBgIndex[index] / (float) imgTotal[index];
			bgProgress.setPosition(position);

			switch (progressType[index]) {
			case 2:
				bfProgress[index].setBackgroundPosiotion(position);
				if (uesProgressBar) {
					bgcnt_lbl[index].setText((int) (bfProgress[index].getBackgroundPosiotion() * 100) + "%%");
				} else {
					String read_cnt = new String(currBgIndex[index] + "/" + imgTotal[index]);
					bgcnt_lbl[index].setText(read_cnt);
				}
				break;

			case 1:
				if (uesProgressBar) {
					String read_cnt = new String(currBgIndex[index] + "/" + imgTotal[index]);
					bgcnt_lbl[index].setText(read_cnt);
					if (isEnd) {
						bgProgress.setVisibility(View.INVISIBLE);
						bgcnt_lbl[index].setVisibility(View.INVISIBLE);
					}
				} else {
					position = currBgIndex[index] / (float) imgTotal[index];
					bfProgress[index].setBackgroundPosiotion(position);
					String read_cnt = new String(currBgIndex[index] + "/" + imgTotal[index]);
					bgcnt_lbl[index].setText(read_cnt);
				}
				break;

			case 3: {
				position = currMBgIndex[index] / (float) frameCount[index];
				bfProgress[index].setBackgroundPosiotion(position);
				if (uesProgressBar) {
					bgcnt_lbl[index].setText((int) (bfProgress[index].getBackgroundPosiotion() * 100) + "%%");
				} else {
					String next_cnt = new String(currMBgIndex[index] + "/" + frameCount[index]);
					bgcnt_lbl[index].setText(next_cnt);
				}
			}
				break;

			default:
				break;
			}
			// Each finished file starts the next request, so background loading runs one image at
			// a time until startBackgroundDownload finds nothing left.
			startBackgroundDownload(index);
		}

			break;

		case 3: {
			currMBgIndex[index]++;
			// Same clamp as the series count, measured against frameCount for multi-frame images.
			// For 5 of 20 frames the position is 0.25.
			if (currMBgIndex[index] >= frameCount[index]) {
				currMBgIndex[index] = (int) frameCount[index];
				isEnd = true;
			}
			position = currMBgIndex[index] / (float) frameCount[index];

			switch (progressType[index]) {

			case 1:
				if (uesProgressBar) {
					String read_cnt = new String(currBgIndex[index] + "/" + imgTotal[index]);
					bgcnt_lbl[index].setText(read_cnt);
					if (isEnd) {
						bgProgress.setVisibility(View.INVISIBLE);
						bgcnt_lbl[index].setVisibility(View.INVISIBLE);
					}
				} else {
					position = currBgIndex[index] / (float) imgTotal[index];
					bfProgress[index].setBackgroundPosiotion(position);
					String read_cnt = new String(currBgIndex[index] + "/" + imgTotal[index]);
					bgcnt_lbl[index].setText(read_cnt);
				}
				break;

			case 3: {
				position = currMBgIndex[index] / (float) frameCount[index];
				bfProgress[index].setBackgroundPosiotion(position);
				if (uesProgressBar) {
					bgcnt_lbl[index].setText((int) (bfProgress[index].getBackgroundPosiotion() * 100) + "%%");
				} else {
					String next_cnt = new String(currMBgIndex[index] + "/" + frameCount[index]);
					bgcnt_lbl[index].setText(next_cnt);
				}
			}
				break;

			default:
				position = currBgIndex[index] / (float) imgTotal[index];
				bfProgress[index].setBackgroundPosiotion(position);
				String read_cnt = new String(currBgIndex[index] + "/" + imgTotal[index]);
				bgcnt_lbl[index].setText(read_cnt);

				break;
			}
			// This chains the next frame download in the same way startBackgroundDownload chains
			// series images.
			startMultiBackgroundDownload(index);
			break;
		}

		case 4:
			// Serialized on this view so two PDF callbacks cannot both start a viewer or both
			// clear the dialog flag.
			synchronized (this) {
				if (filePath != null) {
					File file = new File(filePath);
					Uri path = Uri.fromFile(file);
					isNeedRemoveDialog = true;
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(android.content.Intent.ACTION_VIEW);
					// setFlags replaces every earlier flag, including the NEW_TASK flag added just
					// above, so only CLEAR_TOP stays on the intent.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setDataAndType(path, "application/pdf");
					context.startActivity(intent);

				} else {
					Util.HLog("info", "onDownLoadFileCompleted pdf111");
					listener.removeDialog(1);
					isNeedRemoveDialog = false;
				}

			}

			break;
		default:

			break;
		}
	}

	@Override
	public void onDownLoadDataCompleted(PACSClientImageDownloaderEvent event, byte[] data) {

		ImageDownUserInfo info = (ImageDownUserInfo) event.userData;
		// When the result cannot be tied to a viewer, both spinners are hidden so neither one
		// stays visible.
		if (info == null || data == null) {
			loading[0].setVisibility(View.INVISIBLE);
			loading[1].setVisibility(View.INVISIBLE);
			return;
		}

		int index = info.viewIndex;
		loading[index].setVisibility(View.INVISIBLE);

		// compareIndex is the other viewer: 0 maps to 1 and 1 maps to 0.
		int compareIndex;
		if (index == 0) {
			compareIndex = 1;
		} else {
			compareIndex = 0;
		}

		loadingView.setVisibility(View.INVISIBLE);
		isHiddenLoading = true;
		if (pacsImg[index].getCompressRatio() == 0) {
			scale_lbl[index].setText("");
		} else {
			String text = String.format("%.2f : 1 (LS 100)", pacsImg[index].getCompressRatio());
			scale_lbl[index].setText(text);
		}

		CorePACSImageDownloadManager imgManager = CorePACSImageDownloadManager.getInstance();
		SizeF size = getAspectFitScale(imgManager.imageWidthMax, imgManager.imageWidthMax, info.imgInfo.width, info.imgInfo.height);
		int ww, wl;
		ww = info.ww;
		wl = info.wl;
		imgView[index].setImageBitmap(pacsImg[index].decodeData(data, 2, (int) size.width, (int) size.height,
				wl, ww, info.imgInfo));
		width_lbl[index].setText("W:" + pacsImg[index].getWW());
		level_lbl[index].setText("L:" + pacsImg[index].getWL());

		if (useWindowing == false) {
			setViewMode(3, index);
		} else {
			// Only a change in viewer 0 is passed on. In sync mode viewer 1 is put into windowing
			// mode, and a 16-bit image that is not raw is redrawn with its own current window
			// values.
			if (index == 0) {
				if (isSyncWWLMode == true && isEnableWindowing[1] == true) {
					isUseingWindowing[1] = true; // for imageChanging WWWL
					setViewMode(2, 1);
					CorePACSManager css = CorePACSManager.getInstance();
					boolean _useRawdownload = css.useRawDownload;
					int bits = pacsImg[1].getBitsallocated();
					if (_useRawdownload == false && bits == 16) {
						viewWWLImageAtIndex(currViewIndex[1], currFrameIndex[1], pacsImg[1].getWL(), pacsImg[1].getWW(), 1);
					}
				}
			}
			if (index == compareIndex) {
				if (isSyncWWLMode == true && isEnableWindowing[compareIndex] == true) {
				}
			}
		}
	}

	@Override
	public void decodeJpegFile(CorePACSImage pacsImage, Bitmap bm, Bitmap previewBm) {
		CorePACSManager css = CorePACSManager.getInstance();

		int index = 0;

		// Decoding is asynchronous, so the callback finds its slot by comparing instances. An
		// image matching neither slot falls back to index 0.
		if (pacsImage == pacsImg[0]) {
			index = 0;
		} else {
			if (pacsImage == pacsImg[1]) {
				index = 1;
			}
		}

		ImageInfo info = list[index].get(currViewIndex[index]);
		if (bm != null) {
			Util.HLog("info", "==== decodeJpegFile ====");
			float widthRatio = 0;
			float heightRatio = 0;
			// A zero width or height leaves its ratio at 0 and is not used as a divisor.
			if (info.width != 0) {
				widthRatio = info.width / pacsImg[index].getWidth();
			}
			if (info.height != 0) {
				heightRatio = info.height / pacsImg[index].getHight();
			}
			imgView[index].setWidthRatio(widthRatio, heightRatio);

			// The applied window is saved as the value that discardButton restores.
			lastWL[index] = pacsImg[index].getWL();
			lastWW[index] = pacsImg[index].getWW();
			width_lbl[index].setText("W:" + pacsImg[index].getWW());
			level_lbl[index].setText("L:" + pacsImg[index].getWL());

			if (pacsImg[index].getCompressRatio() == 0) {
				scale_lbl[index].setText("");
			} else {
				String text = String.format("%.2f : 1 (LY 100)", pacsImg[index].getCompressRatio());
				scale_lbl[index].setText(text);
			}

			imgView[index].setImageBitmap(bm);
			pacsImg[index].setColorMapType(pacsImg[index].colormap.colorType);
			imgView[index].setImageInfoWithModality(info, currSeriesInfo[index].modality);

			this.chageImageUpdateBtn(index);
		}

		// A running cine restarts its timer only after the frame is decoded, so playback never
		// gets ahead of decoding.
		if (isPlay[index]) {
			startTimer(cineTimer[index], (int) cineTimeDelay);
			isStartTimer[index] = true;
		}
	}

	@Override
	public void seriesChange() {
		this.viewChange();
	}

}
