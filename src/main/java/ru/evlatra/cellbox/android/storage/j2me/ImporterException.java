/*
 * Checked exception for failures in reading, writing and restoring backups, optionally carrying
 * the underlying cause.
 */
package ru.evlatra.cellbox.android.storage.j2me;

public class ImporterException extends Exception
{
	private static final long serialVersionUID = 0;
	
	public ImporterException(String message)
	{
		super(message);
	}
	
	public ImporterException(String message, Exception e)
	{
		super(message, e);
	}
}
