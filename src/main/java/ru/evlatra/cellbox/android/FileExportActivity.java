/*
 * Lets the user pick a directory and type a file name for an export, then returns both to the
 * caller on the launching intent. The currentDirectory field holds the browsing state. It is
 * restored from saved state and moved by root buttons, extra-root buttons and list clicks, and
 * each move is followed by updateList, which rebuilds the list and title. The options menu opens a
 * create-folder dialog, and onDismiss reads the requested name from the control bundle and makes
 * that folder inside currentDirectory. OK validates the name, may borrow an extension from the
 * incoming file name, and finishes with RESULT_OK; Cancel finishes with RESULT_CANCELED.
 */
package ru.evlatra.cellbox.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;

import java.io.File;
import java.util.ArrayList;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;
import ru.evlatra.cellbox.android.controls.SimpleButton;
import ru.evlatra.cellbox.android.controls.SimpleEditText;
import ru.evlatra.cellbox.android.file.FileListDirectory;
import ru.evlatra.cellbox.android.file.FileListDirectoryUpper;
import ru.evlatra.cellbox.android.file.FileListElement;
import ru.evlatra.cellbox.android.file.FileUtils;

public class FileExportActivity extends ControlActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Menu item id that onCreateOptionsMenu adds and onOptionsItemSelected switches on.
	 */
	public final static int MenuCreateFolder = 2;
	
	public final static int MenuAbout = 3;

    private FilesListView flv;

    /**
     * Directory currently listed. It is also the directory that OK returns and the one where new
     * folders are created.
     */
    private FileListDirectory currentDirectory;
    
    private SimpleEditText editText;
    
    private SimpleButton okButton;
    
    private SimpleButton cancelButton;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_export);
        
        
        flv = (FilesListView) findViewById(R.id.filesListView);
        flv.setOnCreateContextMenuListener (this);
        flv.setOnItemClickListener (this);

        // key.alive is written true only together with a non-null directory, so it guards the
        // key.currentDirectory read. Without saved state, the memory card root is tried first and
        // then the phone root.
        if ( savedInstanceState != null ){
            boolean b = savedInstanceState.getBoolean("key.alive");
            if ( b ) {
            	currentDirectory = (FileListDirectory) savedInstanceState.getParcelable("key.currentDirectory");
            }
        }
        if (currentDirectory == null) {
            currentDirectory = FileListDirectory.getMemoryCardRoot();
        }
        if ( currentDirectory == null ) {
        	currentDirectory = FileListDirectory.getPhoneRoot();
        }
        ImageButton rootPhoneButton = (ImageButton) findViewById(R.id.rootPhone);
        rootPhoneButton.setOnClickListener(this);
        ImageButton rootHomeButton = (ImageButton) findViewById(R.id.appHome);
        rootHomeButton.setOnClickListener(this);
        ImageButton memoryCardRootButton = (ImageButton) findViewById(R.id.rootMemoryCard);
        memoryCardRootButton.setOnClickListener(this);
        // Disabled whenever getMemoryCardRoot returns null at creation.
        if ( FileListDirectory.getMemoryCardRoot() == null ) {
        	memoryCardRootButton.setEnabled(false);
        }
        FileListDirectory [] extraRoots = FileListDirectory.getExtraRoots();
        if ( extraRoots != null ) {
        	// Each extra root gets an ImageButton built at runtime, with the directory as its tag.
        	// The last branch of onClick reads that tag for any view id it does not otherwise
        	// match.
        	for ( int i = 0; i < extraRoots.length; i++ ) {
        		ViewGroup vg = (ViewGroup) findViewById(R.id.rootButtons);
        		ImageButton ib = new ImageButton(this);
        		ib.setImageResource (R.drawable.harddrive);
        		vg.addView(ib);
        		ib.setTag(extraRoots[i]);
        		ib.setOnClickListener(this);
        	}
        }
        okButton = (SimpleButton) findViewById(R.id.ok);
        okButton.setOnClickListener(this);
        cancelButton = (SimpleButton) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        editText = (SimpleEditText) this.findViewById(R.id.selectedFile);
    }
    
    @Override
    public void onStart ()
    {
        super.onStart();
        
        // Runs on every start: the adapter is reset, the name field is reloaded from
        // extra.filename, and the list is rebuilt from currentDirectory.
        flv.setDefaultAdapter();
        
        Bundle b = getIntent().getExtras();
        if ( b != null ) {
            editText.setText(b.getString("extra.filename"));
        }
        
        updateList(currentDirectory);
        flv.refreshDrawableState();
    }
    
    @Override
    public void onDestroy ()
    {
        super.onDestroy ();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the directory as a Parcelable, together with the key.alive flag that onCreate
        // checks before reading it.
        if ( currentDirectory != null ) {
        	outState.putBoolean("key.alive", true);
        	outState.putParcelable("key.currentDirectory", currentDirectory);
        } else {
        	outState.putBoolean("key.alive", false);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add (0, FileExportActivity.MenuCreateFolder, 0, R.string.newFolder).setIcon(R.drawable.add_folder);
        return true;
    }
    
    
    
    @Override
    public boolean onOptionsItemSelected (MenuItem mi){
        super.onOptionsItemSelected(mi);
        switch ( mi.getItemId() ){
            case FileExportActivity.MenuCreateFolder:
            	// The layout id also serves as the dialog id that onCreateDialog switches on.
            	showDialog(R.layout.create_folder_dialog);
            	break;
        }
        return true;
    }
    

    
    @Override
    protected Dialog onCreateDialog (int id) {
    	// The superclass gets the first chance at every id. Past that, only the create-folder id
    	// yields a CreateFolderDialog, and any other id yields null.
    	Dialog retval = super.onCreateDialog(id);
    	if ( retval == null ) {
	        switch (id) {
	        case R.layout.create_folder_dialog:
	        	retval = new CreateFolderDialog (this, null);
	        	break;
            default:
            	retval = null;
	        }
    	}
        return retval;
    }
    
    @Override
    protected void onPrepareDialog (int id, Dialog dlg) {
    	super.onPrepareDialog(id, dlg);
    	// Each ControlDialog is refreshed with this activity's control bundle every time it is
    	// prepared.
    	if ( dlg instanceof ControlDialog ) {
    		((ControlDialog) dlg).doOnPrepare(this, getControlBundle());
    	}
    }
    
    public boolean onPrepareOptionsMenu (Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }
    
    /**
     * Acts only when the control bundle holds key.folder. If currentDirectory is not writable, or
     * mkdir fails, a MessageBox shows the name; on success the list is rebuilt so the new folder
     * appears. The new path is the directory's URI plus a slash and the folder name, turned back
     * into a File.
     */
    public void onDismiss (DialogInterface di) {
    	Bundle b = getControlBundle();
    	if ( b != null && b.getString ("key.folder") != null ) {
    		String folderName = b.getString("key.folder");
    	    if ( !currentDirectory.getFile().canWrite() ) {
                @SuppressWarnings("unused")
				MessageBox mb = new MessageBox (this, getString (R.string.cantCreateFolderHere));
    	    } else {
    	    	File newFile = FileUtils.getFile(Uri.parse (FileUtils.getUri(currentDirectory.getFile()).toString() + "/" + folderName));
    	    	if ( !newFile.mkdir() ) {
                    @SuppressWarnings("unused")
    				MessageBox mb = new MessageBox (this, getString (R.string.errorCreatingFolder) + folderName);
    	    	} else {
    	    		updateList (currentDirectory);
    	    	}
    	    }
    	}
    }
    
    /**
     * Lists the given directory but takes the title from currentDirectory, so callers set
     * currentDirectory first and pass that same object. Each row is clickable only if its element
     * canRead. Row indexes follow the elements order, which getElement relies on.
     */
    public ArrayList<FileListElement> updateList (FileListDirectory directory){
        ArrayList<FileListElement> elements = directory.list (null);
        String title = currentDirectory.getFile().getAbsolutePath();
        setTitle (title);
        flv.clear();
        for ( int i = 0; i < elements.size(); i++ ) {
            flv.addFileElement(elements.get(i), i, elements.get(i).canRead());
        }
        return elements;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	FileListElement file = flv.getElement(position);
        // The upward entry is tested before the general directory case and moves to its parent. A
        // directory is entered, and a plain file only copies its name into the edit field.
        if ( file instanceof FileListDirectoryUpper ) {
        	currentDirectory = ((FileListDirectory) file).getParent();
        	updateList(currentDirectory);
        	flv.refreshDrawableState();
        } else if ( file instanceof FileListDirectory ) {
        	currentDirectory = (FileListDirectory) file;
        	updateList(currentDirectory);
        	flv.refreshDrawableState();
        } else {
        	editText.setText(file.getFile().getName());
        }
    }
    
    public void onClick(View v) {
    	
    	if ( v.getId() == R.id.rootPhone ) {
    		currentDirectory = FileListDirectory.getPhoneRoot();
    		updateList(currentDirectory);
    		flv.refreshDrawableState();
    	} else if ( v.getId() == R.id.appHome ) {
    		currentDirectory = FileListDirectory.getAppHome();
    		updateList(currentDirectory);
    		flv.refreshDrawableState();
    	} else if ( v.getId() == R.id.rootMemoryCard) {
    		currentDirectory = FileListDirectory.getMemoryCardRoot();
    		updateList(currentDirectory);
    		flv.refreshDrawableState();
    	} else if ( v.getId() == R.id.ok ) {
    		// Results travel on the launching intent itself, and that same intent is handed back
    		// to setResult.
    		Intent returnIntent = this.getIntent();
    		Bundle extras = returnIntent.getExtras();
    		String newFileName = editText.getText().toString().trim();
    		if ( !FileUtils.isValidFileName (newFileName) ) {
    			@SuppressWarnings("unused")
				MessageBox mb = new MessageBox (this, getString (R.string.invalidFileName) + newFileName);
    			editText.selectAll();
    		} else {
	    		// When the typed name has no extension, the extension of the incoming
	    		// extra.filename is appended to the typed text. For example, typing report when
	    		// the caller passed a .csv name gives report plus getExtension of that name.
	    		String ext = FileUtils.getExtension (newFileName);
	    		if ( ext.length() == 0 ) {
	    			ext = FileUtils.getExtension (extras.getString("extra.filename"));
	    			newFileName = editText.getText().toString() + ext;
	    		}
	    		// The caller receives the directory under extra.selectedFile and the name
	    		// separately under extra.filename.
	    		returnIntent.putExtra ("extra.selectedFile", currentDirectory);
	    		returnIntent.putExtra ("extra.filename", newFileName);
	    		this.setResult(RESULT_OK, this.getIntent());
	    		this.finish();
    		}
    	} else if ( v.getId() == R.id.cancel ) {
    		// Cancel clears extra.selectedFile, so the caller gets no directory back.
    		this.getIntent().putExtra("extra.selectedFile", (Parcelable) null);
    		this.setResult(RESULT_CANCELED, this.getIntent());
    		this.finish();
    	} else {
    		// Any other clicked view is treated as an extra-root button that carries its
    		// FileListDirectory as a tag.
    		currentDirectory = (FileListDirectory) v.getTag();
    		updateList (currentDirectory);
    		flv.refreshDrawableState();
    	}
    }

}
