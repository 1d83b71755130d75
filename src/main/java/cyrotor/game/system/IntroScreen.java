/*
 * Splash scene shown before the game. It loads its own animation stage and images, plays a first
 * animation, then shows a second one that waits for one of two keys choosing music on or off, then
 * plays a third and hands over to GameScreen with that choice. state (0, 1 or 2) selects which
 * animation paint draws and onReset advances. The listener callback onFrame moves from state 0 to
 * 1 and, in state 2, replaces the scene.
 */
package cyrotor.game.system;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animation;
import unnamed.AnimationListener;
import unnamed.DataArchive;
import unnamed.Display;
import unnamed.Scene;
import unnamed.Stage;

public final class IntroScreen extends Scene implements AnimationListener {
    private Display screen = Display.getInstance();

    private Animation firstAnim;

    private Animation secondAnim;

    private Animation thirdAnim;

    private int state = 0;

    private static Image[] images;

    public final int getPriority() {
        return 1;
    }

    /**
     * Loads everything the scene needs and ignores step. Any failure, including running out of
     * memory, runs the garbage collector and returns false instead of throwing.
     */
    public final boolean accepts(int step) {
        try {
            // Initialize animations
            Stage stage = Stage.load("/xjoy.ant");
            this.firstAnim = stage.findAnimation("星级");
            this.secondAnim = stage.findAnimation("音乐");
            this.thirdAnim = stage.findAnimation("老虎机");

            // Only the first and third animations report through onFrame; the second waits for a
            // key instead.
            this.firstAnim.setListener(this);
            this.thirdAnim.setListener(this);

            // Initialize resources
            DataArchive dataArchive = new DataArchive("/xjoy.bin");
            // One image per archive entry, decoded in entry order into a static array that every
            // paint call passes to the animations.
            images = new Image[dataArchive.size()];
            for (int i = 0; i < images.length; i++) {
                byte[] resources = DataArchive.readEntry("/xjoy.bin", i);
                images[i] = Image.createImage(resources, 0, resources.length);
            }

            return true;
        } catch (Throwable error) {
            System.gc();
            return false;
        }
    }

    public final void onEnter() {
        this.firstAnim.play();
    }

    public final void paint(Graphics g) {
        g.setColor(0x00000000);
        g.fillRect(0, 0, this.screen.width, this.screen.height);

        switch (this.state) {
            case 0: {
                this.firstAnim.paint(g, images, 0, 0, 0, 0, this.screen.width, this.screen.height, null);
                break;
            }
            case 1: {
                this.secondAnim.paint(g, images, 0, 0, 0, 0, this.screen.width, this.screen.height, null);
                break;
            }
            case 2: {
                this.thirdAnim.paint(g, images, 0, 0, 0, 0, this.screen.width, this.screen.height, null);
                break;
            }
        }
    }

    public final void drawProgress(Graphics g, int done, int total) {
        g.setColor(0x00000000);
        g.fillRect(0, 0, this.screen.width, this.screen.height);
    }

    /**
     * Per-tick step. The second animation is not advanced, so it stays still while waiting for a
     * key; a repaint is then requested and serviced.
     */
    public final void onReset() {

        switch (this.state) {
            case 0:
                this.firstAnim.advance();
                break;
            case 2:
                this.thirdAnim.advance();
                break;
        }
        this.screen.repaint();
        this.screen.serviceRepaints();
    }

    /**
     * Holds the music choice passed to GameScreen; false until a key chooses otherwise.
     */
    private boolean muted;

    public final void onKeyPressed(int key) {

        // Keys count only in state 1, so the choice is possible only once the second animation is
        // showing. Both accepted keys move to state 2 and start the third animation.
        if (key != 0 && this.state == 1) {
            switch (key) {
                // 打开音乐
                case 131072: {
                    AudioManager.setResourceName("/xjoy.mid");
                    AudioManager.setLoopCount(1);
                    AudioManager.setMuted(false);
                    this.muted = false;
                    this.state = 2;
                    this.thirdAnim.play();
                    break;
                }
                // 关闭音乐
                case 262144: {
                    AudioManager.setMuted(true);
                    this.muted = true;
                    this.state = 2;
                    this.thirdAnim.play();
                    break;
                }
            }
        }
    }

    public final void onShow() {
        this.screen.resume();
    }

    public final void onHide() {
        this.screen.pause();
    }

    /**
     * In state 2 the static images are dropped before the game scene replaces this one, so they
     * can be reclaimed. From any other state it moves to state 1 and starts the second animation.
     */
    public final void onFrame(Animation animation) {
        if (this.state == 2) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
            this.screen.setScene(new GameScreen(this.muted));
        } else {
            state = 1;
            this.secondAnim.play();
        }
    }

    public final void onFinished() {
        System.out.println("404040400404040");
    }

}
