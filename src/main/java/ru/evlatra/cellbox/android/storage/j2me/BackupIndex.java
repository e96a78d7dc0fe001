/*
 * Reads the encrypted index block that comes before each record. The outer block code must be the
 * index code, and the decrypted payload gives the record type, key, record id and a count. These
 * are returned as a BackupIndex1 whose J2MERecordIndex has recid -1.
 */
package ru.evlatra.cellbox.android.storage.j2me;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import ru.evlatra.cipher.Cipher;

abstract class BackupIndex
{
	public static final String TAG = BackupIndex.class.getName();
	
	protected int numrecords;
	protected J2MERecordIndex ri;
	
	public int getNumrecords()
	{
		return numrecords;
	}

	public J2MERecordIndex getRecordIndex()
	{
		return ri;
	}
	
	public static BackupIndex read(DataInputStream dis, Cipher cipher) throws ImporterException
	{
		try
		{
			int blockType = dis.readInt();
			
			if (blockType != Importer.BACKUP_INDEX)
			{
				throw new ImporterException("Error reading backup index - invalid type");
			}
			
			int datasize = dis.readInt();
			
			if (datasize <= 0 || datasize > dis.available())
			{
				throw new ImporterException("Error reading backup index - invalid index size");
			}
			
			byte[] data = new byte[datasize];
			dis.read(data);
			
			cipher.decrypt(data);				
			
			DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(data));
			
			// The payload's leading block code is skipped without a check; BackupIndex1.save
			// writes the header code in this slot.
			dis2.readInt();
			
			byte type = dis2.readByte();
			String key = dis2.readUTF();
			// This slot holds the value save took from getRecId, and here it is stored as the
			// dbrecid.
			int dbrecid = dis2.readInt();
			int numrecords = dis2.readInt();

			return new BackupIndex1(new J2MERecordIndex(type, dbrecid, key), numrecords);
		} catch (IOException e)
		{
			throw new ImporterException("Error reading backup index", e);
		}
	}
}
