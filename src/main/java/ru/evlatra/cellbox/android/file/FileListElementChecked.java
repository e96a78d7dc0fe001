/*
 * A file list entry drawn with a checkbox. Its row matches FileListElement's, with the box added
 * just left of the size. Its own type marker in describeContents makes CREATOR rebuild this class
 * from a Parcel, and the inherited constructor reads the body.
 */
package ru.evlatra.cellbox.android.file;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;

import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.controls.SimpleCheckBox;
import ru.evlatra.cellbox.android.controls.SimpleTextView;

public class FileListElementChecked extends FileListElement {
	private static final String TAG = FileListElementChecked.class.getName();

	public FileListElementChecked(File file) {
		super(file);
	}

	protected FileListElementChecked(Parcel in) {
		super(in);
	}

	@Override
	public int describeContents() {
		return FileUtils.FILE_LIST_ELEMENT_CHECKED;
	}

	/**
	 * Ids come from the shared counter, so the icon and the size label each get a new one that the
	 * name and box rules can refer to.
	 */
	@Override
	public View inflateToView(Context context, MimeTypes mimetypes) {
		ImageView icon = new ImageView(context);
		RelativeLayout layout = new RelativeLayout(context);

		SimpleTextView text = new SimpleTextView(context);
		// The MIME type is looked up by file name alone. A directory still gets the folder icon,
		// because getDrawableForMimetype checks for directories first.
		MimeType mime = mimetypes.getMimeType(file.getName());
		Drawable iconDrawable = FileUtils.getDrawableForMimetype(context, file, mime);
		if (iconDrawable != null) {
			icon.setAdjustViewBounds(true);
			icon.setImageDrawable(iconDrawable);
			icon.setMaxHeight(text.getLineHeight() * 2);
			icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			icon.setId(idCounter.decrementAndGet());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			layout.addView(icon, lp);
		}

		text.setText(file.getName());
		if (!file.canRead()) {
			text.setEnabled(false);
		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (icon != null) {
			lp.addRule(RelativeLayout.RIGHT_OF, icon.getId());
		} else {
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

		// No listener is attached here, so any handling of the box is left to whoever uses the
		// returned layout.
		SimpleCheckBox box = new SimpleCheckBox(context);
		box.setButtonDrawable(R.drawable.custom_checkbox_selector);
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The box stands left of the size, so it does not hide it.
		text2.setId(idCounter.decrementAndGet());
		lp3.addRule(RelativeLayout.LEFT_OF, text2.getId());
		lp3.addRule(RelativeLayout.CENTER_VERTICAL);
		// Keeping the box unfocusable leaves focus with the row rather than the box.
		box.setFocusable(false);
		layout.addView(box, lp3);

		return layout;
	}
}
