/*
 * Draws a sprite built from parts, each placing one tile of a tile sheet at an offset with a
 * transform code. Each tile row holds the sheet index, source x, source y, width and height, and
 * each part row holds the tile index, x offset, y offset and transform. The constructor computes
 * the bounding box of all parts once. overlaps uses that box to reject a whole sprite cheaply
 * before draw clips each part against the clip rectangle. draw passes the clipped source region to
 * a RegionDrawer when one is given, and otherwise to Display.drawRegion.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 *
 *  Used for drawing a series of composite parts as a single sprite.
 *
 */

public final class SpriteSet {


  /**
   * Offset of the bounding box's top-left corner from the anchor; it can be negative.
   */
  public final int originX;
  public final int originY;

  public final int spriteWidth;
  public final int spriteHeight;


  private final int[][]  tileData;

  private final int[][]  parts;


  SpriteSet(int[][] tiles, int[][] parts) {

    tileData = tiles;

    this.parts = parts;

    // Example: a 10x6 part at (-4, 2) and an 8x8 part at (0, 0) give origin (-4, 0) and extents
    // (8, 8), so the sprite is 12 wide and 8 high.
    if (parts.length > 0) {

      int originX = Integer.MAX_VALUE;
      int originY = Integer.MAX_VALUE;

      int extentX = Integer.MIN_VALUE;
      int extentY = Integer.MIN_VALUE;

      for (int i=0;  i<parts.length;  i++) {

        int[] part = tiles[parts[i][0]];

        if (parts[i][1] < originX)
          originX = parts[i][1];

        if (parts[i][2] < originY)
          originY = parts[i][2];


        int tileWidth = 0;
        int tileHeight = 0;

        //  Rotated parts swap width and height on screen.
        if (((parts[i][3] & 4) != 0x00) || ((parts[i][3] & 0x10) != 0x00)) {
          tileWidth = part[4];
          tileHeight = part[3];
        }
        else {
          tileWidth = part[3];
          tileHeight = part[4];
        }

        
        final int partExtentX = parts[i][1] + tileWidth;
        if (partExtentX > extentX)
          extentX = partExtentX;

        final int partExtentY = parts[i][2] + tileHeight;
        if (partExtentY > extentY)
          extentY = partExtentY;

      }
      
      this.originX = originX;
      this.originY = originY;
      
      spriteWidth  = extentX - originX;
      spriteHeight = extentY - originY;

    }

    else {
      // An empty part list gives a zero-size box at the anchor, and overlaps then always returns
      // false.
      originX = originY = 0;
      spriteWidth = spriteHeight = 0;
    }

  }



  /**
   * posnX and posnY are the anchor. Adding the origin gives the box's top-left corner, and then
   * each axis is tested against the clip rectangle with StringUtil.overlaps.
   */
  public final boolean overlaps(int posnX, int posnY, int clipX, int clipY, int clipW, int clipH) {

    if (parts.length > 0) {

      posnX += originX;
      posnY += originY;

      if ((StringUtil.overlaps(posnX, spriteWidth, clipX, clipW)) &&
          (StringUtil.overlaps(posnY, spriteHeight, clipY, clipH)))
        return true;

    }

    return false;

  }


