/*
 * Runs a fleeing critter with states 0 standing, 1 running and 2 done. Setup calls add candidate
 * spots, guard boxes, and left or right waypoints. startFear plays a fear animation whose onFrame
 * switches to running, while startRun switches at once. The player's side fixes facing, which
 * picks the waypoint list. update walks the queued points in order; when that list runs dry the
 * squirrel enters state 2 and neither moves nor collides again.
 */
package unnamed;

import cyrotor.game.system.Share;
import java.util.Vector;

public final class Squirrel extends Actor implements AnimationListener {

    // References
    private Stage game;
    private RolePlayingCanvas world;

    // Variables
    private int facing;
    private int state;
    private Vector spots;
    private Vector leftPath;
    private Vector rightPath;
    private int deltaX;
    private int deltaY;

    public Squirrel(Stage game, RolePlayingCanvas world, int x, int y) {
        super(game.findAnimation(StringUtil.chance(1, 2) ? "squirrelstand_left" : "squirrelstand_right"), x, y);
        this.game = game;
        this.world = world;

        spots = new Vector();
        leftPath = new Vector();
        rightPath = new Vector();

        // The construction point is always a candidate spot.
        spots.addElement(new int[]{x, y});

        state = 0;

        Animation sprite = getSprite();
        if (sprite.frames.length > 0) {
            // Picks a random starting frame of the stand animation.
            sprite.setFrameIndex(StringUtil.randomInt(1, sprite.frames.length) - 1);
        }
    }

    public final void addSpot(int x, int y) {

        Actor player = world.getPlayer();
        boolean blocked;
        Vector obstacles = world.getBlockList();

        blocked = false;

        // Moves to the candidate temporarily so the collision tests below measure that spot.
        setX(x);
        setY(y);

        // A spot touching the player under either collidesWith flag, or any obstacle, is rejected;
        // the block list must hold only Obstacle objects.
        if (player.collidesWith(this, false, null) || player.collidesWith(this, true, null)) {
            blocked = true;
        }

        int totalBoxes = obstacles.size();
        for (int i = 0; i < totalBoxes; i++) {
            Obstacle obstacle = (Obstacle) (obstacles.elementAt(i));
            if (obstacle.collidesWith(this, false, null)) {
                blocked = true;
                break;
            }
        }

        if (!blocked) {
            spots.addElement(new int[]{x, y});
        }

        int[] destination;

        // Every call relocates the squirrel to a random accepted spot, possibly the construction
        // point.
        destination = (int[]) spots.elementAt(StringUtil.randomInt(0, spots.size() - 1));

        setX(destination[0]);
        setY(destination[1]);
    }

    public final void addGuardBox(int x, int y, int width, int height) {
        // Boxes go onto the frames of the current animation only; startFear and startRun later
        // replace that animation.
        Combo[] frames = getSprite().frames;
        int total = frames.length;
        for (int i = 0; i < total; i++) {
            frames[i].addEffect(new Hit(x, y, width, height, "squirrel.guard()"));
        }
    }

    public final void addPathPoint(int x, int y, int direction) {
        // 0 queues on the left path and 1 on the right; other values are ignored.
        switch (direction) {
            case 0:
                leftPath.addElement(new int[]{x, y});
                break;
            case 1:
                rightPath.addElement(new int[]{x, y});
                break;
        }
    }

    public final void startFear() {
        if (state == 0) {
            // facing is 0 when the squirrel is right of the player and 1 otherwise (also when
            // level); 0 selects leftPath.
            facing = getX() > world.getPlayer().getX() ? 0 : 1;

            // state stays 0 until onFrame fires, so a further startFear or startRun before then
            // replaces this animation.
            setSprite(game.findAnimation(facing == 0 ? "squirrelfear_left" : "squirrelfear_right").copy());
            getSprite().setListener(this);
        }
    }

    public final void startRun() {
        if (state == 0) {
            facing = getX() > world.getPlayer().getX() ? 0 : 1;

            setSprite(game.findAnimation(facing == 0 ? "squirrelrun_right" : "squirrelrun_left").copy());

            state = 1;
        }
    }

    public final boolean update() {
        if (state == 2) {
            return true;
        }

        if (state == 1) {
            int x = getX();
            int y = getY();

            // Zero deltas mean the last waypoint is reached: the next one is taken from the path
            // for facing. The squirrel moves only from the next frame.
            if (deltaX == 0 && deltaY == 0) {
                int[] destination = null;

                switch (facing) {
                    case 0:
                        if (leftPath.size() > 0) {
                            destination = (int[]) leftPath.firstElement();
                            leftPath.removeElementAt(0);
                        }
                        break;
                    case 1:
                        if (rightPath.size() > 0) {
                            destination = (int[]) rightPath.firstElement();
                            rightPath.removeElementAt(0);
                        }
                        break;
                }

                if (destination == null) {
                    state = 2;

                    return true;
                }

                // Deltas are relative to the current position; a waypoint equal to it leaves them
                // zero, so the next frame takes another point.
                deltaX = destination[0] - x;
                deltaY = destination[1] - y;
            } else {
                int absX = Math.abs(deltaX);
                int absY = Math.abs(deltaY);

                // The longer axis moves min(speed, gap), the shorter one proportionally in 10-bit
                // fixed point. Example: deltas (30,-10) and a step of 4 give dx 4, dy
                // (10240*4/30)>>10 = 1, leaving (26,-9). The branches never divide by zero, since
                // equal gaps fall to the second branch and both zero was handled above.
                if (absX > absY) {
                    int dx = Math.min(Share.mouseFleeSpeed, absX);
                    int dy = ((absY << 10) * dx / absX) >> 10;

                    if (deltaX > 0) {
                        setX(x + dx);
                        deltaX -= dx;
                    } else if (deltaX < 0) {
                        setX(x - dx);
                        deltaX += dx;
                    }

                    if (deltaY > 0) {
                        setY(y + dy);
                        deltaY -= dy;
                    } else if (deltaY < 0) {
                        setY(y - dy);
                        deltaY += dy;
                    }
                } else {
                    int dy = Math.min(Share.mouseFleeSpeed, absY);
                    int dx = ((absX << 10) * dy / absY) >> 10;

                    if (deltaX > 0) {
                        setX(x + dx);
                        deltaX -= dx;
                    } else if (deltaX < 0) {
                        setX(x - dx);
                        deltaX += dx;
                    }

                    if (deltaY > 0) {
                        setY(y + dy);
                        deltaY -= dy;
                    } else if (deltaY < 0) {
                        setY(y - dy);
                        deltaY += dy;
                    }
                }
            }
        }

        return super.update();
    }

    public final boolean collidesWith(int scrollX, int scrollY, int x, int y, int width, int height) {

        // A finished squirrel never collides.
        return state != 2 && super.collidesWith(scrollX, scrollY, x, y, width, height) ? true : false;
    }

    /**
     * Any frame report from the fear animation starts the run.
     */
    public final void onFrame(Animation sprite) {
        setSprite(game.findAnimation(facing == 0 ? "squirrelrun_right" : "squirrelrun_left").copy());

        state = 1;
    }

    public final void onFinished() {
    }
}
