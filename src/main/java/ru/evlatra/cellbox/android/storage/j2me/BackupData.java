/*
 * Turns one encrypted data block of a J2ME backup into a Bulk and stores it. read checks the block
 * type and size, decrypts the payload and hands it to createIndexElement, which picks resource
 * arrays and a template by record type. fillFields then reads the plain values in array order into
 * the matching template fields. save writes the result into the given folder unless the index
 * limit or a read-only database stops it.
 */
package ru.evlatra.cellbox.android.storage.j2me;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

import ru.evlatra.cellbox.android.Bundleable;
import ru.evlatra.cellbox.android.Me;
import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.storage.Bulk;
import ru.evlatra.cellbox.android.storage.Field;
import ru.evlatra.cellbox.android.storage.Folder;
import ru.evlatra.cellbox.android.storage.IndexElement;
import ru.evlatra.cellbox.android.storage.Template;
import ru.evlatra.cipher.Cipher;

class BackupData
{
	public static final String TAG = BackupData.class.getName();
	private J2MERecordIndex ri;
	private IndexElement indexElement;
	
	public BackupData(J2MERecordIndex ri, IndexElement indexElement)
	{
		this.ri = ri;
		this.indexElement = indexElement;
	}

	/**
	 * Does nothing when the record type had no mapping and so no element was built. With more than
	 * 50 indices already stored, a limit dialog is shown instead of saving; the bundle reaches the
	 * activity only if it implements Bundleable.
	 */
	public void save(Activity activity, Folder folder) throws ImporterException
	{
	    if (indexElement != null)
	    {
	        if (Me.getMe().getStorage().countIndices() > 50L)
	        {
	            Bundle b = new Bundle();
	            b.putInt("key.liteFeatureType", 1);
	            if (activity instanceof Bundleable)
	            {
	                ((Bundleable)activity).setControlBundle(b);
	            }
	            activity.showDialog(R.layout.lite_dialog);
	        } else
	        {
	            // An unwritable database only produces a toast, with its own message on KitKat and
	            // later; nothing is saved.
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
	                indexElement.save(Me.getMe().getStorage(), folder.getId());
	            }
	        }
	    }
	}

	public static BackupData read(Activity activity, DataInputStream dis,
			Cipher cipher, J2MERecordIndex ri) throws ImporterException
	{
		try
		{
			BackupData backupData = null;
			
			// A block of another type ends the read with null, after consuming only this int.
			int blockType = dis.readInt();
			if (blockType != Importer.BACKUP_DATA)
			{
				return backupData;
			}
			
			int datasize = dis.readInt();

			// The size must be non-negative and within the bytes the stream reports as available;
			// for example, a size of 120 with 80 available fails.
			if (datasize < 0 || datasize > dis.available())
			{
				throw new ImporterException("Error reading backup data - invalid data size");
			}

			byte[] data = new byte[datasize];
			dis.read(data);

			// The return value is not used; the same buffer is what gets parsed next.
			cipher.decrypt(data);				

			IndexElement indexElement = createIndexElement(activity, ri, data);

			backupData = new BackupData(ri, indexElement);
			
			return backupData;
		} catch (IOException e)
		{
			throw new ImporterException("Error reading backup data", e);
		}
	}

	private static IndexElement createIndexElement(Activity activity,
			J2MERecordIndex ri, byte[] data)
	{
		Bulk bulk = null;
		Template template = null;
		int[] types = null;
		String[] fields = null;
		
		// Only contact, login, note and card records are mapped. Any other type, such as folder,
		// file or test, returns null.
		switch(ri.getType())
		{
		case J2MERecordIndex.TYPE_CONTACT:
			types = activity.getResources().getIntArray(R.array.PersonTypes);
			fields = activity.getResources().getStringArray(R.array.PersonFields);
			template = Template.getTemplateByKey(Me.getMe().getTemplates(activity), "Person");					
			bulk = new Bulk(activity, ri.getKey(), template);
			fillFields(activity, data, bulk.getFields(), types, fields);
			break;
		case J2MERecordIndex.TYPE_LOGIN:
			types = activity.getResources().getIntArray(R.array.LoginTypes);
			fields = activity.getResources().getStringArray(R.array.LoginFields);
			template = Template.getTemplateByKey(Me.getMe().getTemplates(activity), "Login");					
			bulk = new Bulk(activity, ri.getKey(), template);
			fillFields(activity, data, bulk.getFields(), types, fields);
			break;
		case J2MERecordIndex.TYPE_NOTE:
			types = activity.getResources().getIntArray(R.array.NoteTypes);
			fields = activity.getResources().getStringArray(R.array.NoteFields);
			template = Template.getTemplateByKey(Me.getMe().getTemplates(activity), "Note");					
			bulk = new Bulk(activity, ri.getKey(), template);
			fillFields(activity, data, bulk.getFields(), types, fields);
			break;
		case J2MERecordIndex.TYPE_CARD:
			types = activity.getResources().getIntArray(R.array.CardTypes);
			fields = activity.getResources().getStringArray(R.array.CardFields);
			template = Template.getTemplateByKey(Me.getMe().getTemplates(activity), "Card");					
			bulk = new Bulk(activity, ri.getKey(), template);
			fillFields(activity, data, bulk.getFields(), types, fields);
			break;
		}
		
		return bulk;
	}

	private static void fillFields(Activity activity, byte[] data,
			ArrayList<Field> existingFields, int[] types, String[] fields)
	{
		// Arrays of unequal length leave every field unset. Values are read one after another from
		// the decrypted bytes, with types[i] choosing how to decode the value for fields[i]. The
		// stream advances only when that key is found among the template's fields. Any exception,
		// such as running out of data, stops the loop and keeps the values set so far.
		if (types.length == fields.length)
		{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		
			try
			{
				for (int i = 0; i < fields.length; i++)
				{
					Field field = getFieldByKey(existingFields, fields[i]);
					if (field != null)
					{
						field.setValue(activity, getValue(dis, types[i]));
					}
				}
			} catch (Exception e)
			{
			}
		}
	}

	private static Field getFieldByKey(ArrayList<Field> existingFields,
			String key)
	{
		for (int i = 0; i < existingFields.size(); i++)
		{
			Field field = existingFields.get(i);
			
			// Returns the first field whose key equals the given string exactly, or null if none
			// does.
			if (field.getKey().compareTo(key) == 0)
			{
				return field;
			}
		}
		
		return null;
	}

	/**
	 * Codes other than 0 and 1 give null and read nothing from the stream.
	 */
	private static Object getValue(DataInputStream dis, int type) throws IOException
	{
		// 1 - string value, 0 - integer value
		if (type == 1)
		{
			return dis.readUTF();
		} else if (type == 0)
		{
			return new Integer(dis.readInt());
		}
		
		return null;
	}
}
