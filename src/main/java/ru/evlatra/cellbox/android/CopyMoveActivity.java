/*
 * Lets the user pick a destination folder for one index element and then copy or move it there.
 * onCreate restores or derives the element and the starting folder, wires the copy, move and
 * cancel buttons, and fills the destination list through updateList; tapping a folder row makes it
 * the current folder and rebuilds the list. Copy runs on a background thread behind an
 * indeterminate progress dialog, while move saves the element under the new folder id on the UI
 * thread. Both give the element a unique name in the destination first, then reload the folder
 * list held by Me.getMe() before finishing.
 */
package ru.evlatra.cellbox.android;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.SimpleButton;
import ru.evlatra.cellbox.android.controls.SimpleTextView;
import ru.evlatra.cellbox.android.storage.Folder;
import ru.evlatra.cellbox.android.storage.IndexElement;
import ru.evlatra.cellbox.android.storage.RecordIndex;
import ru.evlatra.cellbox.android.storage.UpperFolder;

public class CopyMoveActivity extends ControlActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private Folder currentFolder;
	private IndexElement fromElement;
	private IndicesListView ilv;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.copy_move);
    	if(savedInstanceState != null)
    	{
    		
    		// Saved state takes priority: the fallbacks below assign currentFolder and fromElement
    		// only when they are still null, so restored values survive recreation.
    		currentFolder = savedInstanceState.getParcelable("key.currentDirectory");
    		fromElement = savedInstanceState.getParcelable("key.indexElement");
    	}
    	Bundle extras = getIntent().getExtras();
    	int indexPosition = -1;
    	if(extras != null)
    		indexPosition = extras.getInt("extra.indexPosition", -1);
    	
		if(currentFolder == null)
			currentFolder = Me.getMe().getCurrentFolder();
    	
		if(indexPosition != -1)
		{
			if(fromElement == null)
			{
				// Resolves the position against the indices of the list view held by getMe(), so
				// the position must be valid for that list.
				fromElement = getMe().getIndicesListView().getIndices().get(indexPosition);
			}
		}
    	SimpleButton copyButton = (SimpleButton)findViewById(R.id.copy);
        SimpleButton moveButton = (SimpleButton)findViewById(R.id.move);
    	SimpleButton cancelButton = (SimpleButton)findViewById(R.id.cancel);
    	copyButton.setOnClickListener(this);
    	moveButton.setOnClickListener(this);
    	cancelButton.setOnClickListener(this);
    	ilv = (IndicesListView)findViewById(R.id.toIndicesListView);

		ilv.setDefaultAdapter();
		ilv.setOnItemClickListener(this);
		SimpleTextView toText = (SimpleTextView)findViewById(R.id.fromText);
		String itemName = fromElement.getName() + getString(R.string.fromText) + currentFolder.getPath();
		SpannableString ss = new SpannableString(itemName);
		int itemNameLen = fromElement.getName().length();
		// Two bold spans: the element name, then the folder path after the fromText string. For
		// example, with name "ab", a separator of length 6 and path "/x", bold covers 0..2 and
		// 8..10.
		ss.setSpan(new StyleSpan(Typeface.BOLD), 0, itemNameLen, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		int startIndex = (fromElement.getName() + getString(R.string.fromText)).length();
		int endIndex = itemName.length();
		ss.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		toText.setText(ss);

		updateList(this, currentFolder);
	}
	
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable("key.currentDirectory", currentFolder);
		outState.putParcelable("key.indexElement", fromElement);
	}
	
	public void onClick(View view)
	{
		switch(view.getId())
		{
		case R.id.copy:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setIndeterminate(true);
			pd.setOnKeyListener(new DummyListener());
			pd.show();
			(new Thread(new CopyWaiter(this, pd, fromElement, currentFolder))).start();
			break;
		case R.id.move:
			// If the database can't be written, a message matched to the Android version is shown
			// and the activity closes without moving anything.
			if(!Me.getMe().getStorage().isWritableDatabase())
			{
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
	    		{
	    			Toast.makeText(this, getString(R.string.cantWriteDatabaseKitKat),
	        				Toast.LENGTH_LONG).show();
	    		}
	    		else
	    		{
	    			Toast.makeText(this, getString(R.string.cantWriteDatabase),
	    					Toast.LENGTH_LONG).show();
	    		}
				finish();
				break;
			}

			// The name is made unique within currentFolder, the chosen destination; saving with
			// that folder's id is what moves the element.
			String uniqueName = getUniqueName(this, fromElement.getName(), currentFolder);
			fromElement.getNameField().setValue(this, uniqueName);
			fromElement.save(Me.getMe().getStorage(), currentFolder.getId());
			// Reloads folders so the cached list reflects the moved element.
			getMe().setFolders(getMe().getStorage().readFolders(this));
			finish();
			break;
		default:
			finish();
			break;
		}
	}
	
	/**
	 * Copies the element off the UI thread, then closes the dialog and the activity; its
	 * references are nulled afterwards so the runnable stops holding them.
	 */
	class CopyWaiter implements Runnable
	{
		ControlActivity activity;
		ProgressDialog pd;
		IndexElement fromElement;
		Folder toFolder;
		
		CopyWaiter(ControlActivity activity, ProgressDialog pd, IndexElement fromElement, Folder toFolder)
		{
			this.activity = activity;
			this.pd = pd;
			this.fromElement = fromElement;
			this.toFolder = toFolder;
		}

		@Override
		public void run()
		{
			String uniqueName = getUniqueName(activity, fromElement.getName(), currentFolder);
			fromElement.getNameField().setValue(activity, uniqueName);
			fromElement.copy(Me.getMe().getStorage(), toFolder.getId());
			Me.getMe().setFolders(Me.getMe().getStorage().readFolders(activity));
			pd.dismiss();
			activity.finish();
			activity = null;
			pd = null;
		}
	}
	
	/**
	 * Rebuilds the list for a folder: an optional upper-folder row, then each visible record, with
	 * folders shown as Folder objects so they can be navigated.
	 */
	public ArrayList<IndexElement> updateList(ControlActivity activity, Folder currentFolder)
	{
		ArrayList<IndexElement> indexElements = new ArrayList<IndexElement>();
		ilv.clear();
		
		// add the reference to the upper folder (only if not root)
		if(!currentFolder.isRoot())
			indexElements.add(new UpperFolder(currentFolder.getParentFolder()));

		// Only records that storage reports as visible in this folder are listed.
		ArrayList<RecordIndex> visibles = getMe().getStorage().getVisibleRecordIndices(currentFolder);

		for(RecordIndex r : visibles)
		{
			IndexElement element = IndexElement.createIndexElement(activity, r);
			
			boolean isFolder = false;
			// Matches each record to a known folder by id; a match adds the Folder instance,
			// otherwise the generic element is added, which may be null.
			for(Folder folder : getMe().getFolders())
			{
				if(element != null && element.getId() == folder.getId()) // folder
				{
					indexElements.add(folder);
					isFolder = true;
					break;
				}
			}
			if(isFolder == false)
				indexElements.add(element);
		}

		for(int i = 0; i < indexElements.size(); i++)
		{
			IndexElement element = indexElements.get(i);
			// The third argument marks folder rows; the list index i is the row position.
			if(element instanceof Folder)
			{
				ilv.addIndexElement(element, i, true);
			}
			else
			{
				ilv.addIndexElement(element, i, false);
			}
		}

		SimpleTextView toText = (SimpleTextView)findViewById(R.id.toText);
		// Reads the field rather than the parameter; callers pass the field, so both are the same
		// folder.
		String itemName = getString(R.string.toText) + this.currentFolder.getPath();
		SpannableString ss = new SpannableString(itemName);
		int startIndex = getString(R.string.toText).length();
		int endIndex = itemName.length();
		ss.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		toText.setText(ss);
		
		// Scrolls to the position remembered by the folder.
		ilv.setSelection(currentFolder.getCurrentPosition());

		return indexElements;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		touch();
		IndexElement element = ilv.getIndexElement(position);
		// Rows other than folders are ignored.
		if(element instanceof Folder)
		{
			currentFolder = (Folder)element;
			updateList(this, currentFolder);
		}
	}
}
