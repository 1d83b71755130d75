/*
 * Computes the standard reflected CRC-32 with a 256-entry table built once at class load; crc32
 * covers length bytes from offset, cut off at the array end.
 */
package unnamed;

public final class Crc32
{
	private static final int[] crcTable = new int[256];
	static {
		for (int n = 0; n < 256; ++n) {
			int c = n;
			for (int k = 8; --k >= 0; ) {
				if ((c & 1) != 0) {
					c = 0xedb88320 ^ (c >>> 1);
				} else {
					c >>>= 1;
				}
			}
			crcTable[n] = c;
		}
	}
	
	public static long crc32(byte[] data, int offset, int length)
	{
		int end = Math.min(offset + length, data.length);
		int c = 0xffffffff;
		for (int n = offset; n < end; ++n) {
			c = crcTable[(c ^ data[n]) & 0xff] ^ (c >>> 8);
		}
		// The mask keeps the 32-bit result non-negative in the long.
		return (c ^ 0xffffffff) & 0xffffffffL;
	}
}
