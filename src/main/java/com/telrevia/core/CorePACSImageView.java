/*
 * Shows one bitmap on black through a scale-and-translate matrix. The user pinches to zoom and
 * pan, and double-taps to switch between the fitted view and a 1.5x zoom step. Depending on
 * ViewMode, the user can also draw and edit straight-line measures, three-point angles and
 * two-line angles, or move a crosshair whose image-pixel position is reported. onTouchEvent routes
 * each event to a mode handler: one-finger gestures create, select, drag or delete annotations,
 * while two-finger gestures change ImageMatrix and apply the same shift and scale to every stored
 * annotation point, so the marks stay over the same image pixels. Annotations live in screen
 * coordinates in three lists, each paired with a same-length list of selection flags and an index
 * marking the slot being drawn. Zoom, pinch and double-tap changes go to an optional listener, and
 * sync and syncTab let a caller replay changes reported by another view on this one.
 */
package com.telrevia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.telrevia.data.Angle2DInfo;
import com.telrevia.data.AngleCobbsInfo;
import com.telrevia.data.CaptureInfo;
import com.telrevia.data.ImageInfo;
import com.telrevia.utils.LineMeasure;
import com.telrevia.utils.Util;
import com.telrevia.view.PACSImageViewListener;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;

public class CorePACSImageView extends View {
    /**
     * ViewMode values. onTouchEvent sends MODE_VIEW to TouchViewMode, MODE_HU to TouchHUMode and
     * the other three to TouchAnnotation. onDraw draws annotations only in those three annotation
     * modes, and the crosshair only in MODE_HU.
     */
    public static final int MODE_VIEW = 0;
    public static final int MODE_CALIPER = 1;
    public static final int MODE_HU = 2;
    public static final int MODE_2DANGLE = 3;
    public static final int MODE_COBBSANGLE = 4;

    /**
     * Which part of a selected caliper a press landed on, as returned by HitCheckCaliperModify.
     * START and END mean one of its two end handles and BODY its line polygon, so a drag then
     * moves one end or both.
     */
    public static final int CALIPERMODE_NONE = 0;
    public static final int CALIPERMODE_BODY = 1;
    public static final int CALIPERMODE_START = 2;
    public static final int CALIPERMODE_END = 3;

    /**
     * Which part of a selected angle a press landed on. HitCheckAngleModify maps
     * Angle2DInfo.contains results 1, 2, 3 and 4 to START, END1, END2 and BODY, and anything else
     * to NONE.
     */
    public static final int ANGLEMODE_NONE = 0;
    public static final int ANGLEMODE_BODY = 1;
    public static final int ANGLEMODE_START = 2;
    public static final int ANGLEMODE_END1 = 3;
    public static final int ANGLEMODE_END2 = 4;

    /**
     * Which part of a selected two-line angle a press landed on. HitCheckCobbModify maps
     * AngleCobbsInfo.contains results 1 to 4 to START1, START2, END1 and END2, and both 5 and 6 to
     * BODY.
     */
    public static final int COBBMODE_NONE = 0;
    public static final int COBBMODE_BODY = 1;
    public static final int COBBMODE_START1 = 2;
    public static final int COBBMODE_START2 = 3;
    public static final int COBBMODE_END1 = 4;
    public static final int COBBMODE_END2 = 5;

    /**
     * Zoom step applied about the view center by syncTab(false). From a fitted scale of 0.5, one
     * step gives 0.75.
     */
    private static final float SCALE_TAB = 1.5f;

    /**
     * Kept so initData can reach the WindowManager; caputure uses getContext() instead.
     */
    private Context m_context;

    /**
     * Optional. Every notification checks it for null first, so the view works with no listener
     * set.
     */
    private PACSImageViewListener ImageViewListener;
    /**
     * Only scale and translation entries are ever written: setMatrix, postTranslate, and postScale
     * with equal x and y factors. MSCALE_X alone is therefore the zoom, and MTRANS_X/MTRANS_Y are
     * the screen position of the image's top-left corner; syncTab and the crosshair lookup rely on
     * this.
     */
    private Matrix ImageMatrix;                 //Main Matrix, ImageView 에 Image가 그려지는 기본 Matrix
    /**
     * Holds the fitted placement (whole image centered and letterboxed in the view), recomputed in
     * onMeasure, resetImage1 and setImageBitmap. syncTab(true) copies it back into ImageMatrix.
     */
    private Matrix OrignalMatrix;               //제일 최초에 Image가 그려진 Matrix, 해당 이미지의 원본사이즈 Matrix
    /**
     * Flipped by each double-tap that reaches the zoom toggle. False means the next such
     * double-tap restores the fit; true means it zooms by SCALE_TAB. Every pinch step handled by
     * this view sets it back to false, so the first double-tap after a pinch returns to the fit.
     */
    private boolean SyncTabFlag;                //Bitmap Double Click Dection Flag, Double Click의 기준(Zoom or Original) Set
    /**
     * True until a non-null bitmap has been placed, and set again by setImageBitmap(null). The
     * next image is then fitted instead of keeping the previous zoom.
     */
    private boolean FirstSetImageFlag;          //First setImageBitmap(Bitmap) Dection Flag
    private int ImageWidth;
    private int ImageHeight;

    //Typical
    private int ViewWidthLength;                //재측정 관련 저장필드(Activity Portrait <-> Landscape)
    /**
     * The bitmap on screen. With null, onDraw paints black only, onMeasure and resetImage1 skip
     * fitting, syncTab(true) returns at once, and caputure returns -1.
     */
    public Bitmap MainImage;
    /**
     * Integer points, so finger coordinates are cut to whole pixels before the pinch midpoint and
     * spacing are computed from them.
     */
    private Point TouchPointer1, TouchPointer2;
    /**
     * Midpoint and finger spacing of the previous two-finger sample. Each pinch MOVE applies only
     * the change since that sample and then overwrites both, so steps multiply: spacing 200 then
     * 220 is a 1.1 step, and a later 242 is another 1.1 step.
     */
    private PointF TouchPointerCenter;
    private double TouchPointerDistance;
    /**
     * Time of the last press that was not taken as a double-tap. A one-finger press within 200 ms
     * (400 ms in TouchAnnotation) counts as a double-tap and leaves this unchanged, so a third
     * quick press still falls inside the window of the first.
     */
    private long StartTouchTime;

    //Common
    //재측정 비율기반 변수
    public float widthRate;
    /**
     * widthRate and heightRate are stored by setWidthRatio and passed by value to each
     * CoreCaliperInfo built afterwards. Both stay 0 if setWidthRatio is never called.
     */
    public float heightRate;

    /**
     * Current interaction mode. The field starts at 0, which is MODE_VIEW.
     */
    private int ViewMode;
    /**
     * View size at the last refit in onMeasure. initData reads both before layout, so they start
     * at 0 and the first real size looks like a change.
     */
    private int m_ScreenWidth;
    private int m_ScreenHeight;
    private Display m_display;
    /**
     * Pointer count at the last press (1 or 2), reset to 0 on the final release. In the annotation
     * handlers, MOVEs act only when the current count matches it. Lifting one finger of a pinch
     * sends ACTION_POINTER_UP, which no handler takes, so the remaining finger cannot start
     * drawing until every finger is up.
     */
    private int eventLock;
    /**
     * Set by a double-tap press and cleared on a one-finger release. While set, one-finger MOVEs
     * create no new annotation, so dragging after a double-tap draws nothing.
     */
    private boolean doubleClickLock;

    /**
     * Created by setImageInfoWithModality and passed to each new CoreCaliperInfo; null until that
     * call.
     */
    private LineMeasure mLineMeasure;

    //Caliper Measure
    private PointF CaliperOrignalPoint;
    /**
     * Calipers in screen coordinates, with CaliperHitArray as their same-length selection flags;
     * every add, remove and clear touches both lists together. CaliperIndex counts committed
     * calipers, so an entry at position CaliperIndex is the one still being dragged out.
     */
    private ArrayList<CoreCaliperInfo> CaliperArray;
    private ArrayList<Boolean> CaliperHitArray;
    private int CaliperIndex;
    /**
     * Set on each single press from HitCheckCaliperModify, and read by every one-finger MOVE until
     * the next press.
     */
    private int CaliperModifyMode;
    //HU
    private PointF HUOrignalPoint;
    /**
     * HUPoint is the crosshair's offset from the view center in screen pixels, changed only by
     * relative drags; it starts at (-1,-1), one pixel up and left of center. HUOrignalPoint holds
     * the previous finger position, with (-1,-1) meaning none.
     */
    private PointF HUPoint;

    //2D Angle
    private PointF AngleOrignalPoint;
    /**
     * Angles and their selection flags, kept the same length. AngleIndex counts committed angles,
     * and during the second drawing step the angle being finished sits at AngleIndex - 1.
     */
    private ArrayList<Angle2DInfo> AngleArray;
    private ArrayList<Boolean> AngleHitArray;
    private int AngleIndex;
    private int AngleModifyMode;
    /**
     * Angle and two-line drawing takes two drags. After a first drag longer than 10 px is released
     * this becomes true, and the next drag shapes the second arm or line of the entry at index -
     * 1; that drag's release clears it. It is shared by both kinds and reset by setViewMode and
     * resetImage.
     */
    private boolean SecondPointFlag;
    /**
     * Set by any drawing MOVE in the angle or two-line branches. A release with no such MOVE
     * neither commits an entry nor ends a pending two-step sequence.
     */
    private boolean MoveActionFlag;

    //2 Line Angle
    private PointF CobbOrignalPoint;
    /**
     * CobbOrignalPoint is the drag anchor: the fixed start of a new first line, or the last finger
     * position in second-line and edit drags. CobbOrignalPoint2 keeps where the current press
     * landed, which becomes the start of the second line.
     */
    private PointF CobbOrignalPoint2;
    private ArrayList<AngleCobbsInfo> CobbArray;
    private ArrayList<Boolean> CobbHitArray;
    private int CobbIndex;
    private int CobbModifyMode;

    //Capture
    private boolean useCapture;
    /**
     * Built by setUseCapture(true) with the view size at that moment and dropped by
     * setUseCapture(false); nothing here rebuilds it on resize.
     */
    private CaptureInfo mCaptureInfo;

    /**
     * All three constructors end in initData, so every list, matrix and point exists before the
     * first measure or touch.
     */
    public CorePACSImageView(Context context) {
        super(context);
        initData(context);
    }

