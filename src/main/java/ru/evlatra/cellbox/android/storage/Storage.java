/*
 * Keeps the encrypted record store of the app in one SQLite file, with table CBI holding index
 * rows (id, type, folder id, encrypted blob) and table CBD holding data chunks (id, raw id,
 * sequence, encrypted blob). Read paths run each row's blob through the decipher held by Me, so a
 * decipher must be set before the index or data readers are called. A synchronized counter, seeded
 * from the highest CBD2 each time the helper opens the database, hands out new raw ids. Backup,
 * CSV export, restore and password change each run on their own thread behind an indeterminate
 * progress dialog and report back through a MessageBox.
 */
package ru.evlatra.cellbox.android.storage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import ru.evlatra.cellbox.android.Cellbox;
import ru.evlatra.cellbox.android.DummyListener;
import ru.evlatra.cellbox.android.Me;
import ru.evlatra.cellbox.android.MessageBox;
import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.file.FileUtils;

public final class Storage extends StorageOpenHelper {

	/**
	 * Appended to a column name to form a bound-parameter clause, so "CBI1" + SQL_ESCAPE gives
	 * "CBI1=?" and the id is passed in selectionArgs rather than spliced into the SQL.
	 */
	protected static final String SQL_ESCAPE = "=?";
	
	private static final String TAG = Storage.class.getName();

	/**
	 * Index table: CBI1 is the row id, CBI2 the record type, CBI3 the folder id and CBI4 the
	 * encrypted payload, which may not be null.
	 */
	private static final String INDEX_CREATE = "create table if not exists \n"
			+ "CBI(\n" + "CBI1 "
			+ "integer primary key autoincrement, \n"
			+ "CBI2 " + "integer not null,\n"
			+ "CBI3 " + "integer not null,\n"
			+ "CBI4 "
			+ "blob not null);";
	
	/**
	 * Serves the lookups by type and by type plus folder that the readers below run against CBI.
	 */
	private static final String IDX_INDEX_CREATE = "create index if not exists\n"
		+ "IDX_CBI" + " on " + "CBI" + "(\n"
		+ "CBI2 asc, " + "CBI3 asc\n"
		+ ")";

	/**
	 * Data table: CBD2 is the raw id that groups chunks, CBD3 their sequence within that raw, and
	 * CBD4 an encrypted payload that, unlike CBI4, may be null.
	 */
	private static final String DATA_CREATE = "create table if not exists\n"
		+ "CBD(\n" + "CBD1 " + 
		"integer primary key autoincrement,\n" + "CBD2 "
		+ "integer not null,\n" + "CBD3 "
		+ "integer not null,\n" + "CBD4 blob);";
	
	private static final String IDX_DATA_CREATE = "create index if not exists\n"
		+ "IDX_CBD" + " on " + "CBD" + "(\n"
		+ "CBD2 asc, " + "CBD3 asc\n"
		+ ")";
	
	/**
	 * 1024*256 = 262144 bytes.
	 */
	public final static int CHUNK_SIZE = 1024*256; 
	
	public final static int DATABASE_VERSION = 1;

	public final static String DATABASE_NAME = "cellbox.db";

	/**
	 * Opening the database here makes the helper run onCreate or onOpen at once, so maxRaw is
	 * seeded before any caller asks for a new raw id.
	 */
	public Storage(ControlActivity parent) {
		super(parent, DATABASE_NAME, null, DATABASE_VERSION);
		if (isWritableDatabase())
			getWritableDatabase();
		else
			getReadableDatabase();
	}
	
