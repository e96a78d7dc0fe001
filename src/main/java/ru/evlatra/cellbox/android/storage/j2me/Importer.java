/*
 * Imports a J2ME backup file into a new folder. checkFormat peeks at the plain descriptor, and
 * checkPassword tries to decrypt the header with a given password. restore first checks that the
 * database is writable, then shows a progress dialog and runs RestoreTask on a new thread. The
 * task reads the header, then reads an index block and a data block for each counted record,
 * saving each record into the new folder. At the end it switches to that folder and restarts the
 * main activity. The cipher built in the constructor is shared with the task.
 */
package ru.evlatra.cellbox.android.storage.j2me;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import ru.evlatra.cellbox.android.DummyListener;
import ru.evlatra.cellbox.android.Me;
import ru.evlatra.cellbox.android.MessageBox;
import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.storage.Folder;
import ru.evlatra.cipher.Cipher;
import ru.evlatra.cipher.CipherAnubis;

public class Importer
{
	/**
	 * Block type codes that are written at the start of each block and checked when reading.
	 */
	public static final int BACKUP_HEADER = 0;
	public static final int BACKUP_INDEX = 1;
	public static final int BACKUP_DATA = 2;
	
	public static final String TAG = Importer.class.getName();

	private Cipher cipher;
	private File fileBackup;
	
	public Importer(String password, File fileBackup)
	{
		cipher = new CipherAnubis(password, 0);
		this.fileBackup = fileBackup;
	}
	
	/**
	 * Needs no password: returns true only when the file starts with the "CBK" descriptor followed
	 * by a positive length. Any read error returns false.
	 */
	public static boolean checkFormat(File fileBackup)
	{
		DataInputStream dis = null;
		try
		{
			dis = new DataInputStream(new FileInputStream(fileBackup));
			
			String firstString = dis.readUTF();

			if (BackupHeader.DESCRIPTOR.compareTo(firstString) == 0)
			{
			    int dataSize = dis.readInt();
			    
			    if (dataSize > 0)
				{
			        return true;
				}
			}
		} catch (IOException ioe)
		{
		} finally
		{
			try
			{
				if (dis != null) dis.close();
			} catch (IOException e)
			{
			}
		}
		
		return false;
	}
	
	/**
	 * Returns true only when BackupHeader.read succeeds with a non-negative test value. Failures
	 * in the descriptor, size, block type or I/O all return false.
	 */
	public static boolean checkPassword(File fileBackup, String password)
	{
		DataInputStream dis = null;
		BackupHeader bh = null;

		try
		{
			CipherAnubis cipher = new CipherAnubis(password, 0);
			dis = new DataInputStream(new FileInputStream(fileBackup));
			bh = BackupHeader.read(dis, cipher);
		} catch (IOException e)
		{
		} catch (ImporterException e)
		{
		} finally
		{
			try
			{
				dis.close();
			} catch (Throwable e)
			{
			}
		}
		
		if (bh == null)
		{
			return false;
		}

		return true;
	}
	
	public void restore(Activity activity)
	{
	    if (!Me.getMe().getStorage().isWritableDatabase())
	    {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
	        {
	            Toast.makeText(activity, activity.getString(R.string.cantWriteDatabaseKitKat), Toast.LENGTH_LONG).show();
	        } else
	        {
	            Toast.makeText(activity, activity.getString(R.string.cantWriteDatabase), Toast.LENGTH_LONG).show();
	        }
	    } else
	    {
    		DataInputStream dis = null;
    		
    		try
    		{
    			// Only RestoreTask dismisses this dialog, on its success path or its error path.
    			ProgressDialog pd = new ProgressDialog(activity);
    			pd.setIndeterminate(true);
    			pd.setOnKeyListener(new DummyListener());
    			pd.show();
    			
    			RestoreTask restoreTask = new RestoreTask(activity, pd, fileBackup, cipher);
    			
    			Thread thread = new Thread(restoreTask);
    			thread.start();
    		} catch (Exception e)
    		{
    			new ImporterException("Error during restore", e);
    		} finally
    		{
    			try
    			{
    				dis.close();
    			} catch (Throwable e)
    			{
    			}
    		}
	    }
	}
	
