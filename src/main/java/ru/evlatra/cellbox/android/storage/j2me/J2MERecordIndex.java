/*
 * Holds one backup record's type code, key and two ids. dbrecid is first taken from the index
 * block and then replaced with the position assigned during restore. recid is left at -1 by the
 * three-argument constructor. The type constants are the byte values read from index blocks.
 */
package ru.evlatra.cellbox.android.storage.j2me;

public class J2MERecordIndex
{
    public static final char LEFTBRACE  = '(';
    public static final char RIGHTBRACE = ')';
    
	/**
	 * Records of this type are skipped during restore.
	 */
	public static final byte TYPE_TEST = -1;
    public static final byte TYPE_CONTACT = 0;
	public static final byte TYPE_LOGIN = 1;
	public static final byte TYPE_NOTE = 2;
	public static final byte TYPE_CARD = 3;
	public static final byte TYPE_FILE = 4;
	public static final byte TYPE_FOLDER = 5;
	
	public static final int ROOT_FOLDER_ID = 0;
	
	private byte type;
	private int dbrecid;
	private int recid;
	private String key;
	
	public J2MERecordIndex(byte type, int dbrecid, String key, int recid)
	{
		this.type = type;
		this.dbrecid = dbrecid;
		this.recid = recid;
		this.key = key;
	}
	
	public J2MERecordIndex(byte type, int dbrecid, String key)
	{
		this.type = type;
		this.dbrecid = dbrecid;
		this.recid = -1;
		setKey(key); //setKey allows null key value
	}
	
	public String getKey()
	{
		return key;
	}
	
	public void setKey(String key)
	{
		this.key = key;
	}
	
	public int getDBRecId()
	{
		return dbrecid;
	}
	
	/**
	 * Returns the value just stored.
	 */
	public int setDBRecId(int dbRecId)
	{
	    this.dbrecid = dbRecId;
	    
	    return dbrecid;
	}
	
	public int getRecId()
	{
		return recid;
	}
	
	@SuppressWarnings("unused")
    public void setRecId(int recid)
	{
		// Only a zero or negative recid can be replaced; once it is positive, any further call
		// throws.
		if (this.recid > 0)
		{
			throw new RuntimeException("Illegal use of index recid!");
		}
		//record id should not be overwritten!
		this.recid = recid;
	}
	
	public byte getType()
	{
		return type;
	}
}
