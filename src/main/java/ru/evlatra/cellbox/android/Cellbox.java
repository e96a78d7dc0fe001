/*
 * Main screen that lists the index elements of the current folder and drives everything else
 * through menus, dialogs and activity results. Shared state lives on the Me singleton (reached
 * both as getMe() and Me.getMe()): storage, folder list, current folder, sort order and the list
 * view. Dialogs report back by filling the control bundle, and onDismiss reads that bundle in a
 * fixed order of keys to decide the next step. Picker activities return to onActivityResult with
 * R.id values as request codes. The background delete returns to onDismiss through a completion
 * flag.
 */
package ru.evlatra.cellbox.android;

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

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;
import ru.evlatra.cellbox.android.file.FileListElement;
import ru.evlatra.cellbox.android.lite.LiteDialog;
import ru.evlatra.cellbox.android.storage.Folder;
import ru.evlatra.cellbox.android.storage.IndexElement;
import ru.evlatra.cellbox.android.storage.SearchClause;
import ru.evlatra.cellbox.android.storage.SearchResults;
import ru.evlatra.cellbox.android.storage.Storage;
import ru.evlatra.cellbox.android.storage.j2me.Importer;

/**
 * Handles clicks on list rows and the accept or refuse answers of the licence prompt, besides the
 * lifecycle and menu callbacks inherited from ControlActivity.
 */
