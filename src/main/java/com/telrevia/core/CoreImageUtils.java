/*
 * Scales an image size to fit a view, either shrinking it to fit inside or scaling it to the fit
 * factor, and returns the result as a plain width and height pair.
 */
package com.telrevia.core;

public class CoreImageUtils {
	
	public static class ImageSize {
		public int width;
		public int height;
		
		public ImageSize() {
			width = 0;
			height = 0;
		}
		
		public ImageSize(int _imagewidth, int _imageheight) {
			width = _imagewidth;
			height = _imageheight;
		}
	}
	
	/**
	 * Shrinks only oversized images by the smaller ratio and keeps the aspect; e.g. a 200x150
	 * image in a 100x100 view scales by 0.5 to 100x75, and 100 is already a multiple of 4.
	 */
	public static ImageSize getAspectFitScale(float vw, float vh, float iw, float ih) {
		
		int w, h;
		
		if(iw > vw || ih > vh)
		{
			float scale = Math.min( vh / ih, vw / iw );
			w = (int) (iw * scale);
			h = (int) (ih * scale);
		}
		
		else
		{
			w = (int)iw;
			h = (int)ih;			
		}
		
		// round the width up to a multiple of 4
		if(w % 4 != 0)
			w = w - (w%4) + 4;
		
		return new ImageSize(w, h);
	}
	
	/**
	 * Uses the same smaller ratio but also enlarges and skips width rounding; e.g. a 50x25 image
	 * in a 100x100 view scales by 2 to 100x50.
	 */
	public static ImageSize getAspectFillScale(float vw, float vh, float iw, float ih) {
		
		int w, h;
		
		float scale = Math.min( vh / ih, vw / iw );
		w = (int) (iw * scale);
		h = (int) (ih * scale);
		
		return new ImageSize(w, h);
	}
}
