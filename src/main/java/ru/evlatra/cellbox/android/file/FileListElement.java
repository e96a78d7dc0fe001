/*
 * Wraps one file as an entry of a file list: it draws the row view and carries the entry across
 * Parcels. Each parcel record starts with the type marker from describeContents. CREATOR reads
 * that marker first to pick the matching subclass constructor, and the constructor reads the rest.
 * Subclasses override describeContents and inflateToView but keep this record layout.
 */
package ru.evlatra.cellbox.android.file;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import ru.evlatra.cellbox.android.controls.SimpleTextView;

public class FileListElement implements Parcelable {
	private static final String TAG = FileListElement.class.getName();
	/**
	 * Source of view ids for RelativeLayout rules. It counts down from Integer.MAX_VALUE and is
	 * shared by all instances and threads.
	 */
	public static AtomicInteger idCounter = new AtomicInteger(Integer.MAX_VALUE);
	public static final Parcelable.Creator<FileListElement> CREATOR = new Parcelable.Creator<FileListElement>() {
		@Override
		public FileListElement createFromParcel(Parcel source) {
			FileListElement result = null;
			// The marker is consumed here, so the constructors that take a Parcel start reading
			// after it. An unknown marker yields null.
			switch (source.readInt()) {
				case FileUtils.FILE_LIST_ELEMENT: {
					result = new FileListElement(source);
					break;
				}
				case FileUtils.FILE_LIST_ELEMENT_CHECKED: {
					result = new FileListElementChecked(source);
					break;
				}
				case FileUtils.FILE_LIST_DIRECTORY: {
					result = new FileListDirectory(source);
					break;
				}
				case FileUtils.FILE_LIST_DIRECTORY_UPPER: {
					result = new FileListDirectoryUpper(source);
					break;
				}
				default: {
					result = null;
				}
			}
			return result;
		}

		@Override
		public FileListElement[] newArray(int size) {
			return new FileListElement[size];
		}
	};

	protected File file;

	public FileListElement(File file) {
		this.file = file;
	}

	/**
	 * Builds a row with the icon at the left, the name to its right and the formatted size at the
	 * right edge, all centered vertically.
	 */
	public View inflateToView(Context context, MimeTypes mimetypes) {
		ImageView icon = new ImageView(context);
		RelativeLayout layout = new RelativeLayout(context);
		
		SimpleTextView text = new SimpleTextView(context);
		MimeType mime = mimetypes.getMimeType(file.getName());
		Drawable iconDrawable = FileUtils.getDrawableForMimetype(context, file, mime);
		if (iconDrawable != null) {
			icon.setAdjustViewBounds(true);
			icon.setImageDrawable(iconDrawable);
			icon.setMaxHeight(text.getLineHeight() * 2);
			icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// A fresh id lets the name be placed RIGHT_OF this icon.
			icon.setId(idCounter.decrementAndGet());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			layout.addView(icon, lp);
		}
		
		text.setText(file.getName());
		// The name is shown disabled for files the app cannot read.
		if (!file.canRead()) {
			text.setEnabled(false);
		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (icon != null)
		{
			lp.addRule(RelativeLayout.RIGHT_OF, icon.getId());
		}
		else
		{
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);			
		}
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		layout.addView(text, lp);
		SimpleTextView text2 = new SimpleTextView(context);
		text2.setText(FileUtils.formatFileSize(file));
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp2.addRule(RelativeLayout.CENTER_VERTICAL);
		layout.addView(text2, lp2);
		return layout;
	}

	public File getFile() {
		return file;
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	public boolean canRead() {
		return file.canRead();
	}

	@Override
	public int describeContents() {
		return FileUtils.FILE_LIST_ELEMENT;
	}

	/**
	 * Reads what writeToParcel wrote after the type marker: a flag, then the path only when the
	 * flag is not negative. A blank path also leaves file null.
	 */
	protected FileListElement(Parcel in) {
		int isExist = in.readInt();
		if (isExist < 0) {
			file = null;
		} else {
			String path = in.readString();
			if (path != null && path.trim().length() != 0) {
				file = new File(path);
			} else {
				file = null;
			}
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The type marker goes first so CREATOR can choose the class. A null file or a blank path
		// writes -1 and no string.
		dest.writeInt(describeContents());
		if (file == null || file.getAbsolutePath().trim().length() == 0) {
			dest.writeInt(-1);
		} else {
			dest.writeInt(0);
			dest.writeString(file.getAbsolutePath());
		}

	}
}
