/*
 * Loads one of 26 color lookup tables from raw resources into colorMapData, chosen by the
 * ColorMap_Type constants. The constructor forces an initial gray load. setColorType then reloads
 * only when the type changes: it maps the constant to a resource name and reads that resource byte
 * by byte. colorMapData is public and is replaced on each load.
 */
package com.telrevia.core;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class CoreColorMap
{

	/**
	 * Each type code is a case in setColorType's switch and selects one raw table.
	 */
	public static final int ColorMap_Type_Gray = 0;
	public static final int ColorMap_Type_GrayscaleInverted = 1;
	public static final int ColorMap_Type_BlueYellow = 2;
	public static final int ColorMap_Type_LightBlue1 = 3;
	public static final int ColorMap_Type_LightBlue2 = 4;
	public static final int ColorMap_Type_Sepia1 = 5;
	public static final int ColorMap_Type_Sepia2 = 6;
	public static final int ColorMap_Type_WineRed = 7;
	public static final int ColorMap_Type_Yellow = 8;
	public static final int ColorMap_Type_Apricot = 9;
	public static final int ColorMap_Type_Carnation = 10;
	public static final int ColorMap_Type_Ether = 11;
	public static final int ColorMap_Type_GrayscaleBanded = 12;
	public static final int ColorMap_Type_HotMetal = 13;
	public static final int ColorMap_Type_LavaWaves = 14;
	public static final int ColorMap_Type_Malachite = 15;
	public static final int ColorMap_Type_PurpleHaze = 16;
	public static final int ColorMap_Type_Rainbow = 17;
	public static final int ColorMap_Type_RainbowBanded = 18;
	public static final int ColorMap_Type_RainbowInverted = 19;
	public static final int ColorMap_Type_Saturn = 20;
	public static final int ColorMap_Type_Seismic = 21;
	public static final int ColorMap_Type_Space = 22;
	public static final int ColorMap_Type_Supernova = 23;
	public static final int ColorMap_Type_Skin1 = 24;
	public static final int ColorMap_Type_Skin2 = 25;

	/**
	 * One past the last type; valid types run from 0 to 25.
	 */
	public static final int ColorMap_Type_MAX = 26;

	private Context context;

	/**
	 * A new array is made on every load, so a reference a caller already holds keeps the old
	 * table.
	 */
	public int[] colorMapData;

	public int colorType;

	public CoreColorMap(Context _context)
	{
		this.context = _context;

		// Starting at -1, which matches no type, stops setColorType's same-type check from
		// skipping the first gray load.
		this.colorType = -1;
		this.setColorType(CoreColorMap.ColorMap_Type_Gray);
	}

	public int getColorType()
	{
		return this.colorType;
	}

	public void setColorType(int _colorType)
	{
		// Setting the current type again does nothing, so a table is read once per change.
		if (this.colorType == _colorType)
		{
			return;
		}

		// Stored before loading, so an out-of-range value is kept even though the default branch
		// loads gray, and a failed read still leaves the new type recorded.
		this.colorType = _colorType;

		int identifier = 0;

		switch (this.colorType)
		{
			case CoreColorMap.ColorMap_Type_Gray:
				// getIdentifier takes the "raw/" prefixed name and returns 0 when no such resource
				// exists; openRawResource then throws Resources.NotFoundException.
				identifier = context.getResources().getIdentifier("raw/gray", "raw", context.getPackageName());
				break;
			case CoreColorMap.ColorMap_Type_GrayscaleInverted:
				identifier = context.getResources().getIdentifier("raw/grayscale_inverted", "raw", context.getPackageName());
				break;
			case CoreColorMap.ColorMap_Type_BlueYellow:
				identifier = context.getResources().getIdentifier("raw/blue_yellow", "raw", context.getPackageName());
				break;
			case CoreColorMap.ColorMap_Type_LightBlue1:
				identifier = context.getResources().getIdentifier("raw/light_blue_1", "raw", context.getPackageName());
				break;
			case CoreColorMap.ColorMap_Type_LightBlue2:
				identifier = context.getResources().getIdentifier("raw/light_bule_2", "raw", context.getPackageName());
				break;
			case CoreColorMap.ColorMap_Type_Sepia1:
				identifier = context.getResources().getIdentifier("raw/sepia_1", "raw", context.getPackageName());
				break;
			case CoreColorMap.ColorMap_Type_Sepia2:
				identifier = context.getResources().getIdentifier("raw/sepia_2", "raw", context.getPackageName());
				break;
			case CoreColorMap.ColorMap_Type_WineRed:
				identifier = context.getResources().getIdentifier("raw/wine_red", "raw", context.getPackageName());
				break;
			case CoreColorMap.ColorMap_Type_Yellow:
				identifier = context.getResources().getIdentifier("raw/yellow", "raw", context.getPackageName());
				break;
			case CoreColorMap.ColorMap_Type_Apricot:
				identifier = context.getResources().getIdentifier("raw/apricot", "raw", context.getPackageName());
				break;
			case CoreColorMap.ColorMap_Type_Carnation:
				identifier = context.getResources().getIdentifier("raw/carnation", "raw", context.getPackageName());
				break;
			case CoreColorMap.ColorMap_Type_Ether:
				identifier = context.getResources().getIdentifier("raw/ether", "raw", context.getPackageName());
				break;
			case CoreColorMap.ColorMap_Type_GrayscaleBanded:
				identifier = context.getResources().getIdentifier("raw/grayscale_banded", "raw", context.getPackageName());
				break;
			case CoreColorMap.ColorMap_Type_HotMetal:
				identifier = context.getResources().getIdentifier("raw/hot_metal", "raw", context.getPackageName());
				break;
			case CoreColorMap.ColorMap_Type_LavaWaves:
				identifier = context.getResources().getIdentifier("raw/lava_waves", "raw", context.getPackageName());
				break;
			case CoreColorMap.ColorMap_Type_Malachite:
				identifier = context.getResources().getIdentifier("raw/malachite", "raw", context.getPackageName());
				break;
			case CoreColorMap.ColorMap_Type_PurpleHaze:
				identifier = context.getResources().getIdentifier("raw/purple_haze", "raw", context.getPackageName());
				break;
			case CoreColorMap.ColorMap_Type_Rainbow:
				identifier = context.getResources().getIdentifier("raw/rainbow", "raw", context.getPackageName());
				break;
			case CoreColorMap.ColorMap_Type_RainbowBanded:
				identifier = context.getResources().getIdentifier("raw/rainbow_banded", "raw", context.getPackageName());
				break;
			case CoreColorMap.ColorMap_Type_RainbowInverted:
				identifier = context.getResources().getIdentifier("raw/rainbow_inverted", "raw", context.getPackageName());
				break;
			case CoreColorMap.ColorMap_Type_Saturn:
				identifier = context.getResources().getIdentifier("raw/saturn", "raw", context.getPackageName());
				break;
			case CoreColorMap.ColorMap_Type_Seismic:
				identifier = context.getResources().getIdentifier("raw/seismic", "raw", context.getPackageName());
				break;
			case CoreColorMap.ColorMap_Type_Space:
				identifier = context.getResources().getIdentifier("raw/space", "raw", context.getPackageName());
				break;
			case CoreColorMap.ColorMap_Type_Supernova:
				identifier = context.getResources().getIdentifier("raw/supernova", "raw", context.getPackageName());
				break;
			case CoreColorMap.ColorMap_Type_Skin1:
				identifier = context.getResources().getIdentifier("raw/skin_1", "raw", context.getPackageName());
				break;
			case CoreColorMap.ColorMap_Type_Skin2:
				identifier = context.getResources().getIdentifier("raw/skin_2", "raw", context.getPackageName());
				break;
			// Any value outside 0 to 25 loads the gray table.
			default:
				identifier = context.getResources().getIdentifier("raw/gray", "raw", context.getPackageName());
				break;
		}

		InputStream in = context.getResources().openRawResource(identifier);

		if (in != null)
		{
			try
			{
				// Each byte of the resource becomes one entry, from 0 to 255, in file order;
				// entries past the resource's length stay 0.
				this.colorMapData = new int[1024];

				int data = 0;
				int i = 0;

				while ((data = in.read()) != -1)
				{
					colorMapData[i] = data;
					i++;
				}

				in.close();

			}
			catch (IOException e)
			{
				// On a read error the stack trace is printed and colorMapData keeps whatever was
				// read so far.
				e.printStackTrace();
			}
		}
	}

}
