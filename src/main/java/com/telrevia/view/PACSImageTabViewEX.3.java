package com.telrevia.view;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.telrevia.adapter.PresetAdapter;
import com.telrevia.core.CorePACSImage;
import com.telrevia.core.CorePACSImageView;
import com.telrevia.core.CorePACSManager;
import com.telrevia.data.ImageInfo;
import com.telrevia.data.PresetInfo;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.data.WindowingInfo;
import com.telrevia.network.PACSClient3DViewer;
import com.telrevia.network.PACSClientImageDownloaderListener;
import com.telrevia.network.PACSClientServerStoredInfo;
import com.telrevia.network.PACSClientWriteTimeLog;
import com.telrevia.utils.PACSImageDecodeJpegFileListener;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tab view that shows one image series, or two side by side in compare mode. Each two-element
 * array holds per-pane state, and the pane index is 0 or 1.
 */
public class PACSImageTabViewEX extends LinearLayout implements
		PACSClientImageDownloaderListener, PACSImageViewListener,
		SpeedBarListener, PACSSeekBarListener, ThumbnailListener,
		ReportListener, PACSImageDecodeJpegFileListener {

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The raw width spec, with its mode bits, has the horizontal padding added to it and is
		// passed on as a measure spec.
		int measuredWidth = widthMeasureSpec + getPaddingRight()
				+ getPaddingLeft();
		super.onMeasure(measuredWidth, heightMeasureSpec);
	}

	private Context context;
	private Context fContext;

	private CorePACSImageView[] imgView = new CorePACSImageView[2];
	private CorePACSImage[] pacsImg = new CorePACSImage[2];

	/**
	 * Static, so every instance of this view shares one selected pane. The no-argument viewChange
	 * loads data from the manager into this pane.
	 */
	private static int selectedIndex = 0;
	private boolean isCompare;

	private ListView listview;

	private SpeedBar[] speedBar = new SpeedBar[2];
	private PACSSeekBar[] bfProgress = new PACSSeekBar[2];
	private TextView[] ptname_lbl = new TextView[2];
	private TextView[] pid_lbl = new TextView[2];
	private TextView[] date_lbl = new TextView[2];
	private TextView[] srsCnt_lbl = new TextView[2];

	private int[] imgTotal = new int[2];
	private int[] currViewIndex = new int[2];
	private int[] currBgIndex = new int[2];
	private int[] currMBgIndex = new int[2];
	private int[] frameCount = new int[2];
	private int[] currFrameIndex = new int[2];
	private int[] bgDownloadCnt = new int[2];
	private ArrayList<ImageInfo>[] list = new ArrayList[2];

	private int[] lastWL = new int[2];
	private int[] lastWW = new int[2];

	private boolean lastCaliperEnable;

	private PACSProgress bgProgress;
	private boolean[] isStopBgDown = new boolean[2];
	private boolean isHiddenLoading;

	private VerticalScrollBar[] scrollBar = new VerticalScrollBar[2];

	private FrameLayout[] imageViewFrameLayout = new FrameLayout[2];

	// flag
	private boolean isFull;
	private boolean isOverlay;

	private ToolBarButton normalBtn;
	private ToolBarButton normalBtn2;
	private ToolBarButton fullScrnBtn;
	private ToolBarButton resetBtn;
	private ToolBarButton caliperBtn;
	private ToolBarButton angle_Btn;
	private ToolBarButton overlayBtn;
	private ToolBarButton reportBtn;
	private ToolBarButton eMailBtn;
	private ToolBarButton compareBtn;
	private LinearLayout toolbar;

	private ThumbnailView gridView_port;

	private ThumbnailView gridview;
	private LinearLayout[] compareTitleview = new LinearLayout[2];

	private ArrayList<SeriesInfo>[] thumbnailSeriesList = new ArrayList[2];

	private SeriesInfo[] currSeriesInfo = new SeriesInfo[2];

	private StudyInfo[] currStudyInfo = new StudyInfo[2];
	private int[] currSeriesSelectedIndex = new int[2];
	private Button[] comments_btns = new Button[2];

	private WindowingInfo[] wwlInfo = new WindowingInfo[2];

	private Handler mHandler;
	private String mErrorType;
	private String mErrorMessage;

	private int res;
	/**
	 * Joins the fields as "modalities, datetime[, bodyparts]". A null or empty modality or date
	 * becomes "" but keeps its comma, so a study with no data gives ", ". Body parts are appended
	 * only when present.
	 */
	private String getExamTitle(StudyInfo studyInfo) {
		String modalities;
		if (studyInfo.modalities == null) {
			modalities = "";
		} else if (studyInfo.modalities.length() == 0) {
			modalities = "";
		} else {
			modalities = studyInfo.modalities;
		}

		String datetime;
		if (studyInfo.datetime == null) {
			datetime = "";
		} else if (studyInfo.datetime.length() == 0) {
			datetime = "";
		} else {
			datetime = studyInfo.datetime;
		}

		String bodyparts;
		boolean isBodyParts = false;
		if (studyInfo.bodyparts == null) {
			bodyparts = "";
		} else if (studyInfo.bodyparts.length() == 0) {
			bodyparts = "";
		} else {
			bodyparts = studyInfo.bodyparts;
			isBodyParts = true;
		}

		String examTitle;
		if (isBodyParts) {
			examTitle = modalities + ", " + datetime + ", " + bodyparts;
		} else {
			examTitle = modalities + ", " + datetime;
		}

		return examTitle;
	}

	/**
	 * Always returns true, so every touch reaching this view is consumed and not passed to the
	 * parent.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		super.onTouchEvent(event);
		return true;
	}

	

	/**
	 * Loads the manager's current series into the selected pane and resets that pane to the first
	 * image. It then restarts the background downloads. Any exception falls back to
	 * initImageViewer, which also runs when the manager has no image list.
	 */
	public void viewChange() {

		try {

			CorePACSManager pacsManager = CorePACSManager.getInstance();

			if (pacsManager != null) {

				SeriesInfo seriesInfo = pacsManager.getSeriesInfo();

				if (seriesInfo != null) {
					StudyInfo studyInfo = this.currStudyInfo[selectedIndex];

					if (studyInfo != null) {

						this.list[selectedIndex] = pacsManager.getImageList();

						if (this.list[selectedIndex] == null) {
							initImageViewer();
						} else {

							// Full mode or not 
							if (isFull) {
								// Leaving full-screen mode shows the toolbar again and the
								// thumbnail strip that suits the orientation: the horizontal strip
								// in portrait, the vertical one in landscape.
								toolbar.setVisibility(VISIBLE);

								int w = this.getWidth();
								int h = this.getHeight();

								WindowManager windowManager = (WindowManager) fContext
										.getSystemService(Context.WINDOW_SERVICE);
								Display display = windowManager
										.getDefaultDisplay();
								int rotation = display.getRotation();

								switch (rotation) {
								case Surface.ROTATION_0:
								case Surface.ROTATION_180:
									gridView_port.setVisibility(VISIBLE);
									break;
								case Surface.ROTATION_90:
								case Surface.ROTATION_270:
									gridview.setVisibility(VISIBLE);
									break;
								}

								normalBtn.setVisibility(View.GONE);
								normalBtn2.setVisibility(View.GONE);

								isFull = false;
							}

							if (pacsManager.getServerStoredInfo() != null) {
								PACSClientServerStoredInfo sInfo = pacsManager
										.getServerStoredInfo();
								SeriesInfo currInfo = pacsManager
										.getSeriesInfo();
								// The preset list is replaced only when the server has presets for
								// this modality. Otherwise the adapter from the previous series
								// stays.
								HashMap<String, ArrayList<PresetInfo>> PreModality = sInfo
										.getPreseModality();
								if (PreModality != null) {
									ArrayList<PresetInfo> a = PreModality
											.get(currInfo.modality);

									if (a != null && a.size() > 0) {
										ArrayList<PresetInfo> temp = a;
										PresetAdapter preset = new PresetAdapter(
												context, temp);
										listview.setAdapter(preset);
									}
								}
							}

							// Window level and width are taken from the first image of the new
							// list, so Reset can restore them later.
							wwlInfo[selectedIndex] = new WindowingInfo(
									this.list[selectedIndex]);
							lastWL[selectedIndex] = wwlInfo[selectedIndex]
									.getWL(0);
							lastWW[selectedIndex] = wwlInfo[selectedIndex]
									.getWW(0);

							compareBtn.setEnabled(true);


							if (!isCompare) {
								fullScrnBtn.setEnabled(true);
							} else {
								fullScrnBtn.setEnabled(false);
							}

							resetBtn.setEnabled(true);
							caliperBtn.setEnabled(true);
							overlayBtn.setEnabled(true);
							angle_Btn.setEnabled(true);

							// isHiddenLoading and isStopBgDown stay set while pane state is
							// rebuilt. Both are cleared just before the downloads restart below.
							isHiddenLoading = true;
							setPlay(false, selectedIndex);
 
							lastCaliperEnable = true;

							this.isStopBgDown[selectedIndex] = true;

							PACSClientServerStoredInfo _serverInfo = pacsManager
									.getServerStoredInfo();
							if (_serverInfo != null) {
								int display_reporticon_status = pacsManager
										.getServerStoredInfo().display_ReportIcon_status;
								int examstat = studyInfo.examstat;
								if (_serverInfo.useEMail) {
									eMailBtn.setEnabled(true);
								} else {
									eMailBtn.setEnabled(false);
								}
								// The report button needs four things: reports enabled on the
								// server, a report on the study, an exam status at or above the
								// server's display threshold, and a study outside My Folder.
								if (_serverInfo.useReport
										&& studyInfo.hasreport
										&& examstat >= display_reporticon_status
										&& !pacsManager.getIsMyFolder()) {
									reportBtn.setEnabled(true);
								} else {
									reportBtn.setEnabled(false);
								}
							} else {
								eMailBtn.setEnabled(false);
								reportBtn.setEnabled(false);
							}
							// Comments are visible only while the overlay is on. Without comments,
							// or in My Folder, the button is always hidden.
							if (studyInfo.hasStudyComments
									&& !pacsManager.getIsMyFolder()) {
								if (isOverlay)
									comments_btns[selectedIndex]
											.setVisibility(VISIBLE);
								else
									comments_btns[selectedIndex]
											.setVisibility(INVISIBLE);
							} else {
								comments_btns[selectedIndex]
										.setVisibility(INVISIBLE);
							}
							// A new decoder is made for each series load, so results from the
							// previous series' decoder do not reach this pane through the
							// listener.
							pacsImg[selectedIndex] = new CorePACSImage(context);
							pacsImg[selectedIndex]
									.setPACSImageDecodeJpegFileListener(this);
							pacsImg[selectedIndex]
									.setModlity(seriesInfo.modality);

							setModality(seriesInfo.modality);
							this.currSeriesInfo[selectedIndex] = pacsManager.getSeriesInfo();

							this.currSeriesSelectedIndex[selectedIndex] = pacsManager
									.getSeriesIndex();

							String ptname = studyInfo.ptname;
							String age = studyInfo.age;
							String sex = studyInfo.sex;

							setTotalIamgeCount(this.list[selectedIndex].size(),
									selectedIndex);

							scrollBar[selectedIndex].setMax(list[selectedIndex]
									.size());
							scrollBar[selectedIndex].setPosiotion(0.0f);

							if (ptname == null) {
								ptname = "";
							}
							if (age == null) {
								age = "";
							}
							if (sex == null) {
								sex = "";
							}

							ptname_lbl[selectedIndex].setText(ptname + " / "
									+ age + " / " + sex);
							pid_lbl[selectedIndex].setText(studyInfo.ptid);
							date_lbl[selectedIndex].setText(studyInfo.datetime);


							// The series index is zero-based, so it is shown plus one, e.g. index
							// 2 of 5 becomes "Srs : 3/5".
							int seriesSelectedIndex = this.currSeriesSelectedIndex[selectedIndex] + 1;
							srsCnt_lbl[selectedIndex].setText("Srs : "+ seriesSelectedIndex + "/"+ studyInfo.seriescnt);

								speedBar[0].setVisibility(INVISIBLE);
								speedBar[1].setVisibility(INVISIBLE);
 

							if (pacsManager.getSeriesList() != null) {
								gridView_port.setNumColumns(pacsManager
										.getSeriesList().size());
							} else {
								gridView_port.setNumColumns(0);
							}
							gridview.setNumColumns(1);

							// thumbnailSeriesList for the selected pane must already be filled. A
							// null list here throws, and the viewer is then reset.
							gridView_port
									.setSeriesCount(this.thumbnailSeriesList[selectedIndex].size());
							gridView_port.setAdapter(
									this.thumbnailSeriesList[selectedIndex], currSeriesInfo[selectedIndex]);
							gridview.setAdapter(
									this.thumbnailSeriesList[selectedIndex],
									currSeriesInfo[0], currSeriesInfo[1],
									selectedIndex, isCompare);
							gridview.setSelection(pacsManager.getSeriesIndex());
							gridView_port.setSelection(pacsManager
									.getSeriesIndex());

							// In compare mode, the borders show which pane is active. Styles 2 and
							// 0 are used when both panes begin with the same image uid, and styles
							// 1 and 3 when they differ.
							if (isCompare) {
								// The size() calls run before the null checks, so a null list
								// throws before its check is reached.
								if (list[0].size() > 0 && list[0] != null
										&& list[1].size() > 0
										&& list[1] != null) {
									ImageInfo firstImageInfo = list[0].get(0);
									ImageInfo secondImageInfo = list[1].get(0);
									if (firstImageInfo.uid
											.equals(secondImageInfo.uid)) {
										if (selectedIndex == 0) {
											setBorder(imageViewFrameLayout[0],
													2);
											setBorder(imageViewFrameLayout[1],
													0);
											setBorder(compareTitleview[0], 2);
											setBorder(compareTitleview[1], 0);
										} else {
											setBorder(imageViewFrameLayout[0],
													0);
											setBorder(imageViewFrameLayout[1],
													2);
											setBorder(compareTitleview[0], 0);
											setBorder(compareTitleview[1], 2);
										}
									} else {
										if (selectedIndex == 0) {
											setBorder(imageViewFrameLayout[0],
													2);
											setBorder(imageViewFrameLayout[1],
													1);
											setBorder(compareTitleview[0], 2);
											setBorder(compareTitleview[1], 1);
										} else {
											setBorder(imageViewFrameLayout[0],
													0);
											setBorder(imageViewFrameLayout[1],
													3);
											setBorder(compareTitleview[0], 0);
											setBorder(compareTitleview[1], 3);
										}
									}
								}
							}

							// 초기 Index값은 무조건 영..
							currViewIndex[selectedIndex] = 0;
							// The old bitmap and image info are cleared before the first image of
							// the new series is drawn, so a stale frame does not stay visible.
							imgView[selectedIndex].setImageBitmap(null);
							imgView[selectedIndex].setImageInfoWithModality(
									null, null);

							bgDownloadCnt[selectedIndex] = 0;
							this.currViewIndex[selectedIndex] = 0;
							this.currFrameIndex[selectedIndex] = 0;

							isHiddenLoading = false;
							// Background downloading starts at image 1, because image 0 is loaded
							// directly by viewImageAtIndex below.
							this.currBgIndex[selectedIndex] = 1;

							isStopBgDown[selectedIndex] = false;

							
							
							ResetButtonClick(selectedIndex);

							PACSClientWriteTimeLog wTimeLog = new PACSClientWriteTimeLog();
							wTimeLog.writeTimeLog(studyInfo.uid,
									seriesInfo.uid, true);

							// The 3D viewer tab is offered only for CT or MR series outside My
							// Folder, when the profile allows 3D and server info exists. The TCS
							// check runs on a worker thread because it is a network call.
							boolean use3D = false;
							if (pacsManager.getUserProfile() != null) {
								use3D = pacsManager.getUserProfile().use3D;
							}
							if (!pacsManager.getIsMyFolder() && use3D) {
								if (seriesInfo.modality.equalsIgnoreCase("CT")
										|| seriesInfo.modality
												.equalsIgnoreCase("MR")) {
									final PACSClientServerStoredInfo server = pacsManager
											.getServerStoredInfo();
									if (server != null) {
										Thread th = new Thread(
												new Runnable() {
													@Override
													public void run() {

														CorePACSManager pacsManager_thread = CorePACSManager
																.getInstance();
														PACSClient3DViewer pacsClient = new PACSClient3DViewer();
														// The result goes into fields shared with the UI
														// thread. Button changes are posted through mHandler
														// because views may only be touched on the main
														// thread.
														res = pacsClient
																.checkDataInTCSServer(
																		server.tcs_server,
																		pacsManager_thread
																				.getCurrentStudyInfo().uid,
																		pacsManager_thread
																				.getSeriesInfo().uid);

														// Any non-zero result is an error. Its
														// classification and description are kept for later
														// display, and the 3D tab is disabled.
														if (res != 0) {
															Bundle data = pacsManager_thread
																	.getErrorMessage(res);
															mErrorType = data
																	.getString("Classification");
															mErrorMessage = data
																	.getString("Description");

															mHandler.post(new Runnable() {
																@Override
																public void run() {
																	setViewerTabbutton(false);
																}
															});

														} else {
															mHandler.post(new Runnable() {
																@Override
																public void run() {
																	setViewerTabbutton(true);
																}
															});
														}
													}
												});
										th.start();
									} else {

										setViewerTabbutton(false);
									}
								} else {

									setViewerTabbutton(false);
								}
							} else {

								setViewerTabbutton(false);
							}

							viewImageAtIndex(
									this.currViewIndex[selectedIndex],
									this.currFrameIndex[selectedIndex], 0, 0,
									false, selectedIndex, false);

							startBackgroundDownload(selectedIndex);

							// Multi-frame images get a second download pass that starts from frame
							// 1.
							if (frameCount[selectedIndex] > 1) {
								currMBgIndex[selectedIndex] = 1;
								this.startMultiBackgroundDownload(selectedIndex);
							}

							bfProgress[selectedIndex].setPosiotion(0f);

							// Background progress is currBgIndex / imgTotal, e.g. 1/40 = 0.025 at
							// the start. If imgTotal is 0, float division gives Infinity or NaN
							// instead of throwing.
							bgProgress
									.setPosition((float) this.currBgIndex[selectedIndex]
											/ (float) this.imgTotal[selectedIndex]);
						}
					}
				}

			}
		} catch (Exception e) {
			initImageViewer();
			e.printStackTrace();
		}
	}

	/**
	 * Reloads pane _index from its own stored list, study and series, without asking the manager
	 * for a new series. It does nothing if that pane has no list. Unlike the no-argument version,
	 * it leaves toolbar buttons other than caliper unchanged, and it never hides a visible
	 * comments button.
	 */
	public void viewChange(int _index) {

		CorePACSManager pacsManager = CorePACSManager.getInstance();

		if (pacsManager != null && this.list[_index] != null) {

			wwlInfo[_index] = new WindowingInfo(this.list[_index]);
			lastWL[_index] = wwlInfo[_index].getWL(0);
			lastWW[_index] = wwlInfo[_index].getWW(0);

			isHiddenLoading = true;
			setPlay(false, _index);

			caliperBtn.setEnabled(true);

			lastCaliperEnable = true;

			this.isStopBgDown[_index] = true;

			StudyInfo studyInfo = this.currStudyInfo[_index];

			PACSClientServerStoredInfo serverInfo = pacsManager
					.getServerStoredInfo();
			if (serverInfo != null) {
				int display_reporticon_status = pacsManager
						.getServerStoredInfo().display_ReportIcon_status;
				int examstat = studyInfo.examstat;
				if (serverInfo.useEMail) {
					eMailBtn.setEnabled(true);
				} else {
					eMailBtn.setEnabled(false);
				}
				if (serverInfo.useReport && studyInfo.hasreport
						&& examstat >= display_reporticon_status
						&& !pacsManager.getIsMyFolder()) {
					reportBtn.setEnabled(true);
				} else {
					reportBtn.setEnabled(false);
				}
			} else {
				eMailBtn.setEnabled(false);
				reportBtn.setEnabled(false);
			}

			pacsImg[_index] = new CorePACSImage(context);
			pacsImg[_index].setPACSImageDecodeJpegFileListener(this);
			if (studyInfo.hasStudyComments && !pacsManager.getIsMyFolder()){
				if (isOverlay)
					comments_btns[_index].setVisibility(VISIBLE);
				else
					comments_btns[_index].setVisibility(INVISIBLE);
			}
			SeriesInfo seriesinfo = this.currSeriesInfo[_index];
			pacsImg[_index].setModlity(seriesinfo.modality);

			setModality(seriesinfo.modality);

			String ptname = studyInfo.ptname;
			String age = studyInfo.age;
			String sex = studyInfo.sex;

			setTotalIamgeCount(this.list[_index].size(), _index);
			scrollBar[_index].setMax(list[_index].size());
			scrollBar[_index].setPosiotion(0.0f);

			if (ptname == null) {
				ptname = "";
			}
			if (age == null) {
				age = "";
			}
			if (sex == null) {
				sex = "";
			}

			ptname_lbl[_index].setText(ptname + " / " + age + " / " + sex);
			pid_lbl[_index].setText(studyInfo.ptid);
			date_lbl[_index].setText(studyInfo.datetime);

			int seriesSelectedIndex = this.currSeriesSelectedIndex[_index] + 1;
			srsCnt_lbl[_index].setText("Srs : "+ seriesSelectedIndex + "/"
					+ studyInfo.seriescnt);
			// Only this pane's speed bar is hidden here. The other pane's playback controls are
			// left alone.
			speedBar[_index].setVisibility(INVISIBLE);

			if (pacsManager.getSeriesList() != null) {
				gridView_port.setNumColumns(pacsManager.getSeriesList().size());
			} else {
				gridView_port.setNumColumns(0);
			}

			this.currViewIndex[_index] = 0;
			imgView[_index].setImageBitmap(null);
			imgView[_index].setImageInfoWithModality(null, null);

			bgDownloadCnt[_index] = 0;
			this.currViewIndex[_index] = 0;
			this.currFrameIndex[_index] = 0;

			isHiddenLoading = false;
			this.currBgIndex[_index] = 1;

			this.isStopBgDown[_index] = false;

			ResetButtonClick(_index);

			viewImageAtIndex(this.currViewIndex[_index],
					this.currFrameIndex[_index], 0, 0, false, _index, false);

			startBackgroundDownload(_index);

			if (frameCount[_index] > 1) {
				currMBgIndex[_index] = 1;
				this.startMultiBackgroundDownload(_index);
			}

			bfProgress[_index].setPosiotion(0f);
			bgProgress
					.setPosition((float) this.currBgIndex[_index]
							/ (float) this.imgTotal[_index]);
		}
	}

	

}
