/*
 * Sprite that shows one fixed image from the shared frame array, anchored at its bottom center,
 * with a collision box that matches that image. update does no work and returns true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends Sprite {
   private int frame;

   public ImageSprite(int x, int y, int frame) {
      super(x, y);
      this.frame = frame;
   }

   public final boolean update() {
      return true;
   }

   /**
    * The box is centered horizontally on x and ends at y: a 32 by 48 image at (100, 200) spans x
    * from 84 and y from 152.
    */
   public final boolean collidesWith(int sx, int sy, int x, int y, int w, int h) {
      Image[] frames = this.getFrames();
      int width = frames[this.frame].getWidth();
      int height = frames[this.frame].getHeight();
      return StringUtil.overlaps(sx + this.getX() - (width >> 1), width, x, w) && StringUtil.overlaps(sy + this.getY() - height, height, y, h);
   }

   public final void paint(Graphics g, int dx, int dy, int vx, int vy, int vw, int vh) {
      RegionDrawer drawer = this.getOwner();
      Image[] frames = this.getFrames();
      // With no owner the sprite clips to the viewport and draws itself; otherwise the owner draws
      // the whole image with transform 0.
      if (drawer == null) {
         g.setClip(vx, vy, vw, vh);
         g.drawImage(frames[this.frame], dx + this.getX(), dy + this.getY(), Graphics.HCENTER | Graphics.BOTTOM);
      } else {
         drawer.drawRegion(g, frames[this.frame], 0, 0, frames[this.frame].getWidth(), frames[this.frame].getHeight(), 0, dx + this.getX(), dy + this.getY(), Graphics.HCENTER | Graphics.BOTTOM);
      }
   }
}
