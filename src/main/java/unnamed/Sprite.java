/*
 * Base for positioned game objects: it stores an integer position, an optional image frame array
 * and an owning RegionDrawer. Per-frame updating, rectangle hit testing and clipped painting are
 * left to subclasses.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {

    public String label;
    private int x;
    private int y;
    private RegionDrawer owner;
    private Image[] frames;

    public Sprite(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The setters can be overridden, while the getters are final.
     */
    public void setX(int x) {
        this.x = x;
    }

    public final int getX() {
        return x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public final int getY() {
        return y;
    }

    public void setFrames(Image[] frames) {
        this.frames = frames;
    }

    public final Image[] getFrames() {
        return frames;
    }

    public final void setOwner(RegionDrawer owner) {
        this.owner = owner;
    }

    public final RegionDrawer getOwner() {
        return owner;
    }

    public abstract boolean update();

    public abstract boolean collidesWith(int scrollX, int scrollY, int x, int y, int width, int height);

    public abstract void paint(Graphics g, int scrollX, int scrollY, int x, int y, int width, int height);
}