    public CorePACSImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData(context);
    }

    public CorePACSImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initData(context);
    }

    /**
     * Builds every list, matrix and point up front so later methods need no null checks, and takes
     * the display from the WindowManager.
     */
    private void initData(Context _context) {
        m_context = _context;
        // This runs before the lists exist. It does nothing because ViewMode is already 0
        // (MODE_VIEW), so the list-clearing code in setViewMode, which would meet lists that are
        // still null, is not reached.
        setViewMode(MODE_VIEW);

        //Matrix 초기화
        ImageMatrix = new Matrix();
        OrignalMatrix = new Matrix();
        // Identity placement (no shift, scale 1) until an image is fitted.
        setMatrix(0, 0, 1, 1);
        FirstSetImageFlag = true;

        TouchPointer1 = new Point(-1, -1);
        TouchPointer2 = new Point(-1, -1);
        TouchPointerCenter = new PointF(-1, -1);
        TouchPointerDistance = 0;
        // Set to now, so a press within the double-tap window right after construction is taken as
        // a double-tap.
        StartTouchTime = Calendar.getInstance().getTimeInMillis();
        SyncTabFlag = false;

        //Caliper 측정 초기화
        CaliperOrignalPoint = new PointF(-1, -1);
        CaliperArray = new ArrayList<CoreCaliperInfo>();
        CaliperHitArray = new ArrayList<Boolean>();
        CaliperIndex = 0;
        CaliperModifyMode = CALIPERMODE_NONE;

        //HU 초기화
        HUOrignalPoint = new PointF(-1, -1);
        HUPoint = new PointF(-1, -1);

        //각도 측정 초기화
        SecondPointFlag = false;
        MoveActionFlag = false;
        AngleOrignalPoint = new PointF(-1, -1);
        AngleArray = new ArrayList<Angle2DInfo>();
        AngleHitArray = new ArrayList<Boolean>();
        AngleIndex = 0;
        AngleModifyMode = ANGLEMODE_NONE;

        //콥스각 측정 초기화
        CobbOrignalPoint = new PointF(-1, -1);
        CobbOrignalPoint2 = new PointF(-1, -1);
        CobbArray = new ArrayList<AngleCobbsInfo>();
        CobbHitArray = new ArrayList<Boolean>();
        CobbIndex = 0;
        CobbModifyMode = COBBMODE_NONE;

        eventLock = 0;
        doubleClickLock = false;

        final WindowManager wm = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);

        m_display = wm.getDefaultDisplay();

        // The view has not been laid out yet here, so both read 0; onMeasure compares against
        // these to detect the first real size.
        m_ScreenWidth = getWidth();
        m_ScreenHeight = getHeight();
    }

    /**
     * After the default measurement, refits the image when both width and height differ from the
     * last fit. Rotating from 1080x1920 to 1920x1080 refits; a change in height alone does not.
     * Annotations are cleared on refit because their screen coordinates no longer match the new
     * placement.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Records the last width seen here in ViewWidthLength. setImageBitmap compares against it
        // to decide whether a new bitmap keeps the current zoom.
        if (ViewWidthLength != getWidth()) {
            ViewWidthLength = getWidth();
        }

        m_display.getOrientation();

        if (m_ScreenWidth != getWidth() && m_ScreenHeight != getHeight()) {
            // With no image the stored size is not updated, so the next measure after an image is
            // set still sees a changed size and refits.
            if (MainImage == null) return;
            // The smaller of the two axis scales keeps the whole image visible, and the leftover
            // space on the other axis is split evenly. A 1000x800 view with a 500x500 image gives
            // x_scale 2 and y_scale 1.6, so the scale is 1.6 and x_trans is (1000 - 800) / 2 =
            // 100.
            float x_scale = (float) getWidth() / (float) MainImage.getWidth();
            float y_scale = (float) getHeight() / (float) MainImage.getHeight();
            float image_scale = 1f;
            float x_trans = 0f;
            float y_trans = 0f;

            if (x_scale > y_scale) {
                image_scale = y_scale;
                x_trans = ((float) getWidth() - ((float) MainImage.getWidth() * image_scale)) / 2f;
            } else {
                image_scale = x_scale;
                y_trans = ((float) getHeight() - ((float) MainImage.getHeight() * image_scale)) / 2f;
            }
            setMatrix(x_trans, y_trans, image_scale, image_scale);
            // Recorded as the fit so a later double-tap returns exactly here.
            OrignalMatrix.set(ImageMatrix);

            // Clears annotations only after the new placement is set; the stored size is updated
            // last, so the same size does not refit again.
            resetImage();
            invalidate();
            m_ScreenWidth = getWidth();
            m_ScreenHeight = getHeight();
        }
    }

    /**
     * Removes every annotation and resets the two-step drawing flags. It leaves ImageMatrix, the
     * crosshair and the mode unchanged and does not call invalidate itself.
     */
    public void resetImage() {
        //만들었던 Annotation 초기화
        CaliperArray.clear();
        CaliperHitArray.clear();
        CaliperIndex = 0;

        AngleArray.clear();
        AngleHitArray.clear();
        AngleIndex = 0;

        CobbArray.clear();
        CobbHitArray.clear();
        CobbIndex = 0;

        //View 종료 조건 초기화
        SecondPointFlag = false;
        MoveActionFlag = false;

    }

    /**
     * Clears annotations, then refits the image with the same computation as onMeasure,
     * overwriting any zoom or pan, and reports the fit scale to the listener. Without an image
     * only the annotations are cleared.
     */
    public void resetImage1() {
        resetImage();

        if (MainImage == null) return;
        float x_scale = (float) getWidth() / (float) MainImage.getWidth();
        float y_scale = (float) getHeight() / (float) MainImage.getHeight();
        float image_scale = 1f;
        float x_trans = 0f;
        float y_trans = 0f;

        if (x_scale > y_scale) {
            image_scale = y_scale;
            x_trans = ((float) getWidth() - ((float) MainImage.getWidth() * image_scale)) / 2f;
        } else {
            image_scale = x_scale;
            y_trans = ((float) getHeight() - ((float) MainImage.getHeight() * image_scale)) / 2f;
        }
        setMatrix(x_trans, y_trans, image_scale, image_scale);
        OrignalMatrix.set(ImageMatrix);
        invalidate();
        if (ImageViewListener != null) ImageViewListener.onChagnedScale(this, image_scale);
    }

    public void resetConfigurationChangedImage() {

    }

    /**
     * Null clears the image and re-arms FirstSetImageFlag. A bitmap always updates OrignalMatrix
     * to its fit. ImageMatrix takes that fit for the first image or when the width differs from
     * the last onMeasure; otherwise it keeps the current zoom and pan, so same-sized frames shown
     * in turn keep the view. Annotations are not touched.
     */
    public void setImageBitmap(Bitmap _bitmap) {
        if (_bitmap == null) {
            Util.HLog("info", "CorePACSImageView : setImageBitmap(null)");
            MainImage = null;
            FirstSetImageFlag = true;
            invalidate();
        } else {
            Util.HLog("info", "CorePACSImageView : setImageBitmap(데이터 있음)");
            Util.HLog("info", "CorePACSImageView : Frame Width : " + getWidth() + ", Height : " + getHeight());
            ImageWidth = _bitmap.getWidth();
            ImageHeight = _bitmap.getHeight();
            MainImage = _bitmap;

            // Same fit computation as onMeasure, using the current view size.
            float x_scale = (float) getWidth() / (float) MainImage.getWidth();
            float y_scale = (float) getHeight() / (float) MainImage.getHeight();
            float image_scale = 1f;
            float x_trans = 0f;
            float y_trans = 0f;

            if (x_scale > y_scale) {
                image_scale = y_scale;
                x_trans = ((float) getWidth() - ((float) MainImage.getWidth() * image_scale)) / 2f;
            } else {
                image_scale = x_scale;
                y_trans = ((float) getHeight() - ((float) MainImage.getHeight() * image_scale)) / 2f;
            }

            if (FirstSetImageFlag) {
                FirstSetImageFlag = false;
                setMatrix(x_trans, y_trans, image_scale, image_scale);
                OrignalMatrix.set(ImageMatrix);
            } else if (getWidth() < ViewWidthLength) {
                setMatrix(x_trans, y_trans, image_scale, image_scale);
                OrignalMatrix.set(ImageMatrix);
            } else if (getWidth() > ViewWidthLength) {
                setMatrix(x_trans, y_trans, image_scale, image_scale);
                OrignalMatrix.set(ImageMatrix);
            } else {
                // setMatrix writes the new fit into ImageMatrix, so the old matrix is saved first
                // and put back afterwards; only OrignalMatrix ends up changed.
                Matrix tmpMatrix = new Matrix(ImageMatrix);
                setMatrix(x_trans, y_trans, image_scale, image_scale);
                OrignalMatrix.set(ImageMatrix);
                ImageMatrix.set(tmpMatrix);
            }
            invalidate();
            // The listener receives the fit scale in every branch, including the one that keeps
            // the previous ImageMatrix.
            if (ImageViewListener != null) ImageViewListener.onChagnedScale(this, image_scale);
        }
    }

    /**
     * Affects only calipers created afterwards; existing ones were built with the float values
     * current at their creation.
     */
    public void setWidthRatio(float _widthr, float _heightr) {
        widthRate = _widthr;
        heightRate = _heightr;
    }

    public int getViewMode() {
        return ViewMode;
    }

    /**
     * Repeating the current mode does nothing. Moving between the three annotation modes keeps all
     * annotations, so calipers, angles and two-line angles coexist. Switching to MODE_VIEW or
     * MODE_HU deletes them all. Any real change abandons a half-drawn two-step angle; the
     * crosshair offset is kept.
     */
    public void setViewMode(int _mode) {
        if (ViewMode != _mode) {
            ViewMode = _mode;

            if (ViewMode != MODE_CALIPER && ViewMode != MODE_2DANGLE && ViewMode != MODE_COBBSANGLE) {
                //Caliper 초기화
                CaliperArray.clear();
                CaliperHitArray.clear();
                CaliperIndex = 0;

                //Angle 초기화
                AngleArray.clear();
                AngleHitArray.clear();
                AngleIndex = 0;

                //콥스 초기화
                CobbArray.clear();
                CobbHitArray.clear();
                CobbIndex = 0;
            }
            SecondPointFlag = false;
            MoveActionFlag = false;
            invalidate();
        }
    }

    public void setPACSImageViewListener(PACSImageViewListener _pacsimageviewlistener) {
        ImageViewListener = _pacsimageviewlistener;
    }

    public PACSImageViewListener getPACSImageViewListener() {
        return ImageViewListener;
    }

    /**
     * Replays a pinch step reported by another view's onChagnedCompare. The image is shifted by
     * the drag, then scaled about the midpoint, in the same order the touch handlers use.
     * Annotations are scaled first, then shifted by drag times scale, which lands in the same
     * place: with midpoint 0, drag 10 and scale 2, a point at 100 goes to (100 + 10) * 2 = 220 on
     * the image and to 100 * 2 + 20 = 220 for the annotation.
     */
    public void sync(PointF _midpoint, float _dragX, float _dragY, float _scale) {
        MoveMatrix(_dragX, _dragY);
        ScaleMatrix(_scale, _scale, _midpoint);

        setCaliperResize(_scale, _midpoint);
        setCaliperTransrate(new PointF(_dragX * _scale, _dragY * _scale));
        setAngleResize(_scale, _midpoint);
        setAngleTransrate(new PointF(_dragX * _scale, _dragY * _scale));
        setCobbResize(_scale, _midpoint);
        setCobbTransrate(new PointF(_dragX * _scale, _dragY * _scale));

        invalidate();
        // Reports the resulting absolute zoom, not the step factor.
        if (ImageViewListener != null) {
            float[] mat_Value = new float[9];
            ImageMatrix.getValues(mat_Value);
            ImageViewListener.onChagnedScale(this, mat_Value[Matrix.MSCALE_X]);
        }
    }

    /**
     * True restores the fit and false zooms by SCALE_TAB about the view center; annotations get
     * the same transform as the image, and the listener gets the new absolute zoom. With true and
     * no image it returns before changing anything.
     */
    public void syncTab(boolean _flag) {
        if (_flag) {
            if (MainImage == null) return;
            float[] OrignalMatrixvalue = new float[9];
            float[] ImageMatrixvalue = new float[9];
            OrignalMatrix.getValues(OrignalMatrixvalue);
            ImageMatrix.getValues(ImageMatrixvalue);
            // Factor that takes the current zoom back to the fit: a fit of 1.6 and a current zoom
            // of 3.2 give 0.5. Annotations are scaled by it about the current image center.
            float inverterValue = OrignalMatrixvalue[Matrix.MSCALE_X] / ImageMatrixvalue[Matrix.MSCALE_X];
            // Current screen position of the image center. MSCALE_X is used for the height too
            // because the matrix is always scaled evenly.
            float currImageCenter_x = (float) MainImage.getWidth() * ImageMatrixvalue[Matrix.MSCALE_X] / 2f + ImageMatrixvalue[Matrix.MTRANS_X];
            float currImageCenter_y = (float) MainImage.getHeight() * ImageMatrixvalue[Matrix.MSCALE_X] / 2f + ImageMatrixvalue[Matrix.MTRANS_Y];
            // Shift that carries the current image center to the view center, where the fitted
            // image's center sits. It is applied to annotations after the scale. Integer halving
            // drops half a pixel on odd sizes.
            float t_x = (float) (getWidth() / 2) - currImageCenter_x;
            float t_y = (float) (getHeight() / 2) - currImageCenter_y;

            // Replaces the matrix outright rather than composing, so any earlier pan is discarded
            // along with the zoom.
            setMatrix(OrignalMatrix);
            setCaliperResize(inverterValue, new PointF(currImageCenter_x, currImageCenter_y));
            setCaliperTransrate(new PointF(t_x, t_y));
            setAngleResize(inverterValue, new PointF(currImageCenter_x, currImageCenter_y));
            setAngleTransrate(new PointF(t_x, t_y));
            setCobbResize(inverterValue, new PointF(currImageCenter_x, currImageCenter_y));
            setCobbTransrate(new PointF(t_x, t_y));

        } else {
            // The step is about the view center, so the point in the middle of the screen stays
            // put, and annotations are scaled about the same point.
            ScaleMatrix(SCALE_TAB, SCALE_TAB, new PointF((float) (getWidth() / 2), (float) (getHeight() / 2)));
            setCaliperResize(SCALE_TAB, new PointF((float) (getWidth() / 2), (float) (getHeight() / 2)));
            setAngleResize(SCALE_TAB, new PointF((float) (getWidth() / 2), (float) (getHeight() / 2)));
            setCobbResize(SCALE_TAB, new PointF((float) (getWidth() / 2), (float) (getHeight() / 2)));

        }
        invalidate();
        if (ImageViewListener != null) {
            float[] ImageMatrixvalue = new float[9];
            ImageMatrix.getValues(ImageMatrixvalue);
            ImageViewListener.onChagnedScale(this, ImageMatrixvalue[Matrix.MSCALE_X]);
        }
    }

    /**
     * When enabled, a CaptureInfo is built for the view size at this moment; disabling drops it.
     */
    public void setUseCapture(boolean _flag) {
        useCapture = _flag;
        if (useCapture)
            mCaptureInfo = new CaptureInfo(getContext(), getWidth(), getHeight());
        else
            mCaptureInfo = null;
    }

    public boolean getUseCapture() {
        return useCapture;
    }

    /**
     * Sends the picture as shown (the image through the current zoom and pan, on black) as JPEG
     * bytes to the caller's socket, text being "host:port", then closes the connection. Runs off
     * the UI thread. Returns 0 when sent, -1 when there is no image, no address or no connection.
     */
    public int caputure(String text) {
        // The address is split at the last colon, so "host:9000" gives host "host" and port 9000,
        // and any earlier colon stays in the host part. No image, a null text or no colon returns
        // -1 before anything is drawn.
        if (MainImage == null || text == null || text.lastIndexOf(':') < 0) return -1;
        // The snapshot has the view's size and holds only the image drawn through ImageMatrix on
        // black; annotations and the crosshair are not included.
        Bitmap shot = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(MainImage, ImageMatrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG at quality 90. The bitmap is recycled right after, since only the compressed bytes
        // are needed from here on.
        shot.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shot.recycle();
        int colon = text.lastIndexOf(':');
        // try-with-resources closes the socket after the write and on every failure path.
        try (Socket socket = new Socket()) {
            // Waits at most 10000 ms to connect. A non-numeric or out-of-range port makes the
            // parse or the address constructor throw, and the catch turns that into -1 like any
            // connection error.
            socket.connect(new InetSocketAddress(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1).trim())), 10000);
            OutputStream out = socket.getOutputStream();
            // The JPEG goes out in one write with no length header, so the closing of the
            // connection marks its end.
            out.write(jpeg.toByteArray());
            out.flush();
            return 0;
        } catch (Exception e) {
            Util.HLog("error", "CorePACSImageView : caputure " + e);
            return -1;
        }
    }

    /**
     * Each call makes a fresh LineMeasure; calipers created earlier were constructed with the
     * previous instance.
     */
    public void setImageInfoWithModality(ImageInfo _info, String _modality) {
        mLineMeasure = new LineMeasure();
        mLineMeasure.setImageInfo(_info, _modality);
    }

    /**
     * Draws in layers: black fill, then the image through ImageMatrix with filtering, then either
     * the annotations (three annotation modes) or the crosshair (MODE_HU), so overlays sit on top
     * of the image.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);
        if (MainImage != null) {

            Paint _p = new Paint();
            _p.setAntiAlias(true);
            _p.setFilterBitmap(true);
            _p.setDither(true);

            canvas.drawBitmap(MainImage, ImageMatrix, _p);

        }

        if (ViewMode == MODE_CALIPER || ViewMode == MODE_2DANGLE || ViewMode == MODE_COBBSANGLE) {
            //Draw Annotation
            DrawAnnotation(canvas);
        } else if (ViewMode == MODE_HU) {
            Paint _p = new Paint();
            _p.setAntiAlias(true);
            _p.setDither(true);
            _p.setStrokeWidth(5f);
            _p.setColor(Color.RED);
            // The crosshair has four 15-px arms, from 5 px to 20 px out from the point at view
            // center plus HUPoint, leaving a 5-px gap on each side of the point itself.
            float _line = 20;
            canvas.drawLine((getWidth() / 2.0f) + HUPoint.x, (getHeight() / 2.0f) + HUPoint.y - _line, (getWidth() / 2.0f) + HUPoint.x, (getHeight() / 2.0f) + HUPoint.y - 5, _p);
            canvas.drawLine((getWidth() / 2.0f) + HUPoint.x - _line, (getHeight() / 2.0f) + HUPoint.y, (getWidth() / 2.0f) + HUPoint.x - 5, (getHeight() / 2.0f) + HUPoint.y, _p);
            canvas.drawLine((getWidth() / 2.0f) + HUPoint.x, (getHeight() / 2.0f) + HUPoint.y + _line, (getWidth() / 2.0f) + HUPoint.x, (getHeight() / 2.0f) + HUPoint.y + 5, _p);
            canvas.drawLine((getWidth() / 2.0f) + HUPoint.x + _line, (getHeight() / 2.0f) + HUPoint.y, (getWidth() / 2.0f) + HUPoint.x + 5, (getHeight() / 2.0f) + HUPoint.y, _p);
        }
    }

    /**
     * Returns a point 30 px from the segment's midpoint, perpendicular to the segment and below it
     * on screen for sloped lines. theta is the line's angle to the x axis, made non-negative. A
     * horizontal line gives theta 0 and a label 30 px below the midpoint. Slope 1 gives dx = dy ≈
     * 21.2, so the label is at (mid.x - 21.2, mid.y + 21.2), square to the direction (1, 1).
     */
    private PointF getCaliperTextpoint(PointF _startpoint, PointF _endpoint) {
        float Gap = 30;
        float slope = (_endpoint.y - _startpoint.y) / (_endpoint.x - _startpoint.x);

        // For a vertical segment the plain division gives an infinite or undefined float. Dividing
        // by a tiny number instead gives a huge slope with the sign of dy, so theta is about 90
        // degrees and the label sits 30 px left when the end is lower and right when it is higher.
        // Equal points give slope 0, so the label goes below.
        if (_startpoint.x == _endpoint.x) {
            slope = (_endpoint.y - _startpoint.y) / 0.00000001f;
        }

        PointF midPoint = new PointF((_startpoint.x + _endpoint.x) / 2, (_startpoint.y + _endpoint.y) / 2);
        double theta;
        if (slope > 0) theta = Math.atan(slope);
        else theta = -Math.atan(slope);
        double dx = (double) Gap * Math.sin(theta);
        double dy = (double) Gap * Math.cos(theta);

        PointF rtnPoint;
        if (slope > 0) rtnPoint = new PointF((float) (midPoint.x - dx), (float) (midPoint.y + dy));    //기울기가 +일때
        else rtnPoint = new PointF((float) (midPoint.x + dx), (float) (midPoint.y + dy));    //기울기가 -일때
        return rtnPoint;
    }

    /**
     * Angle in degrees at _startPoint between the rays to _end1Point and _end2Point, found from
     * the three side lengths. It comes out NaN when either arm has zero length, which
     * DrawAnnotation uses to hide the label, for example while only the first arm has been dragged
     * and end2 still equals start.
     */
    private float getAngleText(PointF _startPoint, PointF _end1Point, PointF _end2Point) {
        float theta = 0;

        double side_stoe1 = Math.sqrt(Math.pow((_end1Point.x - _startPoint.x), 2) + Math.pow((_end1Point.y - _startPoint.y), 2));
        double side_stoe2 = Math.sqrt(Math.pow((_end2Point.x - _startPoint.x), 2) + Math.pow((_end2Point.y - _startPoint.y), 2));
        double side_e1toe2 = Math.sqrt(Math.pow((_end2Point.x - _end1Point.x), 2) + Math.pow((_end2Point.y - _end1Point.y), 2));

        // Right or obtuse vertex. The foot of the perpendicular from the vertex falls on the far
        // side, and div_LineLength is its distance from end1 along that side; the vertex angle is
        // the sum of the two angles the arms make with that perpendicular. For end1 (10,0), start
        // (0,0), end2 (-10,0): div is 10, and asin(10/10) + asin(10/10) gives 180.
        if (Math.pow(side_e1toe2, 2) >= Math.pow(side_stoe1, 2) + Math.pow(side_stoe2, 2)) {
            double div_LineLength = (Math.pow(side_stoe1, 2) - Math.pow(side_stoe2, 2) + Math.pow(side_e1toe2, 2)) / (2 * side_e1toe2);
            theta = (float) ((Math.asin((side_e1toe2 - div_LineLength) / side_stoe2) + Math.asin((div_LineLength) / side_stoe1)) * 180 / Math.PI);
        } else if (Math.pow(side_e1toe2, 2) < Math.pow(side_stoe1, 2) + Math.pow(side_stoe2, 2)) {
            // Acute vertex. div_LineLength is the shorter arm projected onto the longer one (law
            // of cosines), so acos of it over the shorter arm is the angle. With start (0,0), end1
            // (10,0), end2 (5,5): div is (50 - 50 + 100) / 20 = 5, and acos(5 / 7.07) is 45.
            double div_LineLength = 0;

            if (side_stoe1 > side_stoe2) {
                div_LineLength = (Math.pow(side_stoe2, 2) - Math.pow(side_e1toe2, 2) + Math.pow(side_stoe1, 2)) / (2 * side_stoe1);
                theta = (float) (Math.acos((div_LineLength) / side_stoe2) * 180 / Math.PI);
            } else {
                div_LineLength = (Math.pow(side_stoe1, 2) - Math.pow(side_e1toe2, 2) + Math.pow(side_stoe2, 2)) / (2 * side_stoe2);
                theta = (float) (Math.acos((div_LineLength) / side_stoe1) * 180 / Math.PI);
            }
        }
        return theta;
    }

    private float getCobbAngleText(PointF _start1Point, PointF _start2Point, PointF _end1Point, PointF _end2Point) {
        float rtnValue;
        if (_start1Point.x == _start2Point.x && _start1Point.y == _start2Point.y && _end1Point.x == _end2Point.x && _end1Point.y == _end2Point.y) {
            rtnValue = Float.NaN;
        } else {
            float Slope1 = (_end1Point.y - _start1Point.y) / (_end1Point.x - _start1Point.x);
            float Slope2 = (_end2Point.y - _start2Point.y) / (_end2Point.x - _start2Point.x);
            // Each line's y value at x = 0. Equating slope1*x + b1 with slope2*x + b2 gives the
            // crossing x on the next line.
            float jeol1 = _start1Point.y - (_start1Point.x * Slope1);
            float jeol2 = _start2Point.y - (_start2Point.x * Slope2);
            float target_x = (jeol2 - jeol1) / (Slope1 - Slope2);
            float target_y = Slope1 * target_x + jeol1;

            PointF TargetPoint = new PointF(target_x, target_y);
            rtnValue = getAngleText(TargetPoint, _end1Point, _end2Point);
        }
        return rtnValue;
    }

    /**
     * Draws every stored caliper, angle and two-line angle whatever the current annotation mode,
     * then their value labels, then a wide highlight over selected entries and their handles. Each
     * label is drawn twice at the same spot, a black stroke then a green fill, which outlines the
     * text.
     */
    private void DrawAnnotation(Canvas canvas) {
        //Caliper Annotation
        Paint _p = new Paint();
        _p.setAntiAlias(true);
        _p.setDither(true);
        _p.setStrokeWidth(5f);
        _p.setColor(Color.rgb(0, 153, 0));

        for (int i = 0; i < CaliperArray.size(); i++) {
            CoreCaliperInfo _info = CaliperArray.get(i);
            canvas.drawLine(_info.sPos.x, _info.sPos.y, _info.ePos.x, _info.ePos.y, _p);
        }

        for (int i = 0; i < AngleArray.size(); i++) {
            Angle2DInfo _angle2dinfo = AngleArray.get(i);
            canvas.drawLine(_angle2dinfo.startPos.x, _angle2dinfo.startPos.y, _angle2dinfo.endPos1.x, _angle2dinfo.endPos1.y, _p);
            canvas.drawLine(_angle2dinfo.startPos.x, _angle2dinfo.startPos.y, _angle2dinfo.endPos2.x, _angle2dinfo.endPos2.y, _p);
        }

        for (int i = 0; i < CobbArray.size(); i++) {
            AngleCobbsInfo _anglecobbinfo = CobbArray.get(i);
            canvas.drawLine(_anglecobbinfo.startPos1.x, _anglecobbinfo.startPos1.y, _anglecobbinfo.endPos1.x, _anglecobbinfo.endPos1.y, _p);
            canvas.drawLine(_anglecobbinfo.startPos2.x, _anglecobbinfo.startPos2.y, _anglecobbinfo.endPos2.x, _anglecobbinfo.endPos2.y, _p);
        }

        _p.setTextSize(30);
        _p.setTextAlign(Paint.Align.CENTER);

        //선분 위에 길이 그리기
        float[] ImageMatrixvalue = new float[9];
        for (int i = 0; i < CaliperArray.size(); i++) {
            ImageMatrix.getValues(ImageMatrixvalue);
            // The caliper formats its own length text and is given the current zoom (MSCALE_X) to
            // do so.
            String LineStr = CaliperArray.get(i).getlineLength(ImageMatrixvalue[Matrix.MSCALE_X]);
            PointF TextPoint = getCaliperTextpoint(CaliperArray.get(i).sPos, CaliperArray.get(i).ePos);
            float slope = (CaliperArray.get(i).ePos.y - CaliperArray.get(i).sPos.y) / (CaliperArray.get(i).ePos.x - CaliperArray.get(i).sPos.x);

            canvas.save();
            // Rotates the label by the line's angle about its anchor. atan keeps this between -90
            // and 90 degrees, so the text is never upside down; a vertical line gives plus or
            // minus 90.
            canvas.rotate((float) (Math.atan(slope) * 180 / Math.PI), TextPoint.x, TextPoint.y);
            _p.setStyle(Paint.Style.STROKE);
            _p.setColor(Color.BLACK);
            canvas.drawText(LineStr, TextPoint.x, TextPoint.y, _p);
            _p.setStyle(Paint.Style.FILL);
            _p.setColor(Color.rgb(0, 153, 0));
            canvas.drawText(LineStr, TextPoint.x, TextPoint.y, _p);
            canvas.restore();
        }

        //각도 그리기
        _p.setTextAlign(Paint.Align.RIGHT);

        for (int i = 0; i < AngleArray.size(); i++) {
            float angle = getAngleText(AngleArray.get(i).startPos, AngleArray.get(i).endPos1, AngleArray.get(i).endPos2);
            if (!Float.isNaN(angle)) {
                // Shows the vertex angle and 360 minus it, right-aligned so the text ends at the
                // vertex.
                String LineStr = String.format("@%.2f(%.2f)", angle, 360 - angle);
                _p.setStyle(Paint.Style.STROKE);
                _p.setColor(Color.BLACK);
                canvas.drawText(LineStr, AngleArray.get(i).startPos.x, AngleArray.get(i).startPos.y, _p);
                _p.setStyle(Paint.Style.FILL);
                _p.setColor(Color.rgb(0, 153, 0));
                canvas.drawText(LineStr, AngleArray.get(i).startPos.x, AngleArray.get(i).startPos.y, _p);
            }
        }

        //콥스각 그리기
        for (int i = 0; i < CobbArray.size(); i++) {
            // The two-line label is anchored at startPos2, the start of the second line.
            float angle = getCobbAngleText(CobbArray.get(i).startPos1, CobbArray.get(i).startPos2, CobbArray.get(i).endPos1, CobbArray.get(i).endPos2);
            if (!Float.isNaN(angle)) {
                String LineStr = String.format("@%.2f(%.2f)", angle, 360 - angle);
                _p.setStyle(Paint.Style.STROKE);
                _p.setColor(Color.BLACK);
                canvas.drawText(LineStr, CobbArray.get(i).startPos2.x, CobbArray.get(i).startPos2.y, _p);
                _p.setStyle(Paint.Style.FILL);
                _p.setColor(Color.rgb(0, 153, 0));
                canvas.drawText(LineStr, CobbArray.get(i).startPos2.x, CobbArray.get(i).startPos2.y, _p);
            }
        }

        //Draw Hit Line
        _p = new Paint();
        _p.setAntiAlias(true);
        _p.setDither(true);
        // A 50-px wide stroke traces selected lines and their handle circles. Each flag index is
        // used to read the entry list, which depends on both lists having the same length.
        _p.setStrokeWidth(50f);
        _p.setColor(0x8800FF00);
        for (int i = 0; i < CaliperHitArray.size(); i++) {
            if (CaliperHitArray.get(i)) {
                CoreCaliperInfo _info = CaliperArray.get(i);
                canvas.drawLine(_info.sPos.x, _info.sPos.y, _info.ePos.x, _info.ePos.y, _p);
                canvas.drawCircle(_info.csPos.x, _info.csPos.y, _info.circleRadius, _p);
                canvas.drawCircle(_info.cePos.x, _info.cePos.y, _info.circleRadius, _p);
            }
        }

        for (int i = 0; i < AngleHitArray.size(); i++) {
            if (AngleHitArray.get(i)) {
                Angle2DInfo _angle2dinfo = AngleArray.get(i);
                canvas.drawLine(_angle2dinfo.startPos.x, _angle2dinfo.startPos.y, _angle2dinfo.endPos1.x, _angle2dinfo.endPos1.y, _p);
                canvas.drawLine(_angle2dinfo.startPos.x, _angle2dinfo.startPos.y, _angle2dinfo.endPos2.x, _angle2dinfo.endPos2.y, _p);
                canvas.drawCircle(_angle2dinfo.startCPos.x, _angle2dinfo.startCPos.y, _angle2dinfo.circleRadius, _p);
                canvas.drawCircle(_angle2dinfo.endCPos1.x, _angle2dinfo.endCPos1.y, _angle2dinfo.circleRadius, _p);
                canvas.drawCircle(_angle2dinfo.endCPos2.x, _angle2dinfo.endCPos2.y, _angle2dinfo.circleRadius, _p);
            }
        }

        for (int i = 0; i < CobbHitArray.size(); i++) {
            if (CobbHitArray.get(i)) {
                AngleCobbsInfo _anglecobbinfo = CobbArray.get(i);
                canvas.drawLine(_anglecobbinfo.startPos1.x, _anglecobbinfo.startPos1.y, _anglecobbinfo.endPos1.x, _anglecobbinfo.endPos1.y, _p);
                canvas.drawLine(_anglecobbinfo.startPos2.x, _anglecobbinfo.startPos2.y, _anglecobbinfo.endPos2.x, _anglecobbinfo.endPos2.y, _p);
                canvas.drawCircle(_anglecobbinfo.startCPos1.x, _anglecobbinfo.startCPos1.y, _anglecobbinfo.circleRadius, _p);
                canvas.drawCircle(_anglecobbinfo.startCPos2.x, _anglecobbinfo.startCPos2.y, _anglecobbinfo.circleRadius, _p);
                canvas.drawCircle(_anglecobbinfo.endCPos1.x, _anglecobbinfo.endCPos1.y, _anglecobbinfo.circleRadius, _p);
                canvas.drawCircle(_anglecobbinfo.endCPos2.x, _anglecobbinfo.endCPos2.y, _anglecobbinfo.circleRadius, _p);
            }
        }
        //Draw Hit Line End ------------------------------------------------------------------
    }

    /**
     * Returns true for every event, including in an unrecognised mode, so the view keeps receiving
     * the rest of each gesture.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (ViewMode) {
            case MODE_VIEW:
                TouchViewMode(event);
                break;
            case MODE_CALIPER:
            case MODE_2DANGLE:
            case MODE_COBBSANGLE:
                TouchAnnotation(event);
                break;
            case MODE_HU:
                TouchHUMode(event);
                break;
        }
        return true;
    }

    /**
     * In view mode one finger only reports positions to the listener's onSwiped, with phase 0 on
     * press, 1 on move and 2 on release, and runs the double-tap zoom toggle. Two fingers pan and
     * zoom the image.
     */
    private void TouchViewMode(MotionEvent event) {
        int pointCount = event.getPointerCount();
        // Three or more fingers are treated as two, using the first two pointers.
        if (pointCount > 2) pointCount = 2;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (ImageViewListener != null)
                    ImageViewListener.onSwiped(this, event.getX(0), event.getY(0), 0);
                if (pointCount == 1) {
                    // A press within 200 ms of the last recorded press is a double-tap. It toggles
                    // between the fit and a SCALE_TAB step and tells the listener which it chose,
                    // without refreshing StartTouchTime.
                    if (StartTouchTime + 200 >= Calendar.getInstance().getTimeInMillis()) {
                        if (SyncTabFlag) {
                            syncTab(false);
                            if (ImageViewListener != null)
                                ImageViewListener.onTabbed(this, false);
                        } else {
                            syncTab(true);
                            if (ImageViewListener != null)
                                ImageViewListener.onTabbed(this, true);
                        }
                        SyncTabFlag = !SyncTabFlag;
                    } else {
                        StartTouchTime = Calendar.getInstance().getTimeInMillis();
                    }
                } else if (pointCount == 2) {
                    TouchPointer1.set((int) event.getX(0), (int) event.getY(0));
                    TouchPointer2.set((int) event.getX(1), (int) event.getY(1));
                    // The midpoint is computed in int arithmetic before being stored as float, so
                    // it is truncated to whole pixels. This press sets the baseline the next MOVE
                    // compares against.
                    TouchPointerCenter.set((TouchPointer1.x + TouchPointer2.x) / 2, (TouchPointer1.y + TouchPointer2.y) / 2);
                    TouchPointerDistance = Math.sqrt(Math.pow(TouchPointer1.x - TouchPointer2.x, 2) + Math.pow(TouchPointer1.y - TouchPointer2.y, 2));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pointCount == 1) {
                    if (ImageViewListener != null)
                        ImageViewListener.onSwiped(this, event.getX(0), event.getY(0), 2);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (pointCount == 1) {
                    if (ImageViewListener != null) {
                        ImageViewListener.onSwiped(this, event.getX(0), event.getY(0), 1);
                    }
                } else if (pointCount == 2) {
                    TouchPointer1.set((int) event.getX(0), (int) event.getY(0));
                    TouchPointer2.set((int) event.getX(1), (int) event.getY(1));
                    PointF MidPointer = new PointF((TouchPointer1.x + TouchPointer2.x) / 2, (TouchPointer1.y + TouchPointer2.y) / 2);
                    // Pan by the midpoint's motion first, then scale by the spacing ratio about
                    // the new midpoint, so the image follows and zooms with the fingers. Spacing
                    // going from 200 to 250 with the midpoint still is a 1.25 step about that
                    // point.
                    MoveMatrix(MidPointer.x - TouchPointerCenter.x, MidPointer.y - TouchPointerCenter.y);
                    double Distance = Math.sqrt(Math.pow(TouchPointer1.x - TouchPointer2.x, 2) + Math.pow(TouchPointer1.y - TouchPointer2.y, 2));
                    ScaleMatrix((float) (Distance / TouchPointerDistance), (float) (Distance / TouchPointerDistance), MidPointer);
                    if (ImageViewListener != null) {
                        float[] mat_Value = new float[9];
                        ImageMatrix.getValues(mat_Value);
                        ImageViewListener.onChagnedScale(this, mat_Value[Matrix.MSCALE_X]);
                    }
                    SyncTabFlag = false;
                    invalidate();
                    // Sent before the baseline is overwritten because the delta and ratio are
                    // relative to it. sync on another view takes exactly these values.
                    if (ImageViewListener != null)
                        ImageViewListener.onChagnedCompare(this, MidPointer, MidPointer.x - TouchPointerCenter.x, MidPointer.y - TouchPointerCenter.y, (float) (Distance / TouchPointerDistance));
                    TouchPointerCenter = MidPointer;
                    TouchPointerDistance = Distance;
                }
                break;
        }
    }

    /**
     * Caliper-only version of the touch rules. A double-tap on the selected caliper deletes it;
     * otherwise it grabs a handle, selects a caliper, or toggles the zoom. A single press selects
     * or grabs, a one-finger drag draws or edits, and two fingers pinch the image and calipers
     * together.
     */
    private void TouchCaliperMode(MotionEvent event) {
        int pointCount = event.getPointerCount();
        if (pointCount > 2) pointCount = 2;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (pointCount == 1) {
                    if (StartTouchTime + 200 >= Calendar.getInstance().getTimeInMillis()) {
                        //Double Click
                        doubleClickLock = true;
                        if (HitCaliperCheck(new PointF(event.getX(0), event.getY(0)))) {
                            // removeCaliper returns how many it deleted, and the index drops by
                            // that much so it still counts committed calipers: with three
                            // committed and one deleted, CaliperIndex goes from 3 to 2.
                            CaliperIndex -= removeCaliper();
                        } else {
                            CaliperModifyMode = HitCheckCaliperModify(new PointF(event.getX(0), event.getY(0)));
                            if (CaliperModifyMode == CALIPERMODE_NONE) {
                                if (setCaliperHit(new PointF(event.getX(0), event.getY(0)))) {
                                    invalidate();
                                } else {
                                    ReleaseCaliperHit();
                                    invalidate();
                                    if (SyncTabFlag) {
                                        syncTab(false);
                                        if (ImageViewListener != null)
                                            ImageViewListener.onTabbed(this, false);
                                    } else {
                                        syncTab(true);
                                        if (ImageViewListener != null)
                                            ImageViewListener.onTabbed(this, true);
                                    }
                                    SyncTabFlag = !SyncTabFlag;
                                }
                            }
                        }
                    } else {
                        //Single Click
                        StartTouchTime = Calendar.getInstance().getTimeInMillis();
                        CaliperModifyMode = HitCheckCaliperModify(new PointF(event.getX(0), event.getY(0)));
                        if (CaliperModifyMode == CALIPERMODE_NONE) {
                            if (setCaliperHit(new PointF(event.getX(0), event.getY(0)))) {
                                invalidate();
                            } else {
                                ReleaseCaliperHit();
                                invalidate();
                            }
                        }
                        // Anchor for this drag: the fixed start of a new caliper, or the last
                        // finger position for an edit.
                        CaliperOrignalPoint = new PointF(event.getX(0), event.getY(0));
                    }
                } else if (pointCount == 2) {
                    TouchPointer1.set((int) event.getX(0), (int) event.getY(0));
                    TouchPointer2.set((int) event.getX(1), (int) event.getY(1));
                    TouchPointerCenter.set((TouchPointer1.x + TouchPointer2.x) / 2, (TouchPointer1.y + TouchPointer2.y) / 2);
                    TouchPointerDistance = Math.sqrt(Math.pow(TouchPointer1.x - TouchPointer2.x, 2) + Math.pow(TouchPointer1.y - TouchPointer2.y, 2));
                    //2가 됨과 동시에 이전에 만들었던 캘리퍼를 삭제
                    if (eventLock == 1 && CaliperArray.size() > CaliperIndex) {
                        // A second finger landing during a one-finger drag removes the caliper
                        // being drawn, so starting a pinch leaves no stray line.
                        CaliperArray.remove(CaliperIndex);
                        CaliperHitArray.remove(CaliperIndex);
                    }
                }
                eventLock = pointCount;
                break;

            case MotionEvent.ACTION_UP:
                // Release commits the caliper in slot CaliperIndex by moving the index past it; a
                // tap that drew nothing leaves the index alone.
                if (pointCount == 1 && eventLock == 1) {
                    doubleClickLock = false;
                    if (CaliperArray.size() > CaliperIndex) {
                        CaliperIndex += 1;
                    }
                }
                eventLock = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                //one Point
                if (pointCount == 1 && eventLock == 1) {
                    if (CaliperModifyMode == CALIPERMODE_NONE) {
                        //Measure Caliper Line
                        float LineLength = (float) Math.sqrt(Math.pow(event.getX(0) - CaliperOrignalPoint.x, 2) + Math.pow(event.getY(0) - CaliperOrignalPoint.y, 2));
                        // The 10-px minimum keeps a tap with slight jitter from creating a
                        // caliper. Each MOVE builds a fresh caliper from the fixed anchor to the
                        // finger and overwrites the slot, so the line follows the finger.
                        if (!doubleClickLock && LineLength > 10) {
                            CoreCaliperInfo newCaliper = new CoreCaliperInfo(widthRate, heightRate, mLineMeasure);
                            newCaliper.updatePolygon(CaliperOrignalPoint, new PointF(event.getX(0), event.getY(0)));
                            if (CaliperArray.size() == CaliperIndex) {
                                CaliperArray.add(newCaliper);
                                CaliperHitArray.add(false);
                            } else {
                                CaliperArray.set(CaliperIndex, newCaliper);
                            }
                            invalidate();
                        }
                    } else if (CaliperModifyMode == CALIPERMODE_BODY) {
                        // Edits move by the finger's change since the previous event, then advance
                        // the anchor, so successive small moves add up to the full drag.
                        PointF tmppoint = new PointF(event.getX(0), event.getY(0));
                        moveCaliper(new PointF(tmppoint.x - CaliperOrignalPoint.x, tmppoint.y - CaliperOrignalPoint.y));
                        CaliperOrignalPoint = tmppoint;
                    } else if (CaliperModifyMode == CALIPERMODE_START) {
                        PointF tmppoint = new PointF(event.getX(0), event.getY(0));
                        moveCaliperStartPoint(new PointF(tmppoint.x - CaliperOrignalPoint.x, tmppoint.y - CaliperOrignalPoint.y));
                        CaliperOrignalPoint = tmppoint;
                    } else if (CaliperModifyMode == CALIPERMODE_END) {
                        PointF tmppoint = new PointF(event.getX(0), event.getY(0));
                        moveCaliperEndPoint(new PointF(tmppoint.x - CaliperOrignalPoint.x, tmppoint.y - CaliperOrignalPoint.y));
                        CaliperOrignalPoint = tmppoint;
                    }
                }

                //Two Point
                else if (pointCount == 2 && eventLock == 2) {
                    TouchPointer1.set((int) event.getX(0), (int) event.getY(0));
                    TouchPointer2.set((int) event.getX(1), (int) event.getY(1));
                    PointF MidPointer = new PointF((TouchPointer1.x + TouchPointer2.x) / 2, (TouchPointer1.y + TouchPointer2.y) / 2);
                    MoveMatrix(MidPointer.x - TouchPointerCenter.x, MidPointer.y - TouchPointerCenter.y);
                    // Calipers get the same shift and scale as the image, in the same order, so
                    // they stay on the same image pixels.
                    setCaliperTransrate(new PointF(MidPointer.x - TouchPointerCenter.x, MidPointer.y - TouchPointerCenter.y));
                    double Distance = Math.sqrt(Math.pow(TouchPointer1.x - TouchPointer2.x, 2) + Math.pow(TouchPointer1.y - TouchPointer2.y, 2));
                    ScaleMatrix((float) (Distance / TouchPointerDistance), (float) (Distance / TouchPointerDistance), MidPointer);
                    setCaliperResize((float) (Distance / TouchPointerDistance), MidPointer);
                    if (ImageViewListener != null) {
                        float[] mat_Value = new float[9];
                        ImageMatrix.getValues(mat_Value);
                        ImageViewListener.onChagnedScale(this, mat_Value[Matrix.MSCALE_X]);
                    }
                    SyncTabFlag = false;
                    invalidate();
                    if (ImageViewListener != null)
                        ImageViewListener.onChagnedCompare(this, MidPointer, MidPointer.x - TouchPointerCenter.x, MidPointer.y - TouchPointerCenter.y, (float) (Distance / TouchPointerDistance));
                    TouchPointerCenter = MidPointer;
                    TouchPointerDistance = Distance;
                }
                break;
        }
    }

    /**
     * One finger drags the crosshair by the finger's motion rather than jumping it to the finger,
     * and reports the image pixel under it. A quick second press toggles the zoom. Two fingers pan
     * and zoom the image while the crosshair keeps its screen position.
     */
    private void TouchHUMode(MotionEvent event) {
        int pointCount = event.getPointerCount();
        if (pointCount > 2) pointCount = 2;
        float[] matrixValue;
        PointF IV_Point, Origin_I_Point;
        float ImageXPos, ImageYPos, currScale;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (pointCount == 1) {
                    if (StartTouchTime + 200 >= Calendar.getInstance().getTimeInMillis()) {
                        if (SyncTabFlag) {
                            syncTab(false);
                            if (ImageViewListener != null)
                                ImageViewListener.onTabbed(this, false);
                        } else {
                            syncTab(true);
                            if (ImageViewListener != null)
                                ImageViewListener.onTabbed(this, true);
                        }
                        SyncTabFlag = !SyncTabFlag;
                    } else {
                        StartTouchTime = Calendar.getInstance().getTimeInMillis();
                    }
                    // Truncated to whole pixels; this is the baseline for the first drag step.
                    HUOrignalPoint.set((int) event.getX(0), (int) event.getY(0));
                } else if (pointCount == 2) {
                    TouchPointer1.set((int) event.getX(0), (int) event.getY(0));
                    TouchPointer2.set((int) event.getX(1), (int) event.getY(1));
                    TouchPointerCenter.set((TouchPointer1.x + TouchPointer2.x) / 2, (TouchPointer1.y + TouchPointer2.y) / 2);
                    TouchPointerDistance = Math.sqrt(Math.pow(TouchPointer1.x - TouchPointer2.x, 2) + Math.pow(TouchPointer1.y - TouchPointer2.y, 2));
                    // (-1,-1) marks no baseline. After a pinch, the first one-finger MOVE
                    // re-anchors at the finger instead of jumping the crosshair by its distance
                    // from a stale point.
                    HUOrignalPoint.set(-1, -1);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (pointCount == 1) {
                    PointF point = new PointF(event.getX(0), event.getY(0));
                    if (HUOrignalPoint.x == -1 && HUOrignalPoint.y == -1) {
                        HUOrignalPoint = point;
                    }
                    moveHUPoint(new PointF(point.x - HUOrignalPoint.x, point.y - HUOrignalPoint.y));
                    HUOrignalPoint = point;

                    if (ImageViewListener != null) {
                        matrixValue = new float[9];
                        ImageMatrix.getValues(matrixValue);
                        ImageXPos = matrixValue[Matrix.MTRANS_X];
                        ImageYPos = matrixValue[Matrix.MTRANS_Y];
                        currScale = matrixValue[Matrix.MSCALE_X];
                        // Subtracting the image's top-left corner from the crosshair's screen
                        // position and dividing by the zoom gives the image pixel. For a 1000x800
                        // view with HUPoint (0,0), translation (100,0) and zoom 1.6: x is (500 -
                        // 100) / 1.6 = 250 and y is 400 / 1.6 = 250.
                        IV_Point = new PointF((HUPoint.x + (getWidth() / 2) - ImageXPos), (HUPoint.y + (getHeight() / 2) - ImageYPos));
                        Origin_I_Point = new PointF((IV_Point.x / currScale), (IV_Point.y / currScale));
                        // No image, or a position past the image's width or height, is reported as
                        // (-1,-1).
                        if (MainImage == null || (Origin_I_Point.x > MainImage.getWidth()) || (Origin_I_Point.y > MainImage.getHeight())) {
                            ImageViewListener.onChagnedHU(this, -1, -1);
                        } else {
                            ImageViewListener.onChagnedHU(this, Origin_I_Point.x, Origin_I_Point.y);
                        }
                    }
                } else if (pointCount == 2) {
                    TouchPointer1.set((int) event.getX(0), (int) event.getY(0));
                    TouchPointer2.set((int) event.getX(1), (int) event.getY(1));
                    PointF MidPointer = new PointF((TouchPointer1.x + TouchPointer2.x) / 2, (TouchPointer1.y + TouchPointer2.y) / 2);
                    MoveMatrix(MidPointer.x - TouchPointerCenter.x, MidPointer.y - TouchPointerCenter.y);
                    double Distance = Math.sqrt(Math.pow(TouchPointer1.x - TouchPointer2.x, 2) + Math.pow(TouchPointer1.y - TouchPointer2.y, 2));
                    ScaleMatrix((float) (Distance / TouchPointerDistance), (float) (Distance / TouchPointerDistance), MidPointer);

                    if (ImageViewListener != null) {
                        float[] mat_Value = new float[9];
                        ImageMatrix.getValues(mat_Value);
                        ImageViewListener.onChagnedScale(this, mat_Value[Matrix.MSCALE_X]);
                    }
                    SyncTabFlag = false;
                    invalidate();
                    if (ImageViewListener != null)
                        ImageViewListener.onChagnedCompare(this, MidPointer, MidPointer.x - TouchPointerCenter.x, MidPointer.y - TouchPointerCenter.y, (float) (Distance / TouchPointerDistance));
                    TouchPointerCenter = MidPointer;
                    TouchPointerDistance = Distance;
                }
                break;
        }
    }

    /**
     * Same selection, double-tap and pinch rules as TouchCaliperMode, applied to angles with a
     * two-step draw: the first drag lays the vertex and first arm, and the second drag swings the
     * second arm.
     */
    private void Touch2DAngleMode(MotionEvent event) {
        int pointCount = event.getPointerCount();
        if (pointCount > 2) pointCount = 2;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (pointCount == 1) {
                    if (StartTouchTime + 200 >= Calendar.getInstance().getTimeInMillis()) {
                        //Double Click
                        doubleClickLock = true;
                        if (HitAngleCheck(new PointF(event.getX(0), event.getY(0)))) {
                            AngleIndex -= removeAngle();
                        } else {
                            AngleModifyMode = HitCheckAngleModify(new PointF(event.getX(0), event.getY(0)));
                            if (AngleModifyMode == ANGLEMODE_NONE) {
                                if (setAngleHit(new PointF(event.getX(0), event.getY(0)))) {
                                    invalidate();
                                } else {
                                    ReleaseAngleHit();
                                    invalidate();
                                    if (SyncTabFlag) {
                                        syncTab(false);
                                        if (ImageViewListener != null)
                                            ImageViewListener.onTabbed(this, false);
                                    } else {
                                        syncTab(true);
                                        if (ImageViewListener != null)
                                            ImageViewListener.onTabbed(this, true);
                                    }
                                    SyncTabFlag = !SyncTabFlag;
                                }
                            }
                        }
                    } else {
                        //Single Click
                        StartTouchTime = Calendar.getInstance().getTimeInMillis();
                        AngleModifyMode = HitCheckAngleModify(new PointF(event.getX(0), event.getY(0)));
                        if (AngleModifyMode == ANGLEMODE_NONE) {
                            if (setAngleHit(new PointF(event.getX(0), event.getY(0)))) {
                                invalidate();
                            } else {
                                ReleaseAngleHit();
                                invalidate();
                            }
                        }
                        // Anchor for this drag: the vertex of a new angle, the first point of a
                        // second-arm drag, or the last finger position for an edit.
                        AngleOrignalPoint = new PointF(event.getX(0), event.getY(0));
                    }
                } else if (pointCount == 2) {
                    TouchPointer1.set((int) event.getX(0), (int) event.getY(0));
                    TouchPointer2.set((int) event.getX(1), (int) event.getY(1));
                    TouchPointerCenter.set((TouchPointer1.x + TouchPointer2.x) / 2, (TouchPointer1.y + TouchPointer2.y) / 2);
                    TouchPointerDistance = Math.sqrt(Math.pow(TouchPointer1.x - TouchPointer2.x, 2) + Math.pow(TouchPointer1.y - TouchPointer2.y, 2));
                }
                eventLock = pointCount;
                break;

            case MotionEvent.ACTION_UP:
                // After a first drag longer than 10 px, release commits the angle by advancing the
                // index and arms the second step; after the second drag it ends the sequence. If
                // no drawing MOVE happened, as with a plain tap, nothing changes.
                if (pointCount == 1 && eventLock == 1) {
                    doubleClickLock = false;
                    if (MoveActionFlag) {
                        if (!SecondPointFlag) {
                            float LineLength = (float) Math.sqrt(Math.pow(event.getX(0) - AngleOrignalPoint.x, 2) + Math.pow(event.getY(0) - AngleOrignalPoint.y, 2));
                            if (LineLength > 10) {
                                if (AngleArray.size() > AngleIndex) {
                                    AngleIndex += 1;
                                }
                                SecondPointFlag = true;
                            }
                        } else {
                            SecondPointFlag = false;
                        }
                        MoveActionFlag = false;
                    }
                }
                eventLock = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                //one Point
                if (pointCount == 1 && eventLock == 1) {
                    if (AngleModifyMode == ANGLEMODE_NONE) {
                        //Measure Angle
                        MoveActionFlag = true;
                        float LineLength = (float) Math.sqrt(Math.pow(event.getX(0) - AngleOrignalPoint.x, 2) + Math.pow(event.getY(0) - AngleOrignalPoint.y, 2));
                        if (!doubleClickLock) {
                            if (!SecondPointFlag) {
                                if (LineLength > 10) {
                                    Angle2DInfo newAngle2D = new Angle2DInfo();
                                    // end2 starts equal to the vertex, so the second arm has zero
                                    // length and its label stays hidden until it is moved.
                                    newAngle2D.updatePolygon(new PointF(AngleOrignalPoint.x, AngleOrignalPoint.y), new PointF(event.getX(), event.getY()), new PointF(AngleOrignalPoint.x, AngleOrignalPoint.y));
                                    if (AngleArray.size() == AngleIndex) {
                                        AngleArray.add(newAngle2D);
                                        AngleHitArray.add(false);
                                    } else {
                                        AngleArray.set(AngleIndex, newAngle2D);
                                    }
                                    invalidate();
                                }
                            } else {
                                // Relies on AngleIndex - 1 being the angle committed by the first
                                // drag. end2 takes the finger position of the previous event, then
                                // the anchor moves to the current one, so the second arm trails
                                // the finger by one event.
                                Angle2DInfo newAngle2D = AngleArray.get(AngleIndex - 1);
                                newAngle2D.updatePolygon(newAngle2D.startPos, newAngle2D.endPos1, new PointF(AngleOrignalPoint.x, AngleOrignalPoint.y));
                                AngleArray.set(AngleIndex - 1, newAngle2D);
                                invalidate();
                                AngleOrignalPoint = new PointF(event.getX(), event.getY());
                            }
                        } else {
                            // A drag that began with a double-tap marks the second step as active,
                            // so its release clears SecondPointFlag and ends any pending sequence.
                            SecondPointFlag = true;
                        }
                    } else if (AngleModifyMode == ANGLEMODE_BODY) {
                        PointF tmppoint = new PointF(event.getX(0), event.getY(0));
                        moveAngle(new PointF(tmppoint.x - AngleOrignalPoint.x, tmppoint.y - AngleOrignalPoint.y));
                        AngleOrignalPoint = tmppoint;
                    } else if (AngleModifyMode == ANGLEMODE_START) {
                        PointF tmppoint = new PointF(event.getX(0), event.getY(0));
                        moveAngleStartPoint(new PointF(tmppoint.x - AngleOrignalPoint.x, tmppoint.y - AngleOrignalPoint.y));
                        AngleOrignalPoint = tmppoint;
                    } else if (AngleModifyMode == ANGLEMODE_END1) {
                        PointF tmppoint = new PointF(event.getX(0), event.getY(0));
                        moveAngleEnd1Point(new PointF(tmppoint.x - AngleOrignalPoint.x, tmppoint.y - AngleOrignalPoint.y));
                        AngleOrignalPoint = tmppoint;
                    } else if (AngleModifyMode == ANGLEMODE_END2) {
                        PointF tmppoint = new PointF(event.getX(0), event.getY(0));
                        moveAngleEnd2Point(new PointF(tmppoint.x - AngleOrignalPoint.x, tmppoint.y - AngleOrignalPoint.y));
                        AngleOrignalPoint = tmppoint;
                    }
                }

                //Two Point
                else if (pointCount == 2 && eventLock == 2) {
                    TouchPointer1.set((int) event.getX(0), (int) event.getY(0));
                    TouchPointer2.set((int) event.getX(1), (int) event.getY(1));
                    PointF MidPointer = new PointF((TouchPointer1.x + TouchPointer2.x) / 2, (TouchPointer1.y + TouchPointer2.y) / 2);
                    MoveMatrix(MidPointer.x - TouchPointerCenter.x, MidPointer.y - TouchPointerCenter.y);
                    setAngleTransrate(new PointF(MidPointer.x - TouchPointerCenter.x, MidPointer.y - TouchPointerCenter.y));
                    double Distance = Math.sqrt(Math.pow(TouchPointer1.x - TouchPointer2.x, 2) + Math.pow(TouchPointer1.y - TouchPointer2.y, 2));
                    ScaleMatrix((float) (Distance / TouchPointerDistance), (float) (Distance / TouchPointerDistance), MidPointer);
                    setAngleResize((float) (Distance / TouchPointerDistance), MidPointer);
                    if (ImageViewListener != null) {
                        float[] mat_Value = new float[9];
                        ImageMatrix.getValues(mat_Value);
                        ImageViewListener.onChagnedScale(this, mat_Value[Matrix.MSCALE_X]);
                    }
                    SyncTabFlag = false;
                    invalidate();
                    if (ImageViewListener != null)
                        ImageViewListener.onChagnedCompare(this, MidPointer, MidPointer.x - TouchPointerCenter.x, MidPointer.y - TouchPointerCenter.y, (float) (Distance / TouchPointerDistance));
                    TouchPointerCenter = MidPointer;
                    TouchPointerDistance = Distance;
                }
                break;
        }
    }

    /**
     * Same structure as Touch2DAngleMode for two-line angles. The first drag lays one line stored
     * twice, and the second drag draws the second line from where that drag began to the finger.
     */
    private void TouchCobbMode(MotionEvent event) {
        int pointCount = event.getPointerCount();
        if (pointCount > 2) pointCount = 2;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (pointCount == 1) {
                    if (StartTouchTime + 200 >= Calendar.getInstance().getTimeInMillis()) {
                        //Double Click
                        doubleClickLock = true;
                        if (HitCobbCheck(new PointF(event.getX(0), event.getY(0)))) {
                            CobbIndex -= removeCobb();
                        } else {
                            CobbModifyMode = HitCheckCobbModify(new PointF(event.getX(0), event.getY(0)));
                            if (CobbModifyMode == COBBMODE_NONE) {
                                if (setCobbHit(new PointF(event.getX(0), event.getY(0)))) {
                                    invalidate();
                                } else {
                                    ReleaseCobbHit();
                                    invalidate();
                                    if (SyncTabFlag) {
                                        syncTab(false);
                                        if (ImageViewListener != null)
                                            ImageViewListener.onTabbed(this, false);
                                    } else {
                                        syncTab(true);
                                        if (ImageViewListener != null)
                                            ImageViewListener.onTabbed(this, true);
                                    }
                                    SyncTabFlag = !SyncTabFlag;
                                }
                            }
                        }
                    } else {
                        //Single Click
                        StartTouchTime = Calendar.getInstance().getTimeInMillis();
                        CobbModifyMode = HitCheckCobbModify(new PointF(event.getX(0), event.getY(0)));
                        if (CobbModifyMode == COBBMODE_NONE) {
                            if (setCobbHit(new PointF(event.getX(0), event.getY(0)))) {
                                invalidate();
                            } else {
                                ReleaseCobbHit();
                                invalidate();
                            }
                        }
                        // Both fields get the same PointF object. Later code assigns new objects
                        // to CobbOrignalPoint rather than changing this one, so CobbOrignalPoint2
                        // keeps the press position.
                        CobbOrignalPoint2 = CobbOrignalPoint = new PointF(event.getX(0), event.getY(0));
                    }
                } else if (pointCount == 2) {
                    TouchPointer1.set((int) event.getX(0), (int) event.getY(0));
                    TouchPointer2.set((int) event.getX(1), (int) event.getY(1));
                    TouchPointerCenter.set((TouchPointer1.x + TouchPointer2.x) / 2, (TouchPointer1.y + TouchPointer2.y) / 2);
                    TouchPointerDistance = Math.sqrt(Math.pow(TouchPointer1.x - TouchPointer2.x, 2) + Math.pow(TouchPointer1.y - TouchPointer2.y, 2));
                }
                eventLock = pointCount;
                break;

            case MotionEvent.ACTION_UP:
                if (pointCount == 1 && eventLock == 1) {
                    doubleClickLock = false;
                    if (MoveActionFlag) {
                        if (!SecondPointFlag) {
                            float LineLength = (float) Math.sqrt(Math.pow(event.getX(0) - CobbOrignalPoint.x, 2) + Math.pow(event.getY(0) - CobbOrignalPoint.y, 2));
                            if (LineLength > 10) {
                                if (CobbArray.size() > CobbIndex) {
                                    CobbIndex += 1;
                                }
                                SecondPointFlag = true;
                            }
                        } else {
                            SecondPointFlag = false;
                        }
                        MoveActionFlag = false;
                    }
                }
                eventLock = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                //one Point
                if (pointCount == 1 && eventLock == 1) {
                    if (CobbModifyMode == COBBMODE_NONE) {
                        //Measure Cobb's Angle
                        MoveActionFlag = true;
                        float LineLength = (float) Math.sqrt(Math.pow(event.getX(0) - CobbOrignalPoint.x, 2) + Math.pow(event.getY(0) - CobbOrignalPoint.y, 2));
                        if (!doubleClickLock) {
                            if (!SecondPointFlag) {
                                if (LineLength > 10) {
                                    AngleCobbsInfo newAnglecobb = new AngleCobbsInfo();
                                    // Both lines start identical, so getCobbAngleText returns NaN
                                    // and no label shows until the second drag.
                                    newAnglecobb.updatePolygon(new PointF(CobbOrignalPoint.x, CobbOrignalPoint.y), new PointF(CobbOrignalPoint.x, CobbOrignalPoint.y), new PointF(event.getX(), event.getY()), new PointF(event.getX(), event.getY()));
                                    if (CobbArray.size() == CobbIndex) {
                                        CobbArray.add(newAnglecobb);
                                        CobbHitArray.add(false);
                                    } else {
                                        CobbArray.set(CobbIndex, newAnglecobb);
                                    }
                                    invalidate();
                                }
                            } else {
                                AngleCobbsInfo newAnglecobb = CobbArray.get(CobbIndex - 1);
                                newAnglecobb.updatePolygon(newAnglecobb.startPos1, new PointF(CobbOrignalPoint2.x, CobbOrignalPoint2.y), newAnglecobb.endPos1, new PointF(event.getX(), event.getY()));
                                CobbArray.set(CobbIndex - 1, newAnglecobb);
                                invalidate();
                                CobbOrignalPoint = new PointF(event.getX(), event.getY());
                            }
                        } else {
                            SecondPointFlag = true;
                        }
                    } else if (CobbModifyMode == COBBMODE_BODY) {
                        PointF tmppoint = new PointF(event.getX(0), event.getY(0));
                        moveCobb(new PointF(tmppoint.x - CobbOrignalPoint.x, tmppoint.y - CobbOrignalPoint.y));
                        CobbOrignalPoint = tmppoint;
                    } else if (CobbModifyMode == COBBMODE_START1) {
                        PointF tmppoint = new PointF(event.getX(0), event.getY(0));
                        moveCobbStart1Point(new PointF(tmppoint.x - CobbOrignalPoint.x, tmppoint.y - CobbOrignalPoint.y));
                        CobbOrignalPoint = tmppoint;
                    } else if (CobbModifyMode == COBBMODE_START2) {
                        PointF tmppoint = new PointF(event.getX(0), event.getY(0));
                        moveCobbStart2Point(new PointF(tmppoint.x - CobbOrignalPoint.x, tmppoint.y - CobbOrignalPoint.y));
                        CobbOrignalPoint = tmppoint;
                    } else if (CobbModifyMode == COBBMODE_END1) {
                        PointF tmppoint = new PointF(event.getX(0), event.getY(0));
                        moveCobbEnd1Point(new PointF(tmppoint.x - CobbOrignalPoint.x, tmppoint.y - CobbOrignalPoint.y));
                        CobbOrignalPoint = tmppoint;
                    } else if (CobbModifyMode == COBBMODE_END2) {
                        PointF tmppoint = new PointF(event.getX(0), event.getY(0));
                        moveCobbEnd2Point(new PointF(tmppoint.x - CobbOrignalPoint.x, tmppoint.y - CobbOrignalPoint.y));
                        CobbOrignalPoint = tmppoint;
                    }
                }
                //Two Point
                else if (pointCount == 2 && eventLock == 2) {
                    TouchPointer1.set((int) event.getX(0), (int) event.getY(0));
                    TouchPointer2.set((int) event.getX(1), (int) event.getY(1));
                    PointF MidPointer = new PointF((TouchPointer1.x + TouchPointer2.x) / 2, (TouchPointer1.y + TouchPointer2.y) / 2);
                    MoveMatrix(MidPointer.x - TouchPointerCenter.x, MidPointer.y - TouchPointerCenter.y);
                    setCobbTransrate(new PointF(MidPointer.x - TouchPointerCenter.x, MidPointer.y - TouchPointerCenter.y));
                    double Distance = Math.sqrt(Math.pow(TouchPointer1.x - TouchPointer2.x, 2) + Math.pow(TouchPointer1.y - TouchPointer2.y, 2));
                    ScaleMatrix((float) (Distance / TouchPointerDistance), (float) (Distance / TouchPointerDistance), MidPointer);
                    setCobbResize((float) (Distance / TouchPointerDistance), MidPointer);
                    if (ImageViewListener != null) {
                        float[] mat_Value = new float[9];
                        ImageMatrix.getValues(mat_Value);
                        ImageViewListener.onChagnedScale(this, mat_Value[Matrix.MSCALE_X]);
                    }
                    SyncTabFlag = false;
                    invalidate();
                    if (ImageViewListener != null)
                        ImageViewListener.onChagnedCompare(this, MidPointer, MidPointer.x - TouchPointerCenter.x, MidPointer.y - TouchPointerCenter.y, (float) (Distance / TouchPointerDistance));
                    TouchPointerCenter = MidPointer;
                    TouchPointerDistance = Distance;
                }
                break;
        }
    }

    /**
     * Handles MODE_CALIPER, MODE_2DANGLE and MODE_COBBSANGLE, as routed by onTouchEvent. Entries
     * of all three kinds can be selected, dragged and deleted in any of these modes, but a new one
     * is drawn only of the kind matching ViewMode. The double-tap window here is 400 ms.
     */
    private void TouchAnnotation(MotionEvent event) {
        int pointCount = event.getPointerCount();
        if (pointCount > 2) pointCount = 2;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (pointCount == 1) {
                    if (StartTouchTime + 400 >= Calendar.getInstance().getTimeInMillis()) {
                        //Double Click
                        doubleClickLock = true;
                        // On a double-tap, the selected entry under the finger is deleted,
                        // checking calipers, then angles, then two-line angles. The first press of
                        // the pair is what selected it, so pressing a line twice quickly removes
                        // it.
                        if (HitCaliperCheck(new PointF(event.getX(0), event.getY(0)))) {
                            CaliperIndex -= removeCaliper();
                        } else if (HitAngleCheck(new PointF(event.getX(0), event.getY(0)))) {
                            AngleIndex -= removeAngle();
                        } else if (HitCobbCheck(new PointF(event.getX(0), event.getY(0)))) {
                            CobbIndex -= removeCobb();
                        } else {
                            // With nothing deleted, look for a handle or body of a selected entry;
                            // only if none is found does the selection change.
                            CaliperModifyMode = HitCheckCaliperModify(new PointF(event.getX(0), event.getY(0)));
                            AngleModifyMode = HitCheckAngleModify(new PointF(event.getX(0), event.getY(0)));
                            CobbModifyMode = HitCheckCobbModify(new PointF(event.getX(0), event.getY(0)));
                            if (CaliperModifyMode == CALIPERMODE_NONE && AngleModifyMode == ANGLEMODE_NONE && CobbModifyMode == COBBMODE_NONE) {
                                // Selection is limited to one entry of one kind: selecting a
                                // caliper releases angles and two-line angles, and so on. A
                                // double-tap on empty space clears every selection and toggles the
                                // zoom.
                                if (setCaliperHit(new PointF(event.getX(0), event.getY(0)))) {
                                    ReleaseAngleHit();
                                    ReleaseCobbHit();
                                    invalidate();
                                } else if (setAngleHit(new PointF(event.getX(0), event.getY(0)))) {
                                    ReleaseCaliperHit();
                                    ReleaseCobbHit();
                                    invalidate();
                                } else if (setCobbHit(new PointF(event.getX(0), event.getY(0)))) {
                                    ReleaseCaliperHit();
                                    ReleaseAngleHit();
                                    invalidate();
                                } else {
                                    ReleaseCaliperHit();
                                    ReleaseAngleHit();
                                    ReleaseCobbHit();
                                    invalidate();
                                    if (SyncTabFlag) {
                                        syncTab(false);
                                        if (ImageViewListener != null)
                                            ImageViewListener.onTabbed(this, false);
                                    } else {
                                        syncTab(true);
                                        if (ImageViewListener != null)
                                            ImageViewListener.onTabbed(this, true);
                                    }
                                    SyncTabFlag = !SyncTabFlag;
                                }
                            }
                        }
                    } else {
                        //Single Click
                        StartTouchTime = Calendar.getInstance().getTimeInMillis();
                        CaliperModifyMode = HitCheckCaliperModify(new PointF(event.getX(0), event.getY(0)));
                        AngleModifyMode = HitCheckAngleModify(new PointF(event.getX(0), event.getY(0)));
                        CobbModifyMode = HitCheckCobbModify(new PointF(event.getX(0), event.getY(0)));
                        if (CaliperModifyMode == CALIPERMODE_NONE && AngleModifyMode == ANGLEMODE_NONE && CobbModifyMode == COBBMODE_NONE) {
                            // setCaliperHit runs before SecondPointFlag is tested, so it rewrites
                            // the caliper flags even when the branch is not taken. While a second
                            // arm or line is pending, every branch fails and the last one clears
                            // all selections.
                            if (setCaliperHit(new PointF(event.getX(0), event.getY(0))) && !SecondPointFlag) {
                                ReleaseAngleHit();
                                ReleaseCobbHit();
                                invalidate();
                            } else if (setAngleHit(new PointF(event.getX(0), event.getY(0))) && !SecondPointFlag) {
                                ReleaseCaliperHit();
                                ReleaseCobbHit();
                                invalidate();
                            } else if (setCobbHit(new PointF(event.getX(0), event.getY(0))) && !SecondPointFlag) {
                                ReleaseCaliperHit();
                                ReleaseAngleHit();
                                invalidate();
                            } else {
                                ReleaseCaliperHit();
                                ReleaseAngleHit();
                                ReleaseCobbHit();
                                invalidate();
                            }
                        }
                        // Each single press resets all three anchors, so whichever branch handles
                        // the drag starts from this press.
                        CaliperOrignalPoint = new PointF(event.getX(0), event.getY(0));
                        AngleOrignalPoint = new PointF(event.getX(0), event.getY(0));
                        CobbOrignalPoint2 = CobbOrignalPoint = new PointF(event.getX(0), event.getY(0));
                    }
                } else if (pointCount == 2) {
                    TouchPointer1.set((int) event.getX(0), (int) event.getY(0));
                    TouchPointer2.set((int) event.getX(1), (int) event.getY(1));
                    TouchPointerCenter.set((TouchPointer1.x + TouchPointer2.x) / 2, (TouchPointer1.y + TouchPointer2.y) / 2);
                    TouchPointerDistance = Math.sqrt(Math.pow(TouchPointer1.x - TouchPointer2.x, 2) + Math.pow(TouchPointer1.y - TouchPointer2.y, 2));
                    //2가 됨과 동시에 이전에 만들었던 캘리퍼를 삭제
                    if (eventLock == 1 && ViewMode == MODE_CALIPER && CaliperArray.size() > CaliperIndex) {
                        // Only in caliper mode: a second finger during a caliper drag removes the
                        // uncommitted caliper; angle and two-line entries are left in place.
                        CaliperArray.remove(CaliperIndex);
                        CaliperHitArray.remove(CaliperIndex);
                    }
                }
                // Recorded after the check above, so that check still sees the count from the
                // previous press.
                eventLock = pointCount;
                break;

            case MotionEvent.ACTION_UP:
                if (pointCount == 1 && eventLock == 1) {
                    doubleClickLock = false;
                    // Calipers commit on a one-finger release that left a slot past CaliperIndex.
                    // The two angle kinds use the two-step logic with its 10-px minimum.
                    if (ViewMode == MODE_CALIPER) {
                        if (CaliperArray.size() > CaliperIndex) {
                            CaliperIndex += 1;
                        }
                    } else if (ViewMode == MODE_2DANGLE) {
                        if (MoveActionFlag) {
                            if (!SecondPointFlag) {
                                float LineLength = (float) Math.sqrt(Math.pow(event.getX(0) - AngleOrignalPoint.x, 2) + Math.pow(event.getY(0) - AngleOrignalPoint.y, 2));
                                if (LineLength > 10) {
                                    if (AngleArray.size() > AngleIndex) {
                                        AngleIndex += 1;
                                    }
                                    SecondPointFlag = true;
                                }
                            } else {
                                SecondPointFlag = false;
                            }
                            MoveActionFlag = false;
                        }
                    } else if (ViewMode == MODE_COBBSANGLE) {
                        if (MoveActionFlag) {
                            if (!SecondPointFlag) {
                                float LineLength = (float) Math.sqrt(Math.pow(event.getX(0) - CobbOrignalPoint.x, 2) + Math.pow(event.getY(0) - CobbOrignalPoint.y, 2));
                                if (LineLength > 10) {
                                    if (CobbArray.size() > CobbIndex) {
                                        CobbIndex += 1;
                                    }
                                    SecondPointFlag = true;
                                }
                            } else {
                                SecondPointFlag = false;
                            }
                            MoveActionFlag = false;
                        }
                    }
                }
                // Reset only on ACTION_UP, when the last finger lifts, so the next press starts
                // with no pointer count recorded.
                eventLock = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                //one Point
                if (pointCount == 1 && eventLock == 1) {
                    //Caliper Mode
                    //기존 Modify가 아님
                    if (CaliperModifyMode == CALIPERMODE_NONE && ViewMode == MODE_CALIPER && AngleModifyMode == ANGLEMODE_NONE && CobbModifyMode == COBBMODE_NONE) {
                        //Measure Caliper Line
                        float LineLength = (float) Math.sqrt(Math.pow(event.getX(0) - CaliperOrignalPoint.x, 2) + Math.pow(event.getY(0) - CaliperOrignalPoint.y, 2));
                        // Drawing a new caliper needs caliper mode and no edit of any kind under
                        // way. The edit branches below run in any annotation mode, so a selected
                        // entry of any kind can be dragged.
                        if (!doubleClickLock && LineLength > 10) {
                            CoreCaliperInfo newCaliper = new CoreCaliperInfo(widthRate, heightRate, mLineMeasure);
                            newCaliper.updatePolygon(CaliperOrignalPoint, new PointF(event.getX(0), event.getY(0)));
                            if (CaliperArray.size() == CaliperIndex) {
                                CaliperArray.add(newCaliper);
                                CaliperHitArray.add(false);
                            } else {
                                CaliperArray.set(CaliperIndex, newCaliper);
                            }
                            invalidate();
                        }
                    }
                    //이미 만든 Caliper를 Modify
                    else if (CaliperModifyMode == CALIPERMODE_BODY) {
                        PointF tmppoint = new PointF(event.getX(0), event.getY(0));
                        moveCaliper(new PointF(tmppoint.x - CaliperOrignalPoint.x, tmppoint.y - CaliperOrignalPoint.y));
                        CaliperOrignalPoint = tmppoint;
                    } else if (CaliperModifyMode == CALIPERMODE_START) {
                        PointF tmppoint = new PointF(event.getX(0), event.getY(0));
                        moveCaliperStartPoint(new PointF(tmppoint.x - CaliperOrignalPoint.x, tmppoint.y - CaliperOrignalPoint.y));
                        CaliperOrignalPoint = tmppoint;
                    } else if (CaliperModifyMode == CALIPERMODE_END) {
                        PointF tmppoint = new PointF(event.getX(0), event.getY(0));
                        moveCaliperEndPoint(new PointF(tmppoint.x - CaliperOrignalPoint.x, tmppoint.y - CaliperOrignalPoint.y));
                        CaliperOrignalPoint = tmppoint;
                    }

                    //Angle 측정 시작
                    //기존 Modify가 아님
                    if (AngleModifyMode == ANGLEMODE_NONE && ViewMode == MODE_2DANGLE && CaliperModifyMode == CALIPERMODE_NONE && CobbModifyMode == COBBMODE_NONE) {
                        //Measure Angle
                        MoveActionFlag = true;
                        // Same first-arm and second-arm steps as Touch2DAngleMode, gated on angle
                        // mode and no edit under way.
                        float LineLength = (float) Math.sqrt(Math.pow(event.getX(0) - AngleOrignalPoint.x, 2) + Math.pow(event.getY(0) - AngleOrignalPoint.y, 2));
                        if (!doubleClickLock) {
                            if (!SecondPointFlag) {
                                if (LineLength > 10) {
                                    Angle2DInfo newAngle2D = new Angle2DInfo();
                                    newAngle2D.updatePolygon(new PointF(AngleOrignalPoint.x, AngleOrignalPoint.y), new PointF(event.getX(), event.getY()), new PointF(AngleOrignalPoint.x, AngleOrignalPoint.y));
                                    if (AngleArray.size() == AngleIndex) {
                                        AngleArray.add(newAngle2D);
                                        AngleHitArray.add(false);
                                    } else {
                                        AngleArray.set(AngleIndex, newAngle2D);
                                    }
                                    invalidate();
                                }
                            } else {
                                Angle2DInfo newAngle2D = AngleArray.get(AngleIndex - 1);
                                newAngle2D.updatePolygon(newAngle2D.startPos, newAngle2D.endPos1, new PointF(AngleOrignalPoint.x, AngleOrignalPoint.y));
                                AngleArray.set(AngleIndex - 1, newAngle2D);
                                invalidate();
                                AngleOrignalPoint = new PointF(event.getX(), event.getY());
                            }
                        } else {
                            SecondPointFlag = true;
                        }
                    }
                    //이미 만든 Angle를 Modify
                    else if (AngleModifyMode == ANGLEMODE_BODY) {
                        PointF tmppoint = new PointF(event.getX(0), event.getY(0));
                        moveAngle(new PointF(tmppoint.x - AngleOrignalPoint.x, tmppoint.y - AngleOrignalPoint.y));
                        AngleOrignalPoint = tmppoint;
                    } else if (AngleModifyMode == ANGLEMODE_START) {
                        PointF tmppoint = new PointF(event.getX(0), event.getY(0));
                        moveAngleStartPoint(new PointF(tmppoint.x - AngleOrignalPoint.x, tmppoint.y - AngleOrignalPoint.y));
                        AngleOrignalPoint = tmppoint;
                    } else if (AngleModifyMode == ANGLEMODE_END1) {
                        PointF tmppoint = new PointF(event.getX(0), event.getY(0));
                        moveAngleEnd1Point(new PointF(tmppoint.x - AngleOrignalPoint.x, tmppoint.y - AngleOrignalPoint.y));
                        AngleOrignalPoint = tmppoint;
                    } else if (AngleModifyMode == ANGLEMODE_END2) {
                        PointF tmppoint = new PointF(event.getX(0), event.getY(0));
                        moveAngleEnd2Point(new PointF(tmppoint.x - AngleOrignalPoint.x, tmppoint.y - AngleOrignalPoint.y));
                        AngleOrignalPoint = tmppoint;
                    }

                    //콥스 각 시작
                    //기존 Modify가 아님
                    if (CobbModifyMode == COBBMODE_NONE && ViewMode == MODE_COBBSANGLE && CaliperModifyMode == CALIPERMODE_NONE && AngleModifyMode == ANGLEMODE_NONE) {
                        //Measure Cobb's Angle
                        MoveActionFlag = true;
                        // Same first-line and second-line steps as TouchCobbMode, gated on
                        // two-line mode and no edit under way.
                        float LineLength = (float) Math.sqrt(Math.pow(event.getX(0) - CobbOrignalPoint.x, 2) + Math.pow(event.getY(0) - CobbOrignalPoint.y, 2));
                        if (!doubleClickLock) {
                            if (!SecondPointFlag) {
                                if (LineLength > 10) {
                                    AngleCobbsInfo newAnglecobb = new AngleCobbsInfo();
                                    newAnglecobb.updatePolygon(new PointF(CobbOrignalPoint.x, CobbOrignalPoint.y), new PointF(CobbOrignalPoint.x, CobbOrignalPoint.y), new PointF(event.getX(), event.getY()), new PointF(event.getX(), event.getY()));
                                    if (CobbArray.size() == CobbIndex) {
                                        CobbArray.add(newAnglecobb);
                                        CobbHitArray.add(false);
                                    } else {
                                        CobbArray.set(CobbIndex, newAnglecobb);
                                    }
                                    invalidate();
                                }
                            } else {
                                AngleCobbsInfo newAnglecobb = CobbArray.get(CobbIndex - 1);
                                newAnglecobb.updatePolygon(newAnglecobb.startPos1, new PointF(CobbOrignalPoint2.x, CobbOrignalPoint2.y), newAnglecobb.endPos1, new PointF(event.getX(), event.getY()));
                                CobbArray.set(CobbIndex - 1, newAnglecobb);
                                invalidate();
                                CobbOrignalPoint = new PointF(event.getX(), event.getY());
                            }
                        } else {
                            SecondPointFlag = true;
                        }
                    }
                    //이미 만든 콥스 각를 Modify
                    else if (CobbModifyMode == COBBMODE_BODY) {
                        PointF tmppoint = new PointF(event.getX(0), event.getY(0));
                        moveCobb(new PointF(tmppoint.x - CobbOrignalPoint.x, tmppoint.y - CobbOrignalPoint.y));
                        CobbOrignalPoint = tmppoint;
                    } else if (CobbModifyMode == COBBMODE_START1) {
                        PointF tmppoint = new PointF(event.getX(0), event.getY(0));
                        moveCobbStart1Point(new PointF(tmppoint.x - CobbOrignalPoint.x, tmppoint.y - CobbOrignalPoint.y));
                        CobbOrignalPoint = tmppoint;
                    } else if (CobbModifyMode == COBBMODE_START2) {
                        PointF tmppoint = new PointF(event.getX(0), event.getY(0));
                        moveCobbStart2Point(new PointF(tmppoint.x - CobbOrignalPoint.x, tmppoint.y - CobbOrignalPoint.y));
                        CobbOrignalPoint = tmppoint;
                    } else if (CobbModifyMode == COBBMODE_END1) {
                        PointF tmppoint = new PointF(event.getX(0), event.getY(0));
                        moveCobbEnd1Point(new PointF(tmppoint.x - CobbOrignalPoint.x, tmppoint.y - CobbOrignalPoint.y));
                        CobbOrignalPoint = tmppoint;
                    } else if (CobbModifyMode == COBBMODE_END2) {
                        PointF tmppoint = new PointF(event.getX(0), event.getY(0));
                        moveCobbEnd2Point(new PointF(tmppoint.x - CobbOrignalPoint.x, tmppoint.y - CobbOrignalPoint.y));
                        CobbOrignalPoint = tmppoint;
                    }
                }

                //Two Point
                else if (pointCount == 2 && eventLock == 2) {
                    TouchPointer1.set((int) event.getX(0), (int) event.getY(0));
                    TouchPointer2.set((int) event.getX(1), (int) event.getY(1));
                    PointF MidPointer = new PointF((TouchPointer1.x + TouchPointer2.x) / 2, (TouchPointer1.y + TouchPointer2.y) / 2);
                    // The image and all three annotation lists receive the same shift, then the
                    // same scale about the midpoint, keeping every mark on its image pixels.
                    MoveMatrix(MidPointer.x - TouchPointerCenter.x, MidPointer.y - TouchPointerCenter.y);

                    setCaliperTransrate(new PointF(MidPointer.x - TouchPointerCenter.x, MidPointer.y - TouchPointerCenter.y));
                    setAngleTransrate(new PointF(MidPointer.x - TouchPointerCenter.x, MidPointer.y - TouchPointerCenter.y));
                    setCobbTransrate(new PointF(MidPointer.x - TouchPointerCenter.x, MidPointer.y - TouchPointerCenter.y));

                    double Distance = Math.sqrt(Math.pow(TouchPointer1.x - TouchPointer2.x, 2) + Math.pow(TouchPointer1.y - TouchPointer2.y, 2));
                    ScaleMatrix((float) (Distance / TouchPointerDistance), (float) (Distance / TouchPointerDistance), MidPointer);

                    setCaliperResize((float) (Distance / TouchPointerDistance), MidPointer);
                    setAngleResize((float) (Distance / TouchPointerDistance), MidPointer);
                    setCobbResize((float) (Distance / TouchPointerDistance), MidPointer);

                    if (ImageViewListener != null) {
                        float[] mat_Value = new float[9];
                        ImageMatrix.getValues(mat_Value);
                        ImageViewListener.onChagnedScale(this, mat_Value[Matrix.MSCALE_X]);
                    }
                    SyncTabFlag = false;
                    invalidate();
                    if (ImageViewListener != null)
                        ImageViewListener.onChagnedCompare(this, MidPointer, MidPointer.x - TouchPointerCenter.x, MidPointer.y - TouchPointerCenter.y, (float) (Distance / TouchPointerDistance));
                    TouchPointerCenter = MidPointer;
                    TouchPointerDistance = Distance;
                }
                break;
        }
    }

