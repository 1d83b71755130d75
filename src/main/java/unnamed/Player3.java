/*
 * Character actor whose animation is picked from its own copy of a stage's animation set by facing
 * direction (1, 2, 4 or 8) and state number, with a flying variant for state 0. changeState and
 * setDirection both end in updateAnimation. onFrame, called back by the animations, moves an idle
 * character from state 0 into state 6 and back using the standby timer, and returns to state 0
 * after a one-off action started by playAction. In state 3 a held Obstacle is moved before the
 * character, and movement is locked to the facing axis.
 */
package unnamed;

import cyrotor.game.system.Share;
import javax.microedition.lcdui.Graphics;

public final class Player3 extends CollisionSprite implements AnimationListener
{
	public boolean canFly = true;
	
	public Player3(Stage sprites, RolePlayingCanvas cb, int x, int y)
	{
		super(sprites.animations[0], x, y);
		
		callback = cb;
		// Only the first eight animations of the copy register this object as frame listener.
		this.sprites = sprites.copy();
		this.sprites.animations[0].setListener(this);
		this.sprites.animations[1].setListener(this);
		this.sprites.animations[2].setListener(this);
		this.sprites.animations[3].setListener(this);
		this.sprites.animations[4].setListener(this);
		this.sprites.animations[5].setListener(this);
		this.sprites.animations[6].setListener(this);
		this.sprites.animations[7].setListener(this);
		
		screen = Display.getInstance();
		standbyTimer = new PausableTimer(10000L);
		waitTimer = new PausableTimer(Share.doubleClickKey);
		waitTimer.reset();
		// The step timer lasts twice the screen width; paint lifts the sprite during its first
		// half.
		stepTimer = new PausableTimer(screen.getWidth() << 1);
		stepTimer.pause();
		stepTimer.reset();
		// State is still 0 here, so setDirection selects the initial animation.
		setDirection(2);
		changeState(0, false, true);
	}
	
	/**
	 * Only the values 1, 2, 4 and 8 are accepted; other values, and the current direction, are
	 * ignored.
	 */
	public final void setDirection(int direction)
	{
		// no turning while in states 3, 4 and 5
		if (this.direction == direction || state == 4 || state == 5 || state == 3)
			return;
		
		if (direction == 2 || direction == 1 || direction == 8 || direction == 4)
		{
			this.direction = direction;
			Inventory.debugLog(dbg, "setDirection");
			updateAnimation();
		}
	}
	
	public final int getDirection()
	{
		return direction;
	}
	
	/**
	 * Returns false without change when the state is -1 and enable is false, or when the state is
	 * unchanged and reset is false. reset forces the animation to be chosen again and restarted at
	 * frame 0. Leaving state 2 calls start then pause on the wait timer, and only state 6 sets
	 * looping.
	 */
	public final synchronized boolean changeState(int state, boolean reset, boolean enable)
	{
		Inventory.debugLog(dbgState, "-->>this.state="+this.state+"  state="+state);
		
		if (this.state == -1	&& enable == false)
		{
			return false;
		}
		if (reset == false)
		{
			if (this.state == state)
				return false;
		}
		
		switch(this.state)
		{
		case 2:
			waitTimer.start();
			waitTimer.pause();
			break;
		}
		Inventory.debugLog(dbgState, "-->>this.state="+this.state+"  state="+state+"  unconditional="+reset);
		if (state == 6)
			looping = true;
		else
			looping = false;
		
		this.state = state;
		updateAnimation();
		return true;
	}
	
	/**
	 * Takes an obstacle only when none is held yet and the obstacle passes both of its checks;
	 * returns whether it was taken.
	 */
	public final boolean handleBlock(Obstacle obstacle)
	{
		Inventory.debugLog(dbgBlock, "\u6761\u4ef6    handleBlock!!!!!");
		if (block == null && obstacle != null && obstacle.checkCollision() && obstacle.isPlayerSide())
		{
			Inventory.debugLog(dbgBlock, "handleBlock!!!!!");
			this.block = obstacle;
			return true;
		}
		return false;
	}
	
	public final void clearBlock()
	{
		block = null;
	}
	
	public final int getState()
	{
		return state;
	}
	
