/*
 * Base for screens: subclasses supply a priority, painting and a step filter, and may override the
 * empty key and lifecycle hooks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Scene
{
	public abstract int getPriority();
	
	public abstract void paint(Graphics g);
	
	public abstract boolean accepts(int step);
	
	public void onKeyPressed(int action)
	{
	}
	
	public void onKeyRepeated(int action)
	{
	}
	
	public void onKeyReleased(int action)
	{
	}
	
	public void onShow()
	{
	}
	
	public void onHide()
	{
	}
	
	public void onPause()
	{
	}
	
	public void onResume()
	{
	}
	
	public void onUpdate()
	{
	}
	
	public void onEnter()
	{
	}
	
	public void onExit()
	{
	}
	
	public void onReset()
	{
	}
	
	/**
	 * Fills the screen with the caller's current color, then draws a percentage, a shadow, the bar
	 * frame and a fill scaled by done / total, so total must not be zero. A width of 240 gives a
	 * 180-pixel bar, and 50 of 200 shows 25% with a 44-pixel fill.
	 */
	public void drawProgress(Graphics g, int done, int total)
	{
		final Display display = Display.getInstance();
		final int DISPLAY_WIDTH = display.width;
		final int DISPLAY_HEIGHT = display.height;
		final int BAR_WIDTH = DISPLAY_WIDTH - (DISPLAY_WIDTH >> 2);
		
		g.fillRect(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
		g.setColor(0x808080);
		g.drawString("" + (done * 100) / total + "%", display.centerX + (BAR_WIDTH >> 1), display.centerY + 3, Graphics.TOP | Graphics.RIGHT);
		g.fillRect(display.centerX - (BAR_WIDTH >> 1) + 2, display.centerY - 3, BAR_WIDTH, 5);
		g.setColor(0xeeeeee);
		g.fillRect(display.centerX - (BAR_WIDTH >> 1), display.centerY - 5, BAR_WIDTH, 5);
		g.setColor(0xff8000);
		g.fillRect(display.centerX - (BAR_WIDTH >> 1) + 1, display.centerY - 4, ((BAR_WIDTH - 2) * done) / total, 3);
	}
}
