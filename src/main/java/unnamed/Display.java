package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import java.util.Vector;

/** The game's one canvas: it runs the frame loop and hands painting and keys to the current Scene. */
public final class Display extends Canvas
{
	public static final Font defaultFont = Font.getDefaultFont();
	public static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/** A little longer than the 100 ms in which the in-game menu takes a held key, so that one press acts once. */
	private static final long FRAME_PERIOD = 110L;
	private static Display instance;

	public final int width;
	public final int height;
	public final int centerX;
	public final int centerY;
	final MIDlet midlet;
	final PausableTimer timer;
	int threadCount;
	boolean exitRequested;
	/** True while a scene is loading: every pass repaints and none sleeps. */
	boolean loading;
	private final int softLeft;
	private final int softRight;
	private final javax.microedition.lcdui.Display display;
	private RenderThread thread;
	private boolean debug;
	Scene scene;
	private int step;
	private int steps;
	private int keys;
	/** The keys pressed (bits) and let go (-bits) since the last frame, in order: each frame hands them on first. */
	private final Vector keyEvents = new Vector();
	/** Keys pressed and let go before the frame that took them: let go once its update is done. */
	private int lateReleases;

	private Display(MIDlet midlet, int width, int height, int softLeft, int softRight)
	{
		setFullScreenMode(true);
		this.midlet = midlet;
		this.width = width;
		this.height = height;
		centerX = width >> 1;
		centerY = height >> 1;
		this.softLeft = softLeft;
		this.softRight = softRight;
		display = javax.microedition.lcdui.Display.getDisplay(midlet);
		timer = new PausableTimer(FRAME_PERIOD);
	}

	public static Display create(MIDlet midlet, int width, int height, int softLeft, int softRight)
	{
		if (instance != null) {
			// The old canvas's frame loop is stopped first, so two loops never run at once.
			instance.pause();
		}
		instance = new Display(midlet, width, height, softLeft, softRight);
		return instance;
	}