	/**
	 * Probes both tables with a full query and checks the stored schema version; any exception,
	 * such as a missing table or column, counts as a structure mismatch and yields false.
	 */
	private boolean checkStructure(SQLiteDatabase db, int dbversion) {
		Cursor cursor = null;
		try {
			cursor = db.query("CBD", RecordData.COLUMNS, null, null, null,
					null, null);
			cursor.moveToFirst();
			cursor.close();
			cursor = db.query("CBI", RecordIndex.COLUMNS, null, null, null, null, null);
			cursor.moveToFirst();
			cursor.close();
			if (db.getVersion() != dbversion) {
				if (cursor != null)
					cursor.close();
				return false;
			}
			if (cursor != null)
				cursor.close();
			return true;
		} catch (Throwable e) {
			if (cursor != null)
				cursor.close();
			return false;
		}
	}
	
	/**
	 * Opens the file read-only, confirms that a CBD table with the expected columns exists, then
	 * defers to Checker.isValidDatabase; an open failure, a query error or a failed check all give
	 * false, and the database is closed on every path after it was opened.
	 */
	public static boolean checkForeignDatabase(File file) {
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(file.getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		} catch (Exception e) {
			Log.v(TAG, "Can't open database: "+file.getPath(), e);
			return false;
		}
		Cursor cursor = null;
		try {
			cursor = db.query("CBD", RecordData.COLUMNS, null, null, null,
					null, null);
			cursor.moveToFirst();
			cursor.close();
			
			if (!Checker.isValidDatabase(db)) {
				if (cursor != null)
					cursor.close();
				db.close();
				return false;
			}
			
			if (cursor != null)
				cursor.close();
			db.close();
			return true;
		} catch (Throwable e) {
			Log.v(TAG,"Error querying", e);
			if (cursor != null)
				cursor.close();
			db.close();
			return false;
		}
	}
	
	@Override
	public void close() {
		super.close();
	}

	/**
	 * Creates both tables and their indices inside one transaction only when the probe fails; if
	 * any statement throws, the transaction is never marked successful, so endTransaction rolls
	 * all four back and the failure is only logged.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// check existense of tables (exception on querying)
		// if there are all then there is no the need to create
		if (!checkStructure(db, DATABASE_VERSION)) {
			db.beginTransaction();
			try {
				db.execSQL(Storage.INDEX_CREATE);
				db.execSQL(Storage.IDX_INDEX_CREATE);
				db.execSQL(Storage.DATA_CREATE);
				db.execSQL(Storage.IDX_DATA_CREATE);
				maxRaw = getMaxRaw(db);
				db.setTransactionSuccessful();
			} 
			catch(Exception e) {
				Log.d(TAG, "Can't create Cellbox database", e);
			}
			db.endTransaction();
		}
		else {
			maxRaw = getMaxRaw(db);
		}
	}

	/**
	 * No schema change is made on a version bump; the raw-id counter is simply reseeded.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.beginTransaction();
		maxRaw = getMaxRaw(db);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Seeds the raw-id counter from max(CBD2) each time the database opens.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		maxRaw = getMaxRaw(db);
	}

	/**
	 * Expects columns in RecordIndex.COLUMNS order (id, type, folder, blob) and decrypts the blob
	 * with the current decipher before building the record.
	 */
	private RecordIndex getRecordIndex(Cursor c) {
		long id = c.getLong(0);
		long type = c.getLong(1);
		long folderid = c.getLong(2);
		byte[] value = c.getBlob(3);
		value = Me.getMe().getDecipher().decrypt(value);
		return new RecordIndex(this, id, type, folderid, value);
	}
	
	/**
	 * A NULL CBD4 stays null and skips decryption, so a data record may carry no value.
	 */
	private RecordData getRecordData(Cursor c) {
		long id = c.getLong(0);
		long rawid = c.getInt(1);
		long sequence = c.getLong(2);
		byte[] value = null;
		if (c.isNull(3))
			value = null;
		else
			value = c.getBlob(3);
		if (value != null)
			value = Me.getMe().getDecipher().decrypt(value);
		return new RecordData(this, id, rawid, sequence, value);
	}

