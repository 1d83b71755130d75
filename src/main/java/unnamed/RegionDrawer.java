/*
 * Draws part of an image with a transform at an anchored screen position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface RegionDrawer
{
	public void drawRegion(Graphics graphics, Image source, int srcX, int srcY, int srcWidth, int srcHeight, int transform, int displayX, int displayY, int anchor);
}
