/*
 * Reads string tables from a resource stream laid out as a 4-byte count followed by that many
 * DataOutput UTF strings, each a 2-byte length and then its bytes. An instance loads the whole
 * table once. The static helpers read only the count, the whole table or a single entry, and each
 * closes its stream when done.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceTable
{
	public ResourceTable(String resourceName) throws IOException
	{
		this(resourceName.getClass().getResourceAsStream(resourceName));
	}
	
	private ResourceTable(InputStream stream) throws IOException
	{
		entries = readEntries(stream);
	}
	
	public final int size()
	{
		return entries.length;
	}
	
	/**
	 * An out-of-range id gives null rather than an exception.
	 */
	public final String entry(int id)
	{
		if (id >= 0 && id < entries.length)
			return entries[id];
		else
			return null;
	}
	
	/**
	 * Returns the internal array itself, so changes to it alter this table.
	 */
	public final String[] getEntries()
	{
		return entries;
	}
	
	static public int readCount(String resourceName) throws IOException
	{
		return readCountFrom(resourceName.getClass().getResourceAsStream(resourceName));
	}
	
	static private int readCountFrom(InputStream stream) throws IOException
	{		
		DataInputStream input = (stream instanceof DataInputStream) ? (DataInputStream)stream : new DataInputStream(stream);
		try
		{
			return input.readInt();
		}
		finally
		{
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
	}
	
	static public String[] loadEntries(String resourceName) throws IOException
	{
		return readEntries(resourceName.getClass().getResourceAsStream(resourceName));
	}
	
	static private String[] readEntries(InputStream stream) throws IOException
	{		
		DataInputStream input = (stream instanceof DataInputStream) ? (DataInputStream)stream : new DataInputStream(stream);
		try
		{
			String[] pieces = new String[input.readInt()];
			for (int n = 0; n < pieces.length; n++)
				pieces[n] = input.readUTF();
			return pieces;
		}
		finally
		{
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
	}
	
	static public String loadEntry(String resourceName, int id) throws IOException
	{
		return readEntry(resourceName.getClass().getResourceAsStream(resourceName), id);
	}
	
	/**
	 * Skips earlier entries by their 2-byte length without decoding them, so id 2 skips two
	 * entries and decodes the third. An id that is negative, or not below the count, gives null.
	 */
	static private String readEntry(InputStream stream, int id) throws IOException
	{
		DataInputStream input = (stream instanceof DataInputStream) ? (DataInputStream)stream : new DataInputStream(stream);
		try
		{
			String entry = null;
			int totalEntries = input.readInt();
			for (int n = 0; n < totalEntries; n++)
			{
				if (n == id)
				{
					entry = input.readUTF();
					break;
				}
				else
				{
					int entrySize = input.readUnsignedShort();
					input.skipBytes(entrySize);			}
			}
			return entry;
		}
		finally
		{
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
	}
	
	/**
	 * Tables are equal when they hold the same strings in the same order.
	 */
	public final boolean equals(Object object)
	{
		if (object instanceof ResourceTable)
		{
			ResourceTable current = (ResourceTable)object;
			if (entries.length != current.entries.length)
				return false;
			for (int n = 0; n < entries.length; n++)
			{
				if (entries[n].equals(current.entries[n])  == false)
					return false;
			}
			return true;
		}
		return false;
	}
	
	private String[] entries;
}
