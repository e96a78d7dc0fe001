/*
 * The main screen of the lite app: it lists the index elements (folders, records and search
 * results) of the current folder and sends menu commands, picker results and dialog outcomes to
 * the right action. Shared state lives in the Me object reached through getMe() or Me.getMe():
 * storage, cipher, folders, current folder, sort order and the list view. Dialogs report back
 * through the control bundle inherited from ControlActivity. onDismiss reads its keys in a fixed
 * order, and the first match decides the next step. Deleting an element runs on a worker thread
 * behind a progress dialog, and that dialog's dismissal comes back through onDismiss to refresh
 * the list.
 */
package ru.evlatra.cellbox.android.lite;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import ru.evlatra.cellbox.android.AboutDialog;
import ru.evlatra.cellbox.android.ChangePasswordDialog;
import ru.evlatra.cellbox.android.CheckImportPasswordDialog;
import ru.evlatra.cellbox.android.ConfirmDeleteDialog;
import ru.evlatra.cellbox.android.ConfirmExitDialog;
import ru.evlatra.cellbox.android.ConfirmOverwriteDialog;
import ru.evlatra.cellbox.android.ConfirmRestoreDialog;
import ru.evlatra.cellbox.android.Constants;
import ru.evlatra.cellbox.android.DataActivity;
import ru.evlatra.cellbox.android.DummyListener;
import ru.evlatra.cellbox.android.Eula;
import ru.evlatra.cellbox.android.ExportCSVDialog;
import ru.evlatra.cellbox.android.FileExportActivity;
import ru.evlatra.cellbox.android.FileImportActivity;
import ru.evlatra.cellbox.android.IndicesListView;
import ru.evlatra.cellbox.android.Me;
import ru.evlatra.cellbox.android.MessageBox;
import ru.evlatra.cellbox.android.OptionsDialog;
import ru.evlatra.cellbox.android.RenameIndexElementDialog;
import ru.evlatra.cellbox.android.SearchDialog;
import ru.evlatra.cellbox.android.SelectTemplateDialog;
import ru.evlatra.cellbox.android.SettingsActivity;
import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;
import ru.evlatra.cellbox.android.file.FileListElement;
import ru.evlatra.cellbox.android.storage.Folder;
import ru.evlatra.cellbox.android.storage.IndexElement;
import ru.evlatra.cellbox.android.storage.SearchClause;
import ru.evlatra.cellbox.android.storage.SearchResults;
import ru.evlatra.cellbox.android.storage.Storage;
import ru.evlatra.cellbox.android.storage.j2me.Importer;

/**
 * The activity is the item-click listener of the index list and the receiver of EULA accept or
 * refuse callbacks.
 */
public final class Cellbox extends ControlActivity implements AdapterView.OnItemClickListener, Eula.OnEulaAction {

    /**
     * Option menu ids are offset from Menu.FIRST. onCreateOptionsMenu, onPrepareOptionsMenu and
     * onOptionsItemSelected all look items up by these ids, so each must stay distinct.
     */
    public static final int MenuAddData = Menu.FIRST+1;
    public static final int MenuSort = Menu.FIRST+2;
    public static final int MenuSearch = Menu.FIRST+3;
    public static final int MenuOptions = Menu.FIRST+4;
    public static final int MenuAbout = Menu.FIRST+5;
    public static final int MenuExit = Menu.FIRST+6;
    