	class RestoreTask implements Runnable
	{
		private Activity activity;
		private ProgressDialog pd;
		private File fileBackup;
		private Cipher cipher;
		
		RestoreTask(Activity activity, ProgressDialog pd, File fileBackup, Cipher cipher)
		{
			this.activity = activity;
			this.pd = pd;
			this.fileBackup = fileBackup;
			this.cipher = cipher;
		}
		
		public void run()
		{
			DataInputStream dis = null;
			Folder f = null;
			
			try
			{
				// The folder name is made unique within the current folder; the folder key is the
				// file name followed by the current time in milliseconds.
				String folderName = ControlActivity.getUniqueName(activity, activity.getString(R.string.folderJ2MEImported)+fileBackup.getName(), Me.getMe().getCurrentFolder());
				
				Folder newFolder = new Folder(fileBackup.getName()+System.currentTimeMillis(), folderName, Me.getMe().getCurrentFolder().getId(), -1L);
				newFolder.save(Me.getMe().getStorage(), Me.getMe().getCurrentFolder().getId());
				// The folder list is reloaded so that the saved folder can be fetched by its id
				// and used as the target for every record.
				Me.getMe().updateFoldersList(activity);
				f = Me.getMe().getFolder(newFolder.getId());
				
	            dis = new DataInputStream(new FileInputStream(fileBackup));
	            BackupHeader bheader = BackupHeader.read(dis, cipher);
	            
	            // Only backups with high version 1 are accepted; any low version passes.
	            if (bheader.getHiversion() != 1)
	            {
	                throw new ImporterException("Incompatible version! Expected <= 1.7");
	            }
	            
	            int numrecords = bheader.getNumrecords();
	            
	            int dbrecid = 0;
	            // dbrecid counts only records that reach save. For records test, contact, note,
	            // the two saved records get 0 and 1.
	            for (int cr = 0; cr < numrecords; ++cr)
	            {
	                //first read index
	                    BackupIndex backupIndex = BackupIndex.read(dis, cipher);
	                    J2MERecordIndex ri = backupIndex.getRecordIndex();
	                    
	                    // No data block is read for a test record, so the next pass expects the
	                    // next index block.
	                    if (ri.getType() == J2MERecordIndex.TYPE_TEST)
	                    {
	                        continue;
	                    }
	                     
	                    if (ri.getType() != J2MERecordIndex.TYPE_FOLDER)
	                    {
	                        ri.setKey(ri.getKey());
	                    }

	                //then read data
	                    BackupData backupData = BackupData.read(activity, dis, cipher, ri);

	                    ri.setDBRecId(dbrecid);
	                    
	                    backupData.save(activity, f);
	                    ++dbrecid;
	            }
				
			} catch (Exception e)
			{
			    try
			    {
	                pd.dismiss();
	                pd = null;
	                // The task runs on a plain thread, so a Looper is prepared to let MessageBox
	                // be built here. loop runs until that looper quits.
	                Looper.prepare();
	                new MessageBox(activity, activity.getString(R.string.errorImportingJ2ME)+e.getMessage());
	                Looper.loop();
	                Looper.myLooper().quit();
	                activity = null;
				} finally
				{
				    try
				    {
				        dis.close();
				    } catch (Throwable t)
				    {
				    }
				}
			    // Returning here skips the success steps below; the outer finally still runs.
			    return;
			} finally
			{
                try
                {
                    dis.close();
                } catch (Throwable t)
                {
                }
			}
			
			pd.dismiss();
			pd = null;
			// The imported folder becomes the current folder before the main activity restarts.
			Me.getMe().setCurrentFolder(f);
            Me.restartMainActivity(activity);
            activity = null;
		}
	}
}
