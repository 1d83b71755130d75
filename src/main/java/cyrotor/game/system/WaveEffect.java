/*
 * Paints a vertically mirrored, rippling copy of an image region one pixel row at a time, and each
 * call moves the ripple phase forward by one.
 */
package cyrotor.game.system;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WaveEffect {
    private long frameCounter;

    public final void paintWave(Graphics g, Image image, boolean vertical, double sensitivity, int imageX, int imageY, int extentA, int extentB, int originA, int originB, int offset) {
        int amplitude = extentB >> 3;
        // The source region must lie inside the image, otherwise IllegalArgumentException is
        // thrown.
        if (extentA < 0 || extentB < 0 || extentA + imageX > image.getWidth() || extentB + imageY > image.getHeight()) {
            throw new IllegalArgumentException();
        }
        this.frameCounter += 1L;
        // each output row is copied from a sine-shifted source row
        for (int i = 0; i < extentB; ++i) {
            // amplitude is extentB / 8, so 5 for a 40-row area. The offset is clamped so that i +
            // offset stays within 0..extentB - 1.
            int computedOffset = (int) (amplitude * (i + 20) * Math.sin((double) amplitude * (extentB - i) / (i + 1) + this.frameCounter) / extentB * 0.5);
            if (i + computedOffset < 0) {
                computedOffset = -i;
            } else if (i + computedOffset >= extentB) {
                computedOffset = extentB - i - 1;
            }
            g.setClip(originA, originB + i, extentA, 1);
            // With a one-row clip, output row i shows source row imageY + extentB - 1 - i -
            // offset. Row 0 therefore takes the region's bottom row, which produces the mirror.
            g.drawImage(image, originA - imageX, originB - imageY - extentB + 1 + (i << 1) + computedOffset, Graphics.TOP | Graphics.LEFT);
        }
    }
}