public final class Cellbox extends ControlActivity implements AdapterView.OnItemClickListener
        , Eula.OnEulaAction {
    /**
     * Item ids for the options menu, offset from Menu.FIRST. The same values are looked up with
     * findItem in onPrepareOptionsMenu and switched on in onOptionsItemSelected.
     */
    public static final int MenuAddData = Menu.FIRST + 1;
    public static final int MenuSort = Menu.FIRST + 2;
    public static final int MenuSearch = Menu.FIRST + 3;
    public static final int MenuOptions = Menu.FIRST + 4;
    public static final int MenuAbout = Menu.FIRST + 5;
    public static final int MenuExit = Menu.FIRST + 6;

    /**
     * This is hidden variable for storing selected index for any purpose
     */
    private int selectedPosition = -1;

    /**
     * Called when the activity is first created.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cellbox);

        // The list view is stored on getMe() so that the context menu, deleteIndex and onDismiss
        // can all map a row position to its IndexElement through getIndexElement. The adapter is
        // set before anything is opened into it.
        IndicesListView indicesListView = (IndicesListView) findViewById(R.id.dataIndicesListView);
        indicesListView.setDefaultAdapter();
        getMe().setIndicesListView(indicesListView);
        // Registering this activity routes long presses to onCreateContextMenu, which records the
        // row position that later delete and context steps rely on.
        getMe().getIndicesListView().setOnCreateContextMenuListener(this);
        getMe().getIndicesListView().setOnItemClickListener(this);
    }

    /**
     * The title is set on every start. The folder list is filled only when getEncipher() is
     * non-null; otherwise the list is left as it is.
     */
    public void onStart() {
        super.onStart();
        // set title
        StringBuffer sb = new StringBuffer();
        sb.append(getString(R.string.cellboxLite));
        sb.append(": ");
        sb.append(getDatabasePath("cellbox.db"));
        // Type 0 cuts the middle of the title, so both its label and the end of the database path
        // stay readable.
        setTitle(shrinkString(sb.toString(), 0));

        if (getMe().getEncipher() != null) {
            // read what we have to show
            if (getMe().getFolders() == null) {
                // The folder list is read only when it is still null. After that it is reloaded
                // only when a folder is deleted, in deleteIndex and in the delete branch of
                // onDismiss.
                getMe().setFolders(getMe().getStorage().readFolders(this));
            }
            // if we have currentFolder == null, restore from
            // shared preferences
            if (getMe().getCurrentFolder() == null) {
                // The open call below needs a non-null current folder, so restoring it must happen
                // first.
                getMe().restoreDefaultFolder(this);
            }
            // show all the indices in current folder
            getMe().getCurrentFolder().open(this, null);
        }
    }

    public void onResume() {
        super.onResume();
        // "\\" is a single backslash and stands as the header whenever no folder is current yet.
        if (Me.getMe().getCurrentFolder() == null) {
            setHeader("\\");
        } else {
            setHeader(getMe().getCurrentFolder().getPath());
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, MenuAddData, Menu.NONE, R.string.addData).setIcon(R.drawable.add_data);

        // The Sort item shows the state a press moves to, not the current one. For 0 it reads
        // ascending because a press sets 1. For a positive order it reads descending because a
        // press sets -1. For a negative order it reads unsorted because a press sets 0.
        int sortOrder = Me.getMe().getSortOrder();

        if (sortOrder == 0) {
            menu.add(Menu.NONE, MenuSort, Menu.NONE, R.string.sortAscending).setIcon(R.drawable.ascending);
        } else if (sortOrder > 0) {
            menu.add(Menu.NONE, MenuSort, Menu.NONE, R.string.sortDescending).setIcon(R.drawable.descending);
        } else {
            menu.add(Menu.NONE, MenuSort, Menu.NONE, R.string.sortUnsorted).setIcon(R.drawable.unsorted);
        }

        menu.add(Menu.NONE, MenuSearch, Menu.NONE, R.string.search).setIcon(R.drawable.search);
        menu.add(Menu.NONE, MenuOptions, Menu.NONE, R.string.options).setIcon(R.drawable.options);
        menu.add(Menu.NONE, MenuAbout, Menu.NONE, R.string.about).setIcon(R.drawable.cellbox);
        menu.add(Menu.NONE, MenuExit, Menu.NONE, R.string.exit).setIcon(R.drawable.exit);

        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Android shows the menu only when this returns true, so the menu stays hidden if the Sort
        // item cannot be found.
        boolean ok = false;
        super.onPrepareOptionsMenu(menu);
        // modify menu considering the place where we are
        // if we are on SearchResults place, disable Search and AddData menu items
        if (Me.getMe().getCurrentFolder() instanceof SearchResults) {
            // Inside search results the list is not a real folder, so searching again and adding
            // data are both switched off there.
            MenuItem searchItem = menu.findItem(MenuSearch);
            if (searchItem != null) {
                searchItem.setEnabled(false);
            }
            MenuItem addDataItem = menu.findItem(MenuAddData);
            if (addDataItem != null) {
                addDataItem.setEnabled(false);
            }
        } else {
            MenuItem searchItem = menu.findItem(MenuSearch);
            if (searchItem != null) {
                searchItem.setEnabled(true);
            }
            MenuItem addDataItem = menu.findItem(MenuAddData);
            if (addDataItem != null) {
                addDataItem.setEnabled(true);
            }
        }
        // change title of Sort menu item
        MenuItem sortItem = menu.findItem(MenuSort);
        if (sortItem != null) {
            // Repeats the label rule from onCreateOptionsMenu on every opening, because the menu
            // is built once while the sort order changes between openings.
            int sortOrder = Me.getMe().getSortOrder();
            if (sortOrder == 0) {
                sortItem.setTitle(R.string.sortAscending);
                sortItem.setIcon(R.drawable.ascending);
            } else if (sortOrder > 0) {
                sortItem.setTitle(R.string.sortDescending);
                sortItem.setIcon(R.drawable.descending);
            } else {
                sortItem.setTitle(R.string.sortUnsorted);
                sortItem.setIcon(R.drawable.unsorted);
            }
            ok = true;
        }
        return ok;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        Bundle bundle;
        switch (item.getItemId()) {
            case MenuAddData:
                // Above 50 stored indices, for example at 51, the lite dialog opens with feature
                // type 1 in place of the template picker. At exactly 50 the template picker still
                // opens.
                if (Me.getMe().getStorage().countIndices() > 50L) {
                    bundle = new Bundle();
                    bundle.putInt("key.liteFeatureType", 1);
                    showControlDialog(R.layout.lite_dialog, bundle);
                } else {
                    showControlDialog(R.layout.select_template_dialog, null);
                }
                break;
            case MenuSort:
                // Sort order cycles 0 → 1 → -1 → 0. Any positive value goes to -1 and any negative
                // value goes to 0.
                int sortOrder = Me.getMe().getSortOrder();
                if (sortOrder == 0) {
                    Me.getMe().setSortOrder(1);
                } else {
                    if (sortOrder > 0) {
                        Me.getMe().setSortOrder(-1);
                    } else {
                        Me.getMe().setSortOrder(0);
                    }
                }
                // Reopening the current folder reloads the list under the new order, and the
                // header is refreshed afterwards.
                Me.getMe().getCurrentFolder().open(this, null);
                setHeader(Me.getMe().getCurrentFolder().getPath());
                break;
            case MenuSearch:
                bundle = new Bundle();
                // The search is scoped to the current folder by passing its id in the bundle that
                // SearchDialog receives.
                bundle.putLong("key.folder", Me.getMe().getCurrentFolder().getId());
                showControlDialog(R.layout.search_dialog, bundle);
                break;
            case MenuOptions:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case MenuAbout:
                // Uses plain showDialog with no bundle, and AboutDialog is built without one in
                // onCreateDialog.
                showDialog(R.layout.about_dialog);
                break;
            case MenuExit:
                showControlDialog(R.layout.confirm_exit_dialog, null);
                break;
            default:
                break;
        }
        return true;
    }

    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            // Keeps the row position for onContextItemSelected and for the delete flow in
            // onDismiss. The element of that row fills the menu itself.
            selectedPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
            //add context menu from item
            getMe().getIndicesListView().getIndexElement(selectedPosition).doCreateContextMenu(menu);
        } else {
            // no list position is known here, so simply pass it on
            selectedPosition = -1;
            super.onCreateContextMenu(menu, view, menuInfo);
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        // -1 means the menu did not come from a list row, so selection goes to the default
        // handling. Otherwise the element at the stored position handles it.
        if (selectedPosition == -1) {
            return super.onContextItemSelected(item);
        }
        // add context menu processing from item
        return getMe().getIndicesListView().getIndexElement(selectedPosition)
                .doContextItemSelected(this, item, selectedPosition);
    }

    protected Dialog onCreateDialog(int id) {
        // Dialog ids are layout resource ids. A dialog made by the parent class is kept as is, and
        // an unknown id yields null.
        Dialog dialog = super.onCreateDialog(id);
        if (dialog == null) {
            switch (id) {
                case R.layout.select_template_dialog:
                    dialog = new SelectTemplateDialog(this);
                    break;
                case R.layout.lite_dialog:
                    // Dialogs that take getControlBundle() get the bundle current when they are
                    // first built. Android reuses a built dialog for the same id, which is why
                    // onPrepareDialog passes the current bundle again on every showing.
                    dialog = new LiteDialog(this, getControlBundle());
                    break;
                case R.layout.options_dialog:
                    dialog = new OptionsDialog(this, null);
                    break;
                case R.layout.about_dialog:
                    dialog = new AboutDialog(this);
                    break;
                case R.layout.confirm_delete_dialog:
                    dialog = new ConfirmDeleteDialog(this, null);
                    break;
                case R.layout.rename_index_element_dialog:
                    dialog = new RenameIndexElementDialog(this, getControlBundle());
                    break;
                case R.layout.confirm_exit_dialog:
                    dialog = new ConfirmExitDialog(this, null);
                    break;
                case R.layout.check_import_password_dialog:
                    dialog = new CheckImportPasswordDialog(this, getControlBundle());
                    break;
                case R.layout.confirm_overwrite_dialog:
                    dialog = new ConfirmOverwriteDialog(this, getControlBundle());
                    break;
                case R.layout.change_password_dialog:
                    dialog = new ChangePasswordDialog(this, getControlBundle());
                    break;
                case R.layout.search_dialog:
                    dialog = new SearchDialog(this, getControlBundle());
                    break;
                case R.layout.export_csv_dialog:
                    dialog = new ExportCSVDialog(this, getControlBundle());
                    break;
                case R.layout.confirm_restore_dialog:
                    dialog = new ConfirmRestoreDialog(this, getControlBundle());
                    break;
                default:
                    dialog = null;
            }
        }
        return dialog;
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (dialog instanceof ControlDialog) {
            ((ControlDialog) dialog).doOnPrepare(this, getControlBundle());
        }
    }

    public void onActivityResult(int requestCode
            , int resultCode, Intent intent) {
        // Request codes are R.id values. The copy result joins the chosen directory and the
        // filename typed in the picker into the target path.
        if (requestCode == R.id.copy) {
            if (resultCode == RESULT_OK) {
                FileListElement selectedFile =
                        (FileListElement) intent.getParcelableExtra("extra.selectedFile");
                String filename = intent.getStringExtra("extra.filename");
                File saveTo = new File(selectedFile.getFile() + "/" + filename);
                if (saveTo == null) return;
                if (saveTo.getAbsolutePath() == null) return;
                // if selected file is the working file, nothing to do
                if (saveTo.getAbsolutePath().compareTo(
                        Me.getMe().getDatabasePath("cellbox.db").getAbsolutePath()) == 0) {
                    // Comparing with the database path stops the working database from being
                    // copied onto itself.
                    return;
                }
                // ask before overwriting an existing file
                if (saveTo.exists()) {
                    // The target path travels as key.saveTo, and the overwrite branch of onDismiss
                    // reads it back to do the copy once the user confirms.
                    Bundle bundle = new Bundle();
                    bundle.putString("key.saveTo", saveTo.getAbsolutePath());
                    showControlDialog(R.layout.confirm_overwrite_dialog, bundle);
                } else {
                    // When no file exists at the target, the copy happens at once without asking.
                    Me.getMe().getStorage().copy(this, saveTo);
                }
            }
        } else if (requestCode == R.id.open) {
            if (resultCode == RESULT_OK) {
                FileListElement selectedFile =
                        (FileListElement) intent.getParcelableExtra("extra.selectedFile");
                // check for file being Cellbox file
                if (!Storage.checkForeignDatabase(selectedFile.getFile())) {
                    // The message places the file name between the two resource strings.
                    StringBuilder msg = new StringBuilder();
                    msg.append(getString(R.string.sorryFile));
                    msg.append(selectedFile.getFile().getName());
                    msg.append(getString(R.string.isNotCellboxBackup));
                    new MessageBox(this, msg.toString());
                    return;
                }
                // if ok, restore
                Me.getMe().getStorage().open(this, selectedFile.getFile());
            }
        }
        // Starts a second if-chain, so these request codes are checked independently of the copy
        // and open branches above.
        if (requestCode == R.id.exportCSV) {
            if (resultCode == RESULT_OK) {
                Bundle inputbundle = intent.getExtras();
                for (String key : inputbundle.keySet()) {
                    // Logs every extra key of the result under TAG before it is used.
                    Log.i(TAG, "Bundle key=" + key);
                }
                FileListElement selectedFile =
                        (FileListElement) intent.getParcelableExtra("extra.selectedFile");
                String filename = intent.getStringExtra("extra.filename");
                File saveTo = new File(selectedFile.getFile() + "/" + filename);
                if (saveTo == null) return;
                if (saveTo.getAbsolutePath() == null) return;
                // if selected file is the working file, nothing to do
                if (saveTo.getAbsolutePath().compareTo(
                        Me.getMe().getDatabasePath("cellbox.db").getAbsolutePath()) == 0) {
                    return;
                }
                // show the export dialog in any case
                Bundle bundle = new Bundle();
                // Unlike the copy branch, an existing file is not checked here, and the export
                // dialog receives the path either way.
                bundle.putString("key.saveTo", saveTo.getAbsolutePath());
                showControlDialog(R.layout.export_csv_dialog, bundle);
            }
        } else if (requestCode == R.id.importJ2ME) {
            if (resultCode == RESULT_OK) {
                FileListElement selectedFile =
                        (FileListElement) intent.getParcelableExtra("extra.selectedFile");
                // check for file being Cellbox J2ME backup
                if (!Importer.checkFormat(selectedFile.getFile())) {
                    StringBuilder msg = new StringBuilder();
                    msg.append(getString(R.string.sorryFile));
                    msg.append(selectedFile.getFile().getName());
                    msg.append(getString(R.string.isNotCellboxJ2MEBackup));
                    new MessageBox(this, msg.toString());
                    return;
                }
                // if ok, ask for import password
                Bundle bundle = new Bundle();
                // The backup path goes to the password dialog, whose answer comes back to
                // onDismiss under key.importFileName and key.importPassword.
                bundle.putString("key.importFileName", selectedFile.getFile().getPath());
                showControlDialog(R.layout.check_import_password_dialog, bundle);
            }
        }
        // Runs for every request code, after any of the branches above that do not return early.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ok = true;
        // touch() is called for every key before any branching.
        touch();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back at folder id 0 asks whether to exit. Deeper down it moves to the parent folder
            // and reopens it. With no parent and a non-zero id nothing happens, but the key is
            // still reported as handled.
            if (Me.getMe().getCurrentFolder().getId() == 0) {
                showControlDialog(R.layout.confirm_exit_dialog, null);
            } else if (Me.getMe().getCurrentFolder().getParentFolder() != null) {
                Folder parentFolder = Me.getMe().getCurrentFolder().getParentFolder();
                Me.getMe().setCurrentFolder(parentFolder);
                Me.getMe().getCurrentFolder().open(this, null);
                setHeader(Me.getMe().getCurrentFolder().getPath());
            }
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            Bundle bundle = new Bundle();
            bundle.putLong("key.folder", Me.getMe().getCurrentFolder().getId());
            showControlDialog(R.layout.search_dialog, bundle);
        } else {
            ok = super.onKeyDown(keyCode, event);
        }
        return ok;
    }

    public void onItemClick(AdapterView parent, View v, int position, long id) {
        touch();
        // Only the row position is passed, so DataActivity must resolve the element from that
        // position.
        Intent intent = new Intent(this, DataActivity.class);
        intent.putExtra("extra.indexPosition", position);
        intent.setAction(Constants.ACTION_OPEN);
        startActivity(intent);
    }

    /**
     * Runs the delete off the UI thread. Being an inner class, it reads the outer selectedPosition
     * when run starts, not the value at the moment the thread was created.
     */
    class Waiter$DeleteIndex implements Runnable {
        private Cellbox cellbox;
        private ProgressDialog pd;

        Waiter$DeleteIndex(Cellbox cellbox, ProgressDialog pd) {
            this.cellbox = cellbox;
            this.pd = pd;
        }

        public void run() {
            cellbox.deleteIndex(selectedPosition);
            Bundle bundle = new Bundle();
            // The flag must be in the control bundle before dismiss. Dismissal calls onDismiss,
            // which looks for key.deleteProgressFinished first, reopens the folder and clears the
            // bundle.
            bundle.putBoolean("key.deleteProgressFinished", true);
            cellbox.setControlBundle(bundle);
            pd.dismiss();
            // Drops both references once the work is done.
            cellbox = null;
            pd = null;
        }
    }

    /**
     * Type 2 elements are search results and are only removed from Me by id. Type 0 is a folder,
     * which is refused with false while it still has visible records. Anything else is deleted
     * through storage, and the folder list is reloaded after a folder is removed. Synchronized on
     * the activity.
     */
    public synchronized boolean deleteIndex(int position) {
        boolean ok = true;
        IndexElement indexElement = getMe().getIndicesListView().getIndexElement(position);
        if (indexElement.getType() == 2L) {
            Me.getMe().removeSearchResults(indexElement.getId());
        } else {
            if (indexElement.getType() == 0L) {
                Folder folder = (Folder) indexElement;
                if (getMe().getStorage().getVisibleRecordIndices(folder).size() > 0) {
                    return false;
                }
            }
            ok = indexElement.delete(getMe().getStorage());
            if (indexElement.getType() == 0L) {
                getMe().setFolders(getMe().getStorage().readFolders(this));
            }
        }
        return ok;
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Dialog results are dispatched in a fixed order: delete-finished flag, exit, delete,
        // restore, overwrite, then the boolean action flags, and finally a search clause.
        // Bundle.getInt returns 0 for a missing key, which lands in default and falls through to
        // the next group.
        Bundle bundle = getControlBundle();
        if (bundle == null) {
            return;
        }

        if (bundle.getBoolean("key.deleteProgressFinished") == true) {
            // Comes back here after the background delete dismisses its progress dialog, so the
            // list is reloaded to drop the removed row.
            getMe().getCurrentFolder().open(this, null);
            setHeader(Me.getMe().getCurrentFolder().getPath());
            setControlBundle(null);
            return;
        }

        switch (bundle.getInt("key.confirmExit")) {
            case R.id.confirmYes:
                // Exit confirmed. The bundle is cleared after the exit call.
                getMe().forceExit();
                setControlBundle(null);
                return;
            case R.id.confirmNo:
                setControlBundle(null);
                return;
            default:
        }
        switch (bundle.getInt("key.confirmDelete")) {
            case R.id.confirmYes:
                // Uses the row stored by onCreateContextMenu. A folder that still holds visible
                // records is refused with a message before any thread is started, the same rule
                // deleteIndex applies again.
                IndexElement indexElement = getMe().getIndicesListView().getIndexElement(selectedPosition);
                if (indexElement.getType() == 0L) {
                    Folder folder = (Folder) indexElement;
                    if (getMe().getStorage().getVisibleRecordIndices(folder).size() > 0) {
                        new MessageBox(this, getString(R.string.cantDeleteFolder));
                        return;
                    }
                    getMe().setFolders(getMe().getStorage().readFolders(this));
                }
                // show blocking progress dialog
                ProgressDialog progress = new ProgressDialog(this);
                // The progress spinner is shown with no percentage while the delete runs.
                progress.setIndeterminate(true);
                progress.setOnKeyListener(new DummyListener());
                progress.show();
                // Setting this activity as the dismiss listener is what brings control back to
                // onDismiss when the worker thread dismisses the dialog.
                progress.setOnDismissListener(this);

                // Start lengthy operation in a background thread
                new Thread(new Waiter$DeleteIndex(this, progress)).start();
                // control will be returned to the dismiss clause
                return;
            case R.id.confirmNo:
                setControlBundle(null);
                return;
            default:
        }
        switch (bundle.getInt("key.confirmRestore")) {
            case R.id.confirmYes:
                // Restores from the path the restore dialog stored under key.restoreFrom.
                getMe().getStorage().open(this,
                        new File(bundle.getString("key.restoreFrom")));
                return;
            case R.id.confirmNo:
                setControlBundle(null);
                return;
            default:
        }
        switch (bundle.getInt("key.confirmOverwrite")) {
            case R.id.confirmYes:
                // save the file
                getMe().getStorage().copy(this,
                        new File(bundle.getString("key.saveTo")));
                return;
            case R.id.confirmNo:
                setControlBundle(null);
                return;
            default:
        }
        // Starts the export picker with a suggested name of "cbk", then year-month-day, a dash,
        // the 1–24 hour (kk), minutes and seconds, then ".cbk". The chosen place returns to
        // onActivityResult under R.id.copy.
        if (bundle.getBoolean("key.copy")) {
            Intent intent = new Intent(this, FileExportActivity.class);
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-kkmmss");
            StringBuilder filename = new StringBuilder();
            filename.append("cbk");
            filename.append(sdf.format(cal.getTime()));
            filename.append(".cbk");
            intent.putExtra("extra.filename", filename.toString());
            startActivityForResult(intent, R.id.copy);
            setControlBundle(null);
        } else if (bundle.getBoolean("key.open")) {
            // Opening and CSV export both lead only to the lite dialog here, shown with no bundle.
            showControlDialog(R.layout.lite_dialog, null);
        } else if (bundle.getBoolean("key.exportCSV")) {
            showControlDialog(R.layout.lite_dialog, null);
        } else if (bundle.getBoolean("key.changePassword")) {
            // continue to change password
            showControlDialog(R.layout.change_password_dialog, null);
        } else if (bundle.getBoolean("key.importJ2ME")) {
            // start import activity and pass control
            Intent intent = new Intent(this, FileImportActivity.class);
            // The import picker returns under R.id.importJ2ME, where the file format is checked
            // before a password is asked for.
            startActivityForResult(intent, R.id.importJ2ME);
            setControlBundle(null);
        } else if (bundle.getBoolean("key.importJ2MEPassword")) {
            String filename = bundle.getString("key.importFileName");
            String password = bundle.getString("key.importPassword");
            // Import runs only when both the file name and the password are present in the bundle.
            if (filename != null && password != null) {
                Importer importer = new Importer(password, new File(filename));
                importer.restore(this);
            }
        } else {
            // process search clause
            SearchClause searchClause = bundle.getParcelable("key.searchClause");
            // An empty result only shows a message. Otherwise the results are added to Me, the
            // current folder is reopened and the bundle is cleared.
            if (searchClause != null) {
                ArrayList<IndexElement> indices
                        = Me.getMe().getStorage().search(this, searchClause);
                if (indices.size() == 0) {
                    new MessageBox(this, getString(R.string.nothingFound));
                } else {
                    SearchResults searchResults = new SearchResults(this, searchClause, indices);
                    Me.getMe().addSearchResults(searchResults);
                    Me.getMe().getCurrentFolder().open(this, null);
                    setHeader(Me.getMe().getCurrentFolder().getPath());
                    setControlBundle(null);
                }
            }
        }
    }

    public void onEulaAgreedTo() {
        // Accepting the licence starts a new instance of this activity and finishes the current
        // one.
        startActivity(new Intent(this, Cellbox.class));
        this.finish();
    }

    public void onEulaRefuseTo() {
        // Refusing finishes the activity and then forces the whole app to exit.
        this.finish();
        Me.getMe().forceExit();
    }

    private void setHeader(String pageName) {
        // cut the beginning of the path so its end stays visible
        pageName = shrinkString(pageName, -1);
        TextView pageNameTV = (TextView) findViewById(R.id.header);
        if (pageNameTV != null) {
            pageNameTV.setText(pageName);
        }
    }

    /**
     * Shortens the string to the display width, marking the cut with "[ ]".
     * type -1 cuts the beginning, 0 the middle, 1 the end.
     */
    private String shrinkString(String source, int type) {
        // Width of the "[ ]" marker in characters (3), used to size the cut.
        final int SHRINK_LENGTH = "[ ]".length();
        // The usable width is the display width minus a 10 px margin. Widths are measured with a
        // bold TextView paint.
        int displayWidth = getWindowManager().getDefaultDisplay().getWidth() - 10;
        TextView view = new TextView(this);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        int stringPixelLength = (int) view.getPaint().measureText(source);
        int charPixelLength = 0;
        // A zero measured width, as for an empty string, falls back to a 10 px character width and
        // so avoids dividing by a zero length.
        if (stringPixelLength == 0) {
            charPixelLength = 10;
        } else {
            charPixelLength = stringPixelLength / source.length();
        }

        switch (type) {
            case -1:
                // Cuts from the start. With a 400 px string, a 300 px limit and 10 px characters,
                // it first drops (100/10)-3 = 7 leading characters, adds "[ ]" and measures. Each
                // failed try drops one more character. If the start count is 0 or less, as with a
                // 20 px overflow (2-3 = -1), the string stays unchanged.
                for (int charsCount = ((stringPixelLength - displayWidth) / charPixelLength) - SHRINK_LENGTH;
                     stringPixelLength > displayWidth && displayWidth > charPixelLength && charsCount > 0;
                     charsCount++) {
                    String tempString = "[ ]" + source.substring(charsCount);
                    stringPixelLength = (int) view.getPaint().measureText(tempString);
                    if (stringPixelLength < displayWidth) {
                        source = tempString;
                        break;
                    }
                }
                break;
            case 0: {
                // Cuts the middle. For 400 px, a 300 px limit and 10 px characters, about 40
                // characters and diff = 13: the head keeps substring(0,13) and the tail starts at
                // (40+13)/2 = 26. Each miss grows diff by 1, and later passes estimate the length
                // from the last candidate's measured width.
                int diff = ((stringPixelLength - displayWidth) / charPixelLength) + SHRINK_LENGTH;
                while (stringPixelLength > displayWidth && displayWidth > charPixelLength) {
                    String tempString = source.substring(0, (stringPixelLength / charPixelLength - diff) / 2) + "[ ]" + source.substring((stringPixelLength / charPixelLength + diff) / 2);
                    stringPixelLength = (int) view.getPaint().measureText(tempString);
                    if (stringPixelLength < displayWidth) {
                        source = tempString;
                        break;
                    }
                    diff++;
                }
                break;
            }
            case 1:
                while (stringPixelLength > displayWidth && displayWidth > charPixelLength) {
                    // Cuts the end. The count is recomputed each pass from the last measured
                    // width. For 400 px against 300 px with 10 px characters, it keeps length-7
                    // characters and appends "[ ]".
                    int charsCount = ((stringPixelLength - displayWidth) / charPixelLength) - SHRINK_LENGTH;
                    String tempString = source.substring(0, source.length() - charsCount) + "[ ]";
                    stringPixelLength = (int) view.getPaint().measureText(tempString);
                    if (stringPixelLength < displayWidth) {
                        source = tempString;
                        break;
                    }
                }
                break;
            // Any other type returns the string unchanged.
            default:
                break;
        }
        return source;
    }
}
