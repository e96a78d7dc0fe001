/*
 * Maps one row of the index table: a record's type code, its parent folder id and its object
 * bytes, written through the storage's writable database. Every insert and update here encrypts
 * the object bytes, either with the current user's encipher or with a Cipher the caller supplies.
 * save() and save(Cipher) insert when the record is not yet populated and update the row matching
 * the id otherwise.
 */
package ru.evlatra.cellbox.android.storage;

import android.content.ContentValues;

import ru.evlatra.cellbox.android.Me;
import ru.evlatra.cipher.Cipher;

public final class RecordIndex extends Record
{
	public static final String TABLE = "CBI";

	public static final String INDEX_ID = "CBI1";
	public static final String TYPE = "CBI2";
	public static final String FOLDER = "CBI3";
	public static final String OBJECT = "CBI4";

	public static final String[] COLUMNS = new String[]
	    { INDEX_ID, TYPE, FOLDER, OBJECT };

	public static final long RECORD_TYPE_FOLDER = 0;
	public static final long RECORD_TYPE_BULK = 1;
	public static final long RECORD_TYPE_SEARCH_RESULTS = 2;
	public static final long RECORD_TYPE_TEMPLATE = -1;
	public static final long RECORD_TYPE_CHECKER = -2;
	public static final long RECORD_TYPE_RESOURCE = -3;

	protected static final int INDEX_ID_INDEX = 0;
	protected static final int TYPE_INDEX = 1;
	protected static final int FOLDER_INDEX = 2;
	protected static final int OBJECT_INDEX = 3;

	private long type;
	private long folderId;
	private byte[] object;

	protected RecordIndex(Storage storage, long indexId, long type, long folderId, byte[] object)
	{
		super(storage, indexId);
		this.type = type;
		this.object = object;
		this.folderId = folderId;
	}

	@Override
	protected long add()
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(TYPE, getType());
		initialValues.put(FOLDER, folderId);
		initialValues.put(OBJECT, Me.getMe().getEncipher().encrypt(object));
		// SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value becomes
		// this record's id.
		id = storage.getWritableDatabase().insert(TABLE, null, initialValues);
		return getId();
	}

	@Override
	public long save()
	{
		long result = -1;
		if(!isPopulated())
		{
			result = add();
		}
		else
		{
			ContentValues args = new ContentValues();
			args.put(TYPE, getType());
			args.put(FOLDER, folderId);
			args.put(OBJECT, Me.getMe().getEncipher().encrypt(object));
			// Counts as success only when exactly one row matched the id; if no row matched, the
			// result stays -1.
			if(storage.getWritableDatabase().update(TABLE, args, INDEX_ID + '=' + getId(), null) == 1)
			{
				result = getId();
			}
		}
		return result;
	}

	/**
	 * Same insert as add(), but the object bytes go through the supplied cipher instead of the
	 * current user's one.
	 */
	protected long add(Cipher cipher)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(TYPE, getType());
		initialValues.put(FOLDER, folderId);
		initialValues.put(OBJECT, cipher.encrypt(object));
		id = storage.getWritableDatabase().insert(TABLE, null, initialValues);
		return getId();
	}

	public long save(Cipher cipher)
	{
		long result = -1;
		if(!isPopulated())
		{
			result = add(cipher);
		}
		else
		{
			ContentValues args = new ContentValues();
			args.put(TYPE, getType());
			args.put(FOLDER, folderId);
			args.put(OBJECT, cipher.encrypt(object));
			if(storage.getWritableDatabase().update(TABLE, args, INDEX_ID + '=' + getId(), null) == 1)
			{
				result = getId();
			}
		}
		return result;
	}

	@Override
	public long delete()
	{
		long result = -1;
		if(!isPopulated())
		{
			result = -1;
		}
		else
		{
			// Returns the id whether or not a row was actually removed; only an unpopulated record
			// gives -1.
			storage.getWritableDatabase().delete(TABLE, INDEX_ID + '=' + getId(), null);
			result = getId();
		}
		return result;
	}

	public long getType()
	{
		return type;
	}

	public long getFolderId()
	{
		return folderId;
	}

	public byte[] getObject()
	{
		return object;
	}
}
