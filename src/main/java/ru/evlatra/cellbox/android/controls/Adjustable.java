/*
 * Contract for controls whose text size can be read and set.
 */
package ru.evlatra.cellbox.android.controls;

public interface Adjustable {
	
	public static final int DEFAULT_TEXT_SIZE = 14;

	public float getSize();
	public void setSize(float pixelTextSize);
}
