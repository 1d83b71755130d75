/*
 * A black rectangle sprite that can be switched off. collidesWith tests overlap on both axes
 * against another box, shifted by the given offset, and only while active. paint fills the
 * rectangle at the camera offset inside a clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SolidBox extends Sprite
{
	public final int width;
	public final int height;
	public boolean active;

	public SolidBox(int x, int y, int width, int height)
	{
		super(x, y);
		this.width = width;
		this.height = height;
		this.active = true;
	}

	public boolean collidesWith(int offsetX, int offsetY, int otherX, int otherY, int otherWidth, int otherHeight)
	{
		return active &&
				(StringUtil.overlaps(offsetX + getX(), width, otherX, otherWidth) &&
						(StringUtil.overlaps(offsetY + getY(), height, otherY, otherHeight)));
	}

	public boolean update()
	{
		return true;
	}

	public void paint(Graphics g, int cx, int cy, int x, int y, int w, int h)
	{
		g.setClip(x, y, w, h);
		g.setColor(0);
		g.fillRect(cx + getX(), cy + getY(), width, height);
	}
}
