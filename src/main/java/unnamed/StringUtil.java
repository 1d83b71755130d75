package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/** Text, number, random and image helpers shared by every part of the game. */
public final class StringUtil
{
	private static final Random random = new Random();

	private StringUtil()
	{
	}

	/** Splits at every occurrence of delim (a literal string); empty fields are kept. */
	public static String[] split(String s, String delim)
	{
		Vector parts = new Vector();
		int start = 0;
		int at;
		// delim must not be empty. "a,,b" split at "," gives "a", "", "b".
		while ((at = s.indexOf(delim, start)) >= 0) {
			parts.addElement(s.substring(start, at));
			start = at + delim.length();
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static String replaceAll(String s, String find, String replacement)
	{
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int at;
		// find must not be empty.
		while ((at = s.indexOf(find, start)) >= 0) {
			sb.append(s.substring(start, at)).append(replacement);
			start = at + find.length();
		}
		return sb.append(s.substring(start)).toString();
	}

	/** Breaks text at '\n' and wherever the next character would pass the width. */
	public static String[] wrapText(String text, int width, Font font)
	{
		Vector lines = new Vector();
		int start = 0;
		int lineWidth = 0;
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			if (c == '\n') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
				lineWidth = 0;
				continue;
			}
			int w = font.charWidth(c);
			// i > start keeps at least one character per line, even one wider than width. Empty
			// text gives one empty line.
			if (lineWidth + w > width && i > start) {
				lines.addElement(text.substring(start, i));
				start = i;
				lineWidth = 0;
			}
			lineWidth += w;
		}
		lines.addElement(text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** A random number from min to max, both included. */
	public static int randomInt(int min, int max)
	{
		// min must not exceed max.
		return min + random.nextInt(max - min + 1);
	}

	/** True with the probability p / outOf. */
	public static boolean chance(int p, int outOf)
	{
		// outOf must be positive.
		return random.nextInt(outOf) < p;
	}

	/** Whether [a, a + aLen) and [b, b + bLen) meet. */
	public static boolean overlaps(int a, int aLen, int b, int bLen)
	{
		return a < b + bLen && b < a + aLen;
	}

	public static int digitCount(long n)
	{
		int count = 1;
		// The sign is not counted: -45 gives 2, and 0 gives 1.
		while ((n /= 10) != 0) {
			++count;
		}
		return count;
	}

	public static int sqrt(int n)
	{
		// Corrects float rounding to the exact floor: 15 gives 3.
		int r = (int) Math.sqrt(n);
		while (r * r > n) {
			--r;
		}
		while ((r + 1) * (r + 1) <= n) {
			++r;
		}
		return r;
	}

	public static DataInputStream openStream(byte[] data, int offset, int length)
	{
		return new DataInputStream(new ByteArrayInputStream(data, offset, length));
	}

	/** Scales a region of an image to dw x dh; -1 for one side keeps the aspect ratio. */
	public static Image scaleImage(Image img, int sx, int sy, int sw, int sh, int dw, int dh)
	{
		if (dw < 0) {
			// Aspect kept: sw 40, sh 20 and dh 10 give dw 20.
			dw = sw * dh / sh;
		}
		if (dh < 0) {
			dh = sh * dw / sw;
		}
		int[] src = new int[sw * sh];
		img.getRGB(src, 0, sw, sx, sy, sw, sh);
		int[] dst = new int[dw * dh];
		for (int y = 0; y < dh; ++y) {
			for (int x = 0; x < dw; ++x) {
				// Nearest-neighbour sampling.
				dst[y * dw + x] = src[(y * sh / dh) * sw + x * sw / dw];
			}
		}
		return Image.createRGBImage(dst, dw, dh, true);
	}

	/** Decodes an image and returns a grey copy of it. */
	public static Image decodeImage(byte[] data, int offset, int length)
	{
		Image img = Image.createImage(data, offset, length);
		int w = img.getWidth();
		int h = img.getHeight();
		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; ++i) {
			int p = rgb[i];
			// The usual luma weights, 30/59/11 percent; alpha is kept.
			int grey = (((p >> 16) & 0xff) * 30 + ((p >> 8) & 0xff) * 59 + (p & 0xff) * 11) / 100;
			rgb[i] = (p & 0xff000000) | (grey << 16) | (grey << 8) | grey;
		}
		return Image.createRGBImage(rgb, w, h, true);
	}
}
