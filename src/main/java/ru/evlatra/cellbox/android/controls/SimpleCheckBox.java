package ru.evlatra.cellbox.android.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * The CheckBox of the app's layouts and lists.
 */
public class SimpleCheckBox extends CheckBox {

	public SimpleCheckBox(Context context) {
		super(context);
	}

	public SimpleCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