	/**
	 * Returns the number of CBI rows removed, 0 when no row has that id.
	 */
	public int deleteRecordIndex(IndexElement index) {
		String[] selectionArgs = { new Long(index.getId()).toString() };
		SQLiteDatabase db = getWritableDatabase();
		int result = db.delete("CBI",
				"CBI1" + Storage.SQL_ESCAPE, selectionArgs);
		return result;
	}
	
	/**
	 * Returns null when no CBI row has the id; otherwise decrypts the first match.
	 */
	private RecordIndex getRecordIndex(ControlActivity parent, long indexId) {
		String[] selectionArgs = {new Long(indexId).toString()};
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query("CBI", RecordIndex.COLUMNS, "CBI1"+Storage.SQL_ESCAPE, selectionArgs, null, null, null);
		RecordIndex res = null;
		if (c.moveToFirst()) {
			res = getRecordIndex(c);
		}
		c.close();
		return res;
	}
	
	public RecordData getRecordData(long dataId) {
		String[] selectionArgs = {new Long(dataId).toString()};
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query("CBD", RecordData.COLUMNS,
				"CBD1"+Storage.SQL_ESCAPE, 
				selectionArgs, null, null, null);
		RecordData res = null;
		if (c.moveToFirst()) {
			res = getRecordData(c);
		}
		c.close();
		return res;
	}
	
	/**
	 * Ordering by CBD3 returns the chunk ids of one raw in sequence order, so callers can join the
	 * chunks back together; an unknown raw id gives an empty list.
	 */
	public ArrayList<Long> getRecordDataIdsByRawId(long rawId) {
		String[] selectionArgs = { new Long(rawId).toString() };
		ArrayList<Long> result = new ArrayList<Long>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query("CBD", RecordData.IDCOLUMNS,
				"CBD2" + Storage.SQL_ESCAPE, selectionArgs, null, null,
				"CBD3" + " asc");
		while (c.moveToNext())
			result.add(c.getLong(0));
		c.close();
		return result;
	}
	
	/**
	 * True as soon as one CBD row carries this raw id.
	 */
	public boolean isPresentDataRecordRawId(long rawId) {
		String[] selectionArgs = { new Long(rawId).toString() };
		ArrayList<Long> result = new ArrayList<Long>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query("CBD", RecordData.IDCOLUMNS,
				"CBD2" + Storage.SQL_ESCAPE, selectionArgs, null, null,
				null);
		boolean res = c.moveToNext();
		c.close();
		return res;
	}
	
	/**
	 * The type is concatenated into the selection, so each call matches exactly one type value;
	 * readTemplates passes -1 and readFolders passes 0.
	 */
	public ArrayList<RecordIndex> getRecordIndices(long type) {
		ArrayList<RecordIndex> result = new ArrayList<RecordIndex>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query("CBI", RecordIndex.COLUMNS,
						"CBI2"+"="+type, 
							null,null,null,null);
		while (c.moveToNext()) {
			RecordIndex next = getRecordIndex(c);
			result.add(next);
		}
		c.close();
		return result;
	}
	
	/**
	 * Only types of 0 or more in the given folder are read, and only while a decipher is set; with
	 * no decipher or a closed database the result is empty rather than an error.
	 */
	public ArrayList<RecordIndex> getVisibleRecordIndices(Folder folder) {
		ArrayList<RecordIndex> result = new ArrayList<RecordIndex>();
		SQLiteDatabase db = getReadableDatabase();
		if (db!=null && db.isOpen() && Me.getMe().getDecipher()!=null) {
			// we will read 50 first found indices
			int cnt = 0;
			Cursor c = db.query("CBI", RecordIndex.COLUMNS,
					"CBI2>=0" + " and " + 
							"CBI3"+"="+folder.getId(), 
							null,null,null,null);
			// Stops after 50 rows, so a folder with more records shows only the first 50 the
			// cursor returns.
			while (c.moveToNext() && cnt < 50) {
				RecordIndex next = getRecordIndex(c);
				result.add(next);
				cnt++;
			}
			c.close();
		}
		return result;
	}
	
