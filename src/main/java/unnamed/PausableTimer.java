package unnamed;

/**
 * Remaining time is endTime + duration minus elapsed. While running it holds at endTime + duration
 * - lastTime, so after start() it reports the full duration. It falls with wall time only while
 * paused.
 */
public class PausableTimer {

    private long duration;
    private boolean running;
    private long endTime;
    private long lastTime;

    public PausableTimer(long duration) {
        this.duration = duration;
        start();
    }

    public final void start() {
        running = true;
        lastTime = System.currentTimeMillis();
        endTime = lastTime;
    }

    /**
     * Resets the ticker.
     *
     */
    public final void reset() {
        endTime = 0;
    }

    /**
     * Sets the duration of the timer.
     *
     * @param duration the duration
     */
    public final void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Gets the duration of the timer.
     *
     * @return the duration
     */
    public final long getDuration() {
        return duration;
    }

    /**
     * Sets the remaining time of the timer.
     *
     * @param delay the delay
     */
    public final void setRemaining(long delay) {
        lastTime = System.currentTimeMillis();
        // Sets endTime so that getRemaining returns delay at the moment of the call, running or
        // paused.
        endTime = lastTime + delay - duration;
    }

    /**
     * Gets the remaining time of the timer.
     *
     * @return the remaining time
     */
    public final long getRemaining() {
        long currentTime = System.currentTimeMillis();
        long delay = endTime + duration - currentTime + (running ? currentTime - lastTime : 0);
        // Clamped so an expired timer reports 0, never a negative value.
        return delay > 0 ? delay : 0;
    }

    public final void pause() {
        if (running) {
            running = false;
            // Pushes endTime forward by the time since the last start or resume. The running check
            // stops a second pause from shifting it again.
            endTime += System.currentTimeMillis() - lastTime;
        }
    }

    /**
     * Resumes the timer.
     *
     */
    public final void resume() {
        if (!running) {
            running = true;
            lastTime = System.currentTimeMillis();
        }
    }

    /**
     * Retrieves the running status of the timer.
     *
     * @return true if running, false if paused
     */
    public final boolean isRunning() {
        return running;
    }
}
