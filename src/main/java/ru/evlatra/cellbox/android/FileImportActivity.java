/*
 * Lets the user browse directories and pick one file, which is returned to the caller on the
 * launching intent. currentDirectory is restored from saved state, or falls back to the memory
 * card root and then the phone root. Root buttons, extra-root buttons and list clicks change it,
 * and each change is followed by updateList. Clicking a non-directory entry ends the activity at
 * once with RESULT_OK and the element under extra.selectedFile, with no confirm step.
 */
package ru.evlatra.cellbox.android;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;

import java.util.ArrayList;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.file.FileListDirectory;
import ru.evlatra.cellbox.android.file.FileListDirectoryUpper;
import ru.evlatra.cellbox.android.file.FileListElement;

public class FileImportActivity extends ControlActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private FilesListView flv;

    private FileListDirectory currentDirectory;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_import);
        
        
        flv = (FilesListView) findViewById(R.id.filesListView);
        flv.setOnCreateContextMenuListener (this);
        flv.setOnItemClickListener (this);

        // key.alive guards the Parcelable read; it is true only when a non-null directory was
        // saved.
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
        // The memory card button is disabled whenever getMemoryCardRoot returns null at creation.
        if ( FileListDirectory.getMemoryCardRoot() == null ) {
        	memoryCardRootButton.setEnabled(false);
        }
        FileListDirectory[] extraRoots = FileListDirectory.getExtraRoots();
        if ( extraRoots != null ) {
        	// Each extra root becomes a runtime ImageButton, tagged with its directory, for
        	// onClick to read back.
        	for ( int i = 0; i < extraRoots.length; i++ ) {
        		ViewGroup vg = (ViewGroup) findViewById(R.id.rootButtons);
        		ImageButton ib = new ImageButton(this);
        		ib.setImageResource (R.drawable.harddrive);
        		vg.addView(ib);
        		ib.setTag(extraRoots[i]);
        		ib.setOnClickListener(this);
        	}
        }
    }
    
    @Override
    public void onStart ()
    {
        super.onStart();
        
        // Runs on every start and rebuilds the adapter and the list from currentDirectory.
        flv.setDefaultAdapter();
        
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
        if ( currentDirectory != null ) {
        	outState.putBoolean("key.alive", true);
        	outState.putParcelable("key.currentDirectory", currentDirectory);
        } else {
        	outState.putBoolean("key.alive", false);
        }
    }
    
    /**
     * Lists the given directory but takes the title from currentDirectory, so callers assign
     * currentDirectory before passing it. Row indexes follow the elements order, and each row is
     * clickable only if its element canRead.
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
    	Log.v (TAG, "File import click!");
    	FileListElement file = flv.getElement(position);
        // The upward entry is tested first and moves to the parent. A directory is entered, and
        // anything else is returned as the selection.
        if ( file instanceof FileListDirectoryUpper ) {
        	currentDirectory = ((FileListDirectory) file).getParent();
        	updateList(currentDirectory);
        	flv.refreshDrawableState();
        } else if ( file instanceof FileListDirectory ) {
        	currentDirectory = (FileListDirectory) file;
        	updateList(currentDirectory);
        	flv.refreshDrawableState();
        } else {
    		// The element itself is stored on the intent, so its type has to be accepted as an
    		// Intent extra.
    		this.getIntent().putExtra("extra.selectedFile", file);
    		this.setResult(RESULT_OK, this.getIntent());
    		this.finish();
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
    	} else if ( v.getId() != R.id.ok && v.getId() != R.id.cancel ) {
    		// extra root buttons carry their directory as tag
    		currentDirectory = (FileListDirectory) v.getTag();
    		updateList (currentDirectory);
    		flv.refreshDrawableState();
    	}
    }

}
