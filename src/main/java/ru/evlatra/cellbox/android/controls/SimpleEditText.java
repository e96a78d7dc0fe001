package ru.evlatra.cellbox.android.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A EditText with the text size shared by all SimpleEditTexts, in sp; views made later take a new size.
 */
public class SimpleEditText extends EditText {

	private static float textSize = Adjustable.DEFAULT_TEXT_SIZE;

	public SimpleEditText(Context context) {
		super(context);
		setTextSize(textSize);
	}

	public SimpleEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTextSize(textSize);
	}

	public SimpleEditText(Context context, AttributeSet attrs, int defStyle) {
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
