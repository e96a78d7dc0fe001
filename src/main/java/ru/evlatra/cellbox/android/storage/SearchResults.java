/*
 * Shows the hits of a search as a folder that exists only in memory. It is built from a
 * SearchClause and a list of found elements, takes the searched folder as its parent, and fills
 * the shared indices list when opened. Nothing is stored: isDirty() is false, save() returns null,
 * delete() reports success without touching storage, and inflateToXML() writes nothing. The Parcel
 * form is the Folder part, then the clause, the hit count and each hit; the Parcel constructor
 * reads them back in that order.
 */
package ru.evlatra.cellbox.android.storage;

import android.content.Context;
import android.os.Parcel;
import android.view.Gravity;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import ru.evlatra.cellbox.android.Constants;
import ru.evlatra.cellbox.android.IndicesListView;
import ru.evlatra.cellbox.android.Me;
import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.SimpleTextView;

public class SearchResults extends Folder
{
	private static final String TAG = SearchResults.class.getName();
	private static final IndexIcon commonIndexIcon = new IndexIcon(R.drawable.search);
	private SearchClause searchClause;
	ArrayList<IndexElement> found;

	public SearchResults(ControlActivity activity, SearchClause searchClause, ArrayList<IndexElement> found)
	{
		// The description joins the search label, the clause text and the hit count, e.g. with 3
		// hits the number 3 sits between the searchHitsBegin and searchHitsEnd strings.
		super(activity.getString(R.string.searchResults), activity.getString(R.string.searchResults)
		    + searchClause.toString() + activity.getString(R.string.searchHitsBegin) + found.size() + activity.getString(R.string.searchHitsEnd), searchClause
		    .getFolder().getId(), -1);
		// The id comes from the clock rather than from the database, since these results never get
		// a row.
		id = System.currentTimeMillis();
		this.searchClause = searchClause;
		indexIcon = commonIndexIcon;
		this.found = found;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);

		searchClause.writeToParcel(dest, flags);
		dest.writeInt(found.size());
		for(IndexElement indexElement : found)
		{
			indexElement.writeToParcel(dest, flags);
		}
	}

	@Override
	public int describeContents()
	{
		return Constants.SEARCH_RESULTS;
	}

	protected SearchResults(Parcel in)
	{
		super(in);
		searchClause = SearchClause.CREATOR.createFromParcel(in);
		int size = in.readInt();
		found = new ArrayList<IndexElement>(size);
		for(int i = 0; i < size; i++)
		{
			found.add(IndexElement.CREATOR.createFromParcel(in));
		}
	}

	public SearchClause getSearchClause()
	{
		return searchClause;
	}

	@Override
	public boolean isDirty()
	{
		return false;
	}

	@Override
	public RecordIndex save(Storage storage, long folderId)
	{
		return null;
	}

	@Override
	public long getType()
	{
		return RecordIndex.RECORD_TYPE_SEARCH_RESULTS;
	}

	@Override
	public Writer inflateToXML(Writer writer) throws IOException
	{
		return writer;
	}

	@Override
	public ViewGroup inflateToView(ControlActivity activity, ViewGroup parent, boolean edit)
	{
		nameField.setEdit(edit);
		nameField.inflateToView(activity, parent);
		return parent;
	}

	@Override
	public ViewGroup inflateNameToView(Context context)
	{
		ViewGroup viewGroup = new LinearLayout(context);

		SimpleTextView nameView = new SimpleTextView(context);
		// Falls back to the shared search icon when no icon is set.
		if(indexIcon == null)
		{
			indexIcon = commonIndexIcon;
		}
		ImageView iconView = new ImageView(context);
		iconView.setAdjustViewBounds(true);
		iconView.setImageBitmap(indexIcon.getBitmap());
		// Limits the icon's height to two lines of the name text.
		iconView.setMaxHeight(nameView.getLineHeight() * 2);
		iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		viewGroup.addView(iconView);
		nameView.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		nameView.setText(nameField.getValue().toString());
		viewGroup.addView(nameView);
		return viewGroup;
	}

	@Override
	public void deflateFromView(ControlActivity activity)
	{
		nameField.deflateFromView(activity);
	}

	@Override
	public void open(ControlActivity activity, ViewGroup parent)
	{
		IndicesListView indicesList = Me.getMe().getIndicesListView();
		indicesList.clear();
		// Row 0 is an entry leading back to the searched folder, so the hits take rows 1 to n.
		indicesList.addIndexElement(new UpperFolder(searchClause.getFolder()), 0, true);
		for(int i = 0; i < found.size(); i++)
		{
			indicesList.addIndexElement(found.get(i), i + 1, true);
		}
		Me.getMe().setCurrentFolder(this);
	}

	/**
	 * Unlike open(), lists only the hits, still starting at row 1, with no row back to the
	 * searched folder and no change of current folder.
	 */
	public void show(ControlActivity activity)
	{
		IndicesListView indicesList = Me.getMe().getIndicesListView();
		indicesList.clear();
		for(int i = 0; i < found.size(); i++)
		{
			indicesList.addIndexElement(found.get(i), i + 1, true);
		}
	}

	@Override
	public boolean delete(Storage storage)
	{
		return true;
	}

	@Override
	public void doCreateContextMenu(Menu menu)
	{
		menu.setQwertyMode(true);

		menu.add(Menu.NONE, MenuOpen, Menu.NONE, R.string.open).setAlphabeticShortcut('o');
		menu.add(Menu.NONE, MenuDelete, Menu.NONE, R.string.delete).setAlphabeticShortcut('d');
	}
}
