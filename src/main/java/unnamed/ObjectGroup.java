/*
 * Holds a tile grid and the sprites, hits and walls placed on one map layer. Each tile code keeps
 * an image index in its high byte and a cell index within that image in its low byte; negative
 * codes are empty. draw paints only the tiles inside the view rectangle. drawSprites orders
 * sprites by y so lower ones paint over higher ones, then paints those meeting the view. tick
 * updates each sprite once.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ObjectGroup
{
	public final String name;
	public final int cols;
	public final int rows;
	public final int tileWidth;
	public final int tileHeight;
	/**
	 * Indexed [row][column]; null for a layer built without a grid, so setTile needs the first
	 * constructor.
	 */
	private final short[][] tiles;
	private final Vector sprites = new Vector();
	private final Vector hits = new Vector();
	private final Vector walls = new Vector();
	private boolean visible = true;

	public ObjectGroup(short[][] tiles, int cols, int rows, int tileWidth, int tileHeight, String name)
	{
		this.tiles = tiles;
		this.cols = cols;
		this.rows = rows;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.name = name;
	}

	public ObjectGroup(int cols, int rows, int tileWidth, int tileHeight, String name)
	{
		this(null, cols, rows, tileWidth, tileHeight, name);
	}

	public final void setTile(int x, int y, short tile)
	{
		tiles[y][x] = tile;
	}

	public final short[][] getTiles()
	{
		return tiles;
	}

	public final void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public final void addActor(Sprite sprite)
	{
		// A sprite already present is not added twice.
		if (!sprites.contains(sprite))
			sprites.addElement(sprite);
	}

	public final boolean removeActor(Sprite sprite)
	{
		return sprites.removeElement(sprite);
	}

	public final Sprite getObject(int index)
	{
		return (Sprite)sprites.elementAt(index);
	}

	public final int objectCount()
	{
		return sprites.size();
	}

	public final void addHit(Hit hit)
	{
		hits.addElement(hit);
	}

	public final Hit getHit(int index)
	{
		return (Hit)hits.elementAt(index);
	}

	public final int hitCount()
	{
		return hits.size();
	}

	public final void addWall(Hit wall)
	{
		walls.addElement(wall);
	}

	public final Hit getWall(int index)
	{
		return (Hit)walls.elementAt(index);
	}

	public final int wallCount()
	{
		return walls.size();
	}

	public final void setImages(Image[] images)
	{
		for (int i = 0, n = sprites.size(); i < n; i++)
		{
			Sprite sprite = (Sprite)sprites.elementAt(i);
			// Only sprites with no frames get the shared images.
			if (sprite.getFrames() == null)
				sprite.setFrames(images);
		}
	}

	public final boolean hasEntryAt(int image)
	{
		if (tiles == null)
			return false;
		for (int y = 0; y < rows; y++)
			for (int x = 0; x < cols; x++)
				if (tiles[y][x] >= 0 && (tiles[y][x] >> 8) == image)
					return true;
		return false;
	}

	public final void tick()
	{
		// The size is re-read each pass, so the loop follows changes an update makes to the list.
		for (int i = 0; i < sprites.size(); i++)
			((Sprite)sprites.elementAt(i)).update();
	}

	public final void draw(Graphics g, Image[] images, int dx, int dy, int vx, int vy, int vw, int vh, boolean wrap)
	{
		if (tiles == null)
			return;
		// Visible tile range: vx 100, dx 0, tile width 16 gives x0 = 6; x1 = (100 + 240) / 16 =
		// 21, clamped to the last column.
		int x0 = Math.max((vx - dx) / tileWidth, 0);
		int y0 = Math.max((vy - dy) / tileHeight, 0);
		int x1 = Math.min((vx + vw - dx) / tileWidth, cols - 1);
		int y1 = Math.min((vy + vh - dy) / tileHeight, rows - 1);
		for (int y = y0; y <= y1; y++)
		{
			for (int x = x0; x <= x1; x++)
			{
				final int tile = tiles[y][x];
				Image image;
				// Skips empty tiles, image indexes past the array, and missing images.
				if (tile < 0 || (tile >> 8) >= images.length || (image = images[tile >> 8]) == null)
					continue;
				final int cell = tile & 0xFF;
				// Cells per image row: cell 5 with 4 across reads column 1, row 1.
				final int across = image.getWidth() / tileWidth;
				// The clip is left set to the view afterwards.
				g.setClip(vx, vy, vw, vh);
				g.drawRegion(image, cell % across * tileWidth, cell / across * tileHeight, tileWidth, tileHeight, 0,
						dx + x * tileWidth, dy + y * tileHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public final void drawSprites(Graphics g, int dx, int dy, int vx, int vy, int vw, int vh)
	{
		if (visible)
		{
			// A stable insertion sort by y; the visible flag gates only this reordering, and the
			// painting loop below runs either way.
			for (int i = 1, n = sprites.size(); i < n; i++)
			{
				Sprite sprite = (Sprite)sprites.elementAt(i);
				int j = i;
				// Y values [5, 9, 3]: at i = 2, j moves to 0, giving [3, 5, 9].
				while (j > 0 && ((Sprite)sprites.elementAt(j - 1)).getY() > sprite.getY())
					j--;
				if (j != i)
				{
					sprites.removeElementAt(i);
					sprites.insertElementAt(sprite, j);
				}
			}
		}
		for (int i = 0, n = sprites.size(); i < n; i++)
		{
			Sprite sprite = (Sprite)sprites.elementAt(i);
			// Only sprites whose collidesWith test with the view holds are painted.
			if (sprite.collidesWith(dx, dy, vx, vy, vw, vh))
				sprite.paint(g, dx, dy, vx, vy, vw, vh);
		}
	}
}
