package com.telrevia.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.telrevia.R;
import com.telrevia.core.CorePACSImage;
import com.telrevia.core.CorePACSImageView;
import com.telrevia.core.CorePACSManager;
import com.telrevia.data.ReportInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.data.WindowingInfo;
import com.telrevia.network.PACSClientImageDownloaderListener;
import com.telrevia.network.PACSClientServerStoredInfo;
import com.telrevia.utils.PACSImageDecodeJpegFileListener;
import com.telrevia.utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PACSImageTabViewEX extends LinearLayout implements PACSClientImageDownloaderListener, PACSImageViewListener,
		SpeedBarListener, PACSSeekBarListener, ThumbnailListener,
		ReportListener, PACSImageDecodeJpegFileListener{

	private static int selectedIndex = 0;
	private boolean uesProgressBar = false;

	/** Single View **/
	private CorePACSImageView[] imgView = new CorePACSImageView[2];

	private CorePACSImage[] pacsImg = new CorePACSImage[2];

	/** 처음장 버튼 **/
	private Button[] first_btn = new Button[2];

	/** 마지막장 버튼 **/
	private Button[] last_btn = new Button[2];

	/** play or pause 버튼 **/
	private Button[] play_pause_btn = new Button[2];

	/** 속도 버튼 **/
	private Button[] speedButton = new Button[2];

	/** 속도바 **/
	private SpeedBar[] speedBar = new SpeedBar[2];

	private ImageView[] cine_mode = new ImageView[2];

	/** 여러장 전용 seekbar **/
	private PACSSeekBar[] bfProgress = new PACSSeekBar[2]; // 위치표시바

	/** 환자이름 **/
	private TextView[] ptname_lbl = new TextView[2];

	/** 환자정보 **/
	private TextView[] pid_lbl = new TextView[2];

	/** 날짜 **/
	private TextView[] date_lbl = new TextView[2];

	/** 시리즈 수 **/
	private TextView[] srsCnt_lbl = new TextView[2];
	
	/** 이미지 카운트 **/
	private TextView[] imgCnt_lbl = new TextView[2];

	/** 이미지 대비 **/
	private TextView[] scale_lbl = new TextView[2];

	/** 이미지 확대율 **/
	private TextView[] zoomfactor_lbl = new TextView[2];

	/** Window width **/
	private TextView[] width_lbl = new TextView[2];

	/** Window level **/
	private TextView[] level_lbl = new TextView[2];

	/** 여러장 이미지 정보 **/
	private TextView[] bgcnt_lbl = new TextView[2];

	/** 모드 정보 **/
	private TextView[] modeInfo_lbl = new TextView[2];
	
	/** 프레임 번호 **/
	private TextView[] frmNo_lbl = new TextView[2];

	/** 이미지 총 수 **/
	private int[] imgTotal = new int[2];

	/** 여러장주시에 현재 인텍스(시리즈 인덱스) **/
	private int[] currViewIndex = new int[2];

	/** 여러장주시에 현재 bgindex(여러장일때만 사용) **/
	private int[] currBgIndex = new int[2];

	/** 멀티파일일때 현재 인텍스 **/
	private int[] currMBgIndex = new int[2];

	/** Multi image count **/
	private int[] frameCount = new int[2];

	/** Multi image current index **/
	private int[] currFrameIndex = new int[2];

	private boolean[] isPlay = new boolean[2];
	private Timer[] cineTimer = new Timer[2];
	private Timer[] scrollTimer = new Timer[2];
	private boolean[] isStartTimer = new boolean[2];
	private float cineTimeDelay;
	private boolean isOverlay;
	private int cineType; // 0:single, 1:cine, 2:multi frame

	/** 썸네일 스크롤바 **/
	private VerticalScrollBar[] scrollBar = new VerticalScrollBar[2];

	private StudyInfo[] currStudyInfo = new StudyInfo[2];

	private int[] preViewProgrossViewType = new int[2];//0:싱글영상,1:전체여러장,2:부분여러장
	private int[] preViewIndex = new int[2];//현재 영상 인덱스

	private Button[] comments_btns = new Button[2];

	/** 비교 보기 여부 **/
	private boolean isCompare;

	private ToolBarButton wwlPresetBtn;
	private ToolBarButton colorMapBtn;
	private ToolBarButton fullScrnBtn;
	private ToolBarButton cineModeBtn;
	private ToolBarButton caliperBtn;
	private ToolBarButton angle_Btn;
	private ToolBarButton windowingBtn;
	private ToolBarButton eMailBtn;
	private ToolBarButton huBtn;
	private ToolBarButton resetBtn;
	private ToolBarButton overlayBtn;
	private ToolBarButton reportBtn;
	private ToolBarButton compareBtn;

	private WindowingInfo[] wwlInfo = new WindowingInfo[2];

	/** Play 시작 전 버튼의 상태 **/
	private boolean lastCaliperEnable;
	private boolean isHU;
	private boolean lastHUEnable;
	private boolean lastWindowingEnable;
	private boolean lastWWLpresetEnable;
	private boolean lastEmailEnable;
	private boolean lastColorMapEnable;
	private boolean lastReportEnable;

	private Context context;
	private Context fContext;


	private Handler  mHandler; 
	
	class Timer implements Runnable { 
		int type = -1;
		public Timer(int teye){
			type = teye; 
		}
	    void start(int delay) {
	        if(!mHandler.postDelayed(this, delay)){
	        	 Util.HLog("error", "Timer Handler Error!!");
	        }
	    	
	    }
	    
	    void stop() {
	    	mHandler.removeCallbacks(this);  
	    }

	    @Override
	    public void run() {
	    	if(type == 1)
	    		cineTimerExpired(this);
	    	else if(type == 0){
	    		hiddenTimerExpired(this); 
	    	}
	    }
	}
	
	/**
	 * CINE 모드 변경 이미지에 change cine
	 * 
	 * @param cine cine boolen
	 */
	private void setCineMode(boolean cine, int type) {
		if (cine) {
			cineType = 1;
			cineModeBtn.setPressedEx(true);
			cine_mode[type].setBackgroundResource(R.drawable.cine_mode);
		} else {
			if (frameCount[type] > 1) {
				cineType = 2;
				cine_mode[type].setBackgroundResource(R.drawable.image_mode);
			} else {
				cineType = 0;
				cine_mode[type].setBackgroundResource(R.drawable.cine_mode);
			}
			cineModeBtn.setPressedEx(false);
		}

		if (isCompare) {
			cineModeBtn.setEnabled(false);
		}

		if (cineType == 0) {
			speedBar[type].setVisibility(View.INVISIBLE);
			speedButton[type].setVisibility(View.INVISIBLE);
			play_pause_btn[type].setVisibility(View.INVISIBLE);
			last_btn[type].setVisibility(INVISIBLE);
			first_btn[type].setVisibility(INVISIBLE);
			float pos;
			if (imgTotal[type] > 1) {
				pos = (float) currViewIndex[type] / (float) (imgTotal[type] - 1);
				setProgressType(1,type);
				bgcnt_lbl[type].setText(String.valueOf(currBgIndex[type])
						+ "/" + String.valueOf(imgTotal[type]));
			} else {
				pos = 1.0f;
				setProgressType(0,type);
			}
			if(cineType != preViewProgrossViewType[type])
				bfProgress[type].setPosiotion(pos);
			
			if (imgTotal[type] > 0) {
				pos = (float) currBgIndex[type] / (float) (imgTotal[type]);
			} else {
				pos = 1.0f;
			}
			bfProgress[type].setBackgroundPosiotion(pos);
			
		} else {
			if (isCompare) {
				speedButton[type].setVisibility(View.INVISIBLE);
			}
			speedButton[type].setVisibility(View.VISIBLE);
			switch (cineType) {
			case 1:
				play_pause_btn[type].setVisibility(View.VISIBLE);
				last_btn[type].setVisibility(VISIBLE);
				first_btn[type].setVisibility(VISIBLE);
				
				setProgressType(2,type);
				
				float pos, bd;
				if (imgTotal[type] > 1) {
					pos = (float) currViewIndex[type] / (float) (imgTotal[type] - 1);
				} else {
					pos = 0.0f;
				}
				if (imgTotal[type] > 0) {
					bd = (float) currBgIndex[type] / (float) (imgTotal[type] -1);
				} else {
					bd = 1.0f;
				}
				bfProgress[type].setBackgroundPosiotion(bd);
				if(uesProgressBar){
					bgcnt_lbl[type].setText(String.valueOf(bd * 100.0f) + "%%");
				}else{
					bgcnt_lbl[type].setText(String.valueOf(currBgIndex[type]) + "/"
							+ String.valueOf(imgTotal[type]));
				}
				break;
				
			case 2: // multi image
				play_pause_btn[type].setVisibility(View.VISIBLE);
				last_btn[type].setVisibility(VISIBLE);
				first_btn[type].setVisibility(VISIBLE);
				
				setProgressType(3,type);
				
				if (frameCount[type] > 1) {
					pos =  ((float) (currFrameIndex[type])) / (float) ((frameCount[type]) - 1);
				} else {
					pos = 0.0f;
				}
				if(cineType != preViewProgrossViewType[type])
					bfProgress[type].setPosiotion(pos);//현재 포지션
				
				if(cineType != preViewProgrossViewType[type] || currViewIndex[type] != preViewIndex[type])
					bfProgress[type].setPosiotion(pos);//현재 포지션
				
				if (frameCount[type] > 0) {
					bd = (float) (currMBgIndex[type])  / (float) (frameCount[type]);
				} else {
					bd = 0.0f;
				}
				bfProgress[type].setBackgroundPosiotion(bd);//복체 포지션
				
				if(uesProgressBar){
					bgcnt_lbl[type].setText(String.valueOf(bd * 100.0f) + "%%");
				}else{
					bgcnt_lbl[type].setText(String.valueOf(currMBgIndex[type]) + "/"
							+ String.valueOf(frameCount[type]));
				}
				
				if (isCompare) {
					speedButton[type].setVisibility(View.INVISIBLE);
				}
				break;
			}
		}
		
		preViewIndex[type] = currViewIndex[type];
		preViewProgrossViewType[type] = cineType;
	}

	/**
	 * Overlay 버튼에 affect to overlay
	 * 
	 * @param fOverlay overlay value
	 */
	private void setOverlay(boolean fOverlay, int type) {
		isOverlay = fOverlay;
		if (isOverlay) {
			ptname_lbl[type].setVisibility(View.VISIBLE);
			pid_lbl[type].setVisibility(View.VISIBLE);
			date_lbl[type].setVisibility(View.VISIBLE);
			srsCnt_lbl[type].setVisibility(View.VISIBLE);
			imgCnt_lbl[type].setVisibility(View.VISIBLE);
			frmNo_lbl[type].setVisibility(View.VISIBLE);
			scale_lbl[type].setVisibility(View.VISIBLE);
			width_lbl[type].setVisibility(View.VISIBLE);
			level_lbl[type].setVisibility(View.VISIBLE);
			zoomfactor_lbl[type].setVisibility(View.VISIBLE);
			overlayBtn.setImage(R.drawable.icon_overlay_dis, 0);
			overlayBtn.setImage(R.drawable.icon_overlay_touch, 1);
			overlayBtn.setImage(R.drawable.icon_overlay_nor, 2);
			CorePACSManager manager = CorePACSManager.getInstance();

			if(currStudyInfo[type].hasStudyComments && !manager.getIsMyFolder())
				comments_btns[type].setVisibility(View.VISIBLE);
			else
				comments_btns[type].setVisibility(View.INVISIBLE);

		} else {
			ptname_lbl[type].setVisibility(View.INVISIBLE);
			pid_lbl[type].setVisibility(View.INVISIBLE);
			date_lbl[type].setVisibility(View.INVISIBLE);
			srsCnt_lbl[type].setVisibility(View.INVISIBLE);
			imgCnt_lbl[type].setVisibility(View.INVISIBLE);
			frmNo_lbl[type].setVisibility(View.INVISIBLE);
			scale_lbl[type].setVisibility(View.INVISIBLE);
			width_lbl[type].setVisibility(View.INVISIBLE);
			level_lbl[type].setVisibility(View.INVISIBLE);
			zoomfactor_lbl[type].setVisibility(View.INVISIBLE);
			overlayBtn.setImage(R.drawable.icon_overlay_dis, 0);
			overlayBtn.setImage(R.drawable.icon_overlay_nor, 1);
			overlayBtn.setImage(R.drawable.icon_overlay_touch, 2);
			comments_btns[type].setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * Play 모드 되도록 버튼의 상탰를 change
	 * 
	 * @param play play boolean
	 */
	private void setPlay(boolean play, int type) {
		if (isPlay[type] == play) {
			return;
		}

		isPlay[type] = play;
		if (isPlay[type]) {
			
			play_pause_btn[type].setBackgroundResource(R.drawable.cine_pause_selector);
			lastCaliperEnable = caliperBtn.isEnabled();
			lastHUEnable = huBtn.isEnabled();
			
			lastWindowingEnable = windowingBtn.isEnabled();
			lastWWLpresetEnable = wwlPresetBtn.isEnabled();
			lastEmailEnable = eMailBtn.isEnabled();
			lastColorMapEnable = colorMapBtn.isEnabled();
			lastReportEnable = reportBtn.isEnabled();
			
			fullScrnBtn.setEnabled(false);
			resetBtn.setEnabled(false);
			compareBtn.setEnabled(false);
			windowingBtn.setEnabled(false);
			wwlPresetBtn.setEnabled(false);
			colorMapBtn.setEnabled(false);
			caliperBtn.setEnabled(false);
			angle_Btn.setEnabled(false);
			huBtn.setEnabled(false);
			overlayBtn.setEnabled(false);
			reportBtn.setEnabled(false);
			eMailBtn.setEnabled(false);
			bfProgress[type].setEnabled(false);

			setViewMode(0,type);
			startTimer(cineTimer[type], (int) cineTimeDelay);
			isStartTimer[type] = true;
			compareBtn.setEnabled(false);
		} else {
			play_pause_btn[type].setBackgroundResource(R.drawable.cine_play_selector);
			if (isCompare) {
				fullScrnBtn.setEnabled(false);
			} else {
				fullScrnBtn.setEnabled(true);
			}
			
			resetBtn.setEnabled(true);
			compareBtn.setEnabled(true);
			windowingBtn.setEnabled(pacsImg[type].useWindowing());
			wwlPresetBtn.setEnabled(pacsImg[type].useWWLPreset());
			colorMapBtn.setEnabled(lastColorMapEnable);
			caliperBtn.setEnabled(true);
			angle_Btn.setEnabled(true);
			huBtn.setEnabled(pacsImg[type].useHU());
			overlayBtn.setEnabled(true);
			reportBtn.setEnabled(lastReportEnable);
			eMailBtn.setEnabled(lastEmailEnable);
			
			first_btn[type].setEnabled(true);
			last_btn[type].setEnabled(true);
			
			bfProgress[type].setEnabled(true);

		}
	}

	/**
	 * HU 되도록 버튼의 상탰를 change
	 * 
	 * @param hu_set HU boolean
	 */
	private void setHU(boolean hu_set, int type) {
		if (isHU != hu_set) {
			isHU = hu_set;
			if (isHU) {
				huBtn.setPressedEx(true);
				modeInfo_lbl[type].setVisibility(View.VISIBLE);
				modeInfo_lbl[type].setText(" ");
			} else {
				huBtn.setPressedEx(false);
				modeInfo_lbl[type].setVisibility(View.INVISIBLE);
				modeInfo_lbl[type].setText("  ");
			}
		}
	}

	private void setCaliper(int mode) {
		if (imgView[selectedIndex].getViewMode() == 1) {
			modeInfo_lbl[selectedIndex].setVisibility(View.VISIBLE);
			modeInfo_lbl[selectedIndex].setText("");
		} else {
			modeInfo_lbl[selectedIndex].setVisibility(View.INVISIBLE);
		}
	}

	/** Cine 타이머가 expire 할 경우 처리, 이미지를 refresh shown **/
	private void cineTimerExpired(Timer theTimer) { // 순환 안할경우 그만 하게 만든다.
		int nowIndex;
		
		if(theTimer == cineTimer[0]) nowIndex = 0;
		else nowIndex = 1;
		
		isStartTimer[nowIndex] = false;
		int ww = 0;
		int wl = 0;

		switch (cineType) {
		case 1: // cine
			int index = currViewIndex[nowIndex] + 1;
			if (index >= imgTotal[nowIndex] ) {
				setPlay(false,nowIndex);
				index = 0;
			}

			currViewIndex[nowIndex] = index;
			currFrameIndex[nowIndex] = 0;
			ww = wwlInfo[nowIndex].getWW(currViewIndex[nowIndex]);
			wl = wwlInfo[nowIndex].getWL(currViewIndex[nowIndex]);

			float pos2;
			if (imgTotal[nowIndex] > 1)
				pos2 = (float) (currViewIndex[nowIndex]) / (float) (imgTotal[nowIndex] - 1);
			else
				pos2 = 1.0f;

			bfProgress[nowIndex].setPosiotion(pos2);
			
			viewImageAtIndex(currViewIndex[nowIndex], currFrameIndex[nowIndex], wl, ww,
					true,nowIndex, false);

			break;

		case 2: // multi image
			index = currFrameIndex[nowIndex] + 1;
			if (index >= frameCount[nowIndex]) {
				setPlay(false,nowIndex);
				index = 0;
			}

			currFrameIndex[nowIndex] = index;

			float pos2_1;
			if (frameCount[nowIndex] > 1)
				pos2_1 = (float) (currFrameIndex[nowIndex]) / (float) ((frameCount[nowIndex]) - 1);
			else
				pos2_1 = 0.0f;

			ww = wwlInfo[nowIndex].getWW(currViewIndex[nowIndex]);
			wl = wwlInfo[nowIndex].getWL(currViewIndex[nowIndex]);

			bfProgress[nowIndex].setPosiotion(pos2_1);//현재 포지션
			
			viewImageAtIndex(currViewIndex[nowIndex], currFrameIndex[nowIndex], wl, ww,
					true,nowIndex, true);
			break;
		default:
			break;
		}
		
	}

	/** 3초 후 스크롤바를 보이지 않음 **/
	private void waitScrollBarHidden(int nowIndex) {//nowIndex 0/1
		scrollTimer[nowIndex].start(3000);
	}

	private void hiddenTimerExpired(Timer theTimer) { // 스크롤바를 보이지 않음
		int nowIndex;
		
		if(theTimer == scrollTimer[0]) nowIndex = 0;
		else nowIndex = 1;
		
		scrollBar[nowIndex].setVisibility(View.INVISIBLE);
	}

	/** 타이머 스타트 **/
	private void startTimer(Timer timer, int duration) {
		timer.start(duration);
	}

	/** 타이머 스톱 **/
	private void stopTimer(Timer timer) {
		timer.stop();
	}

	/** 테두리 모양 설정 (0~3) **/ 
	private void setBorder(View currImgView, int postion) {
		if(postion == 0) currImgView.setBackgroundResource(R.drawable.border_same);
		else if(postion == 1) currImgView.setBackgroundResource(R.drawable.border_defferent);
		else if(postion == 2) currImgView.setBackgroundResource(R.drawable.bord_same_select);
		else if(postion == 3) currImgView.setBackgroundResource(R.drawable.border_defferent_select);	
	}
	
	public void sendEmail(final boolean isSendReport) {
		
		CorePACSManager m = CorePACSManager.getInstance();
		
		SimpleDateFormat StudydateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date today = new Date();
		final String fullpath = m.getSeriesInfo().modality + "-" + StudydateFormat.format(today) + ".jpg";
		
		StudydateFormat.format(today);
		
		final Bitmap bmp = imgView[selectedIndex].MainImage;
		if(bmp != null){
			new Thread(new Runnable(){
				
				@Override
				public void run() {
					try{
						
						File filepath =new File(Environment.getExternalStorageDirectory() + "/" + ".temp");
						if (filepath.exists()) {
						    File[] flist = filepath.listFiles();

						    for (int i=0 ; i< flist.length; i++) { 
						    	flist[i].delete();
						    }

						    Util.HLog("error", "pacsmail exists\n");
						} else{
						    if (filepath.mkdir()) {
						        Util.HLog("error", "pacsmail make\n");

						    }else{
						        Util.HLog("error", "pacsmail make fail\n");

						    } 		
						}
						
						FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + ".temp" + "/" + fullpath);
						
						bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
							
						out.close();
						fContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
								Uri.parse(Environment.getExternalStorageDirectory() + "/" + ".temp" + "/" + fullpath)));
						
					}
					catch(FileNotFoundException e){
						Util.HLog("error", "pacsmail "+ e);
					}
					catch(Exception ex){
						Util.HLog("error", "pacsmail "+ ex);
					}
					
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							String tempstring = "";
							
							if (isSendReport) {
								CorePACSManager m = CorePACSManager.getInstance();
								ReportInfo info = m.getCurrReportInfo();
								
								PACSClientServerStoredInfo serverInfo = m.getServerStoredInfo();
								if(serverInfo != null && info != null)
								{
									boolean _is = m.getServerStoredInfo().useReport;
									
									if (info != null && isSendReport && _is) {
										
										String conclusion = "";
										String Reporttext = "";
										
										if(info.reporttext != null && info.reporttext.length() != 0){
											Reporttext = info.reporttext;
										}
										if(info.conclusion != null && info.conclusion.length() != 0){
											conclusion = info.conclusion;
										}
										
										if (m.getCurrentStudyInfo().hasreport) {
											tempstring = "Reading\n\n" + Reporttext + "\n\n" + "Conclusion\n\n" + conclusion;
										}
									}
								}
							}
							
							Intent i = new Intent(Intent.ACTION_SEND);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.setType("text/plain");
							
							String path = Environment.getExternalStorageDirectory() +"/.temp/"+ fullpath;
							Uri uri = null;
							try {
								File f = new File(path);
								uri = FileProvider.getUriForFile(PACSImageTabViewEX.this.getContext(), 
						        "com.test.android.test.fileprovider", f);
								i.putExtra(Intent.EXTRA_STREAM, uri);
							 
							} catch (Exception e2) {
								Util.HLog("error", "pacsmail "+ e2);
							}
							
							i.putExtra(Intent.EXTRA_TEXT, tempstring);
							
							context.startActivity(Intent.createChooser(i, "Email"));
						}
					});
				}
			}).start();
		}else{
			String tempstring = "";
			if (isSendReport) {
				ReportInfo info = m.getCurrReportInfo();
				
				if(info != null)
				{
					String conclusion = "";
					String Reporttext = "";
					
					if(info.reporttext != null && info.reporttext.length() != 0){
						Reporttext = info.reporttext;
					}
					if(info.conclusion != null && info.conclusion.length() != 0){
						conclusion = info.conclusion;
					}
					
					if (m.getCurrentStudyInfo().hasreport) {
						tempstring = "Reading\n\n" + Reporttext + "\n\n" + "Conclusion\n\n" + conclusion;
					}
				}
			}

			
			Intent i = new Intent(Intent.ACTION_SEND);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, tempstring);
		
			context.startActivity(Intent.createChooser(i, "Email"));
		}
	}
}
