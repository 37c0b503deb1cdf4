#include <jni.h>
#include <stdlib.h>
#include <string.h>

/*
 * Native side of com.telrevia.core.CoreImageProcessModule.
 *
 * The arguments are read in the order CorePACSImage passes them, which is not the order the names
 * in the Java declarations suggest. The colour map is CoreColorMap.colorMapData: 1024 ints, one
 * byte each, 256 entries of 4 bytes in the order red, green, blue, alpha (the alpha byte is not
 * used; every pixel produced is opaque). Raw pixel data is little-endian and row-major. Pixels
 * given and returned are Android ARGB_8888 ints (0xAARRGGBB).
 */

#define COLOR_MAP_ENTRIES 256
#define COLOR_MAP_SIZE (COLOR_MAP_ENTRIES * 4)

/* Looks up one gray level per channel, so a gray pixel gets the map's colour for that level and a
 * colour pixel keeps its colours under the gray map. */
static jint MapPixel(const jint *colorMap, int r, int g, int b)
{
	return (jint) (0xFF000000u
			| ((unsigned int) (colorMap[r * 4] & 0xFF) << 16)
			| ((unsigned int) (colorMap[g * 4 + 1] & 0xFF) << 8)
			| (unsigned int) (colorMap[b * 4 + 2] & 0xFF));
}

/* Window [colorMin, colorMax] onto 0..255, one output level per colorGap input steps. */
static int WindowLevel(float value, int colorMin, int colorMax, float colorGap)
{
	float level;

	if (value <= (float) colorMin)
		return 0;
	if (value >= (float) colorMax)
		return COLOR_MAP_ENTRIES - 1;
	if (colorGap <= 0.0f)
		return 0;

	level = (value - (float) colorMin) / colorGap;
	if (level > (float) (COLOR_MAP_ENTRIES - 1))
		return COLOR_MAP_ENTRIES - 1;
	return (int) level;
}

/* One stored sample: bytesPerPixel bytes little-endian, bitsStored low bits kept, sign-extended
 * when pixelRepresentation is 1 (signed). */
static int ReadSample(const unsigned char *data, int index, int bytesPerPixel, int bitsStored, int pixelRepresentation)
{
	const unsigned char *p = data + (size_t) index * bytesPerPixel;
	unsigned int raw = 0;
	unsigned int mask;
	int i;

	for (i = bytesPerPixel - 1; i >= 0; i--)
		raw = (raw << 8) | p[i];

	if (bitsStored <= 0 || bitsStored > bytesPerPixel * 8)
		bitsStored = bytesPerPixel * 8;
	if (bitsStored >= 32)
		return (int) raw;

	mask = (1u << bitsStored) - 1u;
	raw &= mask;
	if (pixelRepresentation == 1 && (raw & (1u << (bitsStored - 1))))
		return (int) raw - (int) (mask + 1u);
	return (int) raw;
}

/* A rescale slope of 0 means the slope was not given, so 1 is used. */
static float Rescale(int sample, float slope, float intercept)
{
	if (slope == 0.0f)
		slope = 1.0f;
	return (float) sample * slope + intercept;
}

static int RoundToInt(float value)
{
	return (int) (value >= 0.0f ? value + 0.5f : value - 0.5f);
}

