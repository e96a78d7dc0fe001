package ru.evlatra.cellbox.android.storage;

/**
 * A database-backed object. id -1 means it has not been stored yet.
 */
public abstract class Record
{
	protected final String TAG = this.getClass().getName();
	
	/** db manage*/
	protected Storage storage;
	/** Self id */
	protected long id;

	protected Record(Storage storage, long id)
	{
		this.storage = storage;
		this.id = id;
	}
	
	protected Record (Storage storage)
	{
		this.storage = storage;
		// -1 marks an object that is not in storage.
		this.id = -1;
	}
	
	/** Synchronize object with repository
	 * @return id inserted object or id saved object or id updated object
	 */
	public abstract long save ();
	
	/**
	 * Make the object into DB 
	 * @return id inserted object
	 */
	protected abstract long add();
	
	/**
	 * Remove single object from DB
	 * @return - id removed object
	 */
	public abstract long delete ();
	
	/**Check if object exists in storage repository
	 * @return - true if exists or false  
	 */
	public boolean isPopulated ()
	{
		boolean ret = false;
		
		// This base check uses the id alone. Subclasses may query the database instead.
		if (id != -1)
		{
			ret = true;
		}
		return ret;
	}
	
	public long getId ()
	{
		return id;
	}
	
	/**
	 * @return storage manager implements this object
	 */
	public Storage getStorage()
	{
		return storage;
	}
}
