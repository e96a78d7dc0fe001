package ru.evlatra.cellbox.android.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button with the text size shared by all SimpleButtons, in sp; views made later take a new size.
 */
public class SimpleButton extends Button {

	private static float textSize = Adjustable.DEFAULT_TEXT_SIZE;

	public SimpleButton(Context context) {
		super(context);
		setTextSize(textSize);
	}

	public SimpleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTextSize(textSize);
	}

	public SimpleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTextSize(textSize);
	}

	public static void setGlobalSize(float size) {
		textSize = size;
	}

	public static float getGlobalSize() {
		return textSize;
	}

}