	// animations are stored per direction (1, 2, 4, 8) in consecutive slots of each group
	private void updateAnimation()
	{
		Inventory.debugLog(dbg, "dir=="+direction+"  state="+state+"  isFLY()="+flying);
		// The slot is a group base plus 0, 1, 2 or 3 for directions 1, 2, 4 and 8. The bases are 0
		// for state 0 (12 when flying), 8 for state 1, 4 for state 6 and 16 for state 2, so
		// direction 4 in state 1 gives 10. Other states and directions return before the frame
		// reset.
		switch(direction)
		{
		case 8:
			switch(state)
			{
			case 0:
				if (flying)
					setSprite(sprites.animations[15]);
				else
					setSprite(sprites.animations[3]);
				break;
			case 1:
				setSprite(sprites.animations[11]);
				break;
			case 6:
				setSprite(sprites.animations[7]);
				break;
			case 2:
				setSprite(sprites.animations[19]);
				break;
				
			default: return;
			}
			break;
			
		case 1:
			switch(state)
			{
			case 0:
				if (flying)
					setSprite(sprites.animations[12]);
				else
					setSprite(sprites.animations[0]);
				break;
			case 1:
				setSprite(sprites.animations[8]);
				break;
			case 6:
				setSprite(sprites.animations[4]);
				break;
			case 2:
				setSprite(sprites.animations[16]);
				break;
				
			default: return;
			}
			break;
			
		case 2:
			switch(state)
			{
			case 0:
				if (flying)
					setSprite(sprites.animations[13]);
				else
					setSprite(sprites.animations[1]);
				break;
			case 1:
				setSprite(sprites.animations[9]);
				break;
			case 6:
				setSprite(sprites.animations[5]);
				break;
			case 2:
				setSprite(sprites.animations[17]);
				break;
				
			default: return;
			}
			break;
			
		case 4:
			switch(state)
			{
			case 0:
				if (flying)
					setSprite(sprites.animations[14]);
				else
					setSprite(sprites.animations[2]);
				break;
			case 1:
				setSprite(sprites.animations[10]);
				break;
			case 6:
				setSprite(sprites.animations[6]);
				break;
			case 2:
				setSprite(sprites.animations[18]);
				break;
				
			default: return;
			}
			break;
			
		default:
			return;
		}
		getSprite().setFrameIndex(0);	
	}

	public final void resetStepTimer()
	{
		if (stepTimer.getRemaining() == 0)
		{
			stepTimer.start();
			stepTimer.pause();
		}
	}
	
	/**
	 * Ignored in states 4 and 5. The state itself does not change; pending makes the next onFrame
	 * force state 0 back.
	 */
	public final void playAction(String name)
	{
		if (state == 4 || state == 5)
			return;
		
		pending = true;
		Animation animation = sprites.findAnimation(name);
		animation.setFrameIndex(0);
		animation.setListener(this);
		setSprite(animation);
	}
	/**
	 * Sets state to -1 directly, bypassing changeState. After that, changeState refuses every call
	 * made with enable false.
	 */
	public final void playActionStopped(String name, int repeats)
	{
		Animation animation = sprites.findAnimation(name);
		animation.setFrameIndex(0);
		animation.setRepeatCount(repeats);
		setSprite(animation);
		state = -1;
	}
	
	public final boolean hasBlock()
	{
		if (block != null && block.isPlayerSide())
			return true;
		
		return false;
	}
	
	public final boolean isPending()
	{
		return pending;
	}
	
	/**
	 * A point test, not a box test: true when the position lies inside the rectangle, edges
	 * included, so with x 10 and w 20 any x from 10 to 30 passes. Actor's private overlapsBox is a
	 * separate method and is not replaced by this one.
	 */
	public final boolean overlapsBox(int x, int y, int w, int h)
	{
		int lx = getX();
		int ly = getY();
		if (lx >= x && lx <= x + w && ly >=y && ly <= y + h)
			return true;
		return false;	
	}
	
	/**
	 * Bypasses the state 3 axis lock that setX and setY apply.
	 */
	public final void setPosition(int x, int y)
	{
		super.setX(x);
		super.setY(y);
	}
	
	/**
	 * In state 3 only directions 4 and 8 may change x; setY does the same for directions 1 and 2.
	 */
	public final void setX(int x)
	{
		if (state != 3 ||
				direction == 4 ||
				direction == 8)
			super.setX(x);
	}
	
