package ru.evlatra.cellbox.android.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The Spinner of the app's layouts and lists.
 */
public class SimpleSpinner extends Spinner {

	public SimpleSpinner(Context context) {
		super(context);
	}

	public SimpleSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
