/*
 * Callback receiving a CorePACSImage together with an image bitmap and a mask bitmap.
 */
package com.telrevia.utils;

import android.graphics.Bitmap;

import com.telrevia.core.CorePACSImage;

public interface PACSImageDecodeJpegFileListener
{
    public void decodeJpegFile(CorePACSImage pacsImage, Bitmap bmpImage, Bitmap bmpMask);
}
