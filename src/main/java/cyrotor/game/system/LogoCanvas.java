/*
 * Shows three logo images one after another, centred on a white screen, and then switches the
 * display to IntroScreen. onUpdate sets up the paths, the image array and the timer.
 * accepts(index) then loads and shrinks each logo. onEnter drops the paths, so every accepts call
 * must come before it. onReset advances to the next logo once the timer has no time remaining.
 */
package cyrotor.game.system;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.PausableTimer;
import unnamed.Scene;
import unnamed.Display;
import unnamed.StringUtil;

public final class LogoCanvas extends Scene
{
	private Image[] images;
	private String[] resourcePaths;
	private int index;
	private boolean running;
	private PausableTimer timer;
	private Display gameCanvas;
	
	public LogoCanvas()
	{
		gameCanvas = Display.getInstance();
		running = true;
	}
	
	public final void onUpdate()
	{
		resourcePaths = new String[]{"/logo/monternet.png", "/logo/sp.png", "/logo/et.png"};
		images = new Image[resourcePaths.length];
		timer = new PausableTimer(2000L);
	}
	
	public final void onEnter() 
	{
		resourcePaths = null;
		timer.start();
		timer.pause();
	}
	
	/**
	 * Returns the logo count, one for each index that accepts loads.
	 */
	public final int getPriority()
	{
		return images.length;
	}
	
	public final boolean accepts(int index)
	{
		try
		{
			images[index] = Image.createImage(resourcePaths[index]);
			
			// shrink logos that exceed the screen size
			if(images[index].getWidth() > gameCanvas.width)
				images[index] = StringUtil.scaleImage(images[index], 0, 0, images[index].getWidth(), images[index].getHeight(), gameCanvas.width, -1);
			if(images[index].getHeight() > gameCanvas.height)
				images[index] = StringUtil.scaleImage(images[index], 0, 0, images[index].getWidth(), images[index].getHeight(), -1, gameCanvas.height);
		}
		catch (Throwable e)
		{
			gameCanvas.reportError(e, new StringBuffer("LogoCanvas.loadResource(").append(index).append(")").toString());
			
			// The error goes to the display, and false marks this index as failed.
			return false;
		}
		
		return true;
	}
	
	public final void paint(Graphics g) 
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, gameCanvas.width, gameCanvas.height);
		
		// Halving with >> 1 centres the logo, e.g. at (120, 160) on a 240x320 screen.
		g.drawImage(images[index], gameCanvas.width >> 1, gameCanvas.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	public final void drawProgress(Graphics g, int done, int total) 
	{		
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, gameCanvas.width, gameCanvas.height);
	}
	
	public final void onReset()
	{
		// Clearing running ensures IntroScreen is set only once, even if onReset runs again after
		// the last logo.
		if(timer.getRemaining() == 0 && running)
		{
			// Restarts the timer for the next logo and leaves it paused, as onEnter does.
			timer.start();
			timer.pause();
			
			if(index < images.length - 1)
			{
				index += 1;
			}
			else
			{
				running = false;
				
				gameCanvas.setScene(new IntroScreen());
			}
		}
		
		// Forces an immediate repaint so the current logo is drawn on every call.
		gameCanvas.repaint();
		gameCanvas.serviceRepaints();
	}
	
	public final void onResume()
	{
		gameCanvas.resume();
	}
	
	public final void onPause()
	{
		gameCanvas.pause();
	}
	
	public final void onShow()
	{
		timer.pause();
	}
	
	public final void onHide()
	{
		timer.resume();
	}
}
