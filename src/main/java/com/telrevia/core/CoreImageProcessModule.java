/*
 * Declares Java entry points into the native CoreImageProcessModule library, which the static
 * block loads once when the class is first initialized. Every method body lives in that native
 * code.
 */
package com.telrevia.core;

public class CoreImageProcessModule
{

	static
	{
		// If the library can't be loaded, class initialization fails with UnsatisfiedLinkError,
		// and none of the methods here can be called.
		System.loadLibrary("CoreImageProcessModule");
	}

	public native String TestMethod(String str);

	// native method
	public native int[] JpegImageProcess(int[] pixels, int width, int height, int[] windowInfo);

	public native int[] JpegImageProcessWindowing(int[] pixels, int width, int height, int windowwidth, int windowcenter, float interceptvalue, int[] windowInfo);

	public native int HUPointValue(byte[] rawByteString, int rawByteSize, int bitDepth, int signedCheck, int pos_x, int pos_y, float slope, float intercept, int method);

	public native int[] CalculatorWWWithData(byte[] rawByteString, int rawByteSize, int bitDepth, int signedCheck, float slope, float intercept, int method);

	public native int[] RawDataProcess(byte[] rawByteString, int rawByteSize, int bitDepth, float slope, float intercept, int signedCheck, String photometric, int samplesPerPixel,
			int dataSector, float rescaleValue, int[] windowInfo);
}
