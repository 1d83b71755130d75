package cyrotor.game.system;

import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

public final class Startup extends MIDlet
{
	private MainCanvas canvas;

	public Startup()
	{
		canvas = MainCanvas.create(this, 240, 320, -6, -7);
		canvas.setDebug(false);
		canvas.setFullScreen(true);
	
		try
		{
			Share.loadConfig2();
		}
		catch(Throwable e)
		{
			canvas.handleError(e, "Startup()");
		}
		
		canvas.setScene(new IntroScreen());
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