	/**
	 * Same as the folder variant, but across all folders, again capped at 50 rows.
	 */
	public ArrayList<RecordIndex> getVisibleRecordIndices() {
		ArrayList<RecordIndex> result = new ArrayList<RecordIndex>();
		SQLiteDatabase db = getReadableDatabase();
		if (db!=null && db.isOpen() && Me.getMe().getDecipher()!=null) {
			// we will read 50 first found indices
			int cnt = 0;
			Cursor c = db.query("CBI", RecordIndex.COLUMNS,
					"CBI2>=0", 
							null,null,null,null);
			while (c.moveToNext() && cnt < 50) {
				RecordIndex next = getRecordIndex(c);
				result.add(next);
				cnt++;
			}
			c.close();
		}
		return result;
	}
	
	/**
	 * Every index row except those of type -2 is returned and decrypted.
	 */
	public ArrayList<RecordIndex> getRecordIndices() {
		ArrayList<RecordIndex> result = new ArrayList<RecordIndex>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query("CBI", RecordIndex.COLUMNS,
					"CBI2"+"!="+(-2L), 
							null,null,null,null);
		while (c.moveToNext()) {
			RecordIndex next = getRecordIndex(c);
			result.add(next);
		}
		c.close();
		return result;
	}
	
	/**
	 * Removes every chunk of one raw and returns how many CBD rows went.
	 */
	public int deleteRaws(long rawId) {
		String[] selectionArgs = { new Long(rawId).toString() };
		SQLiteDatabase db = getWritableDatabase();
		int result = db.delete("CBD",
				"CBD2" + Storage.SQL_ESCAPE, selectionArgs);
		return result;
	}

	/**
	 * Builds a Template from each type -1 index row, casting whatever createIndexElement returns.
	 */
	public ArrayList<Template> readTemplates(Activity activity) {
		List<RecordIndex> list = getRecordIndices(-1L);
		ArrayList<Template> result = new ArrayList<Template>();
		for (RecordIndex index : list) {
			result.add((Template)(IndexElement.createIndexElement(activity, index)));
		}
		return result;
	}
	
	/**
	 * The root folder is always first, followed by each type 0 row that createIndexElement turns
	 * into a non-null element.
	 */
	public ArrayList<Folder> readFolders(Activity activity) {
		List<RecordIndex> list = getRecordIndices(0L);
		ArrayList<Folder> result = new ArrayList<Folder>();
		result.add(Folder.getRootFolder());
		for (RecordIndex index : list) {
			IndexElement folder = IndexElement.createIndexElement(activity, index);
			if (folder != null)
				result.add((Folder)folder);
		}
		return result;
	}
	
	/**
	 * Highest raw id handed out so far, shared by getMaxRaw, getNextRaw and the open callbacks.
	 */
	private long maxRaw = 0;
	
	/**
	 * max() always yields one row; res is taken from it, so an empty CBD seeds the counter from
	 * that single row's value.
	 */
	private synchronized long getMaxRaw(SQLiteDatabase db) {
		long res = 0;
		Cursor c = db.rawQuery("select max("
							+"CBD2) from "+"CBD", null);
		if (c.moveToNext()) {
			res = c.getLong(0);
		}
		c.close();
		return res;
	}
	
	public long countIndices() {
		SQLiteDatabase db = getReadableDatabase();
		long res = 0;
		Cursor c = db.rawQuery("select count(*) from "+"CBI", null);
		if (c.moveToNext()) {
			res = c.getLong(0);
		}
		c.close();
		return res;
	}
	
	/**
	 * Pre-increments, so with max(CBD2) = 7 at open the first call returns 8 and the next 9;
	 * synchronized so two threads never get the same id.
	 */
	public synchronized long getNextRaw() {
		maxRaw++;
		return maxRaw;
	}
	
