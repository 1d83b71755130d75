/*
 * Runs the frame loop for a Display: each pass restarts its timer, handles keys, ticks, repaints
 * when needed, and sleeps for the time the timer has left unless it is loading. The last counted
 * thread to leave after an exit request destroys the midlet.
 */
package unnamed;

final class RenderThread implements Runnable
{
	private volatile boolean running;
	private Display canvas;

	RenderThread(Display canvas)
	{
		this.canvas = canvas;
		running = true;
	}

	public void run()
	{
		synchronized (canvas) {++canvas.threadCount;}
		while (running) {
			canvas.timer.start();
			canvas.timer.pause();
			canvas.handleKeys();
			canvas.tick();
			if (canvas.needsRepaint() || canvas.loading) {
				canvas.repaint();
			}
			if (!canvas.loading) {
				try {Thread.sleep(canvas.timer.getRemaining());}
				catch (InterruptedException e) {canvas.reportError(e, "FrameCanvas.MainThread.sleep(" + canvas.timer.getRemaining() + ")");}
			}
		}
		synchronized (canvas) {
			--canvas.threadCount;
			if (canvas.exitRequested && canvas.threadCount == 0) {
				canvas.exitRequested = false;
				canvas.midlet.notifyDestroyed();
			}
		}
	}

	/**
	 * Only clears the flag, so the thread finishes its current pass first.
	 */
	static void stop(RenderThread thread)
	{
		thread.running = false;
	}
}
