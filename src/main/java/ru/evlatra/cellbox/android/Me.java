/*
 * Holds the process-wide state for the app: the single instance returned by getMe, the open
 * storage, the folder list and current folder, the cipher pair, cached search results, dialed
 * numbers and user preferences. onCreate restores preferences, then starts and binds WaiterService
 * with the exit and lock periods, and registers receivers for screen-off and media events. Once
 * the service connects, its waiter receives touches, UI elements to close and forced stops.
 * restorePreferences moves old literal keys to resource-string keys before reading them, and
 * savePreferences writes values back during exit. exit tears down receivers, the service, storage,
 * ciphers, caches and the clipboard, then kills the process.
 */
package ru.evlatra.cellbox.android;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.ClipboardManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import ru.evlatra.cellbox.android.controls.Adjustable;
import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.SimpleButton;
import ru.evlatra.cellbox.android.controls.SimpleCheckedTextView;
import ru.evlatra.cellbox.android.controls.SimpleEditText;
import ru.evlatra.cellbox.android.controls.SimpleTextView;
import ru.evlatra.cellbox.android.file.FileUtils;
import ru.evlatra.cellbox.android.file.MimeTypes;
import ru.evlatra.cellbox.android.lite.Cellbox;
import ru.evlatra.cellbox.android.storage.Folder;
import ru.evlatra.cellbox.android.storage.SearchResults;
import ru.evlatra.cellbox.android.storage.Storage;
import ru.evlatra.cellbox.android.storage.Template;
import ru.evlatra.cipher.Cipher;

/**
 * Application object
 * 
 */
@ReportsCrashes(formKey = "", 
                mailTo = "crash-reports@mail.example",
                mode = ReportingInteractionMode.TOAST,
                resToastText = R.string.unknownError,
                logcatArguments = { "-t", "50" },
                sharedPreferencesName = "cellbox_preferences"
                )
public final class Me extends Application {
    public static final long serialVersionUID = 0;

    // Gates the crash-reporting setup at the start of onCreate.
    public static final boolean ENABLE_ACRA = true;
    public static final boolean LOCK = false;
    public static final boolean LICENSE_REQUIRED = false;
    public static final boolean LITE = true;
    public static final boolean DEBUG = false;
    
	private static final String TAG = Me.class.getName();
	
	// Filled by updateFoldersList from the storage; getFolder iterates it directly, so it must be
	// loaded before getFolder is called.
	private ArrayList<Folder> folders;	
	// Created in the constructor, emptied on low memory and on exit; removeSearchResults drops
	// entries by their id.
	private ArrayList<SearchResults> searchResults;
    private Folder currentFolder;
    // getDecipher falls back to this cipher when no separate decipher is set; isRunningWell needs
    // both ciphers set, and exit cleans and nulls both.
    private Cipher encipher;
    private Cipher decipher;
    // Set by the first instance constructed only; later constructions leave it pointing at that
    // first instance.
    private static Me me;
    private Storage storage;
    // A null path makes isStorageReady report true and isStorageRemovable report false.
    private String storagePath = null;
    private SharedPreferences settings;
    // A string resource id reused as the notification id, so each show method replaces the
    // previous notification and stopNotification cancels whichever one is showing.
    public int NOTIFICATION = R.string.cellbox;
    /** The one channel that the three notifications are posted on. */
    private static final String CHANNEL = "cellbox";
    private NotificationManager notificationManager;
    private IndicesListView indicesListView;
    // Static, yet replaced with a new empty list by every constructor call; addDialedNumber keeps
    // it free of duplicates.
    private static ArrayList<String> lastDialed;
    private Bundle controlBundle;
    // Cached result of the feature probe; null means hasTelephony has not probed yet.
    private Boolean hasTelephony;
    // Cached result of the camera probe; null means not yet probed.
    private Boolean hasCamera;
    private BroadcastReceiver screenReceiver = null;
    private BroadcastReceiver mediaReceiver = null;
    private WaiterService waiterService;
    private ClipboardManager clipboard;
    private Intent waiterServiceIntent;
    // Volatile and also read and written through synchronized accessors.
    private volatile boolean blocked = false;
    