	/**
	 * First login means no CBI row of the checker type exists yet.
	 */
	public boolean isFirstLogin() {
		String[] selectionArgs = { new Long(RecordIndex.RECORD_TYPE_CHECKER).toString() };
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query("CBI", RecordIndex.COLUMNS,
				"CBI2" + Storage.SQL_ESCAPE, selectionArgs, null, null,
				null);
		boolean res = c.moveToFirst();
		c.close();
		return !res;
	}
	
	/**
	 * Scans every visible index row and keeps those whose folder lies under the given folder
	 * according to isSuperParentFolder, with no 50-row cap.
	 */
	public ArrayList<RecordIndex> getSearchableRecordIndices(Folder folder) {
		ArrayList<RecordIndex> list = new ArrayList<RecordIndex>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query("CBI", RecordIndex.COLUMNS,
					"CBI2>=0", 
							null,null,null,null);
		while (c.moveToNext()) {
			if (folder.isSuperParentFolder(getRecordIndex(c).getFolderId())) {
				RecordIndex next = getRecordIndex(c);
				list.add(next);
			}
		}
		c.close();
		return list;
	}
	
	/**
	 * An element counts as a hit when its search score is above 0.
	 */
	public ArrayList<IndexElement> search(ControlActivity parent, SearchClause search) {
		ArrayList<RecordIndex> indices = getSearchableRecordIndices(search.getFolder());
		ArrayList<IndexElement> result = new ArrayList<IndexElement>();
		for (RecordIndex index:indices) {
			IndexElement element = IndexElement.createIndexElement(parent, index);
			if (element.search(search)>0)
				result.add(element);
		}
		return result;
	}
	
	/**
	 * Returns at once; the CSV is written on a background thread while the dialog, whose key
	 * listener is a DummyListener, stays on screen.
	 */
	public void export(Activity activity, File toFile, Charset charset, String delimiter, String lineBreak) {
		ProgressDialog pd = new ProgressDialog(activity);
		pd.setIndeterminate(true);
		pd.setOnKeyListener(new DummyListener());
		pd.show();
		ExportWaiter waiter = new ExportWaiter(activity, pd, toFile, charset, delimiter, lineBreak);
		Thread backupThread = new Thread(waiter);
		backupThread.start();
	}

	/**
	 * Checks that the database file is readable and the target folder writable before any thread
	 * starts, showing a message and returning on either failure.
	 */
	public void copy(Activity activity, File toFile) {
		File dbFile = activity.getDatabasePath(DATABASE_NAME);
		if (!dbFile.canRead()) {
			new MessageBox(activity, activity
					.getString(R.string.cantReadDatabase));
			return;
		}
		if (!FileUtils.getPathWithoutFilename(toFile).canWrite()) {
			new MessageBox(activity, activity.getString(R.string.unwritableFolder));
			return;
		}
		ProgressDialog pd = new ProgressDialog(activity);
		pd.setIndeterminate(true);
		pd.setOnKeyListener(new DummyListener());
		pd.show();
		SaveWaiter waiter = new SaveWaiter(activity, pd, dbFile, toFile);
		Thread backupThread = new Thread(waiter);
		backupThread.start();
	}
	
	/**
	 * Switches the app to another database file: the current storage is closed, all session state
	 * tied to it (ciphers, folder, folders, search results) is dropped, the new path is saved in
	 * preferences, and the main activity restarts so it opens that file.
	 */
	public  void open(Activity activity, File fromFile) {
		File dbFile = activity.getDatabasePath(DATABASE_NAME);
		Me.getMe().getStorage().close();
		if (!fromFile.canRead()) {
			new MessageBox(activity, activity
					.getString(R.string.backupUnreadable)+fromFile.getAbsolutePath());
			return;
		}	
		if (!dbFile.canWrite()) {
			new MessageBox(activity,activity.getString(R.string.databaseUnwritable));
			return;
		}
		Me.getMe().setStorage(null);
		Me.getMe().setDecipher(null);
		Me.getMe().setEncipher(null);
		Me.getMe().setCurrentFolder(null);
		Me.getMe().getSearchResults().clear();
		if (Me.getMe().getFolders() != null) {
			Me.getMe().getFolders().clear();
		}
		Me.getMe().setStoragePath(fromFile.getAbsolutePath());
		Me.getMe().savePreferences();
		Me.restartMainActivity(activity);
	}
	
