package ru.evlatra.cellbox.android.storage;

import android.content.ContentValues;
import android.database.Cursor;

import ru.evlatra.cellbox.android.Me;

/**
 * Data Table
 */
public final class RecordData extends Record
{
	/** Table */
	protected final static String TABLE  = "CBD";

	/** Data id column */
	protected final static String DATA_ID     				= "CBD1";
	/**
	 * The *_INDEX values follow the order of COLUMNS.
	 */
	protected final static int    DATA_ID_INDEX				= 0;
	
	/** Raw id column */
	protected final static String RAW_ID 					= "CBD2";
	protected final static int    RAW_ID_INDEX				= 1;
	
	/** Order of chunk */
	protected final static String ORDER_ID					= "CBD3";
	protected final static int    ORDER_ID_INDEX			= 2;
	
	/** Chunk content column */
	protected final static String CHUNK            			= "CBD4";
	protected final static int    CHUNK_INDEX				= 3;	
	
	/** All columns */
	protected final static String[] COLUMNS = {DATA_ID, RAW_ID, ORDER_ID, CHUNK};
	/** Simple column*/
	protected final static String[] IDCOLUMNS = {DATA_ID, RAW_ID, ORDER_ID};

	/** Relationed Raw Record */
	private   long rawId;
	
	/** Offset in raw */
	private   long orderId;
	
	/**Content*/
	private   byte[]  chunk;
	
	/**
	 * Designed for load a chunk objects from DB 
	 * @param storage - storage implements interface of absract class Storage
	 * @param id - chunk id
	 * @param rawId - relationed raw object id
	 * @param orderId - offset of chunk starts in byte array of relationed raw object
	 * @param chunk - byte array of content
	 */
	protected RecordData(Storage storage, long id, long rawId, long orderId, byte[] chunk)
	{
		super(storage, id);
		this.rawId = rawId;
		this.orderId = orderId;
		this.chunk = chunk;
	}

	
	/**
	 * Designed for partially content saving in DB
	 * @param storage - storage implements interface of absract class Storage
	 * @param rawId - relationed raw object id
	 * @param orderId - offset of chunk starts in byte array of relationed raw object
	 * @param buffer - byte array of unencrypted content
	 * @param length - length of chunk in buffer
	 */
	protected RecordData(Storage storage, long rawId, long orderId, byte[] buffer, int length)
	{
		super(storage);
		
		this.rawId = rawId;
		this.orderId = orderId;
		
		// Copies only the first length bytes, so the caller may reuse buffer. A length greater
		// than buffer.length throws.
		this.chunk = new byte[length];
		System.arraycopy(buffer, 0, this.chunk, 0, length);	
	}
	
	/**
	 * Designed for setting links between raw object and chunks
	 * @param storage - storage implements interface of absract class Storage
	 * @param rawId - relationed raw object id
	 */
	protected RecordData (Storage storage, long rawId)
	{
		super (storage);
		
		this.rawId = rawId;
		this.orderId = 0;
		// An empty chunk at order 0. It serves to address all chunks of rawId, for example for
		// delete.
		this.chunk = new byte[0];
	}
	
	/* (non-Javadoc)
	 * @see ru.evlatra.cellbox.android.storage.Record#isPopulated()
	 */
	@Override
	public boolean isPopulated()
	{
		long cnt = 0;
		// Existence is checked by rawId and orderId, not by this record's id. rawId -1 gives false
		// without a query.
		if (rawId != -1)
		{			
			String dataIds[] = new String[] {new Long(rawId).toString(), new Long(orderId).toString()};
			// count(*) always returns exactly one row.
			Cursor c = storage.getReadableDatabase().rawQuery("select count(*) from CBD where CBD2=? and CBD3=?", dataIds); 
	
	        if (c.moveToNext())
	        {  
	        	if (c.isNull(0))
	        	{
	        		cnt = 0;
	        	}
	        	else
	        	{
	        		cnt = c.getLong(0);
	        	}
	        }    
	       
	        c.close();	        
		}
        
		return (cnt != 0 ? true : false);
	}

	/* (non-Javadoc)
	 * @see ru.evlatra.cellbox.android.storage.Record#add()
	 */
	@Override
	protected long add()
	{
		ContentValues cv = new ContentValues();
		
		cv.put(RAW_ID, rawId);
		cv.put(ORDER_ID, orderId);
		// The chunk is stored encrypted, while getChunk keeps the plain bytes.
		cv.put(CHUNK, Me.getMe().getEncipher().encrypt(getChunk()));
		
		// SQLiteDatabase.insert returns -1 on failure, so id is -1 again.
		id = storage.getWritableDatabase().insert(TABLE, null, cv);		
		
		return getId();
	}

	/* (non-Javadoc)
	 * @see ru.evlatra.cellbox.android.storage.Record#save()
	 */
	@Override
	public long save()
	{
		if (!isPopulated())
		{
			return add();
		}
		
		// Only this chunk of rawId is replaced; the other chunks stay.
		storage.getWritableDatabase().delete(TABLE, RAW_ID + "=? and " + ORDER_ID + "=?",
				new String[] {Long.toString(rawId), Long.toString(orderId)});
		
		return add();
	}

	/* (non-Javadoc)
	 * @see ru.evlatra.cellbox.android.storage.Record#delete()
	 */
	@Override
	public long delete()
	{
		if (!isPopulated())
		{
			return -1;
		}
		
		String dataIds[] = new String[] {new Long(rawId).toString()};		
		
		// Removes all chunks of the raw object. The returned id may be -1 if this instance was
		// never inserted.
		storage.getWritableDatabase().delete(TABLE, RAW_ID + "=?", dataIds);
		
		return getId();
	}
	
	/**
	 * Return unciphered chunk byte content
	 * @return byte array of unciphered chunk 
	 */
	public byte[] getChunk()
	{
		// Returns the internal array, not a copy.
		return this.chunk;
	}
	
	/**
	 * Return order of chunk in byte content
	 * @return Offset of chunk
	 */
	public long getOrder()
	{
		return this.orderId;
	}
}
