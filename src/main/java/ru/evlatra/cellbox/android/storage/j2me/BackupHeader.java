/*
 * Writes and reads the header block that opens a backup file. The block holds the plain string
 * "CBK" and an int length, followed by an encrypted payload: the header block code, a high and a
 * low version byte, a test string and the record count. read checks each part in turn, and
 * Importer uses it both to check a password and to start a restore.
 */
package ru.evlatra.cellbox.android.storage.j2me;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import ru.evlatra.cipher.Cipher;

class BackupHeader
{
	public static final String TAG = BackupHeader.class.getName();
	public static final String DESCRIPTOR = "CBK";
	
	private byte hiversion;
	private byte loversion;
	private String test;
	private int numrecords;

	public BackupHeader(byte hiversion, byte loversion, int numrecords, String test)
	{
		this.hiversion = hiversion;
		this.loversion = loversion;
		this.test = test;
		this.numrecords = numrecords;
	}

	public byte getHiversion()
	{
		return hiversion;
	}

	public byte getLoversion()
	{
		return loversion;
	}

	public int getNumrecords()
	{
		return numrecords;
	}

	public String getTest()
	{
		return test;
	}

	public void save(DataOutputStream dos, Cipher cipher) throws ImporterException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos2 = new DataOutputStream(baos);
		
		try
		{
			dos2.writeInt(Importer.BACKUP_HEADER);
			
			dos2.writeByte(hiversion);
			dos2.writeByte(loversion);
			dos2.writeUTF(test);
			dos2.writeInt(numrecords);
			
			byte[] data = cipher.encrypt(baos.toByteArray());
			
			// Only the descriptor and the length stay unencrypted, so the format can be recognised
			// without the password.
			dos.writeUTF(DESCRIPTOR);
			dos.writeInt(data.length);
			dos.write(data, 0, data.length);
		} catch (IOException e)
		{
			throw new ImporterException("Error writing backup header", e);
		}
	}
	
	public static BackupHeader read(DataInputStream dis, Cipher cipher) throws ImporterException
	{
		try
		{
			String descr = dis.readUTF();
			
			if (DESCRIPTOR.compareTo(descr) != 0)
			{
				throw new ImporterException("Invalid header descriptor!");
			}
			
			int datasize = dis.readInt();
			
			// Zero or negative sizes, and sizes past the available bytes, are rejected before any
			// buffer is allocated.
			if (datasize <= 0 || datasize > dis.available())
			{
				throw new ImporterException("Invalid header size!");
			}
			
			byte[] data = new byte[datasize];
			dis.read(data);
			
			cipher.decrypt(data);				
			
			DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(data));
			
			int blockType = dis2.readInt();
			
			if (blockType != Importer.BACKUP_HEADER)
			{
				throw new ImporterException("Invalid header type!");
			}
			
			byte hiversion = dis2.readByte();
			byte loversion = dis2.readByte();
			String test = dis2.readUTF();

			BackupHeader backupHeader = null;
			
			// A test string that is not a decimal number makes parseLong throw
			// NumberFormatException, which the IOException handler does not catch. A negative
			// value yields a null header and leaves the record count unread.
			long testVal = Long.parseLong(test);
			
			if (testVal >= 0)
			{
				int numrecords = dis2.readInt();

				backupHeader = new BackupHeader(hiversion, loversion, numrecords, test);
			}
			
			return backupHeader;
		} catch (IOException e)
		{
			throw new ImporterException("Error reading backup header", e);
		}
	}
}