	/**
	 * The encipher switches to the new key before re-encryption starts, while the decipher keeps
	 * the old key until ChangePasswordWaiter finishes, so rows are still read with the old key as
	 * they are rewritten.
	 */
	public void changePassword(Activity activity, Checker oldChecker, String newPassword) {
		Checker newChecker = new Checker(oldChecker,newPassword);
		Me.getMe().setEncipher(newChecker.getCipher());
		ProgressDialog pd = new ProgressDialog(activity);
		pd.setIndeterminate(true);
		pd.setOnKeyListener(new DummyListener());
		pd.show();
		ChangePasswordWaiter waiter = new ChangePasswordWaiter(activity,pd,oldChecker,newChecker,
				getWritableDatabase());
		Thread changeThread = new Thread(waiter);
		changeThread.start();
	}
	
	/**
	 * Deletes chunks of every raw id that no field of a bulk or template, nor a template's index
	 * icon, refers to; -1 means a field has no raw. Example: CBD holds raws 3, 5 and 9 and fields
	 * refer to 3 and 9, so deleteRaws(5) runs.
	 */
	public synchronized void compact(ControlActivity activity) {
		ArrayList<RecordIndex> indices = getRecordIndices();
		ArrayList<Long> checked = new ArrayList<Long>();
		ArrayList<Long> unknowns = new ArrayList<Long>();
		for (RecordIndex index : indices) {
			if (index.getType() != RecordIndex.RECORD_TYPE_BULK && index.getType() != RecordIndex.RECORD_TYPE_TEMPLATE)
				continue;
			IndexElement element = IndexElement.createIndexElement(activity, index);
			if (element instanceof Bulk) {
				Bulk bulk = (Bulk)element;
				for (Field field : bulk.getFields()) {
					if (field.getRawId()!=-1L)
						checked.add(field.getRawId());
				}
			}
			else if (element instanceof Template) {
				Template template = (Template)element;
				for (Field field : template.getFields()) {
					if (field.getRawId()!=-1L)
						checked.add(field.getRawId());
				}
				Field field = template.getIndexIcon();
				if (field.getRawId()!=-1L)
					checked.add(field.getRawId());
			}
		}
		
		// The distinct query lists each raw id once, however many chunks it has.
		String[] columns = {"CBD2"};
		Cursor cursor = getWritableDatabase().query(true, "CBD", columns, null, null, null, null, null, null);
		while (cursor!=null && cursor.moveToNext()) {
			long rawId = cursor.getLong(0);
			unknowns.add(rawId);
		}
		cursor.close();
		
		// What is left in unknowns after this loop is exactly the set of unreferenced raw ids.
		for (long item : checked) {
			if (unknowns.contains(item))
				unknowns.remove(item);
		}
		for (long remove : unknowns) {
			this.deleteRaws(remove);
		}
	}
	
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Writes a CSV of bulk records on a worker thread and reports the outcome in a MessageBox.
	 */
	class ExportWaiter implements Runnable {

		Activity activity;
		ProgressDialog pd;
		File toFile;
		Charset charset;
		String delimiter;
		String lineBreak;

		ExportWaiter(Activity activity, ProgressDialog pd, File toFile, Charset charset, String delimiter,
				String lineBreak) {
			this.activity = activity;
			this.pd = pd;
			this.toFile = toFile;
			this.charset = charset;
			this.delimiter = delimiter;
			this.lineBreak = lineBreak;
		}

