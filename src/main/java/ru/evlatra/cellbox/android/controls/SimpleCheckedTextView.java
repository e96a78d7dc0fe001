package ru.evlatra.cellbox.android.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

/**
 * A CheckedTextView with the text size shared by all SimpleCheckedTextViews, in sp; views made later take a new size.
 */
public class SimpleCheckedTextView extends CheckedTextView {

	private static float textSize = Adjustable.DEFAULT_TEXT_SIZE;

	public SimpleCheckedTextView(Context context) {
		super(context);
		setTextSize(textSize);
	}

	public SimpleCheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTextSize(textSize);
	}

	public SimpleCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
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