    /** Inactivity period in milliseconds after which application starts shutdowm procedure */
    private long exitPeriod = 15*60*1000;
    
    /** Inactivity period in milliseconds after which application locks itself */
    private long lockPeriod = 5*60*1000;

    // Toggled by setLocked, which also swaps the active and lock notifications.
    private boolean locked;
    
    /** Actual text size in TextView */
    private float textSize = Adjustable.DEFAULT_TEXT_SIZE;

    /** Sorting order */ 
    private int sortOrder = 0;
    private MimeTypes mimeTypes;

    private boolean lockWithScreen = false;

    private boolean hideNotifications = false;

    private boolean clearCallLogs = false;
    
    // Registers the first instance as the global one and resets the dialed-number and
    // search-result lists, so both are non-null before onCreate runs.
    public Me() {
        if (me == null) {
            me = this;
        }
        lastDialed = new ArrayList<String>();
        searchResults = new ArrayList<SearchResults>();
    }
    
    // restorePreferences must run before the service intent is built so that the extras carry the
    // restored periods instead of the field defaults.
    @Override
    public void onCreate() {
        super.onCreate();
        // Initialises the crash reporter, lets it handle reports pending from an earlier run, and
        // stores acra.disable as false in the same preferences file the rest of the class uses.
        if (ENABLE_ACRA) {
            ACRA.init(this);
            settings = this.getSharedPreferences("cellbox_preferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
        
            ErrorReporter errorReporter = ACRA.getErrorReporter();
            errorReporter.checkReportsOnApplicationStart();
            editor.putBoolean("acra.disable", false);
            editor.commit();
        }

        restorePreferences();
        
        locked = false;
        
        // The service is both started and bound. Starting keeps it running apart from the binding,
        // which is why forceExit and exit stop it explicitly and do not rely on unbinding.
        waiterServiceIntent = new Intent(getApplicationContext(), WaiterService.class);
        waiterServiceIntent.putExtra(getString(R.string.pref_autoExit), exitPeriod);
        waiterServiceIntent.putExtra(getString(R.string.pref_autoLock), lockPeriod);
        getApplicationContext().startService(waiterServiceIntent);
        // A failed bind is only logged; waiterService then stays null and every waiter-dependent
        // method quietly does nothing.
        if (!getApplicationContext().bindService(waiterServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            Log.i(TAG, "Can't bind to WaiterService");
        } else {
            Log.i(TAG, "WaiterService bound");
        }
                
        // The null guards stop a receiver from being registered twice; exit unregisters each one
        // and sets it back to null.
        if (screenReceiver == null) {
            screenReceiver = new ScreenStateBroadcastReceiver();
            
            IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenReceiver, screenStateFilter);
        }
        
        if (mediaReceiver == null) {
            mediaReceiver = new MediaBroadcastReceiver();
            
            IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
            screenStateFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry a file URI as their data, and a filter with no data scheme
            // does not match intents that have data, so without this scheme the receiver would
            // never fire.
            screenStateFilter.addDataScheme("file");
            registerReceiver(mediaReceiver, screenStateFilter);
        }
        
        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    }
    
    // Only the search-result cache is released; folders, ciphers and storage are kept.
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        searchResults.clear();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        waiterService.stopSelf();
    }

    // Forwards user activity to the waiter. Before the service connects, or after it disconnects,
    // the call is dropped.
    public void touch() {
        if (waiterService != null && waiterService.getWaiter() != null) {
            waiterService.getWaiter().touch();
        }
    }

    // Hands a UI element to the waiter so it can close it later; dropped when no waiter is
    // available.
    public void addUiElementToClose(ControllableUiElement element) {
        if (waiterService != null && waiterService.getWaiter() != null) {
            waiterService.getWaiter().addUiElement(element);
        }
    }

    // Withdraws an element previously given to addUiElementToClose; dropped when no waiter is
    // available.
    public void removeUiElementToClose(ControllableUiElement element) {
        if (waiterService != null && waiterService.getWaiter() != null) {
            waiterService.getWaiter().removeUiElement(element);
        }
    }