		public void run() {

			// A Looper is prepared so a MessageBox can be built on this non-UI thread;
			// Looper.loop() later blocks the thread until the looper is quit.
			Looper.prepare();

			// Any existing file at the target is removed first, so the export replaces it.
			if (toFile.exists()) {
				toFile.delete();
			}

			OutputStreamWriter writer = null;
			FileOutputStream fos = null;
			try {
				ArrayList<RecordIndex> list = Me.getMe().getStorage().getVisibleRecordIndices();
				fos = new FileOutputStream(toFile);
				writer = new OutputStreamWriter(fos, charset);
				// Header row, e.g. with delimiter ";" and line break "\r\n" it reads
				// "name;value;folder;type\r\n".
				writer.write("name");
				writer.write(delimiter);
				writer.write("value");
				writer.write(delimiter);
				writer.write("folder");
				writer.write(delimiter);
				writer.write("type");
				writer.write(lineBreak);
				// The list comes from getVisibleRecordIndices, so at most 50 index rows are
				// considered and only bulk-type ones are written, each tagged with its folder's
				// path.
				for (RecordIndex index : list) {
					if (index.getType() == RecordIndex.RECORD_TYPE_BULK) {
						Folder folder = Me.getMe().getFolder(index.getFolderId());
						IndexElement element = IndexElement.createIndexElement(activity, index);
						element.inflateToCSV(writer, delimiter, lineBreak, folder.getPath());
						writer.flush();
					}
				}
			} catch (Exception e) {
				pd.dismiss();
				pd = null;
				new MessageBox(activity, activity
						.getString(R.string.errorExporting)
						+ e.getLocalizedMessage());
				Looper.loop();
				activity = null;
				Looper.myLooper().quit();
				return;
			} finally {
				// Streams are flushed and closed whether or not the export failed; errors while
				// closing are ignored.
				try {
					if (writer != null)
						writer.flush();
					if (fos!=null) {
						fos.flush();
					}
					if (writer != null)
						writer.close();
					if (fos != null)
						fos.close();
				} catch (Exception e) {

				}
			}

			pd.dismiss();

			new MessageBox(activity, activity
					.getString(R.string.exportCreated)
					+ toFile.getAbsolutePath());
			Looper.loop();
			activity = null;
			Looper.myLooper().quit();
			pd = null;
		}
	}


	/**
	 * Copies the database file to the chosen backup location on a worker thread and reports
	 * success or failure in a MessageBox.
	 */
	class SaveWaiter implements Runnable {

		Activity activity;
		ProgressDialog pd;
		File dbFile;
		File toFile;

		SaveWaiter(Activity activity, ProgressDialog pd, File dbFile,
				File toFile) {
			this.activity = activity;
			this.pd = pd;
			this.dbFile = dbFile;
			this.toFile = toFile;
		}

		public void run() {

			Looper.prepare();

			try {
				FileUtils.copyFile(dbFile, toFile);
			} catch (Exception e) {

				pd.dismiss();
				pd = null;

				new MessageBox(activity, activity
						.getString(R.string.errorBackuping)
						+ e.getLocalizedMessage());
				Looper.loop();
				activity = null;
				Looper.myLooper().quit();
				return;
			}

			pd.dismiss();

			new MessageBox(activity, activity
					.getString(R.string.backupCreated)
					+ toFile.getAbsolutePath());
			Looper.loop();
			activity = null;
			Looper.myLooper().quit();
			pd = null;
		}
	}
	
	/**
	 * Re-encrypts every CBI and CBD row with the new key on a worker thread, with Me marked
	 * blocked while it runs.
	 */
	class ChangePasswordWaiter implements Runnable {
		ProgressDialog pd;
		Activity activity;
		Checker oldChecker;
		Checker newChecker;
		SQLiteDatabase database;
    	
