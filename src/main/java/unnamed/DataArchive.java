/*
 * Loads a packed archive of named byte blobs from a stream. The layout is an int entry count, then
 * for each entry a modified-UTF name, an int length and that many bytes. The constructor reads
 * every entry into two parallel arrays. The static helpers read a stream again to get just the
 * count, all blobs without names, or one blob by position. Each reader wraps the stream in a
 * DataInputStream only when needed and closes it in a finally block, so every call needs a fresh
 * stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DataArchive {

  private String[]  names;
  private byte[][]  data;
  
  
  /**
   * Resolves the path as a classpath resource through the String class, then hands the stream to
   * the stream constructor.
   */
  public DataArchive(String pathTo) throws IOException {
    this(pathTo.getClass().getResourceAsStream(pathTo));
  }
  
  private DataArchive(InputStream bytesIn) throws IOException {
    
    DataInputStream in = (bytesIn instanceof DataInputStream) ? (DataInputStream)(bytesIn) : new DataInputStream(bytesIn);
    
    try {
      
      int nameCount = in.readInt();
      
      // names and data are sized together here, so index i in one always matches index i in the
      // other.
      names = new String[nameCount];
      data = new byte[nameCount][];
      
      for (int i = 0;  i<data.length;  i++) {
        names[i] = in.readUTF();
        // A negative length makes the allocation throw and a short stream makes readFully throw,
        // so no partly built archive escapes.
        data[i] = new byte[in.readInt()];
        in.readFully(data[i]);
      }
        
    }
    finally {
      if (in != null)
        try { in.close(); } catch (IOException ignore) { }
    }
      
  }
  
  
  public final int size() {
    return data.length;
  }
  
  
  /**
   * Reads only the leading int, so it costs far less than loading the whole archive.
   */
  public static int readEntryCount(String pathTo) throws IOException {
    return readEntryCountFrom(pathTo.getClass().getResourceAsStream(pathTo));
  }
  
  private static int readEntryCountFrom(InputStream bytesIn) throws IOException {
    
    DataInputStream in = (bytesIn instanceof DataInputStream) ? (DataInputStream)(bytesIn) : new DataInputStream(bytesIn);
    
    try {
      return in.readInt();
    }
    finally {
      if (in != null)
        try { in.close(); } catch (IOException ignore) { }
    }
    
  }
  
  
  public static byte[][] readAllEntries(InputStream bytesIn) {
    
    DataInputStream in = (bytesIn instanceof DataInputStream) ? (DataInputStream)(bytesIn) : new DataInputStream(bytesIn);
    
    try {
      
      byte[][] entries = new byte[in.readInt()][];
      
      // The name carries the two-byte unsigned length prefix that readUTF expects, so skipping
      // that many bytes passes over it without decoding.
      for (int i=0; i<entries.length; i++) {
        in.skipBytes(in.readUnsignedShort());  //  Entry's path in the pack file.
        entries[i] = new byte[in.readInt()];
        in.readFully(entries[i]);
      }
      
      return entries;
      
    }
    catch (Throwable e) {
      // Any failure, IOException included, leaves through sneakyThrow, so this method declares no
      // checked exception.
      throw sneakyThrow(e);
    }
    finally {
      if (in != null)
        try { in.close(); } catch (IOException ignore) { }
    }
    
  }
  
  
  public static byte[] readEntry(String pathTo, int i) throws IOException {
    return readEntryFrom(pathTo.getClass().getResourceAsStream(pathTo), i);
  }
  
  /**
   * Walks the entries in order, skipping the name and payload of each earlier one. It returns null
   * when i is negative or not below the count, because the loop then never matches.
   */
  private static byte[] readEntryFrom(InputStream bytesIn, int i) throws IOException {
    
    DataInputStream in = (bytesIn instanceof DataInputStream) ? (DataInputStream)(bytesIn) : new DataInputStream(bytesIn);
    
    try {
      
      byte[] result = null;
      
      final int count = in.readInt();

      for (int di=0;  di<count;  di++) {

          if (di == i) {
            
            in.skipBytes(in.readUnsignedShort());  //  Entry's path in the pack file.
            result = new byte[in.readInt()];
            in.readFully(result);
            
            break;
            
          }
          else {
            in.skipBytes(in.readUnsignedShort());  //  Entry's path in the pack file.
            in.skipBytes(in.readInt());
          }

      }

      return result;
      
    }
    finally {
      if (in != null)
        try { in.close(); } catch (IOException ignore) { }
    }
    
  }
  
  
  /**
   * Two archives are equal when their names match in order and each blob matches byte for byte.
   * The data arrays need no separate length check because they always share the names array's
   * length.
   */
  public final boolean equals(Object obj) {
    
    if (obj instanceof DataArchive) {
      
      DataArchive other = (DataArchive)(obj);
      
      if (names.length != other.names.length)
        return false;
      
      for (int i=0; i<names.length; i++)
        if (!(names[i].equals(other.names[i])))
          return false;
      
      for (int i=0; i<data.length; i++) {
        
        if (data[i].length != other.data[i].length)
          return false;
        
        for (int j=0; j<data[i].length; j++)
          if (data[i][j] != other.data[i][j])
            return false;
        
      }
      
      return true;
      
    }
    
    return false;
    
  }
  
  
  //  Rethrows any throwable, checked ones included, without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
  
}
