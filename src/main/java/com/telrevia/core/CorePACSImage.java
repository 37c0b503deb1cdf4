/*
 * Turns medical image data into an ARGB bitmap: a JPEG file, or raw 8 or 16 bit samples from a
 * file or a byte array, mapped through a window level and width and a color map by the shared
 * image module. Each decode method stores the window, bit depths, image info, pixel size and which
 * path ran; the changeWWL overloads then re-window the kept source pixels (RawDataJpeg or RawData)
 * into the current bitmap in place. updateState sets the windowing, preset and Hounsfield flags on
 * its own. After file decodes an optional listener gets the new and the previous bitmap.
 */
package com.telrevia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telrevia.data.ImageInfo;
import com.telrevia.data.PresetInfo;
import com.telrevia.utils.PACSImageDecodeJpegFileListener;
import com.telrevia.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class CorePACSImage {

    public static final int FORMAT_DICOM = 3;
    public static final int FORMAT_JPEG = 0;
    public static final int FORMAT_RAW8 = 1;
    public static final int FORMAT_RAW16 = 2;

    /**
     * Records which decode path made the current bitmap; changeWWL redraws only for JPEG or RAW
     * and changes nothing else while this is NONE.
     */
    private static final int IMAGETYPE_NONE = -1;
    private static final int IMAGETYPE_JPEG = 0;
    private static final int IMAGETYPE_RAW = 1;
    private int mImageType;

    public static final int PIXEL_COLOR_VALUE = 256;
    public static final int BIT_PER_BYTE = 8;

    /**
     * Shared module from CorePACSManager that does all pixel conversion, window estimation and HU
     * lookups.
     */
    private CoreImageProcessModule ImageModule;

    /**
     * Uncompressed size over stored size: width x height x bytes per sample, divided by the file
     * or array length; e.g. 512x512 at 16 bits is 524288 bytes, so a 131072-byte file gives 4.
     */
    private float CompressRatio;
    /**
     * 0 for MONOCHROME1, 1 for MONOCHROME2; updateState leaves it unchanged when the
     * interpretation is neither, and only 1 lets presets be enabled.
     */
    private int MonochromeType;
    private int Bitsallocated;
    private int Bitsstored;
    private int WindowCenter;
    private int WindowWidth;
    private Bitmap BmpImage;
    private String ModalityName = "";
    public CoreColorMap colormap;

    private boolean useWindowing = false;
    private boolean usePreset = false;
    private boolean useHU = false;

    /**
     * Source pixels kept from the last windowed JPEG decode, so a new window is applied to
     * unprocessed values.
     */
    private int[] RawDataJpeg;
    /**
     * Raw sample bytes from the last raw decode, reused for WWL redraws and Hounsfield lookups.
     */
    private byte[] RawData;
    private int[] ColorProcessBmp;

    private PACSImageDecodeJpegFileListener Listener;

    /**
     * -1 marks a size not known yet; the windowed JPEG helper and the raw decodes fill in the real
     * size, which WWL redraws need to be positive before writing pixels.
     */
    private int mImageWidth;
    private int mImageHeight;

    private ImageInfo mImageInfo;

    /**
     * Each instance builds its own color map from the context; changeWWL does nothing until one of
     * the decode methods has set the image type.
     */
    public CorePACSImage(Context _context) {
        colormap = new CoreColorMap(_context);
        mImageType = IMAGETYPE_NONE;

        ImageModule = CorePACSManager.getImageModule();
    }

    public void setModlity(String _modality) {
        ModalityName = _modality;
    }

    /**
     * Sets the windowing, preset and HU flags from the image info and the modality. A null or
     * empty modality, or info without an interpretation, clears all three flags.
     */
    public void updateState(ImageInfo _info, String _modality) {
        if (_modality == null || _modality.equals("")) {
            useWindowing = false;
            usePreset = false;
            useHU = false;
            return;
        }
        if (_info == null || _info.photometricinterpretation == null) {
            useWindowing = false;
            usePreset = false;
            useHU = false;
            return;
        }

        // HU needs CT, 16 bits allocated and a monochrome interpretation; e.g. CT with 16 bits and
        // MONOCHROME2 gives true, CT with 8 bits gives false, MR gives false.
        if (_modality.equalsIgnoreCase("ct")) {
            if (_info.bitsallocated == 16 && (_info.photometricinterpretation.contains("MONOCHROME1") || _info.photometricinterpretation.contains("MONOCHROME2"))) {
                useHU = true;
            } else {
                useHU = false;
            }
        } else {
            useHU = false;
        }
        // Bit depths are stored here too, so getBitsallocated reflects the info even before any
        // decode.
        Bitsallocated = _info.bitsallocated;
        Bitsstored = _info.bitsstored;
        // An interpretation that is neither monochrome type leaves MonochromeType at its previous
        // value, so it can still carry over from an earlier image.
        if (_info.photometricinterpretation.contains("MONOCHROME1"))
            MonochromeType = 0;
        else if (_info.photometricinterpretation.contains("MONOCHROME2"))
            MonochromeType = 1;

        CorePACSManager manager = CorePACSManager.getInstance();


        // Presets are looked up by the upper-cased modality in the server-stored map; when there
        // is no stored server info, usePreset keeps whatever value it had.
        ArrayList<PresetInfo> presetArray = new ArrayList<PresetInfo>();
        if (manager.getServerStoredInfo() != null) {
            presetArray = (ArrayList<PresetInfo>) manager.getServerStoredInfo().getPreseModality().get(_modality.toUpperCase());
            // A missing or empty list disables presets; otherwise they need MONOCHROME2 and more
            // than 8 bits allocated, e.g. a 16-bit MONOCHROME2 image with a non-empty list enables
            // them.
            if (presetArray == null || presetArray.size() == 0) {
                usePreset = false;
            } else if (MonochromeType == 1 && _info.bitsallocated > 8) {
                usePreset = true;
            }
            else {
                usePreset = false;
            }
        }

        // Any call that gets past the two early returns enables windowing, whatever the modality
        // or preset result.
        useWindowing = true;
    }

    public void setPACSImageDecodeJpegFileListener(
            PACSImageDecodeJpegFileListener _pacsimagedecodejpegfilelistener) {
        Listener = _pacsimagedecodejpegfilelistener;
    }

    /**
     * Decodes a JPEG through the color map without windowing. A zero-length or missing file
     * (File.length gives 0 for one that does not exist) returns null before any state changes and
     * without notifying the listener.
     */
    public Bitmap decodeJpegFile(String _filepath, int _wl, int _ww, ImageInfo _imageinfo) {
        File imageFile = new File(_filepath);
        if (imageFile.length() <= 0) {
            return null;

        } else {
            if (imageFile.length() == 0)
                CompressRatio = 0;
            else
                CompressRatio = _imageinfo.width * _imageinfo.height * (_imageinfo.bitsallocated / (float) BIT_PER_BYTE) / imageFile.length();

            WindowCenter = _wl;
            WindowWidth = _ww;
            Bitsallocated = _imageinfo.bitsallocated;
            Bitsstored = _imageinfo.bitsstored;
            mImageInfo = _imageinfo;

            // Plain JPEG decode keeps no source pixels or size, so later WWL redraws will not
            // write into this bitmap.
            mImageWidth = -1;
            mImageHeight = -1;
            mImageType = IMAGETYPE_JPEG;

            // The previous bitmap is not recycled here; it goes to the listener together with the
            // new one.
            Bitmap sendBmp = BmpImage;
            // BitmapFactory yields null for an unreadable file, and then the listener still runs
            // with a null new bitmap.
            BmpImage = ImageDecodingJpegFromFile(_filepath);

            if (Listener != null)
                Listener.decodeJpegFile(this, BmpImage, sendBmp);

            return BmpImage;
        }
    }

    /**
     * Same flow as decodeJpegFile, but the pixels go through the window; the windowed helper keeps
     * a copy of the source pixels and the real size, which enables later changeWWL redraws. If
     * both window values are 0 the stored window becomes 126/255.
     */
    public Bitmap decodeJpegWindowingFile(String _filepath, int _wl, int _ww, ImageInfo _imageinfo) {
        File imageFile = new File(_filepath);
        if (imageFile.length() <= 0) {
            return null;

        } else {
            if (imageFile.length() == 0)
                CompressRatio = 0;
            else
                CompressRatio = _imageinfo.width * _imageinfo.height * (_imageinfo.bitsallocated / (float) BIT_PER_BYTE) / imageFile.length();

            WindowCenter = _wl;
            WindowWidth = _ww;
            Bitsallocated = _imageinfo.bitsallocated;
            Bitsstored = _imageinfo.bitsstored;
            mImageInfo = _imageinfo;

            mImageWidth = -1;
            mImageHeight = -1;
            mImageType = IMAGETYPE_JPEG;

            Bitmap sendBmp = BmpImage;
            BmpImage = ImageDecodingJpegFormFile_Windowing(_filepath, _wl, _ww, _imageinfo);

            if (Listener != null)
                Listener.decodeJpegFile(this, BmpImage, sendBmp);

            return BmpImage;
        }
    }

    /**
     * Decodes raw samples already in memory. Unlike the file paths, the listener is not notified
     * and the previous bitmap is simply replaced; a zero-length array returns null before any
     * state changes.
     */
    public Bitmap decodeData(byte[] _data, int _formattype, int _width, int _height, int _wl, int _ww, ImageInfo _imageinfo) {
        if (_data.length <= 0) {
            return null;
        }

        if (_data.length == 0)
            CompressRatio = 0;
        else
            CompressRatio = _imageinfo.width * _imageinfo.height * (_imageinfo.bitsallocated / (float) BIT_PER_BYTE) / _data.length;

        // Either value being 0 switches to the window from the image info; e.g. wl 40 with ww 0
        // uses the info's pair, and if that pair is also 0/0 the helper then estimates one from
        // the data.
        if (_wl == 0 || _ww == 0) {
            WindowCenter = _imageinfo.windowcenter;
            WindowWidth = _imageinfo.windowwidth;
        } else {
            WindowCenter = _wl;
            WindowWidth = _ww;
        }

        Bitsallocated = _imageinfo.bitsallocated;
        Bitsstored = _imageinfo.bitsstored;
        mImageInfo = _imageinfo;

        mImageWidth = _width;
        mImageHeight = _height;
        mImageType = IMAGETYPE_RAW;

        // Passes the resolved fields rather than the arguments, so the info's window is used when
        // the caller gave a zero.
        BmpImage = ImageDecodingRawFromData(_data, _width, _height, WindowCenter, WindowWidth, _imageinfo);

        return BmpImage;
    }

    /**
     * Unlike the JPEG methods, an empty or missing file still notifies the listener, with null as
     * the new bitmap and the current one as previous; BmpImage itself stays as it was.
     */
    public Bitmap decodeRawFile(String _filepath, int _width, int _height, int _wl, int _ww, ImageInfo _imageinfo) {
        File imageFile = new File(_filepath);
        if (imageFile.length() <= 0) {
            if (Listener != null)
                Listener.decodeJpegFile(this, null, BmpImage);
            return null;
        } else {
            if (imageFile.length() == 0)
                CompressRatio = 0;
            else
                CompressRatio = _imageinfo.width * _imageinfo.height * (_imageinfo.bitsallocated / (float) BIT_PER_BYTE) / imageFile.length();
            WindowCenter = _wl;
            WindowWidth = _ww;
            Bitsallocated = _imageinfo.bitsallocated;
            Bitsstored = _imageinfo.bitsstored;
            mImageInfo = _imageinfo;

            mImageWidth = _width;
            mImageHeight = _height;
            mImageType = IMAGETYPE_RAW;

            Bitmap sendBmp = BmpImage;
            // On a read failure the helper returns null, so BmpImage becomes null and the old
            // bitmap reaches the listener as previous.
            BmpImage = ImageDecodingRawFromFile(_filepath, _width, _height, _wl, _ww, _imageinfo);

            if (Listener != null)
                Listener.decodeJpegFile(this, BmpImage, sendBmp);

            return BmpImage;
        }
    }

    /**
     * Applies drag deltas in the order (ww, wl): both are truncated to int and subtracted, so a
     * positive _ww narrows the window. Width is clamped to at least 2, e.g. 10 - 15 = -5 gives 2;
     * the center has no clamp. The width change is kept even with no image type, but the center
     * moves only for JPEG or RAW.
     */
    public void changeWWL(float _ww, float _wl) {
        WindowWidth -= (int) _ww; // x변화량 즉 ww
        if (WindowWidth < 2)
            WindowWidth = 2;
        if (mImageType == IMAGETYPE_JPEG) {
            WindowCenter -= (int) _wl;
            ImageDecodingJpegFrommFile_WWL(WindowCenter, WindowWidth, mImageInfo);
        } else if (mImageType == IMAGETYPE_RAW) {
            WindowCenter -= (int) _wl;
            ImageDecodingRawFromData_WWL(RawData, mImageWidth, mImageHeight, WindowCenter, WindowWidth, mImageInfo);
        }
    }

    /**
     * Sets absolute values in the order (wl, ww), the reverse of the float overload; nothing is
     * stored unless a decode set the type, and 0/0 makes the redraw choose a default window.
     */
    public void changeWWL(int _wl, int _ww) {
        if (mImageType == IMAGETYPE_JPEG) {
            WindowCenter = _wl;
            WindowWidth = _ww;
            ImageDecodingJpegFrommFile_WWL(WindowCenter, WindowWidth, mImageInfo);
        } else if (mImageType == IMAGETYPE_RAW) {
            WindowCenter = _wl;
            WindowWidth = _ww;
            ImageDecodingRawFromData_WWL(RawData, mImageWidth, mImageHeight, WindowCenter, WindowWidth, mImageInfo);
        }
    }

    public Bitmap changeWWLmakeBitmap(float _wl, float _ww) {
        return null;
    }

    public boolean useWindowing() {
        return useWindowing;
    }

    public boolean useWWLPreset() {
        return usePreset;
    }

    public int getBitsallocated() {
        return Bitsallocated;
    }

    /**
     * Matches by substring, so any interpretation string containing either monochrome name counts.
     */
    public static boolean useColorMapping(String _photometricinterpretation) {
        return _photometricinterpretation.contains("MONOCHROME1") || _photometricinterpretation.contains("MONOCHROME2");
    }

    public void setColorMapType(int _type) {
        colormap.setColorType(_type);
    }

    public boolean useHU() {
        return useHU;
    }

    public int getWL() {
        return WindowCenter;
    }

    public int getWW() {
        return WindowWidth;
    }

    public float getCompressRatio() {
        return CompressRatio;
    }

    /**
     * Samples the kept raw bytes, using the current bitmap width as the row stride and the rescale
     * values of the last image info; an x or y of 0 or below returns 0 without a lookup.
     */
    public float getHounsfieldUnit(int _x, int _y) {
        float rtnData = 0;
        if (_x > 0 && _y > 0) {
            rtnData = ImageModule.HUPointValue(RawData, _x, _y, BmpImage.getWidth(), mImageInfo.bitsallocated, mImageInfo.bitsstored, mImageInfo.rescaleslope, mImageInfo.rescaleintercept, mImageInfo.pixelRepresentation);
        }
        return rtnData;
    }

    /**
     * Reports 0 when there is no bitmap, e.g. after recycle.
     */
    public float getHight() {
        if (BmpImage == null)
            return 0;
        return BmpImage.getHeight();
    }

    public float getWidth() {
        if (BmpImage == null)
            return 0;
        return BmpImage.getWidth();
    }

    /**
     * Frees the bitmap's pixel memory and drops the reference; the kept source pixels stay, but
     * WWL redraws skip writing while BmpImage is null.
     */
    public void recycle() {
        if (BmpImage != null) {
            BmpImage.recycle();
            BmpImage = null;
        }
    }

    /**
     * Decodes to ARGB_8888 and maps every pixel through the color map. The result goes into a
     * newly created bitmap, since BitmapFactory returns an immutable one by default and setPixels
     * needs a mutable one. Returns null when decoding fails.
     */
    private Bitmap ImageDecodingJpegFromFile(String _imagepath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap tmpBmp = BitmapFactory.decodeFile(_imagepath, options);

        if (tmpBmp != null) {
            int BmpWidth = tmpBmp.getWidth();
            int BmpHeight = tmpBmp.getHeight();

            ColorProcessBmp = new int[(BmpWidth * BmpHeight)];
            int[] pixels = new int[BmpWidth * BmpHeight];
            tmpBmp.getPixels(pixels, 0, BmpWidth, 0, 0, BmpWidth, BmpHeight);
            ColorProcessBmp = ImageModule.JpegImageProcess(pixels, BmpWidth, BmpHeight, colormap.colorMapData);
            tmpBmp = Bitmap.createBitmap(BmpWidth, BmpHeight, Bitmap.Config.ARGB_8888);
            tmpBmp.setPixels(ColorProcessBmp, 0, BmpWidth, 0, 0, BmpWidth, BmpHeight);
        }
        return tmpBmp;
    }

    /**
     * Window bounds are min = wl - ww/2 + ww%2 and max = wl + ww/2, with gap = ww/256; e.g. the
     * 0/0 default of 126/255 gives min 126 - 127 + 1 = 0, max 253 and gap about 0.996, and 40/400
     * gives -160, 240 and 1.5625.
     */
    private Bitmap ImageDecodingJpegFormFile_Windowing(String _imagepath, int _wl, int _ww, ImageInfo _imageinfo) {
        int Color_Min;
        int Color_Max;
        float Color_Gap;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap tmpBmp = BitmapFactory.decodeFile(_imagepath, options);
        if (tmpBmp != null) {
            if (_wl == 0 && _ww == 0) {
                WindowCenter = 126;
                WindowWidth = 255;
                Color_Min = WindowCenter - (WindowWidth / 2) + (WindowWidth % 2);
                Color_Max = WindowCenter + (WindowWidth / 2);
                Color_Gap = WindowWidth / 256f;
            } else {
                Color_Min = _wl - (_ww / 2) + (_ww % 2);
                Color_Max = _wl + (_ww / 2);
                Color_Gap = _ww / 256f;
            }
            int BmpWidth = tmpBmp.getWidth();
            int BmpHeight = tmpBmp.getHeight();

            ColorProcessBmp = new int[(BmpWidth * BmpHeight)];
            int[] pixels = new int[BmpWidth * BmpHeight];
            tmpBmp.getPixels(pixels, 0, BmpWidth, 0, 0, BmpWidth, BmpHeight);
            // The copy is taken before processing so changeWWL can re-window from the unprocessed
            // values.
            RawDataJpeg = pixels.clone();
            // Replaces the -1 set by the caller, which enables in-place redraws for this image.
            mImageWidth = BmpWidth;
            mImageHeight = BmpHeight;

            ColorProcessBmp = ImageModule.JpegImageProcessWindowing(pixels, BmpWidth, BmpHeight, Color_Min, Color_Max, Color_Gap, colormap.colorMapData);
            tmpBmp = Bitmap.createBitmap(BmpWidth, BmpHeight, Bitmap.Config.ARGB_8888);
            tmpBmp.setPixels(ColorProcessBmp, 0, BmpWidth, 0, 0, BmpWidth, BmpHeight);
        }
        return tmpBmp;
    }

    /**
     * Re-windows the kept JPEG pixels and writes into the existing bitmap in place, so no new
     * bitmap is made and the listener is not called. With no kept pixels it does nothing, and it
     * writes only when a bitmap exists and the width is positive.
     */
    private void ImageDecodingJpegFrommFile_WWL(int _wl, int _ww, ImageInfo _imageinfo) {
        if (RawDataJpeg != null) {
            if (RawDataJpeg.length > 0) {
                int Color_Min;
                int Color_Max;
                float Color_Gap;

                // A 0/0 request also resets the stored window to 126/255, so getWL and getWW
                // report the default afterwards.
                if (_wl == 0 && _ww == 0) {
                    WindowCenter = 126;
                    WindowWidth = 255;
                    Color_Min = WindowCenter - (WindowWidth / 2) + (WindowWidth % 2);
                    Color_Max = WindowCenter + (WindowWidth / 2);
                    Color_Gap = WindowWidth / 256f;
                } else {
                    Color_Min = _wl - (_ww / 2) + (_ww % 2);
                    Color_Max = _wl + (_ww / 2);
                    Color_Gap = _ww / 256f;
                }
                ColorProcessBmp = ImageModule.JpegImageProcessWindowing(RawDataJpeg, mImageWidth, mImageHeight, Color_Min, Color_Max, Color_Gap, colormap.colorMapData);
                if (BmpImage != null) {
                    if (mImageWidth > 0)
                        BmpImage.setPixels(ColorProcessBmp, 0, mImageWidth, 0, 0, mImageWidth, mImageHeight);
                }
            }
        }
    }

    /**
     * When both values are 0 the module estimates the window from the samples, returning width at
     * index 0 and center at index 1; the estimate is stored in the fields and turned into bounds
     * in the same way as the JPEG path.
     */
    private Bitmap ImageDecodingRawFromData(byte[] _buffer, int _width, int _height, int _wl, int _ww, ImageInfo _imageinfo) {
        int Color_Min;
        int Color_Max;
        float Color_Gap;

        if (_wl == 0 && _ww == 0) {
            Util.HLog("info","ImageDecodingRawFromData : wl == 0, ww == 0 이다.");
            int[] WWWL = ImageModule.CalculatorWWWithData(_buffer, _buffer.length, _imageinfo.bitsallocated, _imageinfo.bitsstored, _imageinfo.rescaleslope, _imageinfo.rescaleintercept, _imageinfo.pixelRepresentation);
            WindowWidth = WWWL[0];
            WindowCenter = WWWL[1];
            Color_Min = WindowCenter - (WindowWidth / 2) + (WindowWidth % 2);
            Color_Max = WindowCenter + (WindowWidth / 2);
            Color_Gap = WindowWidth / 256f;
        } else {
            Color_Min = _wl - (_ww / 2) + (_ww % 2);
            Color_Max = _wl + (_ww / 2);
            Color_Gap = _ww / 256f;
        }

        // Bytes per sample, e.g. 16 bits allocated gives 2 and 8 gives 1.
        int ReadByte = _imageinfo.bitsallocated / BIT_PER_BYTE;

        //<! 멤버변수에 복사본을 가지고 있는다. (WWL 변경시 필요)
        RawData = _buffer.clone();
        ColorProcessBmp = new int[(_buffer.length / ReadByte)];
        ColorProcessBmp = ImageModule.RawDataProcess(_buffer, _imageinfo.bitsallocated, _imageinfo.bitsstored, _imageinfo.rescaleslope, _imageinfo.rescaleintercept, _imageinfo.pixelRepresentation, _imageinfo.photometricinterpretation, Color_Min, Color_Max, Color_Gap, colormap.colorMapData);
        // The bitmap uses the size passed in, not the info's size; setPixels throws if the module
        // returns fewer than width x height values.
        Bitmap tmpBmp = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
        tmpBmp.setPixels(ColorProcessBmp, 0, _width, 0, 0, _width, _height);
        return tmpBmp;
    }

    private Bitmap ImageDecodingRawFromFile(String _imagepath, int _width, int _height, int _wl, int _ww, ImageInfo _imageinfo) {
        FileInputStream File_is;
        try {
            File_is = new FileInputStream(_imagepath);

            // For a local file stream available() reports the remaining bytes, so RawData is sized
            // to the whole file.
            RawData = new byte[File_is.available()];
            File_is.read(RawData);

            int Color_Min;
            int Color_Max;
            float Color_Gap;

            // Same window choice as the in-memory path, including storing an estimated window when
            // both values are 0.
            if (_wl == 0 && _ww == 0) {
                Util.HLog("info","ImageDecodingRawFromFile : wl == 0, ww == 0 이다.");
                int[] WWWL = ImageModule.CalculatorWWWithData(RawData, RawData.length, _imageinfo.bitsallocated, _imageinfo.bitsstored, _imageinfo.rescaleslope, _imageinfo.rescaleintercept, _imageinfo.pixelRepresentation);
                WindowWidth = WWWL[0];
                WindowCenter = WWWL[1];
                Color_Min = WindowCenter - (WindowWidth / 2) + (WindowWidth % 2);
                Color_Max = WindowCenter + (WindowWidth / 2);
                Color_Gap = WindowWidth / 256f;
            } else {
                Color_Min = _wl - (_ww / 2) + (_ww % 2);
                Color_Max = _wl + (_ww / 2);
                Color_Gap = _ww / 256f;
            }
            int ReadByte = _imageinfo.bitsallocated / BIT_PER_BYTE;
            ColorProcessBmp = new int[(RawData.length / ReadByte)];
            ColorProcessBmp = ImageModule.RawDataProcess(RawData, _imageinfo.bitsallocated, _imageinfo.bitsstored, _imageinfo.rescaleslope, _imageinfo.rescaleintercept, _imageinfo.pixelRepresentation, _imageinfo.photometricinterpretation, Color_Min, Color_Max, Color_Gap, colormap.colorMapData);

            // On an exception the stream stays open and no bitmap is returned.
            File_is.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Either failure returns null, and RawData may already have been replaced by then.
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // The bitmap is built only after the stream has been closed successfully, using the given
        // size.
        Bitmap tmpBmp = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
        tmpBmp.setPixels(ColorProcessBmp, 0, _width, 0, 0, _width, _height);
        return tmpBmp;
    }

    /**
     * Re-runs the raw conversion on the kept bytes with the new bounds and writes into the current
     * bitmap in place; a 0/0 request re-estimates the window and stores it.
     */
    private void ImageDecodingRawFromData_WWL(byte[] _buffer, int _width, int _height, int _wl, int _ww, ImageInfo _imageinfo) {
        int Color_Min;
        int Color_Max;
        float Color_Gap;

        if (_wl == 0 && _ww == 0) {
            Util.HLog("info","ImageDecodingRawFromData_WWL : wl == 0, ww == 0 이다.");
            int[] WWWL = ImageModule.CalculatorWWWithData(_buffer, _buffer.length, _imageinfo.bitsallocated, _imageinfo.bitsstored, _imageinfo.rescaleslope, _imageinfo.rescaleintercept, _imageinfo.pixelRepresentation);
            WindowWidth = WWWL[0];
            WindowCenter = WWWL[1];
            Color_Min = WindowCenter - (WindowWidth / 2) + (WindowWidth % 2);
            Color_Max = WindowCenter + (WindowWidth / 2);
            Color_Gap = WindowWidth / 256f;
        } else {
            Color_Min = _wl - (_ww / 2) + (_ww % 2);
            Color_Max = _wl + (_ww / 2);
            Color_Gap = _ww / 256f;
        }
        int ReadByte = _imageinfo.bitsallocated / BIT_PER_BYTE;
        ColorProcessBmp = ImageModule.RawDataProcess(_buffer, _imageinfo.bitsallocated, _imageinfo.bitsstored, _imageinfo.rescaleslope, _imageinfo.rescaleintercept, _imageinfo.pixelRepresentation, _imageinfo.photometricinterpretation, Color_Min, Color_Max, Color_Gap, colormap.colorMapData);
        // Writes only when a bitmap exists and the stored width is positive; the row stride and
        // size come from the arguments, which the callers fill from mImageWidth and mImageHeight.
        if (BmpImage != null) {
            if (mImageWidth > 0)
                BmpImage.setPixels(ColorProcessBmp, 0, _width, 0, 0, _width, _height);
        }
    }
}