    	ChangePasswordWaiter(Activity activity, ProgressDialog pd, Checker oldChecker, Checker newChecker, SQLiteDatabase database) {
    		this.activity = activity;
    		this.pd = pd;
    		this.oldChecker = oldChecker;
    		this.newChecker = newChecker;
    		this.database = database;
    	}

    	public void run() {
			try {
				// Reads come from the database handle passed in, while each save goes through the
				// storage held by Me.
				Me.getMe().setBlocked(true);
				Cursor cursor = database.query("CBI", RecordIndex.COLUMNS, null, null, null, null, null);
				while (cursor.moveToNext()) {
					// Type -2 rows are not re-saved from their old content; instead newChecker
					// writes a fresh check under the root folder, then drops its in-memory check
					// and salt.
					if (cursor.getInt(1)==-2L) {
						newChecker.putCheck();
						newChecker.save(Me.getMe().getStorage(),Folder.getRootFolder().getId());
						newChecker.removeCheck();
						newChecker.removeSalt();
						continue;
					}
					// Decrypts with the still-old decipher; save then writes the record again.
					RecordIndex index = Me.getMe().getStorage().getRecordIndex(cursor);
					index.save();
				}
				cursor.close();
				cursor.deactivate();
				// Data chunks go through the same decrypt-and-save pass as the index rows.
				cursor = database.query("CBD", RecordData.COLUMNS, null, null, null, null, null);
				while (cursor.moveToNext()) {
					RecordData data = Me.getMe().getStorage().getRecordData(cursor);
					data.save();
				}
				cursor.close();
				cursor.deactivate();
				// The decipher switches to the new key only once every row has been rewritten.
				oldChecker.clear();
				Me.getMe().setDecipher(newChecker.getCipher());
			} catch (Throwable e) {
				pd.dismiss();
				pd = null;
				// The Looper is prepared only on the error path, since only there is a MessageBox
				// built on this thread.
				Looper.prepare();
				new MessageBox(activity, activity.getString(R.string.errorChangingPassword)+e.getLocalizedMessage());
				Looper.loop();
				activity.finish();
				Looper.myLooper().quit();
				activity = null;
				return;
			}
			// Cached folder state is dropped and the main activity restarted so everything reloads
			// with the new key.
			Me.getMe().setCurrentFolder(null);
			Me.getMe().setFolders(null);
			Me.getMe().setBlocked(false);
			Me.restartMainActivity(activity);
			activity = null;
			pd.dismiss();
			pd = null;
    	}
	}
	
	/**
	 * Replaces the database file with a backup on a worker thread, then starts the Cellbox
	 * activity and finishes the current one.
	 */
	class RestoreWaiter implements Runnable {

		ControlActivity activity;
		ProgressDialog pd;
		File dbFile;
		File fromFile;

		RestoreWaiter(ControlActivity activity, ProgressDialog pd, File fromFile,
				File dbFile) {
			this.activity = activity;
			this.pd = pd;
			this.dbFile = dbFile;
			this.fromFile = fromFile;
		}

		public void run() {

			try {
				// The storage is closed and both ciphers cleared before the copy, so the file is
				// not held open while it is overwritten.
				Me.getMe().getStorage().close();
				Me.getMe().setEncipher(null);
				Me.getMe().setDecipher(null);
				FileUtils.copyFile(fromFile, dbFile);
				Me.getMe().setStorage(null);
				activity.deleteCallLog();
				Me.getMe().setFolders(null);
				Me.getMe().setCurrentFolder(null);
				activity.startActivity(new Intent(activity, Cellbox.class));
				activity.finish();
			} catch (Exception e) {

				pd.dismiss();
				pd = null;
				Looper.prepare();
				new MessageBox(activity, activity
						.getString(R.string.errorRestoring)
						+ e.getLocalizedMessage());
				Looper.loop();
				activity = null;
				Looper.myLooper().quit();
				return;
			}

			activity = null;
			pd.dismiss();
			pd = null;
		}
	}
 	
} // class Storage
