/*
 * Obstacle is a collision sprite for a stone, and side picks the small or big zone table.
 * checkCollision reports a hit when the player, facing the direction a zone requires, overlaps
 * that zone's box, which is placed relative to the obstacle. While attacking and visible it moves
 * with collision against map layer 1. Its animation callback runs two steps: the first callback
 * during an attack swaps in a break animation, and the next one hides the obstacle.
 */
package unnamed;

import cyrotor.game.system.Share;
import javax.microedition.lcdui.Graphics;

public final class Obstacle
        extends CollisionSprite
        implements AnimationListener
{
    /**
     * Indexed by side: 0 is the small-stone zones and 1 the big-stone zones; either entry may be
     * null, and then no zone is tested.
     */
    private static final int[][][] stoneZones = { Share.smallStoneZones, Share.bigStoneZones };

    private int side;

    private Stage game;
    private RolePlayingCanvas stage;

    public int posX, posY;
    public boolean attacking;
    public boolean visible;
    public boolean ignored;

    public Obstacle(Stage game, Animation anim, RolePlayingCanvas stage, int x,
                    int y, boolean small)
    {
        super(anim, x, y);

        this.game = game;
        this.stage = stage;
        side = small ? 0 : 1;
        visible = true;
    }

    public final void setIgnored(boolean value)
    {
        this.ignored = value;
    }

    public final boolean isPlayerSide()
    {
        return side == 0;
    }

    /**
     * These three checks turn true once the obstacle is hidden. isBlockedBy and isFriendly also
     * turn true when it is ignored, and isFriendly is true as well for any actor that is not a
     * Player3.
     */
    public final boolean canInteract(Actor actor)
    {
        return visible == false;
    }

    public final boolean isBlockedBy(Actor actor)
    {
        return visible == false || ignored;
    }

    public final boolean isFriendly(Actor actor)
    {
        return visible == false || ignored || !(actor instanceof Player3);
    }

    public final boolean checkCollision()
    {
    	Inventory.debugLog(8,"visible="+visible+"  ignore="+ignored);
        if (visible == false || ignored)
        {
            return false;
        }

        Player3 player = stage.getPlayer();
        int facing = player.getDirection();
        // Zone offsets are added to the obstacle's own position. A zone {-10, 0, 20, 8, 2} tests a
        // 20 by 8 box starting 10 pixels to its left, and only while the player's direction is 2.
        int centerX = getX();
        int centerY = getY();
        if (stoneZones[side] != null)
        {
            // each zone: x offset, y offset, width, height, facing direction
            for (int i = 0, len = stoneZones[side].length; i < len; ++i)
            {
                int[] coordRect = stoneZones[side][i];

                if (coordRect[4] == facing &&
                    player.overlapsBox(centerX + coordRect[0],
                                       centerY + coordRect[1], coordRect[2],
                                       coordRect[3]))
                {
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean update()
    {
        if (visible && attacking)
        {
            // Movement happens before the base update, and only while the obstacle is both visible
            // and attacking.
            moveWithCollision(stage.getMapModel().layers[1], posX, posY, 0, 0, false,
                              false, true);
        }

        return super.update();
    }

    /**
     * A hidden obstacle never collides, whatever the base class reports.
     */
    public final boolean collidesWith(int sx, int sy, int x, int y, int w, int h)
    {
        if (visible && super.collidesWith(sx, sy, x, y, w, h))
        {
            return true;
        }

        return false;
    }

    public final void paint(Graphics g, int dx, int dy, int vx, int vy, 
                            int vw, int vh)
    {
        super.paint(g, dx, dy, vx, vy, vw, vh);
    }

    /**
     * With no attack in progress, the listener is removed so no further callbacks arrive, and the
     * obstacle is hidden.
     */
    public final void onFrame(Animation sprite)
    {
        if (!attacking)
        {
            getSprite().setListener(null);
            visible = false;
        }
        else
        {
            // attacking is cleared before the new animation is installed, so the break animation's
            // next frame callback takes the hiding branch above.
            attacking = false;

            stage.filterBlock(this);

            // A copy is installed so this obstacle's frame state is separate from the shared
            // animation found by name, and it re-registers itself to receive that callback.
            Animation anim = game.findAnimation("smallstone_break");
            setSprite(anim.copy());
            getSprite().setListener(this);
        }
    }

    public final void onFinished()
    {
    }
}
