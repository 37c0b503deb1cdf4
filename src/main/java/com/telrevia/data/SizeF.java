package com.telrevia.data;

/**
 * A width and height in floating point, such as a pixel spacing.
 */
public class SizeF {
	/**
	 * Public and mutable: holders that share one instance see each other's changes.
	 */
	public float width, height;

	public SizeF(float w, float h) {
		width = w;
		height = h;
	}
}
