/*
 * Presents the chunks of several stored records as one continuous byte stream. read() fetches each
 * id's chunk from Storage only when needed, in list order, and moves to the next id once the
 * current chunk is used up; reset() rewinds to the first id.
 */
package ru.evlatra.cellbox.android.storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class RecordDatasInputStream extends InputStream
{
	private Storage storage;
	private ArrayList<Long> ids;
	private int length;
	private int index;
	private int pos;
	private byte[] buffer;
	
	public RecordDatasInputStream(Storage storage, ArrayList<Long> ids)
	{
		this.storage = storage;
		this.ids = ids;
		this.length = ids.size();
		this.index = 0;
		this.pos = 0;
		this.buffer = null;
	}
	
	@Override
	public int read() throws IOException
	{
		int result = -1;
		
		// Returns -1 at end of stream; an empty id list gives -1 on the first call.
		if(index < length && length != 0)
		{
			if(buffer == null)
			{
				RecordData data = storage.getRecordData(ids.get(index));
				if(data != null)
				{
					buffer = data.getChunk();
				}
				else
				{
					throw new IOException("Can't open data for id=" + ids.get(index));
				}
			}
			
			if(pos >= buffer.length)
			{
				index++;
				if(index < length)
				{
					pos = 0;
					RecordData data = storage.getRecordData(ids.get(index));
					if(data != null)
					{
						buffer = data.getChunk();
					}
					else
					{
						throw new IOException("Can't open data for id=" + ids.get(index));
					}
				}
				else
				{
					return result;
				}
			}
			
			result = buffer[pos++];
			// Java bytes are signed, so negative values are shifted into 0..255 as InputStream
			// expects, e.g. byte -1 becomes 255.
			if(result < 0)
			{
				result += 256;
			}
		}
		
		return result;
	}
	
	@Override
	public void reset()
	{
		pos = 0;
		index = 0;
		buffer = null;
	}
}
