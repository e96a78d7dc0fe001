/*
 * Represents the "go up" entry in a folder listing. It copies the key, name, parent id and id of a
 * wrapped Folder, shows a back icon beside "..", and passes open on to the wrapped folder.
 * Parceling writes the base fields and then the wrapped folder, and the Parcel constructor reads
 * them back in that same order, so the two must change together.
 */
package ru.evlatra.cellbox.android.storage;

import android.content.Context;
import android.os.Parcel;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.evlatra.cellbox.android.Constants;
import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.SimpleTextView;

public class UpperFolder extends Folder
{
	private static final IndexIcon commonIndexIcon = new IndexIcon(R.drawable.back);

	private Folder folder;

	public UpperFolder(Folder folder)
	{
		super(folder.getKey(), folder.getName(), folder.getParentId(), folder.getId());
		this.folder = folder;
		this.indexIcon = commonIndexIcon;
	}

	protected UpperFolder(Parcel in)
	{
		super(in);
		// The wrapped folder is rebuilt through the shared IndexElement creator from the bytes
		// writeToParcel wrote after the base fields.
		folder = (Folder) IndexElement.CREATOR.createFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		super.writeToParcel(out, flags);
		folder.writeToParcel(out, flags);
	}

	@Override
	public int describeContents()
	{
		return Constants.UPPER_FOLDER;
	}

	@Override
	public void open(ControlActivity activity, ViewGroup parent)
    {
		if (folder != null)
		{
			folder.open(activity, parent);
		}
    }

	@Override
	public ViewGroup inflateNameToView(Context context)
	{
		ViewGroup name = new LinearLayout(context);
		SimpleTextView tv = new SimpleTextView(context);

		// The Parcel constructor sets no icon, so the shared back icon is restored here when none
		// is present.
		if (indexIcon == null)
		{
			indexIcon = commonIndexIcon;
		}

		ImageView iv = new ImageView(context);

        iv.setAdjustViewBounds(true);
        iv.setImageBitmap(indexIcon.getBitmap());
        // Caps the icon at two text lines high.
        iv.setMaxHeight(tv.getLineHeight() * 2);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        name.addView(iv);
        tv.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        tv.setText("..");
        name.addView(tv);
		return name;
	}

	@Override
	public void doCreateContextMenu(Menu menu)
	{
		// Qwerty mode makes the 'o' alphabetic shortcut below take effect.
		menu.setQwertyMode(true);

		MenuItem open = menu.add(0, MenuOpen, 0, R.string.open);
        open.setAlphabeticShortcut('o');
	}
}
