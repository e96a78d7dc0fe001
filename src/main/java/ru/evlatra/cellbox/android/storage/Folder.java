/*
 * Models one folder in the tree of folders shown in the index list, stored as a folder-type
 * RecordIndex in Storage. Parent links are ids, resolved lazily against the shared folder list
 * from Me.getMe().getFolders() and cached in parentFolder. open() rebuilds the shared indices list
 * view for this folder and makes it the current folder, while save() writes the record and adopts
 * the id that Storage assigns. The static root folder is built when the class loads, and the
 * constructor calls Me.getMe(), so Me must be available by then.
 */
package ru.evlatra.cellbox.android.storage;

import android.content.Context;
import android.os.Parcel;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import ru.evlatra.cellbox.android.Constants;
import ru.evlatra.cellbox.android.Me;
import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.SimpleTextView;

/**
 * This class implements work with folder.<br>
 * Folder could includes fields and/or another folders and has some structure for storing data.
 */
public class Folder extends IndexElement{
    /**
     * List position selected when the folder is opened; it is parcelled so it survives a Parcel
     * round trip.
     */
    private int currentPosition;
	
	/**
	 * Parent folder.
	 */
	protected Folder parentFolder;
	
    /**
     * Tag for logging.
     */
    private static final String TAG = Folder.class.getName();
    
    /**
     * Id of the root folder; isRoot() does not check it and tests parentId == -1 instead.
     */
    public static final long ROOT_FOLDER = 0;

    /**
     * Root folder object.
     */
    private static final Folder rootFolder = new Folder("//", "//", -1L, ROOT_FOLDER);

    /**
     * Image with folder.
     */
    private static final IndexIcon commonIndexIcon = new IndexIcon(R.drawable.folder);

    /**
     * Id of parent folder.
     */
    protected long parentId;
    
    /**
     * The name field takes the folder hint, and its value is set with a null activity, so this
     * constructor needs no activity.
     */
    public Folder(String key, String name, long parentId, long id) {
    	super(key);
        nameField = new FieldName(key, name, Me.getMe().getString(R.string.folderHint));
        nameField.setValue(null, name);
        this.parentId = parentId;
        this.parent = null;
        this.id = id;
        
        indexIcon = commonIndexIcon;
    }
    
    /**
     * Reads parentId and then currentPosition, after the superclass data; writeToParcel must keep
     * this same order.
     */
    protected Folder(Parcel myParcel) {
        super(myParcel);
        parentId = myParcel.readLong();
        currentPosition = myParcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	super.writeToParcel(dest, flags);
    	dest.writeLong(parentId);
    	dest.writeInt(currentPosition);
    }

    @Override
    public int describeContents() {
        return Constants.FOLDER;
    }

    /**
     * Returns root folder object. 
     * 
     * @return root folder object.
     */
    public static Folder getRootFolder() {
        return rootFolder;
    }
    
    public String toString() {
        return "Folder="+nameField.getName()+", id="+getId()+", parent id="+parentId;
    }
    
    /**
     * Finds the folder with this id in the shared folder list; an unknown id gives false rather
     * than an error.
     */
    public boolean isSuperParentFolder(long folderId) {
    	Folder folder = null;
    	for(Folder folderNew : Me.getMe().getFolders()) {
    		if (folderNew.getId() == folderId) {
    			folder = folderNew;
    			break;
    		}
    	}
    	return folder == null ? false : isSuperParentFolder(folder);

    }
    
    /**
     * Returns true if this folder is the root, is the given folder, or is its direct parent;
     * reaching the root gives false, and otherwise the walk climbs one level. Example: this has id
     * 5, and folder 9 has parent 7, whose parent is 5; the call on 7 matches parentId 5 and
     * returns true.
     */
    private boolean isSuperParentFolder(Folder folder) {
    	boolean retValue = true;
    	if (isRoot()) {
    		retValue = true;
    	} else if (folder.isRoot()) {
    		retValue = false;
    	} else if (folder.getId() == getId()) {
    		retValue = true;
    	} else if (folder.getParentId() == getId()) {
    		retValue = true;
    	} else {
    		retValue = isSuperParentFolder(folder.getParentFolder());
    	}
    	
    	return retValue;
    }

    
    public boolean isDirty() {
    	return nameField.isDirty();
    }