static jintArray ProcessJpegPixels(JNIEnv *env, jintArray pixels, jint width, jint height,
		int windowing, jint colorMin, jint colorMax, jfloat colorGap, jintArray colorMapData)
{
	jint colorMap[COLOR_MAP_SIZE];
	jsize count = (jsize) width * height;
	jsize length = (*env)->GetArrayLength(env, pixels);
	jsize mapLength = (*env)->GetArrayLength(env, colorMapData);
	jint *in;
	jint *out;
	jintArray result;
	jsize i;

	if (count > length)
		count = length;
	if (count < 0)
		count = 0;

	memset(colorMap, 0, sizeof(colorMap));
	(*env)->GetIntArrayRegion(env, colorMapData, 0, mapLength < COLOR_MAP_SIZE ? mapLength : COLOR_MAP_SIZE, colorMap);

	result = (*env)->NewIntArray(env, count);
	if (result == NULL || count == 0)
		return result;

	out = (jint *) malloc((size_t) count * sizeof(jint));
	if (out == NULL)
		return result;

	in = (*env)->GetIntArrayElements(env, pixels, NULL);
	for (i = 0; i < count; i++)
	{
		unsigned int argb = (unsigned int) in[i];
		int r = (argb >> 16) & 0xFF;
		int g = (argb >> 8) & 0xFF;
		int b = argb & 0xFF;

		if (windowing)
		{
			r = WindowLevel((float) r, colorMin, colorMax, colorGap);
			g = WindowLevel((float) g, colorMin, colorMax, colorGap);
			b = WindowLevel((float) b, colorMin, colorMax, colorGap);
		}
		out[i] = MapPixel(colorMap, r, g, b);
	}
	(*env)->ReleaseIntArrayElements(env, pixels, in, JNI_ABORT);

	(*env)->SetIntArrayRegion(env, result, 0, count, out);
	free(out);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_telrevia_core_CoreImageProcessModule_TestMethod(JNIEnv *env, jobject thiz, jstring str)
{
	static const char prefix[] = "CoreImageProcessModule: ";
	const char *text = NULL;
	char *buffer;
	jstring result;

	if (str != NULL)
		text = (*env)->GetStringUTFChars(env, str, NULL);

	buffer = (char *) malloc(sizeof(prefix) + (text != NULL ? strlen(text) : 0));
	if (buffer != NULL)
	{
		strcpy(buffer, prefix);
		if (text != NULL)
			strcat(buffer, text);
	}
	result = (*env)->NewStringUTF(env, buffer != NULL ? buffer : prefix);
	free(buffer);

	if (text != NULL)
		(*env)->ReleaseStringUTFChars(env, str, text);
	return result;
}

/* Called as (pixels, width, height, colorMapData): each ARGB pixel through the colour map. */
JNIEXPORT jintArray JNICALL Java_com_telrevia_core_CoreImageProcessModule_JpegImageProcess(JNIEnv *env, jobject thiz,
		jintArray pixels, jint width, jint height, jintArray colorMapData)
{
	return ProcessJpegPixels(env, pixels, width, height, 0, 0, 0, 0.0f, colorMapData);
}

/* Called as (pixels, width, height, colorMin, colorMax, colorGap, colorMapData): each channel
 * windowed onto 0..255, then through the colour map. */
JNIEXPORT jintArray JNICALL Java_com_telrevia_core_CoreImageProcessModule_JpegImageProcessWindowing(JNIEnv *env, jobject thiz,
		jintArray pixels, jint width, jint height, jint colorMin, jint colorMax, jfloat colorGap, jintArray colorMapData)
{
	return ProcessJpegPixels(env, pixels, width, height, 1, colorMin, colorMax, colorGap, colorMapData);
}

/* Called as (rawData, x, y, width, bitsAllocated, bitsStored, slope, intercept, pixelRepresentation):
 * the rescaled value (HU for CT) of the sample at (x, y); 0 outside the data. */
JNIEXPORT jint JNICALL Java_com_telrevia_core_CoreImageProcessModule_HUPointValue(JNIEnv *env, jobject thiz,
		jbyteArray rawData, jint x, jint y, jint width, jint bitsAllocated, jint bitsStored,
		jfloat slope, jfloat intercept, jint pixelRepresentation)
{
	int bytesPerPixel = bitsAllocated / 8;
	jsize length;
	long index;
	jbyte sampleBytes[4];

	if (rawData == NULL || bytesPerPixel <= 0 || bytesPerPixel > 4 || x < 0 || y < 0 || x >= width)
		return 0;

	length = (*env)->GetArrayLength(env, rawData);
	index = (long) y * width + x;
	if (index >= length / bytesPerPixel)
		return 0;

	(*env)->GetByteArrayRegion(env, rawData, (jsize) (index * bytesPerPixel), bytesPerPixel, sampleBytes);
	return RoundToInt(Rescale(ReadSample((const unsigned char *) sampleBytes, 0, bytesPerPixel, bitsStored, pixelRepresentation),
			slope, intercept));
}

/* Called as (rawData, rawDataLength, bitsAllocated, bitsStored, slope, intercept, pixelRepresentation):
 * returns { window width, window center } spanning the rescaled values from lowest to highest. */
JNIEXPORT jintArray JNICALL Java_com_telrevia_core_CoreImageProcessModule_CalculatorWWWithData(JNIEnv *env, jobject thiz,
		jbyteArray rawData, jint rawDataLength, jint bitsAllocated, jint bitsStored,
		jfloat slope, jfloat intercept, jint pixelRepresentation)
{
	int bytesPerPixel = bitsAllocated / 8;
	jint wwwl[2] = { 1, 0 };
	jintArray result = (*env)->NewIntArray(env, 2);
	jsize length;
	jsize count;
	jsize i;

	if (result == NULL)
		return NULL;

	if (rawData != NULL && bytesPerPixel > 0 && bytesPerPixel <= 4)
	{
		length = (*env)->GetArrayLength(env, rawData);
		if (rawDataLength >= 0 && rawDataLength < length)
			length = rawDataLength;
		count = length / bytesPerPixel;

		if (count > 0)
		{
			jbyte *data = (*env)->GetByteArrayElements(env, rawData, NULL);
			float minValue = Rescale(ReadSample((const unsigned char *) data, 0, bytesPerPixel, bitsStored, pixelRepresentation), slope, intercept);
			float maxValue = minValue;
			int low;
			int high;

			for (i = 1; i < count; i++)
			{
				float value = Rescale(ReadSample((const unsigned char *) data, i, bytesPerPixel, bitsStored, pixelRepresentation), slope, intercept);
				if (value < minValue)
					minValue = value;
				if (value > maxValue)
					maxValue = value;
			}
			(*env)->ReleaseByteArrayElements(env, rawData, data, JNI_ABORT);

			low = RoundToInt(minValue);
			high = RoundToInt(maxValue);
			/* An even width makes the caller's window (center - width / 2 to center + width / 2)
			 * start at the lowest value and reach past the highest. */
			wwwl[0] = high - low + 1;
			if (wwwl[0] % 2)
				wwwl[0]++;
			wwwl[1] = low + wwwl[0] / 2;
		}
	}

	(*env)->SetIntArrayRegion(env, result, 0, 2, wwwl);
	return result;
}

/* Called as (rawData, bitsAllocated, bitsStored, slope, intercept, pixelRepresentation, photometric,
 * colorMin, colorMax, colorGap, colorMapData): each sample rescaled, windowed onto 0..255, inverted
 * for MONOCHROME1, then through the colour map; one ARGB pixel per sample. */
JNIEXPORT jintArray JNICALL Java_com_telrevia_core_CoreImageProcessModule_RawDataProcess(JNIEnv *env, jobject thiz,
		jbyteArray rawData, jint bitsAllocated, jint bitsStored, jfloat slope, jfloat intercept,
		jint pixelRepresentation, jstring photometric, jint colorMin, jint colorMax, jfloat colorGap,
		jintArray colorMapData)
{
	jint colorMap[COLOR_MAP_SIZE];
	int bytesPerPixel = bitsAllocated / 8;
	int inverted = 0;
	jsize mapLength;
	jsize count;
	jsize i;
	jbyte *data;
	jint *out;
	jintArray result;

	if (rawData == NULL || bytesPerPixel <= 0 || bytesPerPixel > 4)
		return (*env)->NewIntArray(env, 0);

	if (photometric != NULL)
	{
		const char *text = (*env)->GetStringUTFChars(env, photometric, NULL);
		if (text != NULL)
		{
			inverted = strstr(text, "MONOCHROME1") != NULL;
			(*env)->ReleaseStringUTFChars(env, photometric, text);
		}
	}

	memset(colorMap, 0, sizeof(colorMap));
	mapLength = (*env)->GetArrayLength(env, colorMapData);
	(*env)->GetIntArrayRegion(env, colorMapData, 0, mapLength < COLOR_MAP_SIZE ? mapLength : COLOR_MAP_SIZE, colorMap);

	count = (*env)->GetArrayLength(env, rawData) / bytesPerPixel;
	result = (*env)->NewIntArray(env, count);
	if (result == NULL || count == 0)
		return result;

	out = (jint *) malloc((size_t) count * sizeof(jint));
	if (out == NULL)
		return result;

	data = (*env)->GetByteArrayElements(env, rawData, NULL);
	for (i = 0; i < count; i++)
	{
		float value = Rescale(ReadSample((const unsigned char *) data, i, bytesPerPixel, bitsStored, pixelRepresentation), slope, intercept);
		int level = WindowLevel(value, colorMin, colorMax, colorGap);

		if (inverted)
			level = COLOR_MAP_ENTRIES - 1 - level;
		out[i] = MapPixel(colorMap, level, level, level);
	}
	(*env)->ReleaseByteArrayElements(env, rawData, data, JNI_ABORT);

	(*env)->SetIntArrayRegion(env, result, 0, count, out);
	free(out);
	return result;
}