//CaliperArray
private void setCaliperTransrate(PointF _move) {
    // Shifts both ends of every caliper by _move, and updatePolygon rebuilds each hit area from
    // the new points. Unlike the angle and two-line versions it does not redraw; each of its
    // callers calls invalidate.
    for (int i = 0; i < CaliperArray.size(); i++) {
        PointF Startpoint = CaliperArray.get(i).sPos;
        PointF Endpoint = CaliperArray.get(i).ePos;
        float start_x = Startpoint.x + _move.x;
        float start_y = Startpoint.y + _move.y;
        float end_x = Endpoint.x + _move.x;
        float end_y = Endpoint.y + _move.y;
        CaliperArray.get(i).updatePolygon(new PointF(start_x, start_y), new PointF(end_x, end_y));
    }
}

    /**
     * Scales every caliper about _center using p' = (p - c) * rate + c. With center (500, 400) and
     * rate 2, an end at (600, 400) moves to (700, 400) while the center stays put.
     */
    private void setCaliperResize(float _rate, PointF _center) {
        for (int i = 0; i < CaliperArray.size(); i++) {
            PointF Startpoint = CaliperArray.get(i).sPos;
            PointF Endpoint = CaliperArray.get(i).ePos;
            float start_x = (Startpoint.x - _center.x) * _rate + _center.x;
            float start_y = (Startpoint.y - _center.y) * _rate + _center.y;
            float end_x = (Endpoint.x - _center.x) * _rate + _center.x;
            float end_y = (Endpoint.y - _center.y) * _rate + _center.y;
            CaliperArray.get(i).updatePolygon(new PointF(start_x, start_y), new PointF(end_x, end_y));
        }
    }

    /**
     * Tests only selected calipers, and the first match wins: the first handle, then the second,
     * then the body polygon. An unselected caliper cannot be grabbed, so in caliper mode dragging
     * one that is not selected draws a new caliper.
     */
    private int HitCheckCaliperModify(PointF _hitpoint) {
        int CaliperMode = CALIPERMODE_NONE;
        for (int i = 0; i < CaliperArray.size(); i++) {
            if (CaliperHitArray.get(i)) {    //이게 hit이 되어있으면
                //Body Hit Check
                if (CaliperArray.get(i).HitCheck_Circle(_hitpoint) == 1) {
                    return CALIPERMODE_START;
                } else if (CaliperArray.get(i).HitCheck_Circle(_hitpoint) == 2) {
                    return CALIPERMODE_END;
                } else if (CaliperArray.get(i).polygon.contains((int) _hitpoint.x, (int) _hitpoint.y)) {
                    return CALIPERMODE_BODY;
                }
            }
        }
        return CaliperMode;
    }

    /**
     * Marks only the lowest-index caliper whose polygon contains the point and clears every other
     * flag, so at most one caliper is selected afterwards. The point is cut to int for the polygon
     * test.
     */
    private boolean setCaliperHit(PointF _hitpoint) {
        boolean rtnvalue = false;
        for (int i = 0; i < CaliperArray.size(); i++) {
            if (CaliperArray.get(i).polygon.contains((int) _hitpoint.x, (int) _hitpoint.y) && !rtnvalue) {
                CaliperHitArray.set(i, true);
                rtnvalue = true;
            } else CaliperHitArray.set(i, false);
        }
        return rtnvalue;
    }

    private void ReleaseCaliperHit() {
        for (int i = 0; i < CaliperHitArray.size(); i++) {
            CaliperHitArray.set(i, false);
        }
    }

    /**
     * True only when the point is inside a caliper that is already selected; this decides deletion
     * on a double-tap.
     */
    private boolean HitCaliperCheck(PointF _hitpoint) {
        boolean rtnvalue = false;
        for (int i = 0; i < CaliperArray.size(); i++) {
            if (CaliperArray.get(i).polygon.contains((int) _hitpoint.x, (int) _hitpoint.y) && CaliperHitArray.get(i)) {
                rtnvalue = true;
            }
        }
        return rtnvalue;
    }

    /**
     * Deletes selected calipers from both lists together so their indexes stay aligned, redraws,
     * and returns the count for the caller to subtract from CaliperIndex.
     */
    private int removeCaliper() {
        int rtnvalue = 0;
        for (int i = 0; i < CaliperHitArray.size(); i++) {
            if (CaliperHitArray.get(i)) {
                CaliperArray.remove(i);
                CaliperHitArray.remove(i);
                rtnvalue++;
            }
        }
        invalidate();
        return rtnvalue;
    }

    /**
     * Applies the shift to every selected caliper; setCaliperHit leaves at most one selected.
     */
    private void moveCaliper(PointF _move) {
        for (int i = 0; i < CaliperHitArray.size(); i++) {
            if (CaliperHitArray.get(i)) {
                PointF StartPoint = CaliperArray.get(i).sPos;
                PointF EndPoint = CaliperArray.get(i).ePos;
                float start_x = StartPoint.x + _move.x;
                float start_y = StartPoint.y + _move.y;
                float end_x = EndPoint.x + _move.x;
                float end_y = EndPoint.y + _move.y;
                CaliperArray.get(i).updatePolygon(new PointF(start_x, start_y), new PointF(end_x, end_y));
            }
        }
        invalidate();
    }

    /**
     * Moves only the start; the end point object is passed back unchanged.
     */
    private void moveCaliperStartPoint(PointF _move) {
        for (int i = 0; i < CaliperHitArray.size(); i++) {
            if (CaliperHitArray.get(i)) {
                PointF StartPoint = CaliperArray.get(i).sPos;
                PointF EndPoint = CaliperArray.get(i).ePos;
                float start_x = StartPoint.x + _move.x;
                float start_y = StartPoint.y + _move.y;
                CaliperArray.get(i).updatePolygon(new PointF(start_x, start_y), EndPoint);
            }
        }
        invalidate();
    }

    /**
     * Moves only the end; the start point object is passed back unchanged.
     */
    private void moveCaliperEndPoint(PointF _move) {
        for (int i = 0; i < CaliperHitArray.size(); i++) {
            if (CaliperHitArray.get(i)) {
                PointF StartPoint = CaliperArray.get(i).sPos;
                PointF EndPoint = CaliperArray.get(i).ePos;
                float end_x = EndPoint.x + _move.x;
                float end_y = EndPoint.y + _move.y;
                CaliperArray.get(i).updatePolygon(StartPoint, new PointF(end_x, end_y));
            }
        }
        invalidate();
    }

    //HU
    private void moveHUPoint(PointF _move) {
        // A relative move, so the crosshair keeps its offset from the finger during a drag.
        HUPoint.x += _move.x;
        HUPoint.y += _move.y;
        invalidate();
    }

    //2D Angle ArrayList
    private void setAngleTransrate(PointF _move) {
        // Shifts all three points of every angle and redraws.
        for (int i = 0; i < AngleArray.size(); i++) {
            PointF Startpoint = AngleArray.get(i).startPos;
            PointF Endpoint1 = AngleArray.get(i).endPos1;
            PointF Endpoint2 = AngleArray.get(i).endPos2;
            float start_x = Startpoint.x + _move.x;
            float start_y = Startpoint.y + _move.y;
            float end1_x = Endpoint1.x + _move.x;
            float end1_y = Endpoint1.y + _move.y;
            float end2_x = Endpoint2.x + _move.x;
            float end2_y = Endpoint2.y + _move.y;
            AngleArray.get(i).updatePolygon(new PointF(start_x, start_y), new PointF(end1_x, end1_y), new PointF(end2_x, end2_y));
        }
        invalidate();
    }

    /**
     * Same scaling about _center as setCaliperResize, applied to the vertex and both ends.
     */
    private void setAngleResize(float _rate, PointF _center) {
        for (int i = 0; i < AngleArray.size(); i++) {
            PointF Startpoint = AngleArray.get(i).startPos;
            PointF Endpoint1 = AngleArray.get(i).endPos1;
            PointF Endpoint2 = AngleArray.get(i).endPos2;
            float start_x = (Startpoint.x - _center.x) * _rate + _center.x;
            float start_y = (Startpoint.y - _center.y) * _rate + _center.y;
            float end1_x = (Endpoint1.x - _center.x) * _rate + _center.x;
            float end1_y = (Endpoint1.y - _center.y) * _rate + _center.y;
            float end2_x = (Endpoint2.x - _center.x) * _rate + _center.x;
            float end2_y = (Endpoint2.y - _center.y) * _rate + _center.y;
            AngleArray.get(i).updatePolygon(new PointF(start_x, start_y), new PointF(end1_x, end1_y), new PointF(end2_x, end2_y));
        }
        invalidate();
    }

    /**
     * Consults only the first selected angle and stops there, whether or not the press hit it; a
     * miss gives ANGLEMODE_NONE.
     */
    private int HitCheckAngleModify(PointF _hitpoint) {
        int AngleMode = ANGLEMODE_NONE;
        for (int i = 0; i < AngleArray.size(); i++) {
            if (AngleHitArray.get(i)) {    //이게 hit이 되어있으면
                int type = AngleArray.get(i).contains(_hitpoint);
                switch (type) {
                    case 0:
                        AngleMode = ANGLEMODE_NONE;
                        break;
                    case 1:
                        AngleMode = ANGLEMODE_START;
                        break;
                    case 2:
                        AngleMode = ANGLEMODE_END1;
                        break;
                    case 3:
                        AngleMode = ANGLEMODE_END2;
                        break;
                    case 4:
                        AngleMode = ANGLEMODE_BODY;
                        break;
                    default:
                        AngleMode = ANGLEMODE_NONE;
                        break;
                }
                break;
            }
        }
        return AngleMode;
    }

    /**
     * An angle counts as hit through either arm's polygon. The lowest-index hit is selected and
     * every other flag cleared.
     */
    private boolean setAngleHit(PointF _hitpoint) {
        boolean rtnvalue = false;
        for (int i = 0; i < AngleArray.size(); i++) {
            if ((AngleArray.get(i).polygon1.contains((int) _hitpoint.x, (int) _hitpoint.y) || AngleArray.get(i).polygon2.contains((int) _hitpoint.x, (int) _hitpoint.y)) && !rtnvalue) {
                AngleHitArray.set(i, true);
                rtnvalue = true;
            } else AngleHitArray.set(i, false);
        }
        return rtnvalue;
    }

    private void ReleaseAngleHit() {
        for (int i = 0; i < AngleHitArray.size(); i++) {
            AngleHitArray.set(i, false);
        }
    }

    /**
     * True only when the point is on an arm of an angle that is already selected.
     */
    private boolean HitAngleCheck(PointF _hitpoint) {
        boolean rtnvalue = false;
        for (int i = 0; i < AngleArray.size(); i++) {
            if ((AngleArray.get(i).polygon1.contains((int) _hitpoint.x, (int) _hitpoint.y) || AngleArray.get(i).polygon2.contains((int) _hitpoint.x, (int) _hitpoint.y)) && AngleHitArray.get(i)) {
                rtnvalue = true;
            }
        }
        return rtnvalue;
    }

    /**
     * Deletes selected angles from both lists together and returns the count for the caller to
     * subtract from AngleIndex.
     */
    private int removeAngle() {
        int rtnvalue = 0;
        for (int i = 0; i < AngleHitArray.size(); i++) {
            if (AngleHitArray.get(i)) {
                AngleArray.remove(i);
                AngleHitArray.remove(i);
                rtnvalue++;
            }
        }
        invalidate();
        return rtnvalue;
    }

    /**
     * Moves all three points of each selected angle by the same amount, keeping its shape.
     */
    private void moveAngle(PointF _move) {
        for (int i = 0; i < AngleHitArray.size(); i++) {
            if (AngleHitArray.get(i)) {
                PointF StartPoint = AngleArray.get(i).startPos;
                PointF EndPoint1 = AngleArray.get(i).endPos1;
                PointF EndPoint2 = AngleArray.get(i).endPos2;
                float start_x = StartPoint.x + _move.x;
                float start_y = StartPoint.y + _move.y;
                float end1_x = EndPoint1.x + _move.x;
                float end1_y = EndPoint1.y + _move.y;
                float end2_x = EndPoint2.x + _move.x;
                float end2_y = EndPoint2.y + _move.y;
                AngleArray.get(i).updatePolygon(new PointF(start_x, start_y), new PointF(end1_x, end1_y), new PointF(end2_x, end2_y));
            }
        }
        invalidate();
    }

    /**
     * Moves only the vertex; both end point objects are passed back unchanged.
     */
    private void moveAngleStartPoint(PointF _move) {
        for (int i = 0; i < AngleHitArray.size(); i++) {
            if (AngleHitArray.get(i)) {
                PointF StartPoint = AngleArray.get(i).startPos;
                PointF EndPoint1 = AngleArray.get(i).endPos1;
                PointF EndPoint2 = AngleArray.get(i).endPos2;
                float start_x = StartPoint.x + _move.x;
                float start_y = StartPoint.y + _move.y;
                AngleArray.get(i).updatePolygon(new PointF(start_x, start_y), EndPoint1, EndPoint2);
            }
        }
        invalidate();
    }

    /**
     * Moves only the first arm's end.
     */
    private void moveAngleEnd1Point(PointF _move) {
        for (int i = 0; i < AngleHitArray.size(); i++) {
            if (AngleHitArray.get(i)) {
                PointF StartPoint = AngleArray.get(i).startPos;
                PointF EndPoint1 = AngleArray.get(i).endPos1;
                PointF EndPoint2 = AngleArray.get(i).endPos2;
                float end1_x = EndPoint1.x + _move.x;
                float end1_y = EndPoint1.y + _move.y;
                AngleArray.get(i).updatePolygon(StartPoint, new PointF(end1_x, end1_y), EndPoint2);
            }
        }
        invalidate();
    }

    /**
     * Moves only the second arm's end.
     */
    private void moveAngleEnd2Point(PointF _move) {
        for (int i = 0; i < AngleHitArray.size(); i++) {
            if (AngleHitArray.get(i)) {
                PointF StartPoint = AngleArray.get(i).startPos;
                PointF EndPoint1 = AngleArray.get(i).endPos1;
                PointF EndPoint2 = AngleArray.get(i).endPos2;
                float end2_x = EndPoint2.x + _move.x;
                float end2_y = EndPoint2.y + _move.y;
                AngleArray.get(i).updatePolygon(StartPoint, EndPoint1, new PointF(end2_x, end2_y));
            }
        }
        invalidate();
    }

    //Cobbs Angle ArrayList
    private void setCobbTransrate(PointF _move) {
        // Shifts all four points of every two-line angle and redraws.
        for (int i = 0; i < CobbArray.size(); i++) {
            PointF Startpoint1 = CobbArray.get(i).startPos1;
            PointF Startpoint2 = CobbArray.get(i).startPos2;
            PointF Endpoint1 = CobbArray.get(i).endPos1;
            PointF Endpoint2 = CobbArray.get(i).endPos2;
            float start1_x = Startpoint1.x + _move.x;
            float start1_y = Startpoint1.y + _move.y;
            float start2_x = Startpoint2.x + _move.x;
            float start2_y = Startpoint2.y + _move.y;
            float end1_x = Endpoint1.x + _move.x;
            float end1_y = Endpoint1.y + _move.y;
            float end2_x = Endpoint2.x + _move.x;
            float end2_y = Endpoint2.y + _move.y;
            CobbArray.get(i).updatePolygon(new PointF(start1_x, start1_y), new PointF(start2_x, start2_y), new PointF(end1_x, end1_y), new PointF(end2_x, end2_y));
        }
        invalidate();
    }

    /**
     * Same scaling about _center as setCaliperResize, applied to all four points.
     */
    private void setCobbResize(float _rate, PointF _center) {
        for (int i = 0; i < CobbArray.size(); i++) {
            PointF Startpoint1 = CobbArray.get(i).startPos1;
            PointF Startpoint2 = CobbArray.get(i).startPos2;
            PointF Endpoint1 = CobbArray.get(i).endPos1;
            PointF Endpoint2 = CobbArray.get(i).endPos2;
            float start1_x = (Startpoint1.x - _center.x) * _rate + _center.x;
            float start1_y = (Startpoint1.y - _center.y) * _rate + _center.y;
            float start2_x = (Startpoint2.x - _center.x) * _rate + _center.x;
            float start2_y = (Startpoint2.y - _center.y) * _rate + _center.y;
            float end1_x = (Endpoint1.x - _center.x) * _rate + _center.x;
            float end1_y = (Endpoint1.y - _center.y) * _rate + _center.y;
            float end2_x = (Endpoint2.x - _center.x) * _rate + _center.x;
            float end2_y = (Endpoint2.y - _center.y) * _rate + _center.y;
            CobbArray.get(i).updatePolygon(new PointF(start1_x, start1_y), new PointF(start2_x, start2_y), new PointF(end1_x, end1_y), new PointF(end2_x, end2_y));
        }
        invalidate();
    }

    /**
     * Like HitCheckAngleModify, consults only the first selected entry and stops there.
     */
    private int HitCheckCobbModify(PointF _hitpoint) {
        int CobbMode = COBBMODE_NONE;
        for (int i = 0; i < CobbArray.size(); i++) {
            if (CobbHitArray.get(i)) {    //이게 hit이 되어있으면
                int type = CobbArray.get(i).contains(_hitpoint);
                switch (type) {
                    case 0:
                        CobbMode = COBBMODE_NONE;
                        break;
                    case 1:
                        CobbMode = COBBMODE_START1;
                        break;
                    case 2:
                        CobbMode = COBBMODE_START2;
                        break;
                    case 3:
                        CobbMode = COBBMODE_END1;
                        break;
                    case 4:
                        CobbMode = COBBMODE_END2;
                        break;
                    // Two different contains results map to BODY, so a press on either drags all
                    // four points together.
                    case 5:
                    case 6:
                        CobbMode = COBBMODE_BODY;
                        break;
                    default:
                        CobbMode = COBBMODE_NONE;
                        break;
                }
                break;
            }
        }
        return CobbMode;
    }

    /**
     * An entry counts as hit through either line's polygon. The lowest-index hit is selected and
     * every other flag cleared.
     */
    private boolean setCobbHit(PointF _hitpoint) {
        boolean rtnvalue = false;
        for (int i = 0; i < CobbArray.size(); i++) {
            if ((CobbArray.get(i).polygon1.contains((int) _hitpoint.x, (int) _hitpoint.y) || CobbArray.get(i).polygon2.contains((int) _hitpoint.x, (int) _hitpoint.y)) && !rtnvalue) {
                CobbHitArray.set(i, true);
                rtnvalue = true;
            } else CobbHitArray.set(i, false);
        }
        return rtnvalue;
    }

    private void ReleaseCobbHit() {
        for (int i = 0; i < CobbHitArray.size(); i++) {
            CobbHitArray.set(i, false);
        }
    }

    /**
     * True only when the point is on a line of an entry that is already selected.
     */
    private boolean HitCobbCheck(PointF _hitpoint) {
        boolean rtnvalue = false;
        for (int i = 0; i < CobbArray.size(); i++) {
            if ((CobbArray.get(i).polygon1.contains((int) _hitpoint.x, (int) _hitpoint.y) || CobbArray.get(i).polygon2.contains((int) _hitpoint.x, (int) _hitpoint.y)) && CobbHitArray.get(i)) {
                rtnvalue = true;
            }
        }
        return rtnvalue;
    }

    /**
     * Deletes selected entries from both lists together and returns the count for the caller to
     * subtract from CobbIndex.
     */
    private int removeCobb() {
        int rtnvalue = 0;
        for (int i = 0; i < CobbHitArray.size(); i++) {
            if (CobbHitArray.get(i)) {
                CobbArray.remove(i);
                CobbHitArray.remove(i);
                rtnvalue++;
            }
        }
        invalidate();
        return rtnvalue;
    }

    /**
     * Moves all four points of each selected entry by the same amount.
     */
    private void moveCobb(PointF _move) {
        for (int i = 0; i < CobbHitArray.size(); i++) {
            if (CobbHitArray.get(i)) {
                PointF StartPoint1 = CobbArray.get(i).startPos1;
                PointF StartPoint2 = CobbArray.get(i).startPos2;
                PointF EndPoint1 = CobbArray.get(i).endPos1;
                PointF EndPoint2 = CobbArray.get(i).endPos2;
                float start1_x = StartPoint1.x + _move.x;
                float start1_y = StartPoint1.y + _move.y;
                float start2_x = StartPoint2.x + _move.x;
                float start2_y = StartPoint2.y + _move.y;
                float end1_x = EndPoint1.x + _move.x;
                float end1_y = EndPoint1.y + _move.y;
                float end2_x = EndPoint2.x + _move.x;
                float end2_y = EndPoint2.y + _move.y;
                CobbArray.get(i).updatePolygon(new PointF(start1_x, start1_y), new PointF(start2_x, start2_y), new PointF(end1_x, end1_y), new PointF(end2_x, end2_y));
            }
        }
        invalidate();
    }

    /**
     * Moves only the first line's start; the other three point objects are passed back unchanged.
     */
    private void moveCobbStart1Point(PointF _move) {
        for (int i = 0; i < CobbHitArray.size(); i++) {
            if (CobbHitArray.get(i)) {
                PointF StartPoint1 = CobbArray.get(i).startPos1;
                PointF StartPoint2 = CobbArray.get(i).startPos2;
                PointF EndPoint1 = CobbArray.get(i).endPos1;
                PointF EndPoint2 = CobbArray.get(i).endPos2;
                float start1_x = StartPoint1.x + _move.x;
                float start1_y = StartPoint1.y + _move.y;
                CobbArray.get(i).updatePolygon(new PointF(start1_x, start1_y), StartPoint2, EndPoint1, EndPoint2);
            }
        }
        invalidate();
    }

    /**
     * Moves only the second line's start.
     */
    private void moveCobbStart2Point(PointF _move) {
        for (int i = 0; i < CobbHitArray.size(); i++) {
            if (CobbHitArray.get(i)) {
                PointF StartPoint1 = CobbArray.get(i).startPos1;
                PointF StartPoint2 = CobbArray.get(i).startPos2;
                PointF EndPoint1 = CobbArray.get(i).endPos1;
                PointF EndPoint2 = CobbArray.get(i).endPos2;
                float start2_x = StartPoint2.x + _move.x;
                float start2_y = StartPoint2.y + _move.y;
                CobbArray.get(i).updatePolygon(StartPoint1, new PointF(start2_x, start2_y), EndPoint1, EndPoint2);
            }
        }
        invalidate();
    }

    /**
     * Moves only the first line's end.
     */
    private void moveCobbEnd1Point(PointF _move) {
        for (int i = 0; i < CobbHitArray.size(); i++) {
            if (CobbHitArray.get(i)) {
                PointF StartPoint1 = CobbArray.get(i).startPos1;
                PointF StartPoint2 = CobbArray.get(i).startPos2;
                PointF EndPoint1 = CobbArray.get(i).endPos1;
                PointF EndPoint2 = CobbArray.get(i).endPos2;
                float end1_x = EndPoint1.x + _move.x;
                float end1_y = EndPoint1.y + _move.y;
                CobbArray.get(i).updatePolygon(StartPoint1, StartPoint2, new PointF(end1_x, end1_y), EndPoint2);
            }
        }
        invalidate();
    }

    /**
     * Moves only the second line's end.
     */
    private void moveCobbEnd2Point(PointF _move) {
        for (int i = 0; i < CobbHitArray.size(); i++) {
            if (CobbHitArray.get(i)) {
                PointF StartPoint1 = CobbArray.get(i).startPos1;
                PointF StartPoint2 = CobbArray.get(i).startPos2;
                PointF EndPoint1 = CobbArray.get(i).endPos1;
                PointF EndPoint2 = CobbArray.get(i).endPos2;
                float end2_x = EndPoint2.x + _move.x;
                float end2_y = EndPoint2.y + _move.y;
                CobbArray.get(i).updatePolygon(StartPoint1, StartPoint2, EndPoint1, new PointF(end2_x, end2_y));
            }
        }
        invalidate();
    }

    /**
     * Overwrites only the two scale and two translation entries, keeping the rest of the current
     * matrix, which no writer here changes. ImageMatrix therefore stays a plain scale and shift.
     */
    private void setMatrix(float _movex, float _movey, float _scalex, float _scaley) {
        float[] matrixValue = new float[9];
        ImageMatrix.getValues(matrixValue);
        matrixValue[Matrix.MSCALE_X] = _scalex;
        matrixValue[Matrix.MSCALE_Y] = _scaley;
        matrixValue[Matrix.MTRANS_X] = _movex;
        matrixValue[Matrix.MTRANS_Y] = _movey;
        ImageMatrix.setValues(matrixValue);
    }

    /**
     * Matrix.set copies the values, so later changes to ImageMatrix leave the source matrix
     * unchanged.
     */
    private void setMatrix(Matrix _ori) {
        ImageMatrix.set(_ori);
    }

    /**
     * postTranslate applies after the current transform, so the shift is in screen pixels whatever
     * the zoom.
     */
    private void MoveMatrix(float _movex, float _movey) {
        ImageMatrix.postTranslate(_movex, _movey);
    }

    /**
     * postScale about a screen point keeps that point fixed. Scaling by 2 about (500, 400) sends
     * whatever is shown at (600, 400) to (700, 400).
     */
    private void ScaleMatrix(float _scalex, float _scaley, PointF _midpoint) {
        ImageMatrix.postScale(_scalex, _scaley, _midpoint.x, _midpoint.y);
    }
}