	public final void setY(int y)
	{
		if (state != 3 ||
				direction == 1 ||
				direction == 2)
			super.setY(y);
	}
	
	/**
	 * Asked when another actor tests hit boxes against this one. A true result makes that actor
	 * ignore these boxes; that happens for any Obstacle and for the NPC the canvas marks as
	 * ignored.
	 */
	public final boolean canInteract(Actor actor)
	{
		if (actor instanceof Obstacle)
			return true;
		else if (actor instanceof Target && actor == callback.collisionIgnoredNpc)
		{
			Inventory.debugLog(21, "------------------");
			return true;
		}
		else
		{
			Inventory.debugLog(21, "++++++++++++++++++");
			return false;
		}
	}
	
	/**
	 * Obstacles skip this actor's effect boxes in their collision tests.
	 */
	public final boolean isBlockedBy(Actor actor)
	{
		if (actor instanceof Obstacle)
			return true;
		return false;
	}
	
	/**
	 * In state 3 the held block must be set. It moves first, with the same arguments but always
	 * ignoring special objects, and is then handed to the canvas, before this actor moves.
	 */
	public final boolean moveWithCollision(ObjectGroup objects, int direction, int distance, int maxShift, int step, boolean ignoreWalls, boolean ignoreActors, boolean ignoreSpecial)
	{
		if (state == 3)
		{
			block.moveWithCollision(objects, direction, distance, maxShift, step, ignoreWalls, ignoreActors, true);
			callback.filterBlock(block);
		}
		
		return super.moveWithCollision(objects, direction, distance, maxShift, step, ignoreWalls, ignoreActors, ignoreSpecial);
	}
	
	/**
	 * Draws 3 pixels higher while at least half the step timer remains: with width 240 the
	 * duration is 480, and the lift lasts while 240 or more remains.
	 */
	public final void paint(Graphics g, int dx, int dy, int vx, int vy, int vw, int vh)
	{
		long len = stepTimer.getDuration() >> 1;
		long remaining = stepTimer.getRemaining();
		if (remaining >= len)
			super.paint(g, dx, dy -3, vx, vy, vw, vh);
		else
			super.paint(g, dx, dy, vx, vy, vw, vh);
	}
	
	public final boolean isLooping()
	{
		return looping;
	}
	
	/**
	 * In state 0 with no pending input, a running standby timer gets start then pause. A timer
	 * that is not running and has reached 0 is started, and the state switches to 6.
	 */
	public final void onFrame(Animation animation)
	{
		if (state==0)
		{
			boolean standby = false;
			if (callback.hasPendingInput() == false)
			{
				if (standbyTimer.isRunning() == true)
				{				
					standbyTimer.start();
					standbyTimer.pause();
				}
				else if (standbyTimer.getRemaining() == 0)
				{
					standbyTimer.start();
					standby = true;
				}
			}
			
			if (standby)
			{
				looping = true;
				Inventory.debugLog(dbgState, "looped--------------------------->>");
				changeState(6, false, true);
				return;
			}
		}
		
		// State 6 lasts until its next frame event, which resumes the standby timer and returns to
		// state 0.
		if (state == 6)
		{
			standbyTimer.start();
			standbyTimer.resume();
			Inventory.debugLog(dbg, "looped=state==STA_STANDBY_WAIT="+animation.name);
			looping = false;
			changeState(0, false, true);
		}
		else if (pending)
		{
			looping = false;
			pending = false;
			Inventory.debugLog(dbg, "===========");
			changeState(0, true, true);
		}
		else
			looping = false;
	}
	
	public final void onFinished()
	{
	}
	
	public final int getLevel()
	{
		return level;
	}
	
	public final void setLevel(int level)
	{
		this.level = level;
	}
	
	public final boolean isFlying()
	{
		return flying;
	}
	
	public final void setFlying(boolean flying)
	{
		this.flying = flying;
	}
	
	private int level = 1;
	private boolean flying = false;
	
	private boolean looping;

	private PausableTimer stepTimer;
	private PausableTimer standbyTimer;
	private PausableTimer waitTimer;
	
	private Display screen;
	
	private Stage sprites;
	private Obstacle block;
	private int direction;
	private int state;
	private boolean pending;
	
	private RolePlayingCanvas callback;
	
	static final public int dbg = 55;
	static final public int dbgBlock = 67;
	static final public int dbgState = 64;
}