  public final void draw(Graphics gfx, Image[] tilesheets, int anchorX, int anchorY, int clipX, int clipY, int clipW, int clipH, String label, RegionDrawer spriteRenderer) {
    
    // Testing the whole box first avoids per-part work when the sprite lies outside the clip
    // rectangle.
    if (overlaps(anchorX, anchorY, clipX, clipY, clipW, clipH)) {

      final int clipRight  = clipX + clipW;
      final int clipBottom = clipY + clipH;
      final int     count  = parts.length;

      for (int i=0; i<count; i++) {

        int         sourceW           = 0;
        int         sourceH           = 0;
      
        final int[] part;
        
        int sourceX_offscreen;
        int sourceY_offscreen;
        int sourceX_onscreen;
        int sourceY_onscreen;
        
        int visibleW;
        int visibleH;
        
        int spriteRight;
        int spriteBottom;
        
        int clipAmountL;
        int clipAmountR;
        int clipAmountT;
        int clipAmountB;

        final int[] tileData = this.tileData[(part = parts[i])[0]];
        final int   tileW = tileData[3];
        final int   tileH = tileData[4];
        final int   transform = part[3];

        final int spriteX = anchorX + part[1];
        final int spriteY = anchorY + part[2];

        // Width and height swap on screen for the codes with bit 4 or 0x10 set, matching the
        // constructor's box calculation.
        if (((transform & 4) == 0x00) && ((transform & 0x10) == 0x00)) {
          sourceW = tileW;
          sourceH = tileH;
        }
        else {
          sourceW = tileH;
          sourceH = tileW;
        }

        // A part outside the clip is skipped even when other parts of the same sprite are drawn.
        if ((StringUtil.overlaps(spriteX, sourceW, clipX, clipW)) &&
            (StringUtil.overlaps(spriteY, sourceH, clipY, clipH))) {

          sourceX_offscreen = tileData[1];
          sourceY_offscreen = tileData[2];

          spriteRight  = spriteX + sourceW;
          spriteBottom = spriteY + sourceH;

          // Each clipAmount is the number of screen pixels of the part that lie beyond that clip
          // edge, or 0.
          clipAmountL = spriteX < clipX ? clipX - spriteX : 0;
          clipAmountT = spriteY < clipY ? clipY - spriteY : 0;
          clipAmountR = spriteRight > clipRight ? spriteRight - clipRight : 0;
          clipAmountB = spriteBottom > clipBottom ? spriteBottom - clipBottom : 0;

          // The visible region always starts at the clipped top-left corner on screen, whatever
          // the transform.
          sourceX_onscreen = spriteX + clipAmountL;
          sourceY_onscreen = spriteY + clipAmountT;

          //  Map the screen-side clipping back onto the source region for each transform.
          switch (transform) {
            // Untransformed case: spriteX 10, clipX 14 and tileW 20 with no right clip give
            // clipAmountL 4. The source x moves on by 4, visibleW is 16, and the region is drawn
            // at screen x 14.
            case 0:
              sourceX_offscreen += clipAmountL;
              sourceY_offscreen += clipAmountT;
              visibleW = tileW - clipAmountL - clipAmountR;
              visibleH = tileH - clipAmountT - clipAmountB;
              break;
            // Here the screen's right clip trims the start of the source row, so it is added to
            // source x in place of the left clip.
            case 1:
            case 10:
              sourceX_offscreen += clipAmountR;
              sourceY_offscreen += clipAmountT;
              visibleW = tileW - clipAmountL - clipAmountR;
              visibleH = tileH - clipAmountT - clipAmountB;
              break;
            // Here the bottom clip moves the source y start, while x keeps the left clip.
            case 2:
            case 9:
              sourceX_offscreen += clipAmountL;
              sourceY_offscreen += clipAmountB;
              visibleW = tileW - clipAmountL - clipAmountR;
              visibleH = tileH - clipAmountT - clipAmountB;
              break;
            case 3:
            case 8:
              sourceX_offscreen += clipAmountR;
              sourceY_offscreen += clipAmountB;
              visibleW = tileW - clipAmountL - clipAmountR;
              visibleH = tileH - clipAmountT - clipAmountB;
              break;
            // For the codes that swap width and height, the top and bottom clip trim source width
            // and the left and right clip trim source height. Which edge shifts the source origin
            // depends on the code.
            case 4:
              sourceX_offscreen += clipAmountT;
              sourceY_offscreen += clipAmountR;
              visibleW = tileW - clipAmountT - clipAmountB;
              visibleH = tileH - clipAmountL - clipAmountR;
              break;
            case 5:
            case 18:
              sourceX_offscreen += clipAmountT;
              sourceY_offscreen += clipAmountL;
              visibleW = tileW - clipAmountT - clipAmountB;
              visibleH = tileH - clipAmountL - clipAmountR;
              break;
            case 6:
            case 17:
              sourceX_offscreen += clipAmountB;
              sourceY_offscreen += clipAmountR;
              visibleW = tileW - clipAmountT - clipAmountB;
              visibleH = tileH - clipAmountL - clipAmountR;
              break;
            case 16:
              sourceX_offscreen += clipAmountB;
              sourceY_offscreen += clipAmountL;
              visibleW = tileW - clipAmountT - clipAmountB;
              visibleH = tileH - clipAmountL - clipAmountR;
              break;
            // Codes not listed are clipped as if untransformed.
            default:
              sourceX_offscreen += clipAmountL;
              sourceY_offscreen += clipAmountT;
              visibleW = tileW - clipAmountL - clipAmountR;
              visibleH = tileH - clipAmountT - clipAmountB;
              break;
          }

          // Both paths receive the transform unchanged, so the drawer applies it to the clipped
          // source region.
          if (spriteRenderer == null) {
            Display.drawRegion(gfx, tilesheets[tileData[0]], sourceX_offscreen, sourceY_offscreen, visibleW, visibleH, transform, sourceX_onscreen, sourceY_onscreen, Graphics.TOP | Graphics.LEFT);
          }
          else
            spriteRenderer.drawRegion(gfx, tilesheets[tileData[0]], sourceX_offscreen, sourceY_offscreen, visibleW, visibleH, transform, sourceX_onscreen, sourceY_onscreen, Graphics.TOP | Graphics.LEFT);

        }

      }

    }

  }
  
  
  /**
   * Equality compares the bounding box and every tile and part value element by element, not array
   * identity.
   */
  public final boolean equals(Object obj) {
    
    if (obj instanceof SpriteSet) {
      
      SpriteSet ss = (SpriteSet)(obj);
      if ((originX != ss.originX) ||
          (originY != ss.originY) ||
          (spriteWidth != ss.spriteWidth) ||
          (spriteHeight != ss.spriteHeight) ||
          (tileData.length != ss.tileData.length) ||
          (parts.length != ss.parts.length))
        return false;
      
      for (int i=0; i<tileData.length; i++) {
        
        if (tileData[i].length != ss.tileData[i].length)
          return false;
        
        for (int j=0; j<tileData[i].length; j++)
          if (tileData[i][j] != ss.tileData[i][j])
            return false;
        
      }
      
      for (int i=0; i<parts.length; i++) {
        
        if (parts[i].length != ss.parts[i].length)
          return false;
        
        for (int j=0; j<parts[i].length; j++)
          if (parts[i][j] != ss.parts[i][j])
            return false;
        
      }
      
      return true;
      
    }
    
    return false;
    
  }


}
