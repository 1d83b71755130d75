/*
 * Projectile is an actor that flies sideways at Share.birdSpeed, to the right when its animation
 * name ends in "right" and to the left otherwise, while drifting vertically. It starts on a random
 * frame, and its update returns false once it is 30 pixels past the map's left or right edge.
 */
package unnamed;

import cyrotor.game.system.Share;
import javax.microedition.lcdui.Image;

public final class Projectile
        extends Actor
{
    private boolean movesRight;
    private int speed;
    private int ticks;

    public Projectile(Animation anim, Image[] frames, RolePlayingCanvas map, int x, int y, int speed)
    {
        super(anim, x, y);

        this.source = map;
        this.speed = speed;

        movesRight = anim.name.endsWith("right");
        setFrames(frames);

        Animation sprite = getSprite();
        if (sprite.frames.length > 0) {
            // Picks a start frame from 0 to length - 1, so several projectiles on one animation do
            // not move in step.
            sprite.setFrameIndex(StringUtil.randomInt(1,
                                                      sprite.frames.length) - 1);
        }
    }

    public final boolean update()
    {
        setX(getX() + (movesRight ? Share.birdSpeed : -Share.birdSpeed));
        // A speed above 1 moves y by exactly speed. Otherwise the ticks divided by 4, capped at
        // half of birdSpeed, are subtracted, so slow projectiles rise more over time. With speed
        // 1, 12 ticks and a birdSpeed of 6, y changes by 1 - 3 = -2.
        setY(getY() + speed - (speed > 1 ? 0 : Math.min(ticks++ >> 2,
                                                        Share.birdSpeed >> 1)));

        // Past the edge, update returns false without running the base update.
        if (movesRight) {
            if (getX() > source.getMapModel().width + 30) {
                return false;
            }
        }
        else {
            if (getX() < -30) {
                return false;
            }
        }

        return super.update();
    }

    private RolePlayingCanvas source;
}
