package calrinor.android.client.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes the JPEG of one image/x-tile tile (shared header table followed by the tile's own bytes).
 */
public class TileDecoder
{
	private TileDecoder()
	{
	}

	/**
	 * Decodes a tile into a new bitmap, which the caller draws and then recycles.
	 *
	 * @param bytes
	 *            the complete JPEG data of the tile.
	 * @return the decoded bitmap.
	 * @throws IllegalArgumentException
	 *             if the bytes cannot be decoded.
	 */
	public static Bitmap decode(byte[] bytes)
	{
		// A null array throws NullPointerException here, at bytes.length.
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// decodeByteArray returns null instead of throwing for data it cannot decode, so this
		// check keeps callers from drawing a null bitmap.
		if (bitmap == null)
		{
			throw new IllegalArgumentException("Tile data could not be decoded");
		}
		return bitmap;
	}
}
