/*
 * Stands for the ".." entry that FileListDirectory.list puts first in a non-root listing, and it
 * holds the listed directory together with that directory's parent. It draws as a back icon beside
 * the text "..". It parcels with its own type marker, so CREATOR rebuilds this class.
 */
package ru.evlatra.cellbox.android.file;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.controls.SimpleTextView;

public class FileListDirectoryUpper extends FileListDirectory {

	public FileListDirectoryUpper(File file, FileListDirectory parent) {
		super(file, parent);
	}

	/**
	 * The icon is capped at two text lines high, and it is left out when the drawable lookup
	 * returns null.
	 */
	@Override
	public View inflateToView(Context context, MimeTypes mimetypes) {
		LinearLayout layout = new LinearLayout(context);

		SimpleTextView text = new SimpleTextView(context);
		Drawable icon = context.getResources().getDrawable(R.drawable.back);
		ImageView imageView;
		if (icon != null) {
			imageView = new ImageView(context);
			imageView.setAdjustViewBounds(true);
			imageView.setImageDrawable(icon);
			imageView.setMaxHeight(text.getLineHeight() * 2);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			layout.addView(imageView);
		}

		text.setGravity(Gravity.BOTTOM | Gravity.LEFT);
		text.setText("..");
		layout.addView(text);

		return layout;
	}

	protected FileListDirectoryUpper(Parcel in) {
		super(in);
	}

	@Override
	public int describeContents() {
		return FileUtils.FILE_LIST_DIRECTORY_UPPER;
	}
}