	/**
	 * Folders never match a search; the result is always 0.
	 */
	public int search(SearchClause searchClause) {
		return 0;
	}
    
    /**
     * parentId is updated first, and the cached parent is dropped so it is looked up again. id is
     * then replaced by the saved record's id, so a new folder gets its id here.
     */
    public RecordIndex save(Storage storage, long parent) {
    	parentId = parent;
    	parentFolder = null;
    	
		RecordIndex recordIndex = new RecordIndex(storage, id, RecordIndex.RECORD_TYPE_FOLDER, parent, getBuffer());
		recordIndex.save();
		id = recordIndex.getId();

		return recordIndex;
    }
    
    public long getType() {
    	return 0L;
    }
 
    /**
     * Indicates if folder is root folder.
     * @return true if folder is root.
     */
    public boolean isRoot() {
    	// Only parentId decides whether a folder is the root; the id plays no part.
    	return parentId == -1L;
    }
    
    /**
     * Returns folder's parent id.  
     * 
     * @return folder's parent id.
     */
    public long getParentId() {
    	return parentId;
    }
    
    /**
     * Returns folder key.
     * 
     * @return folder key.
     */
    public String getKey() {
    	return nameField.getKey();
    }

    /**
     * Method converts share field to XML representation and appends it to Writer. 
     * 
     * @param writer reference to Writer to that share field should added.
     * 
     * @return reference to Writer object.
     */
    public Writer inflateToXML(Writer writer) throws IOException {
    	// Converting folder to XML representation.
    	writer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    	writer.append("<folder");
    	writer.append(" key=\"").append(ParseUtils.escapeAttribute(getKey())).append('"');
    	// Name
    	writer.append(" name=\"").append(ParseUtils.escapeAttribute(nameField.getValue().toString())).append('"');
    	writer.append("/>\n");
    	writer.append('\n');
    	
    	return writer;
    }
    
    
    /**
     * Relabels the name field with the folderNameIs string and sets its edit mode before inflating
     * it.
     */
    public View inflateToView(ControlActivity controlActivity, ViewGroup group, boolean elementEditable) {
    	nameField.setName(controlActivity.getString(R.string.folderNameIs));
    	nameField.setEdit(elementEditable);
    	return nameField.inflateToView(controlActivity, group);
    }
    
    public ViewGroup inflateNameToView(Context context) {
    	LinearLayout linearLayout = new LinearLayout(context);
		SimpleTextView simpleTextView = new SimpleTextView(context);

		if (indexIcon == null) {
			indexIcon = commonIndexIcon;
		}
		ImageView imageView = new ImageView(context);
		imageView.setAdjustViewBounds(true);
		imageView.setImageBitmap(indexIcon.getBitmap());
		// Limits the icon to the height of two text lines; CENTER_INSIDE scales it down without
		// cropping.
		imageView.setMaxHeight(simpleTextView.getLineHeight() * 2);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		linearLayout.addView(imageView);

		simpleTextView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
		simpleTextView.setText(nameField.getValue().toString());

		linearLayout.addView(simpleTextView);
    	
		return linearLayout;
    }
    
    public void deflateFromView(ControlActivity controlActivity) {
    	nameField.deflateFromView(controlActivity);
    }

