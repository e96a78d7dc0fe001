/*
 * Contract for parcelable views bound to a storage Field and tagged by a description string id.
 */
package ru.evlatra.cellbox.android.controls;

import android.os.Parcelable;

import java.io.Serializable;

import ru.evlatra.cellbox.android.storage.Field;

public interface ControlField extends Serializable, Parcelable{
	public Field getField();
	public int getDescription();
}
