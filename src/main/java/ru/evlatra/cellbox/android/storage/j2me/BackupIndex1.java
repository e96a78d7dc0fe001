/*
 * Fills the inherited fields and writes the mirror image of BackupIndex.read: the plain index code
 * and length, then the encrypted type, key, record id and count.
 */
package ru.evlatra.cellbox.android.storage.j2me;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import ru.evlatra.cipher.Cipher;

class BackupIndex1 extends BackupIndex
{
	public BackupIndex1(J2MERecordIndex ri, int numrecords)
	{
		this.ri = ri;
		this.numrecords = numrecords;
	}
	
	public void save(DataOutputStream dos, Cipher cipher) throws ImporterException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos2 = new DataOutputStream(baos);
		
		try
		{
			// BackupIndex.read skips this int, so the code written here does not affect reading.
			dos2.writeInt(Importer.BACKUP_HEADER);
			
			dos2.writeByte(ri.getType());
			dos2.writeUTF(ri.getKey());
			dos2.writeInt(ri.getRecId());
			dos2.writeInt(numrecords);
			
			byte[] data = cipher.encrypt(baos.toByteArray());
			
			dos.writeInt(Importer.BACKUP_INDEX);
			dos.writeInt(data.length);
			dos.write(data, 0, data.length);
		} catch (IOException e)
		{
			throw new ImporterException("Error writing backup index", e);
		}
	}
}