	public void open(ControlActivity controlActivity, ViewGroup viewGroup) {
		ArrayList<IndexElement> indexElements = new ArrayList<IndexElement>();
		// Clears the shared list first, so the entries of the previously opened folder do not
		// remain.
		Me.getMe().getIndicesListView().clear();
		// The up entry is added only for a non-root folder whose parent can be resolved.
		if (!isRoot()) {
			Folder f = getParentFolder();
			if (f != null) {
				indexElements.add(new UpperFolder(f));
			}
		}

		for (RecordIndex recordIndex : Me.getMe().getStorage().getVisibleRecordIndices(this)) {
			IndexElement indexElement = IndexElement.createIndexElement(controlActivity, recordIndex);
			if (indexElement != null) {
				boolean isFolder = false;
				// An element whose id matches a known folder is replaced by that shared Folder
				// instance, so its cached parent and currentPosition are reused.
				for (Folder f : Me.getMe().getFolders()) {
					if (indexElement.getId() == f.getId()) {
						indexElements.add(f);
						isFolder = true;
						break;
					}
				}
				if (!isFolder) {
					indexElements.add(indexElement);
				}
			}
		}
		// i is declared outside the loop so that search results continue from where the elements
		// stop. Example: with 3 elements, the matching search results go to positions 3 and 4.
		int i = 0;
		for (; i < indexElements.size(); i++) {
			IndexElement indexElement = indexElements.get(i);
			Me.getMe().getIndicesListView().addIndexElement(indexElement, i, true);
		}

		for (SearchResults sr : Me.getMe().getSearchResults()) {
			if (sr.getSearchClause().getFolder().getId() == getId()) {
				Me.getMe().getIndicesListView().addIndexElement(sr, i, true);
				i++;
			}
		}
		
		// The noData placeholder depends only on indexElements, so it is added even when search
		// results were listed.
		if (indexElements.size() == 0) {
			IndexElement indexElement = new IndexElement(controlActivity.getString(R.string.noData));
			Me.getMe().getIndicesListView().addIndexElement(indexElement, -1, false);
		}

		Me.getMe().getIndicesListView().setSelection(getCurrentPosition());
		Me.getMe().getIndicesListView().sort(Me.getMe().getSortOrder());
		
		Me.getMe().getIndicesListView().getAdapter().notifyDataSetChanged();
		// The folder becomes current only after the list has been filled, sorted and refreshed.
		Me.getMe().setCurrentFolder(this);
	}

	public void rename(ControlActivity controlActivity, ViewGroup options) {
		getNameField().setEdit(true);
		getNameField().inflateToView(controlActivity, options);
	}

	/**
	 * The record is removed through Storage, and the method reports true in every case.
	 */
	public boolean delete(Storage storage) {
		storage.deleteRecordIndex(this);

		return true;
	}

	/**
	 * Returns path for the folder
	 * @return folder's path
	 */
	public String getPath() {
		// Builds the path by prepending "/name" while climbing toward the root. Example: root,
		// then A, then B gives "/A/B/" for B, and the root alone gives "/".
		StringBuilder path = new StringBuilder();

		Folder currentFolder = this;
		while (currentFolder!=null && !currentFolder.isRoot()) {
			path.insert(0,currentFolder.getName());
			path.insert(0,"/");
			currentFolder = currentFolder.getParentFolder();
		}
		path.append("/");
		
		return path.toString();
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}

	/**
	 * Searches the shared folder list once by parentId and caches the match; save() clears the
	 * cache. If no folder matches, null is returned and the search is repeated on the next call.
	 */
	public Folder getParentFolder() {
		if (parentFolder == null) {
			for(Folder folderNew : Me.getMe().getFolders()) {
				if (folderNew.getId() == parentId) {
					parentFolder = folderNew;
					break;
				}
			}
		}
		return parentFolder;
	}

	public void setParentFolder(Folder parentFolder) {
		this.parentFolder = parentFolder;
	}
	
	/**
	 * Links each non-root folder to the first folder in the same list whose id equals its
	 * parentId; a folder whose parent id has no match keeps its old link.
	 */
	public static void setParents(ArrayList<Folder> folders) {
		for (Folder f : folders) {
			if (f.isRoot()) {
				continue;
			}
			long currentParentId=f.getParentId();
			for (Folder folder : folders) {
				if (folder.getId() == currentParentId) {
					f.setParentFolder(folder);
					break;
				}					
			}
		}		
	}
}
