/*
 * Plays a sequence of timed frames, using the inherited timer to hold the current frame's
 * duration. advance, called once that duration has run out, steps to the next frame, wraps
 * according to the repeat count and notifies the listener. A repeat count of -1 loops forever, a
 * positive count drops by one at each cycle end, and 0 marks the animation finished. paint draws
 * the current frame at its own offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation extends PausableTimer
{
	public final Combo[] frames;
	public final String name;
	private SpriteSet[] overlays;
	private AnimationListener listener;
	public String caption;
	private int repeatCount;
	private int frameIndex;
	
	/**
	 * frameIndex must be valid when frames is non-empty, since the first duration is read from
	 * that frame; an empty frames array leaves the timer at zero.
	 */
	Animation(Combo[] frames, String name, String caption, int repeatCount, int frameIndex, SpriteSet[] overlays, AnimationListener listener)
	{
		super(0);
		this.frames = frames;
		this.name = name;
		this.caption = caption;
		this.repeatCount = repeatCount;
		this.frameIndex = frameIndex;
		this.overlays = overlays;
		this.listener = listener;
		if (frames.length > 0) {
			setDuration(frames[frameIndex].duration);
		}
	}
	
	/**
	 * Accepts -1 for endless looping, 0 for finished, or a positive number of cycles still to
	 * play.
	 */
	public void setRepeatCount(int repeatCount)
	{
		if (repeatCount < -1) {
			throw new IllegalArgumentException();
		}
		this.repeatCount = repeatCount;
	}
	
	public void setListener(AnimationListener listener)
	{
		this.listener = listener;
	}
	
	public void advance()
	{
		// Does nothing while a frame is still showing, so calling it on every tick only acts once
		// the current duration is used up.
		if (!isRunning() && getRemaining() == 0 && frames.length > 0 && repeatCount != 0) {
			boolean running = isRunning();
			if (frameIndex < frames.length - 1) {
				++frameIndex;
			} else {
				if (repeatCount == -1) {
					frameIndex = 0;
				} else {
					// Example: a count of 2 over three frames drops to 1 at the end of the first
					// cycle and play wraps to frame 0; at the end of the second cycle it drops to
					// 0 and the last frame stays current.
					if (--repeatCount > 0) {
						frameIndex = 0;
					}
				}
				if (listener != null) {listener.onFrame(this);}
				if (repeatCount == 0) {
					if (listener != null) {listener.onFinished();}
					resume();
					return;
				}
			}
			// The timer restarts with the new frame's duration and is left paused.
			setDuration(frames[frameIndex].duration);
			super.start();
			if (!running) {pause();}
		}
	}
	
	public Combo getFrame()
	{
		return frames.length > 0 ? frames[frameIndex] : null;
	}
	
	public void setFrameIndex(int frameIndex)
	{
		if (frameIndex < 0 || frameIndex >= frames.length) {
			throw new IllegalArgumentException();
		}
		if (frames.length > 0) {
			boolean running = isRunning();
			this.frameIndex = frameIndex;
			setDuration(frames[this.frameIndex].duration);
			super.start();
			if (!running) {pause();}
		}
	}
	
	/** Plays from the first frame on. */
	public void play()
	{
		if (frames.length > 0) {
			setFrameIndex(0);
		}
		pause();
	}
	
	public boolean isFinished()
	{
		return repeatCount == 0;
	}
	
	public int getFrameIndex()
	{
		return frames.length > 0 ? frameIndex : -1;
	}
		
	public void paint(Graphics g, Image[] images, int x, int y, int cx, int cy, int cw, int ch, RegionDrawer drawer)
	{
		if (frames.length > 0) {
			frames[frameIndex].getFrame().draw(g, images, frames[frameIndex].offsetX + x, frames[frameIndex].offsetY + y, cx, cy, cw, ch,
					frames[frameIndex].label, drawer);
		}
	}
	
	/**
	 * Name, caption, current index and repeat count play no part in the comparison.
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof Animation) {
			Animation p = (Animation)obj;
			if (overlays.length == p.overlays.length && frames.length == p.frames.length) {
				for (int i = 0; i < overlays.length; ++i) {
					if (!overlays[i].equals(p.overlays[i])) {
						return false;
					}
				}
				for (int i = 0; i < frames.length; ++i) {
					if (!frames[i].equals(p.frames[i])) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}
	
	public Animation copy()
	{
		Combo[] frames = new Combo[this.frames.length];
		for (int i = 0; i < frames.length; ++i) {
			frames[i] = this.frames[i].copy();
		}
		// Frames are copied one by one, but the overlays array and the listener are passed on as
		// the same references.
		return new Animation(frames, name, caption, repeatCount, frameIndex, overlays, listener);
	}
}
