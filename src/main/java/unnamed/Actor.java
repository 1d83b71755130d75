/*
 * Animated sprite whose collision tests compare the hit boxes of its current animation frame with
 * world boxes held by an ObjectGroup and with the boxes of other Actors' current frames. Every
 * test goes through the private overlapsBox, so an Actor with no animation or no current frame
 * never collides. During a test the other actor is asked the three overridable hooks isFriendly,
 * canInteract and isBlockedBy, which lets subclasses drop out of another mover's checks; here all
 * three return false. update reports the current frame label to the listener and then advances the
 * animation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Actor extends Sprite
{
	public Actor(Animation sprite, int x, int y)
	{
		super(x, y);
		setSprite(sprite);
	}	
	
	public final void setListener(ValueListener listener)
	{
		this.listener = listener;
	}
	
	public final ValueListener getListener()
	{
		return listener;
	}
	
	/**
	 * A non-null animation starts playing at once. With null the actor has no frames, so every
	 * collision test returns false and paint draws nothing.
	 */
	public final void setSprite(Animation sprite)
	{
		this.sprite = sprite;
		if (sprite != null)
			sprite.play();
	}
	
	public final Animation getSprite()
	{
		return sprite;
	}
	
	/**
	 * Returns true at the first overlapping box and reports that box's label to the listener. The
	 * source is the group for its own boxes and the other actor for frame boxes. checkMask chooses
	 * the box sets: the group's hits plus other actors' effect boxes, or the group's walls plus
	 * other actors' hit boxes.
	 */
	public final boolean collides(ObjectGroup objects, boolean checkMask, boolean ignoreMask, boolean ignoreEffect, ValueListener listener)
	{
		if (checkMask)
		{
			final int hits = objects.hitCount();
			for (int i = 0; i < hits; i++)
			{
				Hit hit = objects.getHit(i);
				if (overlapsBox(hit.x1, hit.y1, hit.x2, hit.y2))
				{
					if (listener != null)
						listener.onValueChanged(hit.label, objects);
					return true;
				}
			}
				
			Sprite sprite = null;
			final int total = objects.objectCount();
			for (int i = 0; i < total; i++)
			{
				sprite = objects.getObject(i);
				if (sprite == this || (sprite instanceof Actor) == false)
					continue;
										
				Animation animation = null;
				Combo combo = null;
				Actor actor = (Actor)sprite;
				if ((animation = actor.sprite) != null && (combo = animation.getFrame()) != null)
				{
					// An actor whose isBlockedBy accepts this one is left out of the effect test.
					if (actor.isBlockedBy(this))
						continue;
					
					final int count = combo.effectCount();
					for (int effectId = 0; effectId < count; effectId++)
					{
						Hit hit = combo.getEffect(effectId);
						// Frame boxes are relative to their owner, so the other actor's position
						// is added; x2 and y2 pass through unchanged as width and height.
						if (overlapsBox(sprite.getX() + hit.x1, sprite.getY() + hit.y1, hit.x2, hit.y2))
						{
							if (listener != null)
								listener.onValueChanged(hit.label, actor);
							return true;
						}
					}
				}
			}
		}
		else
		{
			final int hits = objects.wallCount();
			for (int i = 0; i < hits; i++)
			{
				Hit hit = objects.getWall(i);
				if (overlapsBox(hit.x1, hit.y1, hit.x2, hit.y2))
				{
					if (listener != null)
						listener.onValueChanged(hit.label, objects);
					return true;
				}
			}
			
			Sprite sprite = null;
			final int total = objects.objectCount();
			for (int i = 0; i < total; i++)
			{
				sprite = objects.getObject(i);
				if (sprite == this || (sprite instanceof Actor) == false)
					continue;

				Animation animation = null;
				Combo combo = null;
				Actor actor = (Actor)sprite;								
				if ((animation = actor.sprite) != null && (combo = animation.getFrame()) != null)
				{
					// The other actor drops out of this mover's hit test when its canInteract
					// accepts this one.
					if (actor.canInteract(this))
						continue;
					
					final int count = combo.hitCount();
					for (int hitId = 0; hitId < count; hitId++)
					{
						Hit hit = combo.getHit(hitId);
						if (overlapsBox(sprite.getX() + hit.x1, sprite.getY() + hit.y1, hit.x2, hit.y2))
						{
							// A hit on a friendly actor still returns true, but its label is not
							// reported.
							if (listener != null && !actor.isFriendly(this))
								listener.onValueChanged(hit.label, actor);
							return true;
						}
					}
				}
			}
		}			

		return false;
	}
	
	/**
	 * Runs the same box tests as the actor loop of collides, but against one given actor and with
	 * no group boxes. Both actors need a current frame, otherwise the result is false.
	 */
	public final boolean collidesWith(Actor actor, boolean checkMask, ValueListener l)
	{
		if (sprite == null || sprite.getFrame() == null)
			return false;
		
		Animation animation = null;
		Combo frame = null;
		if ((animation = actor.sprite) == null || (frame = animation.getFrame()) == null)
			return false;
		
		if (checkMask)
		{
			if (actor.isBlockedBy(this))
				return false;
			
			final int hitCount = frame.effectCount();
			for (int hitId = 0; hitId < hitCount; hitId++)
			{
				Hit hit = frame.getEffect(hitId);
				if (overlapsBox(actor.getX() + hit.x1, actor.getY() + hit.y1, hit.x2, hit.y2))
					return true;
			}
		}
		else
		{
			if (actor.canInteract(this))
				return false;
			
			final int hitCount = frame.hitCount();
			for (int hitId = 0; hitId < hitCount; hitId++)
			{
				Hit hit = frame.getHit(hitId);
				if (overlapsBox(actor.getX() + hit.x1, actor.getY() + hit.y1, hit.x2, hit.y2))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Hooks asked of the other actor during collision tests. By default none excludes anything and
	 * no actor counts as friendly.
	 */
	public boolean isFriendly(Actor actor)
	{
		return false;
	}
	
	public boolean canInteract(Actor actor)
	{
		return false;
	}
	
	public boolean isBlockedBy(Actor actor)
	{
		return false;
	}
	
	/**
	 * The label goes out before advance, so the listener sees the frame that was current when
	 * update began. Always returns true.
	 */
	public boolean update()
	{
		if (sprite != null)
		{
			Combo frame = null;
			if (listener != null && (frame = sprite.getFrame()) != null)
				listener.onValueChanged(frame.label, this);
			sprite.advance();
		}
		
		return true;
	}
	
	/**
	 * Tests a rectangle against the image of the current frame, placed at the frame offset plus
	 * the actor position plus the extra shift sx, sy.
	 */
	public boolean collidesWith(int sx, int sy, int x, int y, int w, int h)
	{
		Combo frame = null;
		if (sprite == null || (frame = sprite.getFrame()) == null)
			return false;
		return frame.getFrame().overlaps(frame.offsetX + sx + getX(), frame.offsetY + sy + getY(), x, y, w, h);
	}
		
	public void paint(Graphics g, int dx, int dy, int vx, int vy, int vw, int vh)
	{
		if (sprite != null)
			sprite.paint(g, getFrames(), dx + getX(), dy + getY(), vx, vy, vw, vh, getOwner());
	}
	
	/**
	 * Tests each hit box of this actor's current frame, moved to the actor's position, against the
	 * box at x, y with size w, h, one axis at a time as start and length. Example: at x 100, a box
	 * with x1 -8 and x2 16 spans 16 pixels from 92.
	 */
	private boolean overlapsBox(int x, int y, int w, int h)
	{
		Combo frame = null;
		if (sprite == null || (frame = sprite.getFrame()) == null)
			return false;
		
		final int LEFT = getX();
		final int TOP = getY();
		final int count = frame.hitCount();
		for (int hitId = 0; hitId < count; hitId++)
		{
			Hit hit = frame.getHit(hitId);
			if (StringUtil.overlaps(LEFT + hit.x1, hit.x2, x, w) && StringUtil.overlaps(TOP + hit.y1, hit.y2, y, h))
				return true;
		}
		return false;
	}
	
	private Animation sprite;
	private ValueListener listener;
}
