/*
 * Drives a non-player map sprite that moves by itself and reacts to the player. Each update()
 * either walks it back and forth along its waypoints or, when there are no waypoints, alternates
 * idle pauses timed by idleTimer with short random walks kept inside the registered areas;
 * moveWithCollision does the actual stepping. The facing and move mode pick a directional
 * animation from animSets[animIndex]. checkTriggers() fires a scripted event through the scene
 * when the player faces a hit box. setScene and setAnimSets must be called before the target is
 * moved, placed or turned.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cyrotor.game.system.Share;

public final class Target extends CollisionSprite
{
    public Target(final int targetX, final int targetY, final int animIndex, final boolean autoMove, final boolean patrol)
    {
        super(null, targetX, targetY);
        this.animIndex = animIndex;
        this.autoMove = autoMove;
        this.patrol = patrol;
        this.spots = new Vector();
        this.areas = new Vector();
        this.waypoints = new Vector();
        this.pendingEvents = new Vector();
        this.idleTimer = new PausableTimer(StringUtil.randomInt(Share.npcMinStay, Share.npcMaxStay));
        // The construction point is the first spot, so addSpot always has one to pick. enabled is
        // still false at this point, so setEnabled(true) does run and leaves the idle timer
        // started but paused.
        this.spots.addElement(new int[] { targetX, targetY });
        this.ignoreEvents = true;
        this.setEnabled(true);
        this.running = false;
        this.randomicity = StringUtil.randomInt(0, 99);
    }

    public final void setScene(final RolePlayingCanvas scene)
    {
        this.scene = scene;
    }

    public final void setAnimSets(final Stage[] animSets)
    {
        this.animSets = animSets;
    }

    public final void setHitBoxes(final int[][][] hitBoxes)
    {
        this.hitBoxes = hitBoxes;
    }

    public final void setTriggers(final String[][] triggers)
    {
        this.triggers = triggers;
    }

    /**
     * Accepts only 1 (up), 2 (down), 4 (left) and 8 (right), as the animation names in
     * updateAnimation show. Other values, and the current direction, are ignored, so the animation
     * restarts only on a real change.
     */
    public final void setDirection(final int direction)
    {
        if (this.direction == direction)
        {
            return;
        }
        switch (direction)
        {
            case 1:
            case 2:
            case 4:
            case 8:
            {
                this.direction = direction;
                this.updateAnimation();
                break;
            }
        }
    }

    /**
     * Modes 0, 1 and 2 select the stand, walk and run animations; other values are ignored.
     */
    public final void setMoveMode(final int moveMode)
    {
        if (this.moveMode == moveMode)
        {
            return;
        }
        switch (moveMode)
        {
            case 0:
            case 1:
            case 2:
            {
                this.moveMode = moveMode;
                this.updateAnimation();
                break;
            }
        }
    }

    /**
     * Starts a named animation from the current set at its first frame and sets moveMode to -1.
     * Later setDirection calls then keep this animation, because updateAnimation skips unknown
     * modes, until setMoveMode picks a real mode, which always counts as a change.
     */
    public final void playAnimation(final String name)
    {
        final Animation animation;
        (animation = this.animSets[this.animIndex].findAnimation(name)).setFrameIndex(0);
        this.setSprite(animation);
        this.moveMode = -1;
    }

    public final void teleport(final int x, final int y)
    {
        this.setX(x);
        this.setY(y);
    }

    /**
     * Tests (x, y) as a candidate by moving there and checking collision with the player and every
     * obstacle in the scene's block list; a clear candidate is kept. Either way the target then
     * jumps to a random recorded spot, the construction point included, so repeated calls leave it
     * on one of the spots accepted so far.
     */
    public final void addSpot(final int x, final int y)
    {
        final Actor player = this.scene.getPlayer();
        final Vector blockList = this.scene.getBlockList();
        boolean blocked = false;
        this.setX(x);
        this.setY(y);
        if (player.collidesWith(this, false, null))
        {
            blocked = true;
        }
        for (int size = blockList.size(), i = 0; i < size; ++i)
        {
            if (((Obstacle)blockList.elementAt(i)).collidesWith(this, false, null))
            {
                blocked = true;
                break;
            }
        }
        if (!blocked)
        {
            this.spots.addElement(new int[] { x, y });
        }
        final int[] spot;
        this.setX((spot = (int[])this.spots.elementAt(StringUtil.randomInt(0, this.spots.size() - 1)))[0]);
        this.setY(spot[1]);
    }

    public final void addArea(final int x, final int y, final int width, final int height)
    {
        this.areas.addElement(new int[] { x, y, width, height });
    }

    public final void addWaypoint(final int x, final int y)
    {
        this.waypoints.addElement(new int[] { x, y });
    }

    /**
     * Flipping the direction sets pathChanged, so the next update() recomputes the offset to the
     * new waypoint, and stepPath moves pathIndex one step the new way. With three waypoints, at
     * index 2 going forward, setReverse(true) moves to index 1.
     */
    public final void setReverse(final boolean reverse)
    {
        if (this.reverse == reverse)
        {
            return;
        }
        this.reverse = reverse;
        this.pathChanged = true;
        this.stepPath();
    }

    /**
     * Enabling clears any walk in progress and leaves the idle timer restarted but paused;
     * disabling switches to stand mode.
     */
    public final void setEnabled(final boolean enabled)
    {
        if (this.enabled == enabled)
        {
            return;
        }
        if (this.enabled = enabled)
        {
            this.walkSteps = 0;
            this.idleTimer.start();
            this.idleTimer.pause();
            return;
        }
        this.setMoveMode(0);
    }

    // When the player faces one of the hit boxes, runs a random trigger whose conditions hold.
    public final boolean checkTriggers()
    {
        boolean touched = false;
        // A touch needs a non-empty trigger list and a hit box list for the current animIndex.
        // Each box is {offset x, offset y, width, height, required player direction}, placed
        // relative to this target's position, and it counts only if the player faces that
        // direction while overlapping it.
        if (this.triggers[this.animIndex] != null && this.triggers[this.animIndex].length > 0)
        {
            final Player3 player;
            final int playerDirection = (player = this.scene.getPlayer()).getDirection();
            final int posX = this.getX();
            final int posY = this.getY();
            if (this.hitBoxes[this.animIndex] != null)
            {
                for (int j = 0; j < this.hitBoxes[this.animIndex].length; ++j)
                {
                    final int[] box;
                    if ((box = this.hitBoxes[this.animIndex][j])[4] == playerDirection && player.overlapsBox(posX + box[0], posY + box[1], box[2], box[3]))
                    {
                        touched = true;
                        break;
                    }
                }
            }
        }
        if (!touched)
        {
            return false;
        }
        // talkCount grows on every touch, even when no condition holds and the method returns
        // false.
        this.talkCount++;
        for (int i = 0; i < this.triggers[this.animIndex].length; ++i)
        {
            // Each trigger is "conditions#event", with the conditions comma-separated and handed
            // to scene.checkConditions; every matching event is collected. For example, with
            // {"a,b#ev1", "c#ev2"} where only c holds, ev2 is the event sent.
            final String[] parts = StringUtil.split(this.triggers[this.animIndex][i], "#");
            if (this.scene.checkConditions(StringUtil.split(parts[0], ",")))
            {
                this.pendingEvents.addElement(parts[1].trim());
            }
        }
        if (this.pendingEvents.size() > 0)
        {
            // One matching event is picked at random and passed on. Clearing the list means the
            // next touch starts from an empty list.
            this.scene.onValueChanged((String)this.pendingEvents.elementAt(StringUtil.randomInt(0, this.pendingEvents.size() - 1)), null);
            this.pendingEvents.removeAllElements();
            return true;
        }
        return false;
    }

    /**
     * Tests only the point at getX/getY, with all four edges inclusive: for an area starting at x
     * 10, both 10 and 10 + width count as inside.
     */
    private boolean hitsRect(final int x, final int y, final int width, final int height)
    {
        final int posX = this.getX();
        final int posY = this.getY();
        return posX >= x && posX <= x + width && posY >= y && posY <= y + height;
    }

    /**
     * Loads the "<mode>_<direction>" animation (stand, walk or run with up, down, left or right)
     * and restarts it at frame 0. If either value is outside those sets, such as moveMode -1 after
     * playAnimation, the sprite and its frame are left untouched.
     */
    private void updateAnimation()
    {
        switch (this.direction)
        {
            case 1:
            {
                switch (this.moveMode)
                {
                    case 0:
                    {
                        this.setSprite(this.animSets[this.animIndex].findAnimation("stand_up"));
                        break;
                    }
                    case 1:
                    {
                        this.setSprite(this.animSets[this.animIndex].findAnimation("walk_up"));
                        break;
                    }
                    case 2:
                    {
                        this.setSprite(this.animSets[this.animIndex].findAnimation("run_up"));
                        break;
                    }
                    default:
                    {
                        return;
                    }
                }
                break;
            }
            case 2:
            {
                switch (this.moveMode)
                {
                    case 0:
                    {
                        this.setSprite(this.animSets[this.animIndex].findAnimation("stand_down"));
                        break;
                    }
                    case 1:
                    {
                        this.setSprite(this.animSets[this.animIndex].findAnimation("walk_down"));
                        break;
                    }
                    case 2:
                    {
                        this.setSprite(this.animSets[this.animIndex].findAnimation("run_down"));
                        break;
                    }
                    default:
                    {
                        return;
                    }
                }
                break;
            }
            case 4:
            {
                switch (this.moveMode)
                {
                    case 0:
                    {
                        this.setSprite(this.animSets[this.animIndex].findAnimation("stand_left"));
                        break;
                    }
                    case 1:
                    {
                        this.setSprite(this.animSets[this.animIndex].findAnimation("walk_left"));
                        break;
                    }
                    case 2:
                    {
                        this.setSprite(this.animSets[this.animIndex].findAnimation("run_left"));
                        break;
                    }
                    default:
                    {
                        return;
                    }
                }
                break;
            }
            case 8:
            {
                switch (this.moveMode)
                {
                    case 0:
                    {
                        this.setSprite(this.animSets[this.animIndex].findAnimation("stand_right"));
                        break;
                    }
                    case 1:
                    {
                        this.setSprite(this.animSets[this.animIndex].findAnimation("walk_right"));
                        break;
                    }
                    case 2:
                    {
                        this.setSprite(this.animSets[this.animIndex].findAnimation("run_right"));
                        break;
                    }
                    default:
                    {
                        return;
                    }
                }
                break;
            }
            default:
            {
                return;
            }
        }
        this.getSprite().setFrameIndex(0);
    }

    /**
     * Moves pathIndex back and forth, turning at each end. With waypoints 0, 1, 2 going forward,
     * the index runs 1, 2; then reverse is set and it drops to 1, then 0, then it turns forward to
     * 1 again. With a single waypoint the index stays 0 and only reverse toggles.
     */
    private void stepPath()
    {
        if (this.reverse)
        {
            if (this.pathIndex > 0)
            {
                --this.pathIndex;
                return;
            }
            this.reverse = false;
            this.pathIndex = Math.min(this.pathIndex + 1, this.waypoints.size() - 1);
        }
        else
        {
            if (this.pathIndex < this.waypoints.size() - 1)
            {
                ++this.pathIndex;
                return;
            }
            this.reverse = true;
            this.pathIndex = Math.max(this.pathIndex - 1, 0);
        }
    }

    /**
     * Moves the target on its own only when it is enabled, has patrol or autoMove set and has a
     * positive stepSize. Every call ends in CollisionSprite.update(), whose result is returned.
     */
    public final boolean update()
    {
        if ((this.patrol || this.autoMove) && this.stepSize > 0 && this.enabled)
        {
            if (this.waypoints.size() > 0)
            {
                final int oldX = this.getX();
                final int oldY = this.getY();
                // A new or changed leg spends this frame only computing the offset to waypoint
                // pathIndex; movement starts on the next call.
                if (this.pathChanged || this.deltaX == 0 && this.deltaY == 0)
                {
                    final int[] waypoint = (int[])this.waypoints.elementAt(this.pathIndex);
                    this.pathChanged = false;
                    this.deltaX = waypoint[0] - oldX;
                    this.deltaY = waypoint[1] - oldY;
                }
                else
                {
                    // Splits the step between the axes in proportion to the remaining offset, each
                    // part capped at what is left; the denominator cannot be 0 because this branch
                    // needs deltaX or deltaY to be non-zero. For an offset of (30, 40) and
                    // stepSize 5: squareX is 900, squareY 1600 and squareStep 25, so the
                    // square-root arguments are 9 and 16, a 3 by 4 step along the 30:40 line.
                    final int distX = Math.abs(this.deltaX);
                    final int distY = Math.abs(this.deltaY);
                    final int squareX = distX * distX;
                    final int squareY = distY * distY;
                    final int squareStep = this.stepSize * this.stepSize;
                    int stepX = Math.min(StringUtil.sqrt(squareX * squareStep / (squareX + squareY)), distX);
                    int stepY = Math.min(StringUtil.sqrt(squareY * squareStep / (squareX + squareY)), distY);
                    this.setMoveMode(this.running ? 2 : 1);
                    // The larger offset sets the facing; the smaller axis still moves, but without
                    // turning the sprite.
                    if (distX >= distY)
                    {
                        // Rounding can leave both steps at 0 for short offsets; forcing a step of
                        // 1 on the dominant axis, or on both axes when they tie, keeps the target
                        // from stalling.
                        if (stepX == 0 && stepY == 0)
                        {
                            stepX = 1;
                            if (distX == distY)
                            {
                                stepY = 1;
                            }
                        }
                        if (this.deltaX > 0)
                        {
                            this.setDirection(8);
                            this.moveWithCollision(this.scene.getMapModel().layers[1], 8, stepX, 0, 0, false, false, this.ignoreEvents);
                        }
                        else if (this.deltaX < 0)
                        {
                            this.setDirection(4);
                            this.moveWithCollision(this.scene.getMapModel().layers[1], 4, stepX, 0, 0, false, false, this.ignoreEvents);
                        }
                        if (this.deltaY > 0)
                        {
                            this.moveWithCollision(this.scene.getMapModel().layers[1], 2, stepY, 0, 0, false, false, this.ignoreEvents);
                        }
                        else if (this.deltaY < 0)
                        {
                            this.moveWithCollision(this.scene.getMapModel().layers[1], 1, stepY, 0, 0, false, false, this.ignoreEvents);
                        }
                    }
                    else
                    {
                        if (stepX == 0 && stepY == 0)
                        {
                            stepY = 1;
                        }
                        if (this.deltaX > 0)
                        {
                            this.moveWithCollision(this.scene.getMapModel().layers[1], 8, stepX, 0, 0, false, false, this.ignoreEvents);
                        }
                        else if (this.deltaX < 0)
                        {
                            this.moveWithCollision(this.scene.getMapModel().layers[1], 4, stepX, 0, 0, false, false, this.ignoreEvents);
                        }
                        if (this.deltaY > 0)
                        {
                            this.setDirection(2);
                            this.moveWithCollision(this.scene.getMapModel().layers[1], 2, stepY, 0, 0, false, false, this.ignoreEvents);
                        }
                        else if (this.deltaY < 0)
                        {
                            this.setDirection(1);
                            this.moveWithCollision(this.scene.getMapModel().layers[1], 1, stepY, 0, 0, false, false, this.ignoreEvents);
                        }
                    }
                    final int movedX = this.getX() - oldX;
                    final int movedY = this.getY() - oldY;
                    // If collision blocked both axes, the target turns back along its path, and
                    // the pathChanged flag set by setReverse re-aims it on the next call.
                    if (movedX == 0 && movedY == 0)
                    {
                        this.setReverse(!this.reverse);
                    }
                    // The offset shrinks by the distance actually covered, so a move cut short by
                    // a wall is accounted for. Once both parts reach 0, the next waypoint is
                    // chosen.
                    this.deltaX -= movedX;
                    this.deltaY -= movedY;
                }
                if (this.deltaX == 0 && this.deltaY == 0)
                {
                    this.stepPath();
                }
            }
            else if (this.walkSteps > 0)
            {
                // On each step the position is checked against every area widened by stepSize on
                // the side opposite the facing: the left edge when facing right, the right edge
                // when facing left, the top when facing down and the bottom when facing up.
                // Leaving all areas, or being blocked, ends the walk at once; otherwise one step
                // is used up.
                boolean inArea = false;
                for (int size = this.areas.size(), i = 0; i < size; ++i)
                {
                    final int[] area = (int[])this.areas.elementAt(i);
                    if (this.hitsRect((this.direction == 8) ? (area[0] - this.stepSize) : area[0], (this.direction == 2) ? (area[1] - this.stepSize) : area[1], (this.direction == 4 || this.direction == 8) ? (area[2] + this.stepSize) : area[2], (this.direction == 1 || this.direction == 2) ? (area[3] + this.stepSize) : area[3]))
                    {
                        inArea = true;
                        break;
                    }
                }
                if (inArea)
                {
                    if (this.moveWithCollision(this.scene.getMapModel().layers[1], this.direction, this.stepSize, 0, 0, false, false, this.ignoreEvents))
                    {
                        --this.walkSteps;
                    }
                    else
                    {
                        this.walkSteps = 0;
                    }
                }
                else
                {
                    this.walkSteps = 0;
                }
                if (this.walkSteps == 0)
                {
                    this.setMoveMode(0);
                    this.idleTimer.pause();
                }
                else
                {
                    this.setMoveMode(this.running ? 2 : 1);
                }
            }
            else if (this.idleTimer.getRemaining() == 0L)
            {
                // The step count also picks the heading, as walkSteps % 4, with 0 up, 1 down, 2
                // left and 3 right. For example, 7 steps gives heading 3 (right); with patrol
                // alone that becomes 1 (down), and with autoMove alone a heading of 0 would become
                // 2 (left).
                this.walkSteps = StringUtil.randomInt(Share.npcMinMove, Share.npcMaxMove);
                int heading = this.walkSteps % 4;
                // reach widens each area on the side opposite the heading, the same way as in the
                // walking branch.
                final int reach = this.stepSize * Share.npcMinMove;
                boolean inArea = false;
                // with only one mode set, patrol keeps to up/down and autoMove to left/right
                if (this.patrol != this.autoMove)
                {
                    if (this.patrol)
                    {
                        switch (heading)
                        {
                            case 2:
                            {
                                heading = 0;
                                break;
                            }
                            case 3:
                            {
                                heading = 1;
                                break;
                            }
                        }
                    }
                    else
                    {
                        switch (heading)
                        {
                            case 0:
                            {
                                heading = 2;
                                break;
                            }
                            case 1:
                            {
                                heading = 3;
                                break;
                            }
                        }
                    }
                }
                for (int size = this.areas.size(), i = 0; i < size; ++i)
                {
                    final int[] area = (int[])this.areas.elementAt(i);
                    if (this.hitsRect((heading == 3) ? (area[0] - reach) : area[0], (heading == 1) ? (area[1] - reach) : area[1], (heading == 2 || heading == 3) ? (area[2] + reach) : area[2], (heading == 0 || heading == 1) ? (area[3] + reach) : area[3]))
                    {
                        inArea = true;
                        break;
                    }
                }
                // Only a heading whose widened area holds the target turns it and restarts the
                // idle timer with a fresh random stay. walkSteps stays set either way, so when no
                // area matches, the next call runs the walking branch with the old facing. With no
                // areas at all, the target never walks.
                if (inArea)
                {
                    switch (heading)
                    {
                        case 0:
                        {
                            this.setDirection(1);
                            break;
                        }
                        case 1:
                        {
                            this.setDirection(2);
                            break;
                        }
                        case 2:
                        {
                            this.setDirection(4);
                            break;
                        }
                        case 3:
                        {
                            this.setDirection(8);
                            break;
                        }
                    }
                    this.idleTimer.setDuration(StringUtil.randomInt(Share.npcMinStay, Share.npcMaxStay));
                    this.idleTimer.start();
                }
            }
        }
        return super.update();
    }

    public final void paint(final Graphics graphics, final int offsetX, final int offsetY, final int clipX, final int clipY, final int clipWidth, final int clipHeight)
    {
        Inventory.debugLog(16, "\u9e1f\u7684\u98de\u884c");
        super.paint(graphics, offsetX, offsetY, clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Selects the entry used in animSets, hitBoxes and triggers, so all three arrays must cover
     * it.
     */
    public final int animIndex;
    private Stage[] animSets;
    private int[][][] hitBoxes;
    private String[][] triggers;
    public int moveMode;
    public int direction;
    /**
     * Distance per move; while it is 0, update() does no movement of its own.
     */
    public int stepSize;
    public int walkSteps;
    public int randomicity;
    public int talkCount;
    /**
     * The waypoint being approached; deltaX and deltaY hold the offset still to cover to it.
     */
    public int pathIndex;
    public int deltaX;
    public int deltaY;
    public boolean running;
    public boolean ignoreEvents;
    public boolean enabled;
    public boolean autoMove;
    public boolean patrol;
    public boolean reverse;
    public boolean pathChanged;
    public final Vector spots;
    public final Vector areas;
    public final Vector waypoints;
    /**
     * Scratch list used inside checkTriggers, emptied after each fired event.
     */
    private Vector pendingEvents;
    /**
     * Paces the pauses between random walks; its duration is drawn again from Share.npcMinStay to
     * Share.npcMaxStay when a walk starts.
     */
    private PausableTimer idleTimer;
    private RolePlayingCanvas scene;
}
