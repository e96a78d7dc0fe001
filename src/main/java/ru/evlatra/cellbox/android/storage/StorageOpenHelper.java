/*
 * Opens the app's SQLite database itself and caches one handle in mDatabase, which the getters
 * return while it stays usable. getWritableDatabase() opens or creates the file, creating its
 * directory if needed. When the stored version differs, it runs onCreate() or onUpgrade() in a
 * transaction, and only on success swaps in the new handle. getReadableDatabase() tries the
 * writable path first and then falls back to a read-only open. The mIsInitializing flag makes a
 * recursive open, or a close() from inside onCreate(), onUpgrade() or onOpen(), throw.
 */
package ru.evlatra.cellbox.android.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

import ru.evlatra.cellbox.android.file.FileUtils;

public abstract class StorageOpenHelper extends SQLiteOpenHelper
{
	private static final String TAG = StorageOpenHelper.class.getSimpleName();
	private final Context mContext;
	private final String mName;
	private final int mNewVersion;
	private final SQLiteDatabase.CursorFactory mFactory;

	private SQLiteDatabase mDatabase = null;
	private boolean mIsInitializing = false;

	public StorageOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);

		// getWritableDatabase() treats stored version 0 as a brand-new file and calls onCreate(),
		// so a requested version below 1 is rejected.
		if(version < 1) throw new IllegalArgumentException("Version must be >= 1, was " + version);

		mContext = context;
		mName = name;
		mFactory = factory;
		mNewVersion = version;
	}

	public boolean isWritableDatabase()
	{
		boolean result;
		try
		{
			// Only a missing or read-only handle triggers an open attempt; a handle that exists
			// but is closed and not read-only reports false.
			if(mDatabase == null || !mDatabase.isOpen() || mDatabase.isReadOnly())
			{
				if(mDatabase == null || mDatabase.isReadOnly())
				{
					// getWritableDatabase keeps the handle; a failed open leaves the cached one.
					if(getWritableDatabase() != null)
					{
						result = true;
					}
					else
					{
						result = false;
					}
				}
				else
				{
					result = false;
				}
			}
			else
			{
				result = true;
			}
		}
		catch(Throwable thr)
		{
			// Any failure during the open attempt, including SQLite errors, counts as not
			// writable.
			result = false;
		}
		return result;
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase()
	{
		SQLiteDatabase result = null;
		if(mDatabase != null && mDatabase.isOpen() && !mDatabase.isReadOnly())
		{
			// The database is already opened for business
			result = mDatabase;
		}
		else
		{
			if(mIsInitializing)
			{
				throw new IllegalStateException("getWritableDatabase called recursively");
			}

			boolean success = false;
			SQLiteDatabase db = null;
			try
			{
				mIsInitializing = true;
				if(mName == null)
				{
					// A null name gives a temporary in-memory database.
					db = SQLiteDatabase.create(null);
				}
				else
				{
					String databaseFilePath = mContext.getDatabasePath(mName).getAbsolutePath();
					// The directory is created only when this helper has no handle yet; a failure
					// is logged and the open below still runs.
					if(mDatabase == null)
					{
						File pathToSave = FileUtils.getPathWithoutFilename(new File(databaseFilePath));
						try
						{
							if(!pathToSave.exists())
							{
								pathToSave.mkdir();
							}
						}
						catch(Exception ex)
						{
							Log.e(TAG, "Error creating storage directory!", ex);
						}
					}
					db = SQLiteDatabase.openDatabase(databaseFilePath, mFactory, SQLiteDatabase.CREATE_IF_NECESSARY); //open or create database if necessary
				}

				int version = db.getVersion();
				if(version != mNewVersion)
				{
					db.beginTransaction();
					try
					{
						if(version == 0)
						{
							onCreate(db);
						}
						else
						{
							if(version > mNewVersion)
							{
								// A newer stored version is only logged; onUpgrade() is still
								// called with the old version above the new one, e.g. 5 to 3.
								Log.v(TAG, "Can't downgrade read-only database from version " + version + " to " + mNewVersion + ": " + db.getPath());
							}
							onUpgrade(db, version, mNewVersion);
						}
						// Because the version is set inside the transaction, a failed onCreate()
						// or onUpgrade() rolls it back as well, and the next open tries again.
						db.setVersion(mNewVersion);
						db.setTransactionSuccessful();
						success = true;
					}
					catch(Exception ex)
					{
						Log.w(TAG, "Error opening writable database", ex);
					}
					finally
					{
						db.endTransaction();
					}
				}
				else
				{
					success = true;
				}

				// On failure the result stays null, and the finally block closes the new handle
				// because it was never stored in mDatabase.
				if(success)
				{
					onOpen(db);
					if(mDatabase != null)
					{
						try
						{
							mDatabase.close();
						}
						catch(Exception e)
						{
							// closing the previous instance is best effort
						}
					}
					mDatabase = db;
					result = mDatabase;
				}
			}
			finally
			{
				mIsInitializing = false;
				if(db != null && db != mDatabase)
				{
					db.close();
				}
			}
		}
		return result;
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase()
	{
		if(mDatabase != null && mDatabase.isOpen())
		{
			// The database is already opened for business
			return mDatabase;
		}

		if(mIsInitializing)
		{
			throw new IllegalStateException("getReadableDatabase called recursively");
		}

		// A writable open comes first, since only it creates or upgrades the database.
		try
		{
			SQLiteDatabase writable = getWritableDatabase();
			if(writable != null)
			{
				return writable;
			}
		}
		catch(SQLiteException e)
		{
			// Without a name there is no file to reopen read-only, so the error is rethrown.
			if(mName == null) throw e;
			Log.e(TAG, "Couldn't open " + mName + " for writing, trying read-only", e);
		}

		SQLiteDatabase db = null;
		try
		{
			mIsInitializing = true;
			String path = mContext.getDatabasePath(mName).getAbsolutePath();
			db = SQLiteDatabase.openDatabase(path, mFactory, SQLiteDatabase.OPEN_READONLY);
			// If the writable attempt returned null after a failed create or upgrade, the version
			// still differs here, so this throws instead of opening.
			if(db.getVersion() != mNewVersion)
			{
				throw new SQLiteException("Can't upgrade read-only database from version " + db.getVersion() + " to " + mNewVersion + ": " + path);
			}

			onOpen(db);
			Log.w(TAG, "Opened " + mName + " in read-only mode");
			mDatabase = db;
			return mDatabase;
		}
		finally
		{
			mIsInitializing = false;
			if(db != null && db != mDatabase)
			{
				db.close();
			}
		}
	}

	@Override
	public synchronized void close()
	{
		if(mIsInitializing) throw new IllegalStateException("Closed during initialization");

		if(mDatabase != null && mDatabase.isOpen())
		{
			Log.v(TAG, "Closing database");
			mDatabase.close();
			mDatabase = null;
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
	}

	@Override
	public abstract void onCreate(SQLiteDatabase db);

	@Override
	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
