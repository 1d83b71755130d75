/*
 * Runs the title screen as a Scene: a six-entry menu plus pages for save slots, volume, help and
 * about, chosen by `page`. onKeyPressed moves a cursor or calls open(), which resets scrolling and
 * prepares that page's state, and paint reads the same fields to draw a framed panel.
 * Display.setScene calls onUpdate first, which fetches the panel paint needs. With a priority of 0
 * the scene is entered without load steps, and each tick's onReset repaints it.
 */
package cyrotor.game.system;

import javax.microedition.lcdui.Graphics;

import unnamed.Display;
import unnamed.RolePlayingCanvas;
import unnamed.Scene;
import unnamed.StringUtil;

/** The title screen: new game, continue, music, help, about and exit. */
public final class GameScreen extends Scene
{
	/**
	 * For entries 1 to 4 the entry's index doubles as the page number it opens.
	 */
	private static final String[] ENTRIES = {"新游戏", "继续游戏", "音乐设置", "游戏帮助", "关于游戏", "退出游戏"};
	/**
	 * Row height in pixels; the menu panel is 6 * 24 + 16 = 160 high.
	 */
	private static final int LINE = 24;

	private Display screen = Display.getInstance();
	private DialogPanel panel;
	/** 0 the menu, 1 the save slots, 2 the volume, 3 help, 4 about. */
	int page;
	private int index;
	private int slot;
	private int volumeLevel;
	/**
	 * First shown line of the help or about text, from 0 to lines.length - 1.
	 */
	private int scroll;
	String[] lines;

	/** After the intro; its music choice is already kept by AudioManager. */
	public GameScreen(boolean muted)
	{
		// The flag is unused; mode 1 leaves page at 0, the menu.
		this(1);
	}

	/** Mode 2: back to the title from the game; mode 3: after the ending, the about text first. */
	public GameScreen(int mode)
	{
		if (mode == 3) {
			open(4);
		}
	}

	public final void onUpdate()
	{
		// Display.setScene calls this before the scene is shown, so paint finds a panel.
		panel = Share.getShareSprites();
	}

	public final int getPriority()
	{
		return 0;
	}

	public final boolean accepts(int step)
	{
		return true;
	}

	public final void onReset()
	{
		// serviceRepaints makes paint finish within this tick.
		screen.repaint();
		screen.serviceRepaints();
	}

	private void open(int next)
	{
		page = next;
		scroll = 0;
		if (page == 2) {
			// Volume 60 gives 60 / 25 = 2; muted or volume 0 gives level 0.
			volumeLevel = !AudioManager.isMuted() && AudioManager.getVolume() != 0 ? AudioManager.getVolume() / 25 : 0;
		} else if (page >= 3) {
			// Panel left is 10 and text starts at 30, so width - 40 ends the text at the panel's
			// right edge.
			lines = StringUtil.wrapText(page == 3 ? Share.helpText : Share.aboutText, screen.width - 40, Display.defaultFont);
		}
	}

	public final void onKeyPressed(int bits)
	{
		// Keys 2, 4, 5, 6 and 8 act as up, left, fire, right and down; other bits, such as the
		// soft keys' 131072 and 262144, pass unchanged.
		int key = screen.getGameAction(bits);
		boolean choose = key == 1 || key == 131072;
		if (page == 0) {
			if (key == 2) {
				// Up from entry 0: (0 + 6 - 1) % 6 = 5, the last entry.
				index = (index + ENTRIES.length - 1) % ENTRIES.length;
			} else if (key == 4) {
				index = (index + 1) % ENTRIES.length;
			} else if (choose) {
				switch (index) {
					case 0: screen.setScene(new RolePlayingCanvas(null, true)); break;
					case 5: screen.destroy(); break;
					default: open(index);
				}
			}
		} else if (key == 262144) {
			open(0);
		} else if (page == 1) {
			if (key == 2 || key == 4) {
				// Adding 2 is one step back modulo 3: up from slot 0 gives 2.
				slot = (slot + (key == 2 ? 2 : 1)) % 3;
			} else if (choose && Share.slots[slot] != null) {
				screen.setScene(new RolePlayingCanvas(Share.slots[slot], false));
			}
		} else if (page == 2) {
			if (key == 8 && volumeLevel > 0) {
				// Level 0 mutes rather than setting volume 0.
				if (--volumeLevel == 0) {
					AudioManager.setMuted(true);
				} else {
					AudioManager.setVolume(volumeLevel * 25);
				}
			} else if (key == 16 && volumeLevel < 4) {
				// Rising from 0 first unmutes, then sets volume 25.
				if (++volumeLevel == 1) {
					AudioManager.setMuted(false);
				}
				AudioManager.setVolume(volumeLevel * 25);
			} else if (choose) {
				open(0);
			}
		} else if (key == 2) {
			scroll = Math.max(scroll - 1, 0);
		} else if (key == 4) {
			// The scroll stops at the last line, which stays at the top.
			scroll = Math.min(scroll + 1, Math.max(lines.length - 1, 0));
		} else if (choose) {
			open(0);
		}
	}

	public final void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, screen.width, screen.height);
		int w = screen.width - 20;
		int h = page == 0 ? ENTRIES.length * LINE + 16 : screen.height - 40;
		int left = (screen.width - w) >> 1;
		int top = (screen.height - h) >> 1;
		panel.paintDialogFrame(g, left, top, w, h, 0x6b4a2c, 0);
		// The clip keeps scrolled text inside the panel.
		g.setClip(left, top, w, h);
		g.setFont(Display.defaultFont);
		if (page == 0) {
			for (int i = 0; i < ENTRIES.length; ++i) {
				paintEntry(g, ENTRIES[i], i == index, left, top + 8 + i * LINE, w);
			}
		} else if (page == 1) {
			for (int i = 0; i < 3; ++i) {
				int y = top + 20 + i * 54;
				paintEntry(g, Share.slots[i] != null ? Share.slots[i].getTimeText() : "--/-- --:--", i == slot, left, y, w);
				if (Share.slots[i] != null) {
					// A 40x40 pixel array drawn 15 px in and 10 px above the row.
					g.drawRGB(Share.slots[i].thumbnail, 0, 40, left + 15, y - 10, 40, 40, false);
				}
			}
		} else if (page == 2) {
			paintEntry(g, "音量 " + volumeLevel * 25, true, left, screen.centerY - 12, w);
		} else {
			g.setColor(0xffffff);
			for (int i = scroll; i < lines.length; ++i) {
				Display.drawString(g, 0, lines[i], left + 20, top + 12 + (i - scroll) * LINE, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * A bar inset 10 px marks the selected row; text is centred on the screen with a black shadow.
	 */
	private void paintEntry(Graphics g, String text, boolean selected, int left, int y, int w)
	{
		if (selected) {
			g.setColor(12490862);
			g.fillRect(left + 10, y, w - 20, LINE - 4);
		}
		g.setColor(0xffffff);
		Display.drawString(g, 0, text, screen.centerX, y + 2, Graphics.HCENTER | Graphics.TOP);
	}
}
