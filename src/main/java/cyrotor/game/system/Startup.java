/*
 * Creates a 240x320 full-screen Display, loads the shared config and starts the logo scene. A
 * config failure is reported but does not stop startup. The MIDlet lifecycle callbacks then
 * forward to the display's resume, pause and destroy.
 */
package cyrotor.game.system;

import javax.microedition.midlet.MIDlet;

import unnamed.Display;

public final class Startup extends MIDlet
{
	private Display canvas;

	public Startup()
	{
		canvas = Display.create(this, 240, 320, -6, -7);
		canvas.setDebug(false);
		canvas.setFullScreen(true);
	
		try
		{
			Share.loadConfig();
		}
		catch(Throwable e)
		{
			canvas.reportError(e, "Startup()");
		}
		
		canvas.setScene(new LogoCanvas());
		canvas.start();
		canvas.resume();
	}

	protected final void startApp() 
	{
		canvas.resume();
	}

	protected final void pauseApp() 
	{
		canvas.pause();
	}

	protected final void destroyApp(boolean unconditional) 
	{
		canvas.destroy();
	}
}
