/*
 * Application-wide constants: integer codes for kinds of list element, file extensions, and intent
 * action names built from the package name. It also holds the string keys for Bundle values passed
 * between dialogs and activities, and the preferences file name with its stored keys.
 */
package ru.evlatra.cellbox.android;

/**
 * Container class to keep application-wide constants.
 */

public class Constants {

    /**
     * Element kinds as small ints 0 to 6; each must stay distinct, so a new kind needs a value not
     * used here.
     */
    public static final int INDEX_ELEMENT = 0;
    public static final int BULK = 1;
    public static final int TEMPLATE = 2;
    public static final int FOLDER = 3;
    public static final int UPPER_FOLDER = 4;
    public static final int CHECKER = 5;
    public static final int SEARCH_RESULTS = 6;    

    /**
     * The extensions include the leading dot, so a name plus CSV_EXTENSION_TEMPLATE gives for
     * example "data.csv"; BACKUP_NAME_TEMPLATE holds the backup letters without the dot.
     */
    public static final String CSV_EXTENSION_TEMPLATE = ".csv";
    public static final String BACKUP_EXTENSION_TEMPLATE = ".cbk";
    public static final String BACKUP_NAME_TEMPLATE = "cbk";
    /**
     * The package name of this class, so ACTION_OPEN is "ru.evlatra.cellbox.android.open". Moving
     * the class to another package changes every prefixed action.
     */
    private static final String CELLBOX_PREFIX = Constants.class.getPackage().getName();
    /**
     * Each action is the package prefix plus its own suffix, so actions differ only in the suffix
     * and no suffix may be reused.
     */
    public static final String ACTION_OPEN = CELLBOX_PREFIX + ".open";
    public static final String ACTION_VIEW_FILE = CELLBOX_PREFIX + ".view_file";
    public static final String ACTION_NEW_DATA = CELLBOX_PREFIX + ".new_data";
    public static final String ACTION_RENEW_DATA = CELLBOX_PREFIX + ".renew_data";
    public static final String ACTION_NEW_FOLDER = CELLBOX_PREFIX + ".new_folder";
    public static final String ACTION_RENAME = CELLBOX_PREFIX + ".rename";
    public static final String ACTION_SWITCH_STORAGE_TO_DEFAULT = ".switch_storage_to_default";
    public static final String ACTION_ABORT = CELLBOX_PREFIX + ".abort";

    // parameter keys
    public static final String KEY_ALIVE = "key.alive";
    /**
     * Bundle keys share the "key." prefix and must be unique, since a Bundle keeps one value per
     * key; ConfirmOverwriteDialog, for instance, puts KEY_CONFIRM_OVERWRITE and KEY_SAVE_TO into
     * one bundle.
     */
    public static final String KEY_DIRTY = "key.dirty";
    public static final String KEY_INDEX_ELEMENT = "key.indexElement";
    /**
     * The confirm dialogs store the pressed button's view id under these keys, not a boolean.
     */
    public static final String KEY_CONFIRM_RESTORE = "key.confirmRestore";
    public static final String KEY_CONFIRM_EXIT = "key.confirmExit";
    public static final String KEY_CURRENT_DIRECTORY = "key.currentDirectory";
    public static final String KEY_STORAGE = "key.storage";
    public static final String KEY_RESTORE_FROM = "key.restoreFrom";
    public static final String KEY_SAVE_TO = "key.saveTo";
    public static final String KEY_EDIT_TEXT = "key.editText";
    public static final String KEY_SELECTED = "key.selected";
    public static final String KEY_TITLE = "key.title";
    public static final String KEY_MESSAGE = "key.message";
    public static final String KEY_FOLDER = "key.folder";
    public static final String KEY_OPEN = "key.open";
    public static final String KEY_COPY = "key.copy";
    public static final String KEY_NUMBER = "key.number";
    public static final String KEY_FILENAME = "key.filename";
    public static final String KEY_CONFIRM_DELETE = "key.confirmDelete";
    public static final String KEY_CONFIRM_OVERWRITE = "key.confirmOverwrite";
    public static final String KEY_EXPORT_CSV = "key.exportCSV";
    public static final String KEY_DELETE_PROGRESS_FINISHED = "key.deleteProgressFinished";
    public static final String KEY_POSITION = "key.position";
    public static final String KEY_URI = "key.uri";
    public static final String KEY_FIELD = "key.field";
    public static final String KEY_SEARCH_CLAUSE = "key.searchClause";
    public static final String KEY_TYPE = "key.type";
    public static final String KEY_IS_EDIT = "key.isEdit";
    public static final String KEY_LITE_FEATURE_TYPE = "key.liteFeatureType";
    /**
     * CheckImportPasswordDialog reads the file name under this key and, when the password is
     * correct, writes it back with KEY_IMPORT_J2ME_PASSWORD and KEY_IMPORT_PASSWORD.
     */
    public static final String KEY_IMPORT_FILE_NAME = "key.importFileName";
    public static final String KEY_IMPORT_J2ME_PASSWORD = "key.importJ2MEPassword";
    public static final String KEY_IMPORT_J2ME = "key.importJ2ME";
    public static final String KEY_IMPORT_PASSWORD = "key.importPassword";
    public static final String KEY_CHANGE_PASSWORD = "key.changePassword";

    public static final String PREFERENCES = "cellbox_preferences";
    // preference keys
    public static final String OLD_PREF_WARNING = "warning";
    /**
     * These keys are readable labels with spaces and colons, and each text is the exact stored
     * key. Editing it, even dropping a trailing colon, no longer finds values saved under the old
     * text.
     */
    public static final String OLD_PREF_STORAGE_PATH = "StoragePath";
    public static final String OLD_PREF_SORT_ORDER = "Sort order";
    public static final String OLD_PREF_CURRENT_FOLDER = "Current folder";
    public static final String OLD_PREF_AUTO_LOCK_DELAY = "Lock if inactive:";
    public static final String OLD_PREF_AUTO_CLOSE_DELAY = "Close if inactive (minutes):";
    public static final String OLD_PREF_AUTO_EXIT_DELAY = "Exit if inactive:";
    public static final String OLD_PREF_LOCK_WITH_SCREEN = "Lock with screen";
    public static final String OLD_PREF_CLEAR_CALL_LOGS = "Clear call logs on exit";
    public static final String OLD_PREF_HIDE_NOTIFICATIONS = "Hide notifications";
    public static final String OLD_PREF_TEXT_SIZE = "Text size:";
    // constants to define directories hierarchy
    public static final String PATH_DELIMITER = "/";
    
}
