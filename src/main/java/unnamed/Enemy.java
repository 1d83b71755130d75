/*
 * Drives an enemy that wanders inside a rectangle at its home point, chases the player once close,
 * and walks back home when either strays too far. Each update first sets targetX/targetY from the
 * player and then acts on state (5 idle, 6 returning, 8 chasing). setState copies whether the
 * enemy is chasing into world.chasing. A PausableTimer paces the idle wandering. Reaching the
 * player calls the listener and sets caught, which stops paint from drawing the enemy.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy extends CollisionSprite {

    // Reused mutable state
    private int direction = 0; // 0..4; 1=up,2=down,3=left,4=right; 0=stop
    private int state = 5;     // 5: idle, 6: returning home, 8: chase
    /**
     * Set when the chase reaches the player; this class never clears it.
     */
    public boolean caught = false;

    // Public vars
    public int width = 50;
    /**
     * With width, sizes the home rectangle whose top-left is homeX/homeY; halved, it also gives
     * the rectangle centre used to leash the chase.
     */
    public int height = 50;

    public int homeX;
    public int homeY;

    // Transient fields
    private int targetX;
    /**
     * Holds the player position when it is within 60 px of the enemy, otherwise (-30, -30); isNear
     * measures from this point.
     */
    private int targetY;

    // Subsystems
    private PausableTimer timer = new PausableTimer(1000);

    // External references
    private RolePlayingCanvas world;
    private Stage data;
    /**
     * Receives onAction(this) on a catch; it is not assigned here and must be set before a chase
     * can end.
     */
    ActionListener listener;
    private Player3 player;

    public Enemy(Stage game, Image[] states, int startX, int startY,
                 RolePlayingCanvas world, Player3 player) {
        super(game.findAnimation("guaiwu"), startX, startY);
        data = game;
        homeX = startX;
        homeY = startY;

        setFrames(states);

        this.world = world;
        this.player = player;

        // Net effect: the timer is running with endTime equal to now, so the first idle frame
        // inside the home rectangle picks a direction at once.
        timer.pause();
        timer.reset();
        timer.resume();
        timer.start();
    }

    private void setState(int newState) {
        // world.chasing changes only on a real state change: 8 sets it, 5 and 6 clear it.
        if (state != newState) {
            switch (newState) {
                case 5:
                    world.chasing = false;
                    break;
                case 6:
                    world.chasing = false;
                    break;
                case 8:
                    world.chasing = true;
                    break;
            }
            state = newState;
        }
    }

    public final void paint(Graphics g, int scrollX, int scrollY, int x, int y, int width, int height) {
        if (data != null) {
            if (!caught) {
                Inventory.debugLog(65,"paint enemy!!!");
                super.paint(g, scrollX, scrollY, x, y, width, height);
            }
        }
    }

    private boolean isNear(int x, int y, int range) {
        // A box test, not a distance: enemy (100,100), target (170,30) and range 80 give gaps 70
        // and 70, so the target counts as near.
        if (Math.abs(x - targetX) < range && Math.abs(y - targetY) < range) {
            return true;
        }
        return false;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    private void setTarget(int x, int y) {
        if (isInRange(x, y, 60)) {
            targetX = x;
            targetY = y;
        } else {
            targetX = -30;
            targetY = -30;
            // Only a chase is turned into a return; an idle enemy stays idle.
            if (state != 5) {
                setState(6);
            }
        }
    }

    /**
     * Moves on each axis separately, so it approaches diagonally; the codes 8, 4, 2, 1 are the
     * right, left, down and up values that walk also uses.
     */
    private void chaseTo(int targetX, int targetY) {
        if (targetX == getX() && targetY == getY()) {
            return;
        }
        if (targetX > getX()) {
            moveWithCollision(
                    world.getMapModel().layers[1],
                    8, 9, 5, 5, false, false, true
            );
        } else if (targetX < getX()) {
            moveWithCollision(
                    world.getMapModel().layers[1],
                    4, 9, 5, 5, false, false, true
            );
        }
        if (targetY > getY()) {
            moveWithCollision(
                    world.getMapModel().layers[1],
                    2, 9, 5, 5, false, false, true
            );
        } else if (targetY < getY()) {
            moveWithCollision(
                    world.getMapModel().layers[1],
                    1, 9, 5, 5, false, false, true
            );
        }
    }

    private void walk(int direction) {
        // Maps direction 1..4 to move codes 1, 2, 4, 8; 0 or any other value moves nothing but is
        // still stored.
        switch (direction) {
            case 1:
                moveWithCollision(world.getMapModel().layers[1], 1, 5, 0, 0, false, false, true);
                break;
            case 2:
                moveWithCollision(world.getMapModel().layers[1], 2, 5, 0, 0, false, false, true);
                break;
            case 3:
                moveWithCollision(world.getMapModel().layers[1], 4, 5, 0, 0, false, false, true);
                break;
            case 4:
                moveWithCollision(world.getMapModel().layers[1], 8, 5, 0, 0, false, false, true);
                break;
        }
        this.direction = direction;
    }

    public final boolean update() {
        // While interaction is blocked, the AI is skipped and the enemy is forced idle, which also
        // clears world.chasing.
        if (!world.canInteract) {
            setState(5);
            return super.update();
        }

        if (player.isFlying() || world.falling) {
            setTarget(-30, -30);
        } else {
            setTarget(player.getX(), player.getY());
        }

        int x, y, dx, dy;

        // Position from before this frame's move; the catch test below uses it.
        x = getX();
        y = getY();

        // Inventory.debugLog prints only levels 76 and 100, so this message and the other level 65
        // and 72 messages are dropped.
        Inventory.debugLog(66, "currentState=" + state + "  "
                + (Math.abs(homeX - getX()) < (width + 30))
                + "--" + (Math.abs(homeY - getY()) < (height + 30)));

        switch (state) {
            case 5:
                if (isNear(x, y, 80)) {
                    setState(8);
                } else if (x >= homeX && x <= homeX + width
                        && y >= homeY && y <= homeY + height) {
                    // A running timer means: pick a direction, then start and pause it. While
                    // paused, getRemaining counts down from 1000 ms and the enemy keeps walking
                    // that way. At zero, resume and start make the next frame pick again.
                    if (timer.isRunning()) {
                        direction = StringUtil.randomInt(0, 4);
                        timer.start();
                        timer.pause();
                    } else if (timer.getRemaining() > 0) {
                        walk(direction);
                    } else {
                        timer.resume();
                        timer.start();
                    }
                } else {
                    // Outside the rectangle, step back on each axis and leave the timer running,
                    // so the first frame back inside picks a fresh direction.
                    if (x < (homeX)) {
                        walk(4);
                    } else if (x > (homeX + width)) {
                        walk(3);
                    }
                    if (y < (homeY)) {
                        walk(2);
                    } else if (y > (homeY + height)) {
                        walk(1);
                    }
                    timer.resume();
                    timer.start();
                }
                break;

            case 6:

                // Home (100,200) aims at (105,205), and (111,199) counts as arrived, since both
                // gaps are under 8.
                dx = homeX + 5;
                dy = homeY + 5;
                if (Math.abs(dx - getX()) < 8
                        && Math.abs(dy - getY()) < 8) {
                    setState(5);
                } else {
                    chaseTo(dx, dy);
                }
                break;

            case 8:
                Inventory.debugLog(72, "遇敌!-->" + listener);
                // The chase goes on only while the enemy is within 60 px of the home centre
                // (homeX+25, homeY+25 at 50x50) and the target is still in range.
                if (isInRange(homeX + (width >> 1), homeY + (height >> 1), 60)
                        && isInRange(targetX, targetY, 60)) {
                    chaseTo(targetX, targetY);
                    if (isNear(x, y, 30)) {
                        listener.onAction(this);
                        caught = true;
                    }
                } else {
                    Inventory.debugLog(72, "返回！！");
                    // Return home
                    setState(6);
                }
                break;
        }

        return super.update();
    }

    private boolean isInRange(int x, int y, int radius) {
        // Squared distance against 3600: gaps (30,40) give 2500 and are in range, while (36,48)
        // give exactly 3600 and are not.
        int deltaX = Math.abs(getX() - x);
        int deltaY = Math.abs(getY() - y);
        int distanceSquared = deltaX * deltaX + deltaY * deltaY;

        return distanceSquared < 3600; // Fixed radius of 60 (squared); the radius argument is not used
    }
}