	public static Display getInstance()
	{
		return instance;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public void setFullScreen(boolean fullScreen)
	{
		setFullScreenMode(fullScreen);
	}

	public void start()
	{
		keys = 0;
		display.setCurrent(this);
	}

	/** Starts the frame loop. */
	public synchronized void resume()
	{
		if (thread == null) {
			thread = new RenderThread(this);
			// A scene still loading has not entered, so it gets no onResume or onPause.
			if (scene != null && !loading) {
				scene.onResume();
			}
			new Thread(thread).start();
		}
	}

	/** Stops the frame loop. */
	public synchronized void pause()
	{
		if (thread != null) {
			RenderThread.stop(thread);
			thread = null;
			if (scene != null && !loading) {
				scene.onPause();
			}
		}
	}

	public synchronized void destroy()
	{
		pause();
		if (threadCount > 0) {
			exitRequested = true;
		} else {
			midlet.notifyDestroyed();
		}
	}

	public void setScene(Scene next)
	{
		// While a scene loads, any further scene change is dropped.
		if (loading) {
			return;
		}
		// onUpdate runs before getPriority, which gives the number of load steps; 0 enters at
		// once.
		next.onUpdate();
		step = 0;
		steps = next.getPriority();
		if (steps > 0) {
			loading = true;
		} else {
			// Held keys are cleared so they do not repeat into the new scene.
			keys = 0;
			next.onEnter();
		}
		Scene old = scene;
		scene = next;
		if (old != null) {
			old.onExit();
		}
		System.gc();
	}

	public void reportError(Throwable t, String where)
	{
		t.printStackTrace();
		if (debug && !(display.getCurrent() instanceof Alert)) {
			Alert alert = new Alert("调试信息", "异常:" + t + "\n来源:" + where, null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert, this);
		}
	}

	/** The key events since the last frame, then key repeat: each held key reaches the scene once a frame. */
	void handleKeys()
	{
		if (!loading && scene != null) {
			int fresh = 0;
			// Stops once a key handler begins a load; events still queued wait until the load is
			// over.
			while (!keyEvents.isEmpty() && !loading) {
				int b = ((Integer) keyEvents.elementAt(0)).intValue();
				keyEvents.removeElementAt(0);
				if (b > 0) {
					fresh |= b;
					keys |= b;
					scene.onKeyPressed(b);
				} else if ((fresh & -b) != 0) {
					lateReleases |= -b;
				} else {
					release(scene, -b);
				}
			}
			// Repeats cover bits 1 to 65536 (fire, directions, digits, star, pound); the soft keys
			// never repeat.
			for (int bit = 1; bit <= 65536; bit <<= 1) {
				if ((keys & bit) != 0) {
					scene.onKeyRepeated(bit);
				}
			}
		}
	}

	/** One tick of the scene: a load step while loading, else its update. */
	void tick()
	{
		Scene s = scene;
		if (s == null) {
			return;
		}
		if (loading) {
			// One load step per tick while accepts agrees. Then one more tick at step == steps
			// lets drawProgress show a full bar, and the tick after that enters. Example: 3 steps
			// take at least 5 ticks.
			if (step < steps) {
				if (s.accepts(step)) {
					++step;
				}
			} else if (step == steps) {
				++step;
			} else {
				keys = 0;
				loading = false;
				s.onEnter();
				System.gc();
			}
		} else {
			s.onReset();
			for (int bit = 1; lateReleases != 0; bit <<= 1) {
				if ((lateReleases & bit) != 0) {
					lateReleases &= ~bit;
					release(s, bit);
				}
			}
		}
	}

	private void release(Scene s, int b)
	{
		keys &= ~b;
		s.onKeyReleased(b);
	}

	boolean needsRepaint()
	{
		return false;
	}

	/**
	 * Number keys act as directions: 32 << 2 = 128 is up, 32 << 4 = 512 left, 32 << 5 = 1024 fire,
	 * 32 << 6 = 2048 right, 32 << 8 = 8192 down.
	 */
	public int getGameAction(int bits)
	{
		switch (bits) {
			case 128: return 2;
			case 512: return 8;
			case 1024: return 1;
			case 2048: return 16;
			case 8192: return 4;
			default: return bits;
		}
	}

	private int toBits(int raw)
	{
		if (raw >= KEY_NUM0 && raw <= KEY_NUM9) {
			// Digits 0 to 9 get bits 32 to 16384.
			return 32 << (raw - KEY_NUM0);
		}
		if (raw == KEY_STAR) {
			return 32768;
		}
		if (raw == KEY_POUND) {
			return 65536;
		}
		if (raw == softLeft) {
			return 131072;
		}
		if (raw == softRight) {
			return 262144;
		}
		// Canvas.getGameAction throws IllegalArgumentException for an invalid key code; unknown
		// keys give 0.
		try {
			switch (super.getGameAction(raw)) {
				case FIRE: return 1;
				case UP: return 2;
				case DOWN: return 4;
				case LEFT: return 8;
				case RIGHT: return 16;
			}
		} catch (IllegalArgumentException e) {
		}
		return 0;
	}

	protected void keyPressed(int raw)
	{
		if (loading || scene == null) {
			return;
		}
		keyEvents.addElement(new Integer(toBits(raw)));
	}

	protected void keyReleased(int raw)
	{
		if (scene == null) {
			return;
		}
		keyEvents.addElement(new Integer(-toBits(raw)));
	}

	protected void showNotify()
	{
		if (scene != null) {
			scene.onShow();
		}
	}

	protected void hideNotify()
	{
		if (scene != null) {
			scene.onHide();
		}
	}

	protected void paint(Graphics g)
	{
		// Counts paints in progress; destroy defers notifyDestroyed while any runs.
		synchronized (this) {++threadCount;}
		try {
			g.setColor(0xffffff);
			g.fillRect(0, 0, width, height);
			g.setColor(0);
			if (loading) {
				scene.drawProgress(g, Math.min(step, steps), steps);
			} else if (scene != null) {
				scene.paint(g);
			}
		} catch (Throwable t) {
			reportError(t, "Display.paint()");
		}
		// Translate, clip, font and stroke are reset so the next paint starts the same whatever
		// the scene left.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, width, height);
		g.setFont(defaultFont);
		g.setStrokeStyle(Graphics.SOLID);
		synchronized (this) {
			--threadCount;
			// The last paint to finish carries out an exit that destroy deferred.
			if (exitRequested && threadCount == 0) {
				exitRequested = false;
				midlet.notifyDestroyed();
			}
		}
	}

	/** Text with a one-pixel shadow in color2, the text itself in the current colour. */
	public static void drawString(Graphics g, int color2, String s, int x, int y, int anchor)
	{
		int color = g.getColor();
		g.setColor(color2);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/** Text outlined in color2, the text itself in the current colour. */
	public static void drawText(Graphics g, int color2, String s, int x, int y, int anchor)
	{
		int color = g.getColor();
		g.setColor(color2);
		for (int dx = -1; dx <= 1; ++dx) {
			for (int dy = -1; dy <= 1; ++dy) {
				if (dx != 0 || dy != 0) {
					g.drawString(s, x + dx, y + dy, anchor);
				}
			}
		}
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/** Draws a region of an image at (dx,dy) with one of the .ant transform codes; the anchor is always top left. */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int dx, int dy, int anchor)
	{
		if (sx < 0 || sy < 0 || w < 0 || h < 0 || sx + w > img.getWidth() || sy + h > img.getHeight()) {
			throw new IllegalArgumentException();
		}
		int t;
		switch (transform) {
			case 0: t = Sprite.TRANS_NONE; break;
			case 1: case 10: t = Sprite.TRANS_MIRROR; break;
			case 2: case 9: t = Sprite.TRANS_MIRROR_ROT180; break;
			case 3: case 8: t = Sprite.TRANS_ROT180; break;
			case 4: t = Sprite.TRANS_ROT90; break;
			case 16: t = Sprite.TRANS_ROT270; break;
			case 5: case 18: t = Sprite.TRANS_MIRROR_ROT270; break;
			case 6: case 17: t = Sprite.TRANS_MIRROR_ROT90; break;
			default: throw new IllegalArgumentException();
		}
		boolean rotated = t == Sprite.TRANS_ROT90 || t == Sprite.TRANS_ROT270 || t == Sprite.TRANS_MIRROR_ROT90 || t == Sprite.TRANS_MIRROR_ROT270;
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// Clips to the drawn size, with width and height swapped for the 90 and 270 degree
		// transforms.
		g.clipRect(dx, dy, rotated ? h : w, rotated ? w : h);
		g.drawRegion(img, sx, sy, w, h, t, dx, dy, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Draws a region row by row, each band of `rows` rows shifted right by a share of `skew` that grows down the rows.
	 * The region is drawn `dh` rows high (0: its own height; negative: flipped upside down).
	 */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int rows, int dh, int skew, int x, int y, int anchor)
	{
		int outH = dh == 0 ? h : Math.abs(dh);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= outH >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= outH;
		}
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		for (int r = 0; r < outH; r += Math.max(rows, 1)) {
			// Source row scaled to the drawn height: h = 10, dh = 20 and r = 5 give source row 2;
			// negative dh counts from the bottom.
			int src = r * h / outH;
			int row = sy + (dh < 0 ? h - 1 - src : src);
			g.setClip(cx, cy, cw, ch);
			g.clipRect(x, y + r, w + Math.abs(skew), Math.max(rows, 1));
			// The whole image is placed so source row `row` lands at y + r, and the clip keeps
			// only this band. Shift example: skew 8, outH 16, r 8 gives 4.
			g.drawImage(img, x - sx + skew * r / outH, y + r - row, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(cx, cy, cw, ch);
	}

	/** Draws a region with its bands of `rows` rows shifted sideways along a sine wave of amplitude `amp`. */
	public static void drawWavy(Graphics g, Image img, int sx, int sy, int w, int h, int rows, int amp, long phase, int x, int y, int anchor)
	{
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		for (int r = 0; r < h; r += Math.max(rows, 1)) {
			// Argument grows by 1/8 per row, so one wave spans about 50 rows.
			int shift = (int) (amp * Math.sin((phase + r) / 8.0));
			g.setClip(cx, cy, cw, ch);
			g.clipRect(x, y + r, w, Math.max(rows, 1));
			g.drawImage(img, x + shift - sx, y - sy, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(cx, cy, cw, ch);
	}
}
