/*
 * Callbacks from Animation.advance at each cycle end and when repeats run out.
 */
package unnamed;

public interface AnimationListener
{
	void onFrame(Animation source);
	void onFinished();
}
