/*
 * Plain holder for one calibration region: three integer codes plus direction, delta and min/max
 * PointF values.
 */
package com.telrevia.data;

import android.graphics.PointF;

public class RegionCalibrationInfo {
    public int dataType;
    public int flag;
    public int spatialFormat;
    public PointF physicalUnitDir;
    public PointF physicalDelta;
    public PointF locationMin;
    public PointF locationMax;
}
