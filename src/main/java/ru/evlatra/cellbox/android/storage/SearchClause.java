/*
 * Holds a text search's parameters (the text, the folder to search in and a case-sensitivity flag)
 * and carries them across a Parcel. Writing and reading use the same order: a leading int, the
 * text, a one-element boolean array, then the folder.
 */
package ru.evlatra.cellbox.android.storage;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchClause implements Parcelable
{
	private String searchText = null;
	private boolean caseSensitive = false;
	private Folder folder = null;

	public SearchClause(String searchText, Folder folder, boolean caseSensitive)
	{
		this.searchText = searchText;
		// A null text becomes an empty string, so toString() always has a string to lowercase.
		if(this.searchText == null)
		{
			this.searchText = "";
		}
		this.folder = folder;
		this.caseSensitive = caseSensitive;
	}

	@Override
	public String toString()
	{
		// Case-insensitive clauses give lowercased text, e.g. "Foo" becomes "foo".
		return caseSensitive ? searchText : searchText.toLowerCase();
	}

	public Folder getFolder()
	{
		return folder;
	}

	public boolean isCaseSensitive()
	{
		return caseSensitive;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(describeContents());

		dest.writeString(searchText);
		dest.writeBooleanArray(new boolean[]
		    { caseSensitive });
		// The folder is written by its own writeToParcel, so a clause can only be parceled when it
		// has a folder.
		folder.writeToParcel(dest, flags);
	}

	public static final Parcelable.Creator<SearchClause> CREATOR = new Parcelable.Creator<SearchClause>()
	    {
		    public SearchClause createFromParcel(Parcel in)
		    {
			    // the constructor reads the leading type value itself
			    return new SearchClause(in);
		    }

		    public SearchClause[] newArray(int size)
		    {
			    return new SearchClause[size];
		    }
	    };

	protected SearchClause(Parcel in)
	{
		in.readInt(); // type

		searchText = in.readString();

		boolean[] arr = new boolean[1];
		in.readBooleanArray(arr);
		caseSensitive = arr[0];

		// The folder is rebuilt through the shared IndexElement creator and cast back to Folder.
		folder = (Folder)IndexElement.CREATOR.createFromParcel(in);
	}
}