    /**
     * Holds the list position captured when the context menu was built, or -1 when the menu did
     * not come from the adapter. onContextItemSelected, the delete confirmation in onDismiss and
     * DeleteIndexWaiter all read it later, so it must still refer to the same row when they run.
     */
    private int selectedPosition = -1;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cellbox);
        
        // The list view is stored in Me so that code outside this activity can reach it. This
        // activity registers itself as its context-menu and item-click listener.
        final IndicesListView listView = (IndicesListView)findViewById(R.id.dataIndicesListView);
        listView.setDefaultAdapter();
        
        getMe().setIndicesListView(listView);
        getMe().getIndicesListView().setOnCreateContextMenuListener(this);
        getMe().getIndicesListView().setOnItemClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The title shows the app name and the database path, trimmed in the middle (rule 0) to
        // fit the display width.
        setTitle(shrinkString(getString(R.string.cellboxLite)+": "+getDatabasePath("cellbox.db"),0));

        // Folders are loaded and a folder opened only when a cipher is present. Folders are read
        // once and then kept in Me; each time they are read, the saved folder is restored.
        if(getMe().getEncipher()!=null) {

            if(getMe().getFolders()==null) {
                getMe().setFolders(getMe().getStorage().readFolders(this));
                // Folders are read at start: restore the current one from shared preferences
                // (getCurrentFolder never answers null).
                getMe().restoreDefaultFolder(this);
            }

            // Opening the current folder fills the list with that folder's elements. This runs on
            // every start, not only after the first read of the folders.
            getMe().getCurrentFolder().open(this, null);
		
        }
    }

    @Override
    public void onResume() {
    	super.onResume();
    	// A single backslash is shown as the header while Me has no current folder. Otherwise the
    	// header shows the folder's path, trimmed at the start.
    	if(Me.getMe().getCurrentFolder()==null) {
    		setHeader("\\");
    	} else
    		setHeader(getMe().getCurrentFolder().getPath());
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        MenuItem menuItem;
        
        menuItem = menu.add(Menu.NONE, MenuAddData, Menu.NONE, R.string.addData);
        menuItem.setIcon(R.drawable.add_data);
        
        // The sort item's label names the order the next tap switches to. At 0 it offers
        // ascending, at a positive value descending, and at a negative value unsorted.
        int sortOrder = Me.getMe().getSortOrder();
        
        if(sortOrder==0) {
            menu.add(Menu.NONE, MenuSort, Menu.NONE, R.string.sortAscending).setIcon(R.drawable.ascending);
        } else {
            if(sortOrder>0) {
                menu.add(Menu.NONE, MenuSort, Menu.NONE, R.string.sortDescending).setIcon(R.drawable.descending);
            } else {
                menu.add(Menu.NONE, MenuSort, Menu.NONE, R.string.sortUnsorted).setIcon(R.drawable.unsorted);
            }
        }
        
        menuItem = menu.add(Menu.NONE, MenuSearch, Menu.NONE, R.string.search);
        menuItem.setIcon(R.drawable.search);
        menuItem = menu.add(Menu.NONE, MenuOptions, Menu.NONE, R.string.options);
        menuItem.setIcon(R.drawable.options);
        menuItem = menu.add(Menu.NONE, MenuAbout, Menu.NONE, R.string.about);
        menuItem.setIcon(R.drawable.cellbox);
        menuItem = menu.add(Menu.NONE, MenuExit, Menu.NONE, R.string.exit);
        menuItem.setIcon(R.drawable.exit);

        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        // The result stays false only when the sort item cannot be found. Returning false tells
        // Android not to show the menu.
        boolean result = false;
        super.onPrepareOptionsMenu(menu);
        
        // Search and Add Data are disabled while the current folder is a SearchResults view, and
        // enabled again for any other folder.
        if(!(Me.getMe().getCurrentFolder() instanceof SearchResults)) {
            MenuItem menuItem;
        	
        	menuItem = menu.findItem(MenuSearch);
            
        	if(menuItem!=null)
        		menuItem.setEnabled(true);

        	menuItem = menu.findItem(MenuAddData);
            
        	if(menuItem!=null)
        		menuItem.setEnabled(true);
        } else {
        
        	MenuItem menuItem;
        	
        	menuItem = menu.findItem(MenuSearch);
            
        	if(menuItem!=null)
        		menuItem.setEnabled(false);

        	menuItem = menu.findItem(MenuAddData);
            
        	if(menuItem!=null)
        		menuItem.setEnabled(false);
        }
        
        // The sort label is refreshed here as well, because onCreateOptionsMenu runs only once
        // while the sort order can change between menu openings.
        MenuItem item = menu.findItem(MenuSort);
        
        if(item != null) {
            int sortOrder = Me.getMe().getSortOrder();
            
            if(sortOrder==0) {
                item.setTitle(R.string.sortAscending);
                item.setIcon(R.drawable.ascending);
            } else {
                if(sortOrder>0) {
                    item.setTitle(R.string.sortDescending);
                    item.setIcon(R.drawable.descending);
                } else {
                    item.setTitle(R.string.sortUnsorted);
                    item.setIcon(R.drawable.unsorted);
                }
            }
            result = true;
        }

        
        return result;
    }
    
    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	super.onOptionsItemSelected(item);
    	
        int sortOrder;
        
        switch (item.getItemId()) {

        case MenuAddData:
        	
        	// When the storage reports more than 50 indices (51 or more), the lite dialog with
        	// feature type 1 replaces template selection.
        	if(Me.getMe().getStorage().countIndices()>50) {
	        	Bundle bundle = new Bundle();
	            
	            bundle.putInt("key.liteFeatureType", 1);
	        	showControlDialog(R.layout.lite_dialog,bundle);
	        	
        	} else {
        	
            showControlDialog(R.layout.select_template_dialog,null);
            
        	}
            
            return true;

        case MenuSort:
            sortOrder = Me.getMe().getSortOrder();
            
            // The sort order cycles 0 → 1 → -1 → 0. For example, a value of 1 becomes -1, and -1
            // becomes 0.
            if(sortOrder==0) sortOrder=1;
            else {
                if(sortOrder>0) sortOrder=-1;
                else sortOrder=0;
            }
            
            Me.getMe().setSortOrder(sortOrder);

            // The current folder is reopened so the list is rebuilt in the new order, and then the
            // header is refreshed.
            Me.getMe().getCurrentFolder().open(this,null);
            
            setHeader(Me.getMe().getCurrentFolder().getPath());
            
            return true;
        
        case MenuSearch:
            Bundle bundle = new Bundle();
            // The search dialog is given the current folder's id under key.folder.
            bundle.putLong("key.folder", Me.getMe().getCurrentFolder().getId());
            showControlDialog(R.layout.search_dialog,bundle);
            return true;
        
        case MenuOptions:
            startActivity(new Intent(this,SettingsActivity.class));
            return true;
            
        case MenuAbout:
            showDialog(R.layout.about_dialog);
            return true;
            
        case MenuExit:
            showControlDialog(R.layout.confirm_exit_dialog,null);
            return true;

        default:
            break;
        
        }
        
        // Unknown item ids also return true, so every selection counts as handled here.
        return true;

    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        
        // Only menus raised from an adapter row carry a position. The element at that row fills
        // the menu with its own items.
        if(menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            selectedPosition = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
            
            getMe().getIndicesListView().getIndexElement(selectedPosition).doCreateContextMenu(menu);
        } else {
            selectedPosition = -1;
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(selectedPosition==-1) {
            return super.onContextItemSelected(item);
        } else {
            // The element under the saved position handles its own context items, given this
            // activity and the position.
            return getMe().getIndicesListView().getIndexElement(selectedPosition).
                        doContextItemSelected(this, item, selectedPosition);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        
        // The super class gets the first chance to build the dialog. Only ids it leaves as null
        // are built here, keyed by layout resource id. Dialogs that take getControlBundle() read
        // it at creation time, and an unknown id yields null.
        Dialog result = super.onCreateDialog(id);
        
        if(result==null) {
        
        switch(id) {
        
        case R.layout.lite_dialog:
            result = new LiteDialog(this, getControlBundle());
            break;
        
        case R.layout.about_dialog:
            result = new AboutDialog(this);
            break;
        
        case R.layout.options_dialog:
            result = new OptionsDialog(this,null);
            break;

        case R.layout.select_template_dialog:
            result = new SelectTemplateDialog(this);
            break;
            
        case R.layout.search_dialog:
            result = new SearchDialog(this,getControlBundle());
            break;
       
        case R.layout.rename_index_element_dialog:
            result = new RenameIndexElementDialog(this, getControlBundle());
            break;
        
        case R.layout.confirm_delete_dialog:
            result = new ConfirmDeleteDialog(this,null);
            break;
            
        case R.layout.confirm_overwrite_dialog:
            result = new ConfirmOverwriteDialog(this,getControlBundle());
            break;
        
        case R.layout.export_csv_dialog:
            result = new ExportCSVDialog(this,getControlBundle());
            break;
        
        case R.layout.confirm_restore_dialog:
            result = new ConfirmRestoreDialog(this, getControlBundle());
            break;
            
        case R.layout.confirm_exit_dialog:
            result = new ConfirmExitDialog(this,null);
            break;
            
        case R.layout.check_import_password_dialog:
            result = new CheckImportPasswordDialog(this,getControlBundle());
            break;
        
        case R.layout.change_password_dialog:
            result = new ChangePasswordDialog(this,getControlBundle());
            break;
        
        default:
            result = null;
        }
        
        }
        
        return result;
        
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        
    	super.onPrepareDialog(id,dialog);
        
        // Android reuses a dialog once created, so ControlDialog instances are refreshed with the
        // current control bundle each time they are shown.
        if(dialog instanceof ControlDialog) {
            ((ControlDialog) dialog).doOnPrepare(this,getControlBundle());
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        // A result for R.id.copy comes from the export picker. The target file is built from the
        // chosen folder plus "/" plus the chosen filename.
        if(requestCode == R.id.copy) {
            if(resultCode == RESULT_OK) {
                FileListElement selectedFile = data.getParcelableExtra("extra.selectedFile");
                String filename = data.getStringExtra("extra.filename");
                
                File f = new File(selectedFile.getFile()+"/"+filename);

                // Copying onto the app's own cellbox.db is dropped silently. This return also
                // skips the super.onActivityResult call at the end.
                if(f==null || f.getAbsolutePath()==null || f.getAbsolutePath().compareTo(Me.getMe().getDatabasePath("cellbox.db").getAbsolutePath())==0) return;

                // An existing target first asks for confirmation, carrying its path in key.saveTo.
                // The key.confirmOverwrite branch in onDismiss then performs the copy.
                if(f.exists()) {
                    Bundle bundle = new Bundle();
                    
                    bundle.putString("key.saveTo",f.getAbsolutePath());
                    
                	showControlDialog(R.layout.confirm_overwrite_dialog,bundle);
                } else {
                    Me.getMe().getStorage().copy(this,f);
                }
            }
        } else {
            if(requestCode == R.id.open) {
                if(resultCode == RESULT_OK) {
                    FileListElement selectedFile = data.getParcelableExtra("extra.selectedFile");
                    
                    // The picked file is opened as the database only when checkForeignDatabase
                    // accepts it. Otherwise a message names the rejected file.
                    if(Storage.checkForeignDatabase(selectedFile.getFile())==false) {
                        
                        new MessageBox(this, getString(R.string.sorryFile)+selectedFile.getFile().getName()+getString(R.string.isNotCellboxBackup));
                    } else {
                        Me.getMe().getStorage().open(this,selectedFile.getFile());
                    }
                }
            }
        }

        // This chain is separate from the one above, so every request code is tested again here. A
        // code handled above reaches the importJ2ME test, which does not match it.
        if(requestCode == R.id.exportCSV) {
            if(resultCode == RESULT_OK) {
                
            	// Each key of the returned extras is written to the log.
            	for (String key : data.getExtras().keySet()) {
            		Log.i(TAG,"Bundle key="+key);
            	}
            	
                FileListElement selectedFile = data.getParcelableExtra("extra.selectedFile");
                String filename = data.getStringExtra("extra.filename");
                
                File f = new File(selectedFile.getFile()+"/"+filename);

                // The same guard against writing onto cellbox.db applies to CSV export. The
                // accepted path goes to the export dialog under key.saveTo.
                if(f==null || f.getAbsolutePath()==null || f.getAbsolutePath().compareTo(Me.getMe().getDatabasePath("cellbox.db").getAbsolutePath())==0) return;

                Bundle bundle = new Bundle();
                
                bundle.putString("key.saveTo",f.getAbsolutePath());
                
                showControlDialog(R.layout.export_csv_dialog,bundle);
            }
        } else {
            if(requestCode == R.id.importJ2ME) {
                if(resultCode == RESULT_OK) {
                    FileListElement selectedFile = data.getParcelableExtra("extra.selectedFile");
                    
                    // A file that passes the J2ME format check leads to the import password dialog
                    // with its path in key.importFileName. The key.importJ2MEPassword branch in
                    // onDismiss then runs the import.
                    if(Importer.checkFormat(selectedFile.getFile())==false) {
                        
                        new MessageBox(this, getString(R.string.sorryFile)+selectedFile.getFile().getName()+getString(R.string.isNotCellboxJ2MEBackup));
                    } else {
                        
                        Bundle bundle = new Bundle();
                        bundle.putString("key.importFileName",selectedFile.getFile().getPath());                        	
                        showControlDialog(R.layout.check_import_password_dialog,bundle);
                    }
                }
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    /* Handle "back" and "search" keys */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {

        touch();
        
        if( (keyCode == KeyEvent.KEYCODE_BACK) ) {
            // A folder id of 0 makes Back ask to exit. Otherwise Back moves to the parent folder
            // when there is one. The key is consumed in both cases, so Back in a folder with no
            // parent does nothing.
            if(Me.getMe().getCurrentFolder().getId()==0) {
                showControlDialog(R.layout.confirm_exit_dialog,null);
            } else {
                if(Me.getMe().getCurrentFolder().getParentFolder()!=null) {
                    Folder f = Me.getMe().getCurrentFolder().getParentFolder();

                    Me.getMe().setCurrentFolder(f);
                
                    Me.getMe().getCurrentFolder().open(this, null);

                    setHeader(Me.getMe().getCurrentFolder().getPath());
                }
            }
            
            return true;
            
        } else {
            // The hardware Search key opens the same dialog as the Search menu item, scoped to the
            // current folder's id.
            if( (keyCode == KeyEvent.KEYCODE_SEARCH) ) {
                Bundle bundle = new Bundle();
                bundle.putLong("key.folder", Me.getMe().getCurrentFolder().getId());
                showControlDialog(R.layout.search_dialog,bundle);
                
                return true;
            }
            
        }

        return super.onKeyDown(keyCode, msg);
    }    

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        
        touch();
        
        Intent intent = null;
        	
            // Only the list position is passed to DataActivity, together with ACTION_OPEN.
            intent = new Intent(this, DataActivity.class);
            intent.putExtra("extra.indexPosition", position);
            intent.setAction(Constants.ACTION_OPEN);
            startActivity(intent);
    }
    
    /**
     * Called from the worker thread in DeleteIndexWaiter. The method is synchronized, so two
     * deletions cannot run at once. It returns false for a folder that still has visible records;
     * otherwise it returns what element.delete reports, or true for search results.
     */
    public synchronized boolean deleteIndex(int position) {
        
        boolean result = true;

        IndexElement element = getMe().getIndicesListView().getIndexElement(position);
        
        // search results are only dropped from the in-memory list
        if(element.getType()==2) {
            Me.getMe().removeSearchResults(element.getId());
            return true;
        }
        
        // only empty folders may be deleted
        if(element.getType()==0) {
            Folder folder = (Folder) element;
            if(getMe().getStorage().getVisibleRecordIndices(folder).size()>0) {
                return false;
            }
        }

        // The element deletes itself through the storage, for every type except search results.
        result = element.delete(getMe().getStorage());

        // the folders are read again once the folder is gone
        if(element.getType()==0) {
            getMe().setFolders(getMe().getStorage().readFolders(this));
        }
        
        return result;
    }

    /**
     * This is an inner, non-static class, so run() reads the activity's selectedPosition at the
     * moment it runs, not when the waiter is created.
     */
    class DeleteIndexWaiter implements Runnable {

        private Cellbox activity;
        private ProgressDialog progressDialog;
        
        DeleteIndexWaiter(Cellbox activity, ProgressDialog progressDialog) {
            this.activity = activity;
            this.progressDialog = progressDialog;
        }
        
        @Override
        public void run() {

            // The boolean result of deleteIndex is not checked. The list is refreshed in onDismiss
            // whatever the outcome.
            activity.deleteIndex(selectedPosition);
            
            {
                Bundle bundle = new Bundle();
                
                bundle.putBoolean("key.deleteProgressFinished", true);
                
                // The finished flag is set before dismiss(), so the onDismiss call triggered by
                // the progress dialog finds it in the control bundle.
                activity.setControlBundle(bundle);
            }

            progressDialog.dismiss();
            
            // References are cleared after one run, so each waiter is used once.
            activity = null;
            progressDialog = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

        super.onDismiss(dialogInterface);

        // Dialogs report their outcome through the control bundle. A null bundle means there is
        // nothing left to act on.
        Bundle bundle = getControlBundle();

        if(bundle==null) return;

        // The worker has finished deleting. The current folder is reopened, the header refreshed
        // and the bundle cleared.
        if(bundle.getBoolean("key.deleteProgressFinished")) {

            getMe().getCurrentFolder().open(this,null);

            setHeader(Me.getMe().getCurrentFolder().getPath());
            
            setControlBundle(null);
        
        } else {
            
            // A missing int key reads as 0 from a Bundle. That matches neither button id, so each
            // switch falls through to the next check.
            switch(bundle.getInt("key.confirmExit")) {
            case R.id.confirmYes:
                getMe().forceExit();
                setControlBundle(null);
                return;
            
            case R.id.confirmNo:
                setControlBundle(null);
                return;
            
            default:
                // do nothing
            }
            
            switch(bundle.getInt("key.confirmDelete")) {
            case R.id.confirmYes:
                
                // The non-empty-folder check is repeated here, so the user gets a message instead
                // of starting the progress dialog. The folders are re-read before deleting.
                IndexElement element = getMe().getIndicesListView().getIndexElement(selectedPosition);
                
                if(element.getType()==0) {
                    Folder folder = (Folder) element;
                    if(getMe().getStorage().getVisibleRecordIndices(folder).size()>0) {
                        new MessageBox(this, getString(R.string.cantDeleteFolder));
                        return;
                    }

                    getMe().setFolders(getMe().getStorage().readFolders(this));
                }
                
                // An indeterminate progress dialog stays up while the worker deletes. The dismiss
                // listener is this activity, so the worker's dismiss() comes back here with
                // key.deleteProgressFinished.
                ProgressDialog pd = new ProgressDialog(this);

                pd.setIndeterminate(true);
                
                pd.setOnKeyListener(new DummyListener());
                
                pd.show();
                
                pd.setOnDismissListener(this);
                
                // deletion runs in background, completion is handled on dismiss
                new Thread(new DeleteIndexWaiter(this, pd)).start();
                
                return;
            
            case R.id.confirmNo:
                setControlBundle(null);
                return;
            
            default:
                // do nothing
            }

            switch(bundle.getInt("key.confirmRestore")) {
            case R.id.confirmYes:
                
                // Restore reopens the storage from the file path carried in key.restoreFrom.
                String fileName = bundle.getString("key.restoreFrom");
                
                getMe().getStorage().open(this, new File(fileName));
                
                return;
            
            case R.id.confirmNo:
                setControlBundle(null);
                return;
            
            default:
                // do nothing
            }

            
            switch(bundle.getInt("key.confirmOverwrite")) {
            case R.id.confirmYes:
                
                Storage storage = getMe().getStorage();
                
                // The confirmed overwrite copies the database to the path held in key.saveTo.
                storage.copy(this, new File(bundle.getString("key.saveTo")));
                
                return;
            
            case R.id.confirmNo:
                setControlBundle(null);
                return;
            
            default:
                // do nothing
            }
            
            // The boolean flags are tested in this order: copy, open, exportCSV, changePassword,
            // importJ2ME, importJ2MEPassword, and finally the search clause. The first true one
            // wins, and a missing flag reads as false.
            if(bundle.getBoolean("key.copy")==true) {
                
                Intent intent = new Intent(this, FileExportActivity.class);
                
                Calendar c = Calendar.getInstance();
                
                // The default backup name is "cbk" plus year-month-day, a dash and hours, minutes
                // and seconds, plus ".cbk". The "kk" pattern counts hours from 1 to 24, so
                // midnight reads as 24.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-kkmmss");
                
                intent.putExtra("extra.filename", "cbk"+sdf.format(c.getTime())+".cbk");
                
                startActivityForResult(intent,R.id.copy);
                
                setControlBundle(null);
                
            } else {
                // Both the open and the CSV export requests lead to the lite dialog, with no
                // bundle.
                if(bundle.getBoolean("key.open")==true) {

                    showControlDialog(R.layout.lite_dialog,null);

                } else {
                    if(bundle.getBoolean("key.exportCSV")==true) {
                    	
                        showControlDialog(R.layout.lite_dialog,null);

                    } else {
                        if(bundle.getBoolean("key.changePassword")==true) {
                            showControlDialog(R.layout.change_password_dialog,null);
                        } else {
                            if(bundle.getBoolean("key.importJ2ME")==true) {
                                Intent intent = new Intent(this, FileImportActivity.class); 
                                startActivityForResult(intent, R.id.importJ2ME);
                                
                                setControlBundle(null);
                            } else {
                                if(bundle.getBoolean("key.importJ2MEPassword")==true) {
                                    String impFileName = bundle.getString("key.importFileName");
                                    String impPasswordStr = bundle.getString("key.importPassword");

                                    // The import runs only when both the file name and the
                                    // password are present. Otherwise nothing happens and the
                                    // bundle is left as it is.
                                    if(impFileName!=null && impPasswordStr!=null) {
                                        Importer importer = new Importer(impPasswordStr,new File(impFileName));
                                        
                                        importer.restore(this);
                                    }
                                    
                                } else {
                                    // When no flag matched, the bundle may carry a search clause
                                    // from the search dialog. An empty result shows "nothing
                                    // found". Otherwise the results are registered in Me before
                                    // the current folder is reopened and the header refreshed.
                                    SearchClause searchClause = bundle.getParcelable("key.searchClause");
                                    
                                    if(searchClause!=null) {

                                        ArrayList<IndexElement> foundRecords = Me.getMe().getStorage().search(this, searchClause);
                                        
                                        if(foundRecords.size()==0) {
                                            new MessageBox(this, getString(R.string.nothingFound));
                                        } else {

                                            SearchResults searchResults = new SearchResults(this,searchClause,foundRecords);
                                            
                                            Me.getMe().addSearchResults(searchResults);

                                            Me.getMe().getCurrentFolder().open(this, null);
                                            setHeader(Me.getMe().getCurrentFolder().getPath());
                                            
                                            setControlBundle(null);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
        }
        
        
    }

    @Override
    public void onEulaAgreedTo() {

        // Accepting the EULA starts a fresh instance of this activity and finishes the current
        // one.
        startActivity(new Intent(Cellbox.this, Cellbox.class));
        
        finish();
    }
    
    @Override
    public void onEulaRefuseTo() {
        // Refusing the EULA finishes the activity and then forces the whole app to exit.
        finish();
        Me.getMe().forceExit();
    }
    
    
    /**
     * Paths are trimmed from the start (rule -1), so their deepest part stays visible. The header
     * view may be absent from the layout, in which case the call does nothing.
     */
    private void setHeader(String hdr) {
        
        String result = shrinkString(hdr,-1);
        
        TextView headerTextView = (TextView)findViewById(R.id.header);
            
        if(headerTextView!=null)
            headerTextView.setText(result);
        
    }

    /*
     * Shrink() rules:
     * -1 - cut at the start
     * 0 - cut in the middle
     * 1 - cut at the end
     */
    private String shrinkString(String s, int rule) {

        // Widths are measured in pixels with a bold TextView paint. A trimmed result replaces s
        // only when its measured width is below maxWidth, the display width minus 10. The average
        // character width, charWidth, is w divided by the length of s, with 10 used for an empty
        // string so the division cannot fail on zero. When trimming is not needed, or maxWidth is
        // not larger than charWidth, s comes back unchanged.
        final String insString = "[ ]";
    	
        int insStrWidth = insString.length();
        
        final int MaxMargin = 10;
        
        int maxWidth = getWindowManager().getDefaultDisplay().getWidth()-MaxMargin;
        
        TextView textView = new TextView(this);
        
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        
        int w = (int) textView.getPaint().measureText(s);
        
        int charWidth;
        
        if(w==0) charWidth = 10;
        else charWidth = w/s.length();
        
        int p; // position
        
        switch(rule) {
        case -1: 
            // The start index p skips the estimated overflow characters, less the three that "[ ]"
            // takes, and grows by one on each try. For example, with 100 characters, w = 1000 and
            // maxWidth = 470, charWidth is 10 and the first try is "[ ]" plus s.substring(50). If
            // p starts at 0 or below, the loop does not run.
            for(p = (w-maxWidth)/charWidth-insStrWidth; w>maxWidth && maxWidth>charWidth && p>0; p++) {
                String result = insString+s.substring(p);
                w = (int) textView.getPaint().measureText(result);
                if(w<maxWidth) {
                    s = result;
                    break;
                }
            }
            
            break;
        
        case 0:
            // p is the estimated overflow in characters plus room for "[ ]". With 100 characters,
            // w = 1000 and maxWidth = 490, p is 54, and the first try keeps s.substring(0, 23) and
            // s.substring(77) around "[ ]". w is re-measured after each try, so later tries use
            // the new width.
            p = (w-maxWidth)/charWidth+insStrWidth;
            
            while(w>maxWidth && maxWidth>charWidth) {
                String result = s.substring(0,(w/charWidth-p)/2)+insString+s.substring((w/charWidth+p)/2);

                w = (int) textView.getPaint().measureText(result);

                if(w<maxWidth) {
                    s = result;
                    break;
                }
                
                p++;
            }

            break;
        
        case 1:
            while(w>maxWidth && maxWidth>charWidth) {
                // q is recomputed from the current width on each pass. With w = 1000, charWidth 10
                // and maxWidth 470, q is 50, so the first try keeps the first 50 characters
                // followed by "[ ]".
                int q = (w-maxWidth)/charWidth-insStrWidth;
                String result = s.substring(0,s.length()-q)+insString;
                w = (int) textView.getPaint().measureText(result);
                
                if(w<maxWidth) {
                    s = result;
                    break;
                }
                
                q++;
            }
            break;
            
        default:
            break;
        }
        
        return s;
    }

    
}