    // forceExit unbinds this connection and then nulls it, so a second forceExit skips the unbind
    // instead of unbinding twice.
    private ServiceConnection serviceConnection = new ServiceConnection() {
    
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            WaiterService.WaiterServiceBinder binder = (WaiterService.WaiterServiceBinder) service;
            Log.i(TAG, "WaiterService connected");
            // This is the only place waiterService gets a value. Until the connection arrives it
            // stays null, and touch, addUiElementToClose, removeUiElementToClose and getWaiter do
            // nothing or return null.
            waiterService = binder.getService();
            // The waiter receives the same periods that restorePreferences produced, because the
            // intent extras only reach the service when it starts.
            waiterService.getWaiter().setExitPeriod(exitPeriod);
            waiterService.getWaiter().setLockPeriod(lockPeriod);                
        }
    
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "WaiterService disconnected");
            // From here on, the forwarding methods go back to doing nothing until a new connection
            // arrives.
            waiterService = null;
        }
        
    };
    
    /** Returns application instance */
    public static Me getMe() {
        return me;
    }
    
    public Storage getStorage() {
        return storage;
    }
    
    // Closes the storage currently held before replacing it. Passing null closes the current
    // storage and leaves none.
    public void setStorage(Storage storage) {
        if (this.storage != null) {
            this.storage.close();
        }
        this.storage = storage;
    }
    
    // The steps run in this order: unbind, stop the service through its intent, set a zero exit
    // delay, stopSelf, then force the waiter to stop. unbindService does not call
    // onServiceDisconnected, so waiterService still refers to the service in the later steps.
    public void forceExit() {
        if (serviceConnection != null) {
            getApplicationContext().unbindService(serviceConnection);
            serviceConnection = null;
        }
        if (waiterService != null) {
            getApplicationContext().stopService(waiterServiceIntent);
            waiterServiceIntent = null;
        }
        
        if (waiterService != null) {
            waiterService.setForceExitDelay(0);
            waiterService.stopSelf();
        }
        if (waiterService != null && waiterService.getWaiter() != null) {
            waiterService.getWaiter().forceStop();
        }
    }
    
    // Same sequence as forceExit(), except that the given delay is passed both to the service and
    // to the waiter's forceStop.
    public void forceExit(long delay) {
        if (serviceConnection != null) {
            getApplicationContext().unbindService(serviceConnection);
            serviceConnection = null;
        }
        if (waiterService != null) {
            getApplicationContext().stopService(waiterServiceIntent);
            waiterServiceIntent = null;
        }
        
        if (waiterService != null) {
            waiterService.setForceExitDelay(delay);
            waiterService.stopSelf();
        }
        if (waiterService != null && waiterService.getWaiter() != null) {
            waiterService.getWaiter().forceStop(delay);
        }
    }
    
    // Every step runs in this process, and killProcess at the end stops anything after it.
    // savePreferences is called while the waiter is still reachable because it reads the periods
    // from the waiter. If the service never connected, getWaiter is null, the save throws, and
    // savePreferences logs the error without committing.
    public void exit() {
        Log.v(TAG, "Performing exit cleanup...");
        stopNotification();
        
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        
        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
        
        // Runs before the service is stopped and the waiter interrupted, because it reads the
        // current periods from the waiter.
        savePreferences();
        
        if (waiterService != null) {
            waiterService.stopSelf();
        }
        
        if (waiterService != null && waiterService.getWaiter() != null) {
            waiterService.getWaiter().interrupt();
        }
        
        if (storage != null) {
            storage.close();
        }
        
        storage = null;
        if (folders != null) {
            folders.clear();
        }    
        if (searchResults != null) {
            searchResults.clear();
        }
        currentFolder = null;
        if (indicesListView != null) {
            indicesListView.cleanUp();
        }
        if (lastDialed != null) {
            lastDialed.clear();
        }        
        if (mimeTypes != null) {
            mimeTypes.clear();
        }
        if (encipher != null) {
            encipher.clean();
        }
        encipher = null;
        if (decipher != null) {
            decipher.clean();
        }
        decipher = null;
        // Deletes temporary files and then overwrites the clipboard with empty text, so no data
        // copied from the app outlives the process.
        FileUtils.cleanTemporaryDirectory();
        if (clipboard != null) {
            clipboard.setText("");
        }
        // Finalization and garbage collection are requested before the process is killed outright.
        System.runFinalization();
        System.gc();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    // Builds the list from the bundled XML templates and then appends the templates read from the
    // current storage, so a storage must already be set.
    public ArrayList<Template> getTemplates(Activity activity) {
        ArrayList<Template> templates = null;
        try {
            templates = Template.getTemplates(activity, this.getResources().getXml(R.xml.templates));
        } catch (Exception e) {
            Log.e(TAG, "Error parsing templates", e);
        }
        for (Template t : getStorage().readTemplates(activity)) {
            templates.add(t);
        }
        return templates;
    }
    
    public void addSearchResults(SearchResults results) {
        searchResults.add(results);
        
    }

    // Walks the whole list through the iterator so that every entry with a matching id is removed,
    // including duplicates, without a ConcurrentModificationException.
    public synchronized void removeSearchResults(long id) {
        Iterator<SearchResults> iterator = searchResults.iterator();
        while (iterator.hasNext()) {
            SearchResults r = iterator.next();
            if (r.getId() == id) {
                iterator.remove();
            }
        }        
    }
    
    public ArrayList<Folder> getFolders() {
        return folders;
    }
    public void setFolders(ArrayList<Folder> folders) {
        this.folders = folders;
    }
    // Lazily defaults to the root folder and stores it, so later calls return the same object.
    public Folder getCurrentFolder() {
        if (currentFolder == null) {
            currentFolder = Folder.getRootFolder();
        }
        return currentFolder;
    }
    public void setCurrentFolder(Folder currentFolder) {
        this.currentFolder = currentFolder;
    }

    // Linear scan that returns the first folder whose id matches, or null when none does.
    public Folder getFolder(long folderId) {
        Folder foundFolder = null;
        for (Folder folder : folders) {
            if (folder.getId() == folderId) {
                foundFolder = folder;
                break;
            }
        }
        return foundFolder;
    }
    
    public MimeTypes getMimeTypes() {
        return mimeTypes;
    }
    
    // When nothing is stored yet, it returns a fresh MimeTypes.getMimeTypes result without keeping
    // it; only setMimeTypes fills the field.
    public MimeTypes getMimeTypes(Activity activity) {
        return  mimeTypes == null ? 
                MimeTypes.getMimeTypes(activity): 
                mimeTypes;
    }
    
    public void setMimeTypes(MimeTypes mm) {
        mimeTypes = mm;
    }
    
    public IndicesListView getIndicesListView() {
       return indicesListView;
    }
    
    public void setIndicesListView(IndicesListView indexes) {
        indicesListView = indexes;
    }
    
    // The contains check keeps the list free of duplicates while preserving the order in which
    // numbers were first dialed.
    public void addDialedNumber(String number) {
        if (!lastDialed.contains(number)){
            lastDialed.add(number);
        }
    }

    public ArrayList<String> getLastDialed() {
        return lastDialed;
    }
    
    public Cipher getEncipher() {
        return encipher;
    }

    public void setEncipher(Cipher encipher) {
        this.encipher = encipher;
    }

    // Returns the encipher whenever no separate decipher has been set, so one cipher can serve
    // both directions.
    public Cipher getDecipher() {
        return decipher == null ? encipher : decipher;
    }

    public void setDecipher(Cipher decipher) {
        this.decipher = decipher;
    }

    // Null whenever the service is not bound.
    public Waiter getWaiter() {
        return waiterService != null ? waiterService.getWaiter() : null;
    }
    
    /** Save application preferences */
    public void savePreferences() {
        try {
            settings = getApplicationContext().getSharedPreferences("cellbox_preferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
           
            editor.putString(getString(R.string.pref_autoExit), "" + getWaiter().getExitPeriod()/1000/60);
            editor.putString(getString(R.string.pref_autoLock), "" + getWaiter().getLockPeriod()/1000/60);
            editor.putString(getString(R.string.pref_textSize), "" + SimpleTextView.getGlobalSize());
            
            // With no current folder, the root folder id is saved instead, so restoreDefaultFolder
            // always finds some id.
            if (currentFolder != null) {
                editor.putLong(getString(R.string.pref_currentFolder), currentFolder.getId());
            } else {
                editor.putLong(getString(R.string.pref_currentFolder), Folder.getRootFolder().getId());
            }
            editor.putInt(getString(R.string.pref_sortOrder), sortOrder);
            
            editor.putBoolean(getString(R.string.pref_lockWithScreen), lockWithScreen);
            editor.putBoolean(getString(R.string.pref_hideNotifications), hideNotifications);
            editor.putString(getString(R.string.pref_storagePath), storagePath);
            
            editor.commit();
        } catch (Throwable e) {
            Log.v(TAG, "Error saving preferences", e);
        }
    }
    
    // Each setting follows the same pattern: if an old literal key exists, its value is moved
    // under the resource-string key and the old key is removed, then the value is read from the
    // resource-string key. Failures while parsing a period or size keep the value assigned just
    // before the failure.
    private void restorePreferences() {
        settings = getApplicationContext().getSharedPreferences("cellbox_preferences", MODE_PRIVATE);
    
        sortOrder = 0;
        if (settings.contains("Sort order")) {
            sortOrder = settings.getInt("Sort order", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("Sort order");
            editor.putInt(getString(R.string.pref_sortOrder), sortOrder);
            editor.commit();
        }
        sortOrder = settings.getInt(getString(R.string.pref_sortOrder), 0);
        
        exitPeriod = 15*60*1000;
        try {
            if (settings.contains("Exit if inactive:")) {
                exitPeriod = settings.getLong("Exit if inactive:", exitPeriod);
                SharedPreferences.Editor editor = settings.edit();
                editor.remove("Exit if inactive:");
                editor.putString(getString(R.string.pref_autoExit), "15");
                editor.commit();
            }
            // The stored value is a string of minutes, e.g. "15" × 60 × 1000 = 900000 ms. A
            // non-numeric string throws, and the catch keeps the default.
            exitPeriod = Integer.parseInt(settings.getString(getString(R.string.pref_autoExit), "15")) * 60*1000;
        } catch (Throwable e) {
            Log.w(TAG, "Error parsing exit period");
        }
        lockPeriod = 5*60*1000;
        try {
            if (settings.contains("Lock if inactive:")) {
                lockPeriod = settings.getLong("Lock if inactive:", lockPeriod);
                SharedPreferences.Editor editor = settings.edit();
                editor.remove("Lock if inactive:");
                editor.putString(getString(R.string.pref_autoLock), "5");
                editor.commit();
            }
            // Same conversion as the exit period, e.g. "5" becomes 300000 ms.
            lockPeriod = Integer.parseInt(settings.getString(getString(R.string.pref_autoLock), "5")) * 60*1000;
        } catch (Throwable e) {
            Log.w(TAG, "Error parsing lock period");
        }
        textSize = SimpleTextView.getGlobalSize();
        try {
            if (settings.contains("Text size:")) {
                textSize = settings.getFloat("Text size:", textSize);
                SharedPreferences.Editor editor = settings.edit();
                editor.remove("Text size:");
                editor.putString(getString(R.string.pref_textSize), "" + textSize);
                editor.commit();
            } 
            // Falls back to "12" when no size has been stored; the parsed value replaces the
            // global size read above.
            textSize = Float.parseFloat(settings.getString(getString(R.string.pref_textSize), "12"));
        } catch (Throwable e) {
            Log.w(TAG, "Error parsing text size");
        }
        // The same size is applied to all four custom widget classes so that text, edit fields,
        // checked text and buttons match.
        SimpleTextView.setGlobalSize(textSize);
        SimpleEditText.setGlobalSize(textSize);
        SimpleCheckedTextView.setGlobalSize(textSize);
        SimpleButton.setGlobalSize(textSize);
        
        
        if (settings.contains("Lock with screen")) {
            boolean lockWithScreen = settings.getBoolean("Lock with screen", false);
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("Lock with screen");
            editor.putBoolean(getString(R.string.pref_lockWithScreen), lockWithScreen);
            editor.commit();
        }
        lockWithScreen = settings.getBoolean(getString(R.string.pref_lockWithScreen), false);
        
        if (settings.contains("Hide notifications")) {
            boolean hideNotifications = settings.getBoolean("Hide notifications", false);
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("Hide notifications");
            editor.putBoolean(getString(R.string.pref_hideNotifications), hideNotifications);
            editor.commit();
        }
        hideNotifications = settings.getBoolean(getString(R.string.pref_hideNotifications), false);

        if (settings.contains("Clear call logs on exit")) {
            boolean clearCallLogs = settings.getBoolean("Clear call logs on exit", false);
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("Clear call logs on exit");
            editor.putBoolean(getString(R.string.pref_clearCallLogs), clearCallLogs);
            editor.commit();
        }
        clearCallLogs = settings.getBoolean(getString(R.string.pref_clearCallLogs), false);
        
        setStoragePath(settings.getString(getString(R.string.pref_storagePath), null));
    }
    
    // Replaces the folder list with a fresh read, so a storage must be set first.
    public void updateFoldersList(Activity context) {
        folders = storage.readFolders(context);
    }
    
    // Looks up the folder id saved by savePreferences. Any failure, such as folders not being
    // loaded, selects the root folder. If no folder matches, the current folder is left as it was,
    // or set to root when there was none, so it is never left null.
    public void restoreDefaultFolder(ControlActivity activity) {
        try {
            long defaultFolderId = 
                activity.getSharedPreferences("cellbox_preferences", MODE_PRIVATE).getLong(getString(R.string.pref_currentFolder), Folder.getRootFolder().getId());
            for (Folder f : folders) {
                if (f.getId() == defaultFolderId) {
                    currentFolder = f;
                    break;
                }
            }
        } catch (Throwable e) {
            currentFolder = Folder.getRootFolder();
        }
        if (currentFolder == null) {
            currentFolder = Folder.getRootFolder();
        }
    }

    // The key is the warning prefix string followed by the id, e.g. prefix + 42, so each warning
    // has its own flag; absent keys read as false.
    public boolean getWarningShowPreference(int ids) {
        return this.getApplicationContext().getSharedPreferences("cellbox_preferences", MODE_PRIVATE).getBoolean(getString(R.string.pref_warning) + ids, false);
    }

    public void setWarningShowPreference(int ids, boolean ask) {
        SharedPreferences.Editor editor = this.getApplicationContext().getSharedPreferences("cellbox_preferences", MODE_PRIVATE).edit();
        editor.putBoolean(getString(R.string.pref_warning) + ids, ask);
        editor.commit();
    }
    
    // Reads the stored value again on every call and caches it in the field. Here an absent key
    // reads as true, while restorePreferences defaults the same key to false.
    public boolean getClearCallLogs() {
        clearCallLogs = getApplicationContext().getSharedPreferences("cellbox_preferences", MODE_PRIVATE).getBoolean(getString(R.string.pref_clearCallLogs), true);
        return clearCallLogs;
    }
        
    // Updates the field and commits the value at once, which is why savePreferences does not write
    // this flag.
    public void setClearCallLogs(boolean clearCallLogs) {
        this.clearCallLogs = clearCallLogs;
        SharedPreferences.Editor editor = this.getApplicationContext().getSharedPreferences("cellbox_preferences", MODE_PRIVATE).edit();
        editor.putBoolean(getString(R.string.pref_clearCallLogs), clearCallLogs);
        editor.commit();
    }
    
    // Without an activity, the start goes through the application context. With one, the main
    // activity is started and the caller is finished.
    public static void restartMainActivity(Activity activity) {
    
        if (activity == null) {
            Context context = getMe().getApplicationContext();
            context.startActivity(new Intent(context, Cellbox.class));
        } else {
            activity.startActivity(new Intent(activity, Cellbox.class));
            activity.finish();
        }
    }
    
    public Bundle getControlBundle() {
        return controlBundle;
    }
    public void setControlBundle(Bundle controlBundle) {
        this.controlBundle = controlBundle;
    }

    public int getSortOrder() {
        return sortOrder;
    }
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
  
    // Any failure to read package info returns the fallback text.
    public static String getVersionName(Context context) {
        String versionId = "Unknown or hacked!";
        try {
            versionId = context.getPackageManager().getPackageInfo(Me.getMe().getPackageName(), 0).versionName;
        } catch (Exception e) {}
        return versionId;
    }

    // Always returns true; the activity argument is not read.
    public boolean checkIMEI(ControlActivity activity) {
        return true;
    }

    // Created lazily; the low-importance channel is registered on first use, before any
    // notification is posted to it.
    public NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE); 
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getText(R.string.cellboxLite), NotificationManager.IMPORTANCE_LOW));
        }
        return notificationManager;
    }

    // Opens the main screen when tapped. Posting under the shared id replaces a lock or exiting
    // notification. Nothing is posted while notifications are hidden.
    public void showActiveNotification() {
        if (!isHideNotifications()) {
            CharSequence text = getText(R.string.cellboxLite);
    
            PendingIntent contentIntent =
                    PendingIntent.getActivity(
                            this,
                            0,
                            new Intent(this, Cellbox.class),
                            PendingIntent.FLAG_UPDATE_CURRENT);
    
            // Иконка и текст в строке статуса.
            Notification notification = new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.cellbox)
                    .setTicker(text).setWhen(System.currentTimeMillis()).setContentTitle(text)
                    .setContentText(getText(R.string.active)).setContentIntent(contentIntent).getNotification();
    
            getNotificationManager().notify(NOTIFICATION, notification);
        }
    }
    
    // Identical to the active notification except that tapping opens LockerActivity and the text
    // says locked.
    public void showLockNotification() {
        if (!isHideNotifications()) {
            CharSequence text = getText(R.string.cellboxLite);
    
            PendingIntent contentIntent =
                    PendingIntent.getActivity(
                            this,
                            0,
                            new Intent(this, LockerActivity.class),
                            PendingIntent.FLAG_UPDATE_CURRENT);
    
            // Иконка и текст в строке статуса.
            Notification notification = new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.cellbox)
                    .setTicker(text).setWhen(System.currentTimeMillis()).setContentTitle(text)
                    .setContentText(getText(R.string.locked)).setContentIntent(contentIntent).getNotification();
    
            getNotificationManager().notify(NOTIFICATION, notification);
        }
    }
    
    // A false argument cancels the current notification; true posts the active one, subject to the
    // hide setting.
    public void enableNotification(boolean enable) {
        if (!enable) {
            stopNotification();
        } else {
            showActiveNotification();
        }
    }
    
    /** Show exiting notification */
    public void showAbortNotification() {
        if (!isHideNotifications()) {
            CharSequence text = getText(R.string.cellboxLite);
    
            PendingIntent contentIntent =
                    PendingIntent.getActivity(
                            this,
                            0,
                            new Intent(this, Cellbox.class),
                            0);
    
            // Иконка и текст в строке статуса.
            Notification notification = new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.cellbox)
                    .setTicker(text).setWhen(System.currentTimeMillis()).setContentTitle(text)
                    .setContentText("Exiting...").setContentIntent(contentIntent).getNotification();
    
            getNotificationManager().notify(NOTIFICATION, notification);
        }
    }
    
    /** Disable notification */
    public void stopNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION);
        }
    }

    public boolean isLocked() {
        return locked;
    }

    // Swaps the notification to match the new state; while notifications are hidden, only the flag
    // changes.
    public void setLocked(boolean locked) {
        this.locked = locked;
        if (this.locked) {
            showLockNotification();
        } else {
            showActiveNotification();
        }
    }

    // True only when both ciphers are set.
    public boolean isRunningWell() {
        return encipher != null && decipher != null;
    }
    public ArrayList<SearchResults> getSearchResults() {
        return searchResults;
    }
    

    
    // Computed once and cached. No telephony service gives false. Below SDK level 5,
    // hasSystemFeature does not exist, so true is assumed. Otherwise, hasSystemFeature is called
    // through reflection, and any exception or non-Boolean result gives false.
    public boolean hasTelephony() {
        if (hasTelephony == null) {
            if (getSystemService(Context.TELEPHONY_SERVICE) == null) {
                hasTelephony = new Boolean(false);
                return hasTelephony;
            }
            
            if (this.getSDKVersion() < 5) {
                hasTelephony = new Boolean(true);
                return hasTelephony;
            }
            
            PackageManager pm = this.getPackageManager();
            if (pm == null) {
                hasCamera = new Boolean(false);
                return hasCamera;
            }            
            try {
                Class<?>[] paramTypes= new Class<?>[] {
                        String.class};
                java.lang.reflect.Method method =
                    pm.getClass().getMethod("hasSystemFeature", paramTypes);
                
                Object result = method.invoke(pm, "android.hardware.telephony");
                if (result instanceof Boolean) {
                    hasTelephony = new Boolean(((Boolean)result).booleanValue());
                } else {
                    hasTelephony = new Boolean(false);
                }
            } catch (Exception e) {
                hasTelephony = new Boolean(false);
            }
        }    
        return hasTelephony;
    }
    
    // Same probe as hasTelephony, for the camera feature, without the service check: true below
    // SDK 5, and false on any reflection failure.
    public boolean hasCamera() {
        if (hasCamera == null) {

            if (this.getSDKVersion() < 5) {
                hasCamera = new Boolean(true);
                return hasCamera;
            }
            
            PackageManager pm = this.getPackageManager();
            if (pm == null) {
                hasCamera = new Boolean(false);
                return hasCamera;
            }            
            try {
                Class<?>[] paramTypes= new Class<?>[] {
                        String.class};
                java.lang.reflect.Method method =
                    pm.getClass().getMethod("hasSystemFeature", paramTypes);
                
                Object result = method.invoke(pm, "android.hardware.camera");
                if (result instanceof Boolean) {
                    hasCamera = new Boolean(((Boolean)result).booleanValue());
                } else {
                    hasCamera = new Boolean(false);
                }
            } catch (Exception e) {
                hasCamera = new Boolean(false);
            }
        }    
        return hasCamera;
    }
    
    public int getSDKVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }
    
    public boolean isLockWithScreen() {
        return lockWithScreen;
    }

    public void setLockWithScreen(boolean lockWithScreen) {
        this.lockWithScreen = lockWithScreen;
    }
    
    public String getStoragePath() {
        return storagePath;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }
    /* Check storage availability */
    public boolean isStorageReady() {
        boolean result = true;
        if (storagePath != null) {
            String storagePathBase = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (storagePath.startsWith(storagePathBase)) {
                result  = Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED); 
                if (result) {
                    File storageDir = new File(storagePath);
                    result = storageDir.exists() && storageDir.canRead() && storageDir.canWrite();
                }
            } else {
                File storageDir = new File(storagePath);
                result = storageDir.exists() && storageDir.canRead() && storageDir.canWrite();
            }
        }
        return result;
    }
    
    /* Check if storage is removable */
    public boolean isStorageRemovable() {
        boolean result = false;
        Log.v(TAG, "Checking removability of storage path=" + storagePath);
        if (storagePath != null) {
            String storagePathBase = Environment.getExternalStorageDirectory().getAbsolutePath();
            Log.v(TAG, "External storage path=" + storagePathBase);
            if (storagePath.startsWith(storagePathBase)) {
                result  = isExternalStorageRemovable();
            } else {
                result = false;
            }
        }
        return result;
    }
    
    // Calls Environment.isExternalStorageRemovable through reflection, so it also works on
    // platforms that lack the method. A missing method, an exception or a non-Boolean result all
    // give true.
    private boolean isExternalStorageRemovable() {
        boolean result = true;
        try {
            Method isExternalStorageRemovableMethod =
                Environment.class.getMethod("isExternalStorageRemovable", (Class[]) null);
            if (isExternalStorageRemovableMethod != null) {
                Object resultValue = isExternalStorageRemovableMethod.invoke(null, (Object[])null);
                if (resultValue instanceof Boolean) {
                    result = ((Boolean)resultValue).booleanValue();
                } else {
                    result = true;
                }
            } else {
                result = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error invoking Environment.isExternalStorageRemovable", e);
            result = true;
        }
        return result;
    }

    public synchronized boolean isBlocked() {
        return blocked;
    }

    public synchronized void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isHideNotifications() {
        return hideNotifications;
    }

    public void setHideNotifications(boolean hideNotifications) {
        this.hideNotifications = hideNotifications;
    }
    
    public ClipboardManager getClipboard() {
        return clipboard;
    }
    
}
