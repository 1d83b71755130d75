/*
 * Draws the battle screen's overlay and runs its modal panels: a menu strip that slides in from
 * the right, fighter frames with scaled bars and digit glyphs, damage numbers, a burst effect, and
 * three list panels (shop, inventory, skill hotkey binding). Every panel shares one set of list
 * state: cursor, pageStart, pageRow, itemCount, visibleRows, a scrolling description and a timed
 * message. The open methods set the panel size and reset the cursor. Each panel's paint method
 * then sets itemCount and visibleRows, which its key handler reads on the next key. As a
 * RegionDrawer, the class receives callbacks from SpriteSet.draw, which apply the iconOffset
 * stored just before the draw.
 */
package unnamed;

import java.util.Vector;

import cyrotor.game.system.DialogPanel;
import cyrotor.game.system.Share;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds no game rules of its own: it reads PlayerData and the inventory for display, and changes
 * them only when a shop purchase, an item use or a hotkey binding happens.
 */
public final class BattleUI implements RegionDrawer {
	/**
	 * Image sheets handed to every SpriteSet.draw call; sprite frames refer into them.
	 */
	private Image[] images;
	/**
	 * Animation lookup by name, used in the constructor and on each paint for names built at
	 * runtime such as a skill name plus "icon".
	 */
	private Stage spriteBank;

	/**
	 * Fixed-role sprites; the constructor fills indexes 0 to 18, and every paint method picks its
	 * sprite by these indexes.
	 */
	private Animation[] buttons;

	/**
	 * Glyphs 0 to 9 for the digits, index 10 for the placeholder glyph drawn when a number has too
	 * many digits, and index 11 for the separator between hp and max hp.
	 */
	private Animation[] digitSprites;

	private Animation[] normalDamageSprites;

	private Animation[] critDamageSprites;
	/**
	 * Right edge the menu strip settles against: paintMenu targets panelX minus the width of the
	 * current menu frame.
	 */
	private int panelX;

	private int panelY;
	private int slot0X, slot0Y;
	private int slot1X, slot1Y;
	private int slot2X, slot2Y;
	private int slot3X, slot3Y;
	private int slot4X, slot4Y;
	private int skillX, skillY;
	private int itemX, itemY;
	/**
	 * Vertical shift read by drawRegion; paintBurst and paintEnemyBarText set it just before the
	 * draw that calls back into this object.
	 */
	private int iconOffset;
	private int screenWidth, screenHeight;
	private Inventory2 bag;

	private PlayerData playerData;
	private FightCanvas fight;
	/**
	 * Lifetime timer for the popup message; paintMessage hides the message once it reports zero
	 * remaining.
	 */
	public PausableTimer blinkTimer;

	/**
	 * Current x of the menu strip, eased toward targetScrollX one step per paintMenu call.
	 */
	private int scrollX;
	private int targetScrollX;
	/**
	 * Row of the highlight within the visible page, kept between 0 and visibleRows - 1 by the key
	 * handlers.
	 */
	private int pageRow;
	/**
	 * Absolute list index for the shop and inventory panels; the skill panel uses skillCursor
	 * instead.
	 */
	private int selectedIndex;

	/**
	 * First page of the current description; it stays null until refreshDescription or
	 * refreshItemDescription builds one.
	 */
	private String[] descriptionLines;

	private TextPager descriptionText;

	/**
	 * Together with lineGap this gives 23 px per description line, which decides whether
	 * paintScrollText scrolls.
	 */
	private int lineHeight = 18;

	private int lineGap = 5;

	/**
	 * Pixels the description is shifted up by; it grows 3 px per scroll step and is reset to 0
	 * whenever the selection changes.
	 */
	private int scrollOffset;
	private boolean inventoryOpen;
	private boolean shopOpen;

	/**
	 * Set while the scroller waits to be armed; the next paintScrollText call starts the lead-in
	 * timer and clears it.
	 */
	private boolean scrollPaused;

	/**
	 * Set once the text has reached its bottom, so the next timer expiry rewinds it to the top.
	 */
	private boolean scrollDone;

	/**
	 * Row count of whichever panel was painted last; the key handlers wrap the cursor against it.
	 */
	private int itemCount;

	/**
	 * Rows per page: 5 for the inventory and skill panels, 6 for the shop.
	 */
	private int visibleRows;

	/**
	 * List index drawn in the first visible row; the cursor's absolute index is pageStart +
	 * pageRow while scrolling within bounds.
	 */
	private int pageStart;
	private PausableTimer scrollTimer;
	private String messageText;
	private boolean messageShown;

	/**
	 * Rows of Share.itemConfig whose column 1 equals one of the two category strings; column 0 is
	 * read as the name, column 4 as the base price and column 8 as the description.
	 */
	private String[][] shopItems;
	/**
	 * Snapshot taken by openSkillMode; onFightKey indexes it with skillCursor, so openSkillMode
	 * must run before any skill key is handled.
	 */
	private Skill[] skills;
	private int panelWidth;
	private int panelHeight;
	private int menuCount;
	private int menuIndex;

	private boolean confirmPending;
	/**
	 * While true, paintMenu draws nothing, and key input is expected to go to onFightKey.
	 */
	boolean skillMode;

	private int skillCursor;

	/**
	 * True after confirm on a bindable skill, while the panel waits for one of the six binding
	 * keys; navigation is blocked meanwhile.
	 */
	private boolean bindingKey;

	/**
	 * Passed as the visible flag to paintMessage, so a message shown during binding stays up until
	 * binding ends.
	 */
	private boolean bindDone;

	/**
	 * Places the strip directly on its target, so the next paintMenu after a panel closes shows it
	 * already settled instead of sliding in.
	 */
	private void snapScroll() {
		this.scrollX = targetScrollX;
	}

	/**
	 * Builds shopItems from Share.itemConfig and resolves all sprite animations once. Display must
	 * already have its size, because the width and height are copied here.
	 */
	public BattleUI(Stage spriteBank, Image[] images, PlayerData playerData,
			FightCanvas fight) {

		this.scrollTimer = new PausableTimer(1500L);

		this.scrollX = this.screenWidth;

		this.scrollPaused = true;

		// The first pass counts matching rows so the array has the exact length; the second pass
		// copies the row references in their original order.
		int count = 0;
		for (int i = 0; i < Share.itemConfig.length; ++i) {
			if (Share.itemConfig[i][1].equals("道具类")
					|| Share.itemConfig[i][1].equals("暗器类")) {
				count++;
			}
		}
		this.shopItems = new String[count][];
		int index = 0;
		for (int i = 0; i < Share.itemConfig.length; ++i) {
			if (Share.itemConfig[i][1].equals("道具类")
					|| Share.itemConfig[i][1].equals("暗器类")) {
				this.shopItems[index] = Share.itemConfig[i];
				++index;
			}
		}
		this.menuCount = 4;
		this.spriteBank = spriteBank;
		this.images = images;
		this.screenWidth = Display.getInstance().width;
		this.screenHeight = Display.getInstance().height;
		this.bag = playerData.getInventory();
		this.playerData = playerData;
		this.fight = fight;
		this.blinkTimer = new PausableTimer(1000L);
		// Indexes 4 and 6 get the same animation, as do 10 and 11, but they stay separate entries
		// so each role keeps its own index.
		this.buttons = new Animation[21];
		this.buttons[0] = spriteBank.findAnimation("菜单");
		this.buttons[1] = spriteBank.findAnimation("技力_气血");
		this.buttons[2] = spriteBank.findAnimation("怪框");
		this.buttons[3] = spriteBank.findAnimation("技力框");
		this.buttons[4] = spriteBank.findAnimation("血条框");
		this.buttons[5] = spriteBank.findAnimation("怪技力");
		this.buttons[6] = spriteBank.findAnimation("血条框");
		this.buttons[7] = spriteBank.findAnimation("战意");
		this.buttons[8] = spriteBank.findAnimation("战意框");
		this.buttons[9] = spriteBank.findAnimation("战意条");
		this.buttons[10] = spriteBank.findAnimation("血条");
		this.buttons[11] = spriteBank.findAnimation("血条");
		this.buttons[12] = spriteBank.findAnimation("技力条");
		this.buttons[13] = spriteBank.findAnimation("技能框");
		this.buttons[14] = spriteBank.findAnimation("气血");
		this.buttons[15] = spriteBank.findAnimation("怪血条");
		this.buttons[16] = spriteBank.findAnimation("潜能爆发");
		this.buttons[17] = spriteBank.findAnimation("目标选择");
		this.buttons[18] = spriteBank.findAnimation("物品框");
		// Only the target marker is started here; hideTarget steps it later.
		this.buttons[17].play();
		this.digitSprites = new Animation[12];
		this.normalDamageSprites = new Animation[10];
		this.critDamageSprites = new Animation[10];
		// Builds names by appending the digit 0 to 9 to each glyph-set prefix, so index i of each
		// array draws the digit i.
		for (int i = 0; i < 10; ++i) {
			this.digitSprites[i] = spriteBank.findAnimation("数值" + i);
			this.normalDamageSprites[i] = spriteBank.findAnimation("伤害" + i);
			this.critDamageSprites[i] = spriteBank.findAnimation("暴击" + i);
		}
		this.digitSprites[10] = spriteBank.findAnimation("数值?");
		this.digitSprites[11] = spriteBank.findAnimation("数值/");
	}

	/**
	 * Moves the strip back to the right screen edge and shows frame 0, so the next paintMenu calls
	 * slide it in again.
	 */
	public final void resetMenu() {
		this.scrollX = this.screenWidth;
		this.buttons[0].setFrameIndex(0);
	}

	/**
	 * Eases the strip leftward by half the remaining distance each frame, then snaps once it is
	 * within 5 px. With scrollX 240 and target 100 the positions are 170, 135, 118, 109 and 105,
	 * then 100. When scrollX is already left of the target it snaps at once.
	 */
	public final void paintMenu(final Graphics g) {
		if (!this.shopOpen && !this.inventoryOpen && !this.skillMode) {
			// Each menu entry has its own frame, and its width sets the target, so the strip's
			// right edge stays at panelX whatever the frame's width.
			this.buttons[0].setFrameIndex(this.menuIndex);
			final SpriteSet frame = this.buttons[0].getFrame().getFrame();
			this.targetScrollX = this.panelX - frame.spriteWidth;
			final int step = Math.abs(this.scrollX - this.targetScrollX) / 2;
			if (this.scrollX > this.targetScrollX + 5) {
				this.scrollX -= step;
			} else {
				this.scrollX = this.targetScrollX;
			}
			Inventory.debugLog(29, "=====" + this.scrollX + "="
					+ this.targetScrollX + "  " + this.screenWidth);
			frame.draw(g, this.images, this.scrollX, this.panelY, this.scrollX
					+ frame.originX, this.panelY + frame.originY, frame.spriteWidth,
					frame.spriteHeight, null, null);
		}
	}

	/**
	 * Draws the burst frame around screen centre, moved by the combo's own offset. Passing this as
	 * the region drawer makes every region go through drawRegion with the stored offset.
	 */
	public final void paintBurst(final Graphics g, final int offset) {
		this.iconOffset = offset;
		final int centerX = this.screenWidth >> 1;
		final int centerY = this.screenHeight >> 1;
		final Combo combo = this.buttons[16].getFrame();
		final SpriteSet frame = combo.getFrame();
		final int originX = centerX + combo.offsetX;
		final int originY = centerY + combo.offsetY;
		frame.draw(g, this.images, originX, originY, originX + frame.originX, originY
				+ frame.originY, frame.spriteWidth, frame.spriteHeight, null, this);
	}

	/**
	 * Draws the current frame of the target marker at the given point.
	 */
	public final void paintTarget(final Graphics g, final int x, final int y) {
		final SpriteSet frame = this.buttons[17].getFrame().getFrame();
		frame.draw(g, this.images, x, y, x + frame.originX, y + frame.originY,
				frame.spriteWidth, frame.spriteHeight, null, null);
	}

	/**
	 * Draws one fighter frame at the position stored for slot 0 to 4; any other slot returns
	 * before drawing. Slots 0 and 4 get frame 0 of buttons[1], an energy bar and the six-icon
	 * hotkey bar. Slots 1 to 3 get frame 1, a box with an energy bar and an hp bar. Every fighter
	 * slot then gets the "hp/max" digits, and the spirit gauge when both spirit values are
	 * positive.
	 */
	public final void paintFighter(final Graphics g, final String name, final int hp,
			final int hpMax, final int energy, final int energyMax, final int spirit,
			final int spiritMax, final int slot) {
		Inventory.debugLog(45, "hp=" + hp + " hp_max=" + hpMax + "  en=" + energy
				+ "  en_max=" + energyMax);
		int iconX = 0;
		int iconY = 0;

		switch (slot) {
		case 0: {
			iconX = this.slot0X;
			iconY = this.slot0Y;
			break;
		}
		case 1: {
			iconX = this.slot1X;
			iconY = this.slot1Y;
			break;
		}
		case 2: {
			iconX = this.slot2X;
			iconY = this.slot2Y;
			break;
		}
		case 3: {
			iconX = this.slot3X;
			iconY = this.slot3Y;
			break;
		}
		case 4: {
			iconX = this.slot4X;
			iconY = this.slot4Y;
			break;
		}
		default:
			return;
		}
		Inventory.debugLog(45, "Debug=========" + 1);

		if (slot == 0 || slot == 4) {
			this.buttons[1].setFrameIndex(0);
		} else {
			this.buttons[1].setFrameIndex(1);
		}
		SpriteSet frame = this.buttons[1].getFrame().getFrame();
		frame.draw(g, this.images, iconX, iconY, iconX + frame.originX, iconY
				+ frame.originY, frame.spriteWidth, frame.spriteHeight, null, null);
		Inventory.debugLog(45, "Debug=========" + 2 + "   name=" + name);

		// Portrait sprite looked up by the fighter's name and drawn over the base frame at the
		// same origin.
		frame = this.spriteBank.findAnimation(name).getFrame().getFrame();
		frame.draw(g, this.images, iconX, iconY, iconX + frame.originX, iconY
				+ frame.originY, frame.spriteWidth, frame.spriteHeight, null, null);
		Inventory.debugLog(45, "Debug=========" + 3);
		int barY;
		int barX;
		if (slot == 0 || slot == 4) {
			frame = this.buttons[3].getFrame().getFrame();
			frame.draw(g, this.images, iconX, iconY, iconX + frame.originX, iconY
					+ frame.originY, frame.spriteWidth, frame.spriteHeight, null, null);
			frame = this.buttons[13].getFrame().getFrame();
			frame.draw(g, this.images, iconX, iconY, iconX + frame.originX, iconY
					+ frame.originY, frame.spriteWidth, frame.spriteHeight, null, null);
			// The frame label holds "x,y,width" for the hotkey bar; dividing the width by 6 spaces
			// six icons. For example, "10,40,120" starts the icons at iconX+10, iconY+40 and steps
			// 20 px per icon.
			final String[] split = StringUtil
					.split(this.buttons[13].getFrame().label, ",");
			barX = iconX + Integer.parseInt(split[0]);
			barY = iconY + Integer.parseInt(split[1]);
			final int iconStep = Integer.parseInt(split[2]) / 6;
			Inventory.debugLog(26, ">>>>>>>>>>>" + barX + " " + barY + " " + iconStep);
			// Each hotkey entry is an index into playerData.skills; a negative entry marks an
			// empty slot and gets the placeholder icon.
			final byte[] equipSlots = this.playerData.getSkillHotkeys();
			final Skill[] skills = this.playerData.skills;
			Inventory.debugLog(44, "Debug=========" + 4);
			for (int i = 0; i < equipSlots.length; ++i) {
				final byte index = equipSlots[i];
				if (index >= 0) {
					frame = this.spriteBank
							.findAnimation(skills[index].name + "icon")
							.getFrame().getFrame();
				} else {
					frame = this.spriteBank.findAnimation("无攻击icon").getFrame()
							.getFrame();
				}
				frame.draw(g, this.images, barX, barY, barX + frame.originX, barY + frame.originY,
						frame.spriteWidth, frame.spriteHeight, null, null);

				// Writes the 1-based slot number over each icon with the small digit glyphs.
				DialogPanel.drawNumber(g, this.images, i + 1, barX, barY, 6, 0,
						this.digitSprites, 20);
				barX += iconStep;
			}
		} else {
			Inventory.debugLog(45, "Debug=========" + 4);
			frame = this.buttons[2].getFrame().getFrame();
			// This frame label gives the offset of the bar box relative to the fighter origin, as
			// its first two fields.
			final String[] split2 = StringUtil
					.split(this.buttons[2].getFrame().label, ",");
			barX = iconX + Integer.parseInt(split2[0]);
			barY = iconY + Integer.parseInt(split2[1]);
			frame.draw(g, this.images, iconX, iconY, iconX + frame.originX, iconY
					+ frame.originY, frame.spriteWidth, frame.spriteHeight, null, null);
			frame = this.buttons[4].getFrame().getFrame();
			frame.draw(g, this.images, barX, barY, barX + frame.originX, barY + frame.originY,
					frame.spriteWidth, frame.spriteHeight, null, null);
		}
		Inventory.debugLog(45, "Debug=========" + 5 + "-----");
		// Bars are drawn by shrinking the sprite width to value * width / max. Energy 30 of 60 on
		// an 80-px sprite draws 40 px. A zero max makes the integer division throw.
		if (slot == 0 || slot == 4) {
			Inventory.debugLog(45, "Debug=========" + 6 + "--=---"
					+ energy * frame.spriteWidth / energyMax);
			frame = this.buttons[12].getFrame().getFrame();
			frame.draw(g, this.images, iconX, iconY, iconX + frame.originX, iconY
					+ frame.originY, energy * frame.spriteWidth / energyMax, frame.spriteHeight, null,
					null);
		} else {
			Inventory.debugLog(45, "Debug=========" + 6 + "--====-");
			frame = this.buttons[5].getFrame().getFrame();
			frame.draw(g, this.images, barX, barY, barX + frame.originX, barY + frame.originY, energy
					* frame.spriteWidth / energyMax, frame.spriteHeight, null, null);
			frame = this.buttons[15].getFrame().getFrame();
			frame.draw(g, this.images, iconX, iconY, iconX + frame.originX, iconY
					+ frame.originY, hp * frame.spriteWidth / hpMax, frame.spriteHeight, null,
					null);
		}
		Inventory.debugLog(44, "Debug=========" + 7);
		// Label fields of buttons[1]: x and y of the hp text, the advance per digit glyph, and the
		// glyph height passed to drawNumber.
		final String[] split3 = StringUtil
				.split(this.buttons[1].getFrame().label, ",");
		final int digitStep = Integer.parseInt(split3[2]);
		final int digitHeight = Integer.parseInt(split3[3]);
		barX = iconX + Integer.parseInt(split3[0]);
		barY = iconY + Integer.parseInt(split3[1]);
		Inventory.debugLog(44, "Debug=========" + 8);
		// Too many digits: draw placeholder glyphs instead of the number
		if (StringUtil.digitCount(hp) > Share.hpDisplayDigits) {
			// Draws hpDisplayDigits placeholder glyphs, so the text keeps a fixed width however
			// large hp is.
			final SpriteSet placeholder = this.digitSprites[10].getFrame().getFrame();
			for (int j = 0; j < Share.hpDisplayDigits; ++j) {
				placeholder.draw(g, this.images, barX, barY, barX + placeholder.originX, barY + placeholder.originY,
						placeholder.spriteWidth, placeholder.spriteHeight, null, null);
				barX += digitStep;
			}
		} else {
			// drawNumber returns the x just past the last digit, which the separator and max-hp
			// digits continue from.
			barX = DialogPanel.drawNumber(g, this.images, hp, barX, barY, digitStep,
					digitHeight, this.digitSprites, 20);
		}
		Inventory.debugLog(44, "Debug=========" + 9);
		frame = this.digitSprites[11].getFrame().getFrame();
		frame.draw(g, this.images, barX, barY, barX + frame.originX, barY + frame.originY,
				frame.spriteWidth, frame.spriteHeight, null, null);
		barX += digitStep;
		// Max hp follows the same rule as hp: too many digits gives the same count of placeholder
		// glyphs.
		if (StringUtil.digitCount(hpMax) > Share.hpDisplayDigits) {
			final SpriteSet placeholder = this.digitSprites[10].getFrame().getFrame();
			for (int k = 0; k < Share.hpDisplayDigits; ++k) {
				placeholder.draw(g, this.images, barX, barY, barX + placeholder.originX, barY + placeholder.originY,
						placeholder.spriteWidth, placeholder.spriteHeight, null, null);
				barX += digitStep;
			}
		} else {
			DialogPanel.drawNumber(g, this.images, hpMax, barX, barY, digitStep,
					digitHeight, this.digitSprites, 20);
		}
		if (spiritMax > 0 && spirit > 0) {
			// Slots outside 0 to 4 returned earlier, so this switch always matches. The gauge sits
			// at a fixed point, 90 px from the right edge and 5 px from the top, whichever slot is
			// drawn.
			switch (slot) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4: {
				final int spiritX = this.screenWidth - 90;
				frame = this.buttons[7].getFrame().getFrame();
				frame.draw(g, this.images, spiritX, 5, spiritX + frame.originX, 5 + frame.originY,
						frame.spriteWidth, frame.spriteHeight, null, null);
				frame = this.buttons[8].getFrame().getFrame();
				frame.draw(g, this.images, spiritX, 5, spiritX + frame.originX, 5 + frame.originY,
						frame.spriteWidth, frame.spriteHeight, null, null);
				frame = this.buttons[9].getFrame().getFrame();
				frame.draw(g, this.images, spiritX, 5, spiritX + frame.originX, 5 + frame.originY,
						spirit * frame.spriteWidth / spiritMax, frame.spriteHeight, null, null);
			}
			}
		}
	}

	/**
	 * Full pixel width of the main bar sprite, for callers that scale values to pixels themselves.
	 */
	public final int getBarWidth() {
		return this.buttons[11].getFrame().getFrame().spriteWidth;
	}

	/**
	 * Draws the bar frame at the skill position, then a back bar scaled by trailValue, then the
	 * front bar scaled by value on top. When trailValue exceeds value, the difference shows as the
	 * back bar's colour. maxValue must be nonzero.
	 */
	public final void paintIconAt(final Graphics g, final String s, final int value,
			final int trailValue, final int maxValue, final boolean b) {
		SpriteSet frame = this.buttons[6].getFrame().getFrame();
		frame.draw(g, this.images, this.skillX, this.skillY, this.skillX
				+ frame.originX, this.skillY + frame.originY, frame.spriteWidth,
				frame.spriteHeight, null, null);
		frame = this.buttons[10].getFrame().getFrame();
		frame.draw(g, this.images, this.skillX, this.skillY, this.skillX
				+ frame.originX, this.skillY + frame.originY, trailValue * frame.spriteWidth / maxValue,
				frame.spriteHeight, null, null);
		frame = this.buttons[11].getFrame().getFrame();
		frame.draw(g, this.images, this.skillX, this.skillY, this.skillX
				+ frame.originX, this.skillY + frame.originY, value * frame.spriteWidth / maxValue,
				frame.spriteHeight, null, null);
	}

	/**
	 * Type 0 uses the normal glyphs spaced by hitGap; type 1 the critical glyphs with blastGap;
	 * type 2 the critical glyphs with healGap. Any other type draws nothing.
	 */
	public final void paintDamageNumber(final Graphics g, final int x, final int y,
			final int value, final int type) {
		Inventory.debugLog(28, "-----------type-" + type + "----value=" + value);
		switch (type) {
		case 0: {
			DialogPanel.drawNumber(g, this.images, value, x, y, Share.hitGap, 0,
					this.normalDamageSprites, 17);
			break;
		}
		case 1: {
			DialogPanel.drawNumber(g, this.images, value, x, y, Share.blastGap,
					0, this.critDamageSprites, 17);
			break;
		}
		case 2: {
			DialogPanel.drawNumber(g, this.images, value, x, y, Share.healGap, 0,
					this.critDamageSprites, 17);
			break;
		}
		}
	}

	/**
	 * Each element must be a Skill. Its icon is found by name plus "icon", and icons run rightward
	 * from itemX in steps of Share.skillIconGap.
	 */
	public final void paintItemIcons(final Graphics g, final Vector vector) {
		int drawX = this.itemX;
		final int y = this.itemY;
		for (int i = 0; i < vector.size(); ++i) {
			Inventory.debugLog(26, i + "  "
					+ ((Skill) vector.elementAt(i)).name);
			final SpriteSet frame = this.spriteBank
					.findAnimation(((Skill) vector.elementAt(i)).name + "icon")
					.getFrame().getFrame();
			frame.draw(g, this.images, drawX, y, drawX + frame.originX, y + frame.originY,
					frame.spriteWidth, frame.spriteHeight, null, null);
			drawX += Share.skillIconGap;
		}
	}

	/**
	 * Same path as paintBurst, but the sprite is chosen by name and placed at screen centre with
	 * no combo offset.
	 */
	public final void paintEnemyBarText(final Graphics g, final String name, final int offset) {
		this.iconOffset = offset;
		final SpriteSet frame = this.spriteBank.findAnimation(name).getFrame()
				.getFrame();
		final int centerX = this.screenWidth / 2;
		final int centerY = this.screenHeight / 2;
		frame.draw(g, this.images, centerX, centerY, centerX + frame.originX, centerY + frame.originY,
				frame.spriteWidth, frame.spriteHeight, null, this);
	}

	/**
	 * Text up to 35 px tall is drawn still; taller text cycles through arm, wait, scroll and hold
	 * phases, one step per paint call. Three lines are 69 px tall, so scrolling stops at 34 px,
	 * reached on the 12th 3-px step (36 is clamped to 34). After the hold timer expires, the
	 * offset returns to 0 and scrollPaused is set again, so the cycle repeats.
	 */
	private void paintScrollText(final Graphics g, final String[] lines, int x,
			int y, final int width, final int height, final boolean scroll) {
		final int totalHeight = lines.length * (this.lineHeight + this.lineGap);
		// The clip is a fixed 36-px band starting one pixel above y, so scrolled lines are cut off
		// at the band edges.
		g.setClip(x - 1, y - 1, width + 1, 36);
		g.setColor(255, 255, 255);
		if (totalHeight > 35) {
			DialogPanel.drawPlainLines(g, 0, lines, 0, lines.length, x, y
					- this.scrollOffset, this.lineHeight + this.lineGap,
					Share.defaultFont);
			// Arms the lead-in delay once per cycle; clearing scrollPaused here keeps later calls
			// from re-arming it.
			if (this.scrollPaused) {
				this.scrollTimer.setDuration(2000L);
				this.scrollTimer.start();
				this.scrollTimer.pause();
				this.scrollPaused = false;
				this.scrollDone = false;
			}
			if (!this.scrollPaused && !this.scrollDone
					&& this.scrollTimer.getRemaining() == 0L) {
				// Steps only after the lead-in timer reports zero and while the bottom has not yet
				// been reached.
				this.scrollOffset += 3;
				if (this.scrollOffset > totalHeight - 35) {
					this.scrollOffset = totalHeight - 35;
					this.scrollPaused = false;
					this.scrollDone = true;
					this.scrollTimer.setDuration(1500L);
					this.scrollTimer.start();
					this.scrollTimer.pause();
				}
			}
			// Once the hold after reaching the bottom has expired, it rewinds to the top and
			// re-enters the arm phase.
			if (this.scrollTimer.getRemaining() == 0L && this.scrollDone) {
				this.scrollPaused = true;
				this.scrollOffset = 0;
			}
		} else {
			DialogPanel.drawPlainLines(g, 0, lines, 0, lines.length, x, y,
					this.lineHeight + this.lineGap, Share.defaultFont);
		}
	}

	/**
	 * The panel is centred on startX and startY using the size set by openInventory; with size
	 * 176x204 and centre 120,160 the top-left is 32,58. The list joins inventory list 3 followed
	 * by list 2, in the same order getItem uses. Rows are 110/5 = 22 px apart.
	 */
	public final void paintInventory(final Graphics g, final int startX,
			final int startY, final int panelWidth) {
		final int left = startX - (this.panelWidth >> 1);
		final int top = startY - (this.panelHeight >> 1);
		this.itemCount = this.bag.getItems(3).size()
				+ this.bag.getItems(2).size();
		this.visibleRows = 5;
		g.setFont(Share.defaultFont);
		final int innerX = left + Share.panelMaxHPad + 1;
		final int innerY = top + Share.panelMinVPad + 5 + this.panelHeight / 12;
		final int innerWidth = this.panelWidth - (innerX - left << 1);
		final int innerHeight = this.panelHeight - (innerY - top + 8);
		final SpriteSet frame = this.buttons[18].getFrame().getFrame();
		frame.draw(g, this.images, left, top, left + frame.originX, top + frame.originY,
				frame.spriteWidth, frame.spriteHeight, null, null);
		g.setClip(left, top, this.panelWidth, this.panelHeight);
		g.setColor(16777215);
		Display.drawString(g, 0, "物品", innerX + 20, innerY + 2, 33);
		Display.drawString(g, 0, "金钱：" + this.playerData.getGold(), innerX + 60,
				innerY + 2, 36);
		final int textX = innerX + 19;
		int rowY = top + 27;
		final int rowHeight = 110 / this.visibleRows;
		rowY += 10;
		final int size = this.bag.getItems(3).size();
		final int size2 = this.bag.getItems(2).size();
		// The highlight is drawn before the names so the text lands on top of it; its y comes from
		// pageRow, not from the absolute index.
		if (size > 0 || size2 > 0) {
			drawButton(g, innerX + 9, rowY + this.pageRow
					* rowHeight - 1, 127, this.lineHeight + 2, 20);
			// Draws at most visibleRows entries starting at pageStart, stopping early at the end
			// of the list.
			for (int i = this.pageStart; i < this.itemCount
					&& i < this.pageStart + this.visibleRows; ++i) {
				final Item item = this.getItem(size, i);
				// drawButton leaves its clip on the highlight bar, so each row restores the panel
				// clip before drawing text.
				g.setClip(left, top, this.panelWidth, this.panelHeight);
				g.setColor(255, 255, 255);
				DialogPanel.drawString(g, 0, item.name, textX, rowY, 20);
				DialogPanel.drawString(g, 0, "X " + item.getLevel(),
						innerX + 9 + 142 - 15 - 30, rowY, 20);
				rowY += rowHeight;
			}
			g.setClip(left, top + 160, this.panelWidth, 35);
			g.setColor(255, 255, 255);
			this.paintScrollText(g, this.descriptionLines, left + 20, top + 160,
					this.panelWidth - 40, 35, true);
		}
		// The gauge shows selectedIndex within itemCount and is skipped when all rows fit on one
		// page.
		this.drawGauge(g, innerX + innerWidth - 10 + 5, innerY + 5, 6, innerHeight - 50,
				this.selectedIndex, this.itemCount, this.visibleRows);
		this.paintMessage(g, true);
	}

	/**
	 * Draws the message box and text 60 px and 53 px above the vertical centre. The message hides
	 * itself only when visible is true and blinkTimer has run out, so a caller can keep a prompt
	 * up by passing false.
	 */
	public final void paintMessage(final Graphics g, final boolean visible) {
		if (!this.messageShown || this.messageText == null) {
			return;
		}
		int i = this.screenHeight >> 1;
		i -= 50;
		final SpriteSet frame = this.spriteBank.findAnimation("提示框").getFrame()
				.getFrame();
		frame.draw(g, this.images, this.screenWidth / 2, i - 10, this.screenWidth
				/ 2 + frame.originX, i - 10 + frame.originY, frame.spriteWidth,
				frame.spriteHeight, null, null);
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.setColor(16777215);
		g.setFont(Share.defaultFont);
		DialogPanel.drawString(g, 0, this.messageText, this.screenWidth / 2,
				i - 3, 17);
		if (this.blinkTimer.getRemaining() == 0L && visible) {
			this.hideMessage();
		}
	}

	/**
	 * Same layout as the inventory, with 6 rows 18 px apart. Each price shown is twice column 4 of
	 * the config row: a base of 15 shows as 30.
	 */
	public final void paintShop(final Graphics g, final int startX, final int startY,
			final int panelWidth) {
		final int left = startX - (this.panelWidth >> 1);
		final int top = startY - (this.panelHeight >> 1);
		this.itemCount = this.shopItems.length;
		this.visibleRows = 6;
		g.setFont(Share.defaultFont);
		final int innerX = left + Share.panelMaxHPad + 1;
		final int innerY = top + Share.panelMinVPad + 5 + this.panelHeight / 12;
		final int innerWidth = this.panelWidth - (innerX - left << 1);
		final int innerHeight = this.panelHeight - (innerY - top + 8);
		final SpriteSet frame = this.buttons[18].getFrame().getFrame();
		frame.draw(g, this.images, left, top, left + frame.originX, top + frame.originY,
				frame.spriteWidth, frame.spriteHeight, null, null);
		g.setClip(left, top, this.panelWidth, this.panelHeight);
		g.setColor(16777215);
		Display.drawString(g, 0, "商店", innerX + 20, innerY, 33);
		Display.drawString(g, 0, "金钱:" + this.playerData.getGold(), innerX + 60,
				innerY + 2, 36);
		final int textX = innerX + 19;
		int rowY = top + 27;
		final int rowHeight = 110 / this.visibleRows;
		rowY += 10;
		if (this.shopItems.length > 0) {
			drawButton(g, innerX + 9, rowY + this.pageRow
					* rowHeight - 1, 127, this.lineHeight + 2, 20);
			for (int i = this.pageStart; i < this.itemCount
					&& i < this.pageStart + this.visibleRows; ++i) {
				final String s = this.shopItems[i][0];
				// The same doubling is repeated in onShopKey, so the price shown and the price
				// charged match.
				final int price = 2 * Integer
						.parseInt(this.shopItems[i][4]);
				g.setClip(left, top, this.panelWidth, this.panelHeight);
				g.setColor(255, 255, 255);
				DialogPanel.drawString(g, 0, s, textX, rowY, 20);
				DialogPanel.drawString(g, 0, "$ " + price, innerX + 142 - 60, rowY, 20);
				rowY += rowHeight;
			}
			g.setClip(left, top + 160, this.panelWidth, 35);
			g.setColor(255, 255, 255);
			this.paintScrollText(g, this.descriptionLines, left + 20, top + 160,
					this.panelWidth - 40, 35, true);
		}
		final int gaugeX = innerX + innerWidth - 10;
		Inventory.debugLog(46, gaugeX + "  =================x4=" + gaugeX + "==  "
				+ innerY);
		this.drawGauge(g, gaugeX + 5, innerY + 5, 6, innerHeight - 50, this.selectedIndex,
				this.itemCount, this.visibleRows);
		this.paintMessage(g, true);
	}

	/**
	 * The list is the skills snapshot from openSkillMode. Rows are drawn only when the player has
	 * a non-empty hotkey array. The description is re-wrapped on every paint from
	 * Share.skillNames, at the entry for availableSkillIndex[skillCursor].
	 */
	public final void paintSkillMenu(final Graphics g, final int startX, final int startY,
			final int panelWidth) {
		final int left = startX - (this.panelWidth >> 1);
		final int top = startY - (this.panelHeight >> 1);
		this.itemCount = this.skills.length;
		this.visibleRows = 5;
		g.setFont(Share.defaultFont);
		final int innerX = left + Share.panelMaxHPad + 1;
		final int innerY = top + Share.panelMinVPad + 5 + this.panelHeight / 12;
		final int innerWidth = this.panelWidth - (innerX - left << 1);
		final int innerHeight = this.panelHeight - (innerY - top + 8);
		final SpriteSet frame = this.buttons[18].getFrame().getFrame();
		frame.draw(g, this.images, left, top, left + frame.originX, top + frame.originY,
				frame.spriteWidth, frame.spriteHeight, null, null);
		g.setClip(left, top, this.panelWidth + 5, this.panelHeight);
		g.setColor(16777215);
		Display.drawString(g, 0, "招式", innerX + 20, innerY, 33);
		final int textX = innerX + 19;
		int rowY = top + 27;
		final int rowHeight = 110 / this.visibleRows;
		rowY += 10;
		final byte[] equipSlots;
		if ((equipSlots = this.playerData.getSkillHotkeys()) != null
				&& equipSlots.length > 0) {
			drawButton(g, innerX + 9, rowY + this.pageRow
					* rowHeight - 1, 132, this.lineHeight + 2, 20);
			Inventory.debugLog(56, "totalElements：" + this.itemCount);
			for (int i = this.pageStart; i < this.itemCount
					&& i < this.pageStart + this.visibleRows; ++i) {
				final Skill skill = this.skills[i];

				g.setClip(left, top, this.panelWidth, this.panelHeight);
				g.setColor(255, 255, 255);
				Inventory.debugLog(60, "战斗中招式名称：" + skill.name + " i="
						+ this.playerData.availableSkillIndex[i]);
				DialogPanel.drawString(g, 0, skill.name, textX, rowY, 20);
				// Searches the hotkey slots for this skill's index; the first match gives the
				// 1-based key, and -100 means the skill is not bound. With hotkeys {3,-1,7} and
				// availableSkillIndex[i] = 7, the row shows 3.
				if (skill.bindable) {
					// Show the number key this skill is bound to, if any
					int number = -100;
					for (int slotIndex = 0; slotIndex < equipSlots.length; ++slotIndex) {
						Inventory.debugLog(60, "**" + equipSlots[slotIndex] + " i="
								+ this.playerData.availableSkillIndex[i]);
						if (equipSlots[slotIndex] == this.playerData.availableSkillIndex[i]) {
							number = slotIndex + 1;
							Inventory.debugLog(60, "*****************" + number);
							break;
						}
					}
					Inventory.debugLog(38, "-----------");
					if (number != -100) {
						DialogPanel.drawString(g, 0, "---> " + number,
								innerX + 9 + 142 - 15, rowY, 24);
					}
				}
				rowY += rowHeight;
			}
			g.setClip(left, top + 160, this.panelWidth, 35);
			g.setColor(255, 255, 255);
			this.paintScrollText(g,
					StringUtil.wrapText(Share.skillNames[this.playerData.availableSkillIndex[this.skillCursor]], this.panelWidth - 35, Share.defaultFont),
					left + 20, top + 160, this.panelWidth - 40, 35, true);
		}
		final int gaugeX = innerX + innerWidth - 10;
		Inventory.debugLog(46, gaugeX + "  =================x4=" + gaugeX + "==  "
				+ innerY);
		// Resets the clip to the whole screen before the gauge, because the description band clip
		// is still active here.
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		this.drawGauge(g, gaugeX + 5, innerY + 5, 6, innerHeight - 50, this.skillCursor,
				this.itemCount, this.visibleRows);
		// bindDone keeps the "press a key" prompt on screen until a binding key or cancel ends
		// binding.
		this.paintMessage(g, this.bindDone);
		Inventory.debugLog(42, "zhaoshiIndex===" + this.skillCursor);
	}

	/**
	 * Maps one combined index onto the two inventory lists: indexes below firstCount read list 3,
	 * the rest read list 2. With firstCount 2, index 3 reads list 2 element 1.
	 */
	private Item getItem(final int firstCount, final int index) {
		Inventory.debugLog(46, "s1=" + firstCount + "  i=" + index);
		Item item;
		if (index < firstCount) {
			item = (Item) this.bag.getItems(3).elementAt(index);
		} else {
			item = (Item) this.bag.getItems(2).elementAt(index - firstCount);
		}
		return item;
	}

	/**
	 * Rebuilds the shop description for selectedIndex as name, colon and newline, then the
	 * description column. It rewinds the scroller so the new text starts at the top and waits for
	 * the lead-in again.
	 */
	private void refreshDescription() {
		this.scrollOffset = 0;
		this.scrollPaused = true;

		if (this.shopItems.length > 0) {
			this.descriptionText = new TextPager(this.shopItems[this.selectedIndex][0] + "：\n"
					+ this.shopItems[this.selectedIndex][8], 140, 3200,
					5, Share.defaultFont);
			this.descriptionLines = this.descriptionText.getPage(1);
		}
	}

	/**
	 * Same as refreshDescription for an inventory entry. index must fall within the combined list,
	 * and nothing changes when both lists are empty.
	 */
	private void refreshItemDescription(final int index) {
		this.scrollOffset = 0;
		this.scrollPaused = true;
		final int size = this.bag.getItems(3).size();
		final int size2 = this.bag.getItems(2).size();
		if (size > 0 || size2 > 0) {
			final Item item = this.getItem(size, index);
			this.descriptionText = new TextPager(item.name + "：\n"
					+ item.getDescription(),
					140, 3200, 5, Share.defaultFont);
			this.descriptionLines = this.descriptionText.getPage(1);
		}
	}

	/**
	 * Input for the skill panel. While binding, key codes 64, 128, 256, 512, 1024 and 2048 write
	 * the current skill into hotkey slots 0 to 5, and binding ends even if the skill is not
	 * bindable. Key 32 and codes 4096 to 65536 are ignored. Any other key is dispatched by action:
	 * 1 or 131072 confirms, 2 moves up, 4 moves down, and 262144 cancels binding or leaves the
	 * panel.
	 */
	public final void onFightKey(final int key, final int action) {
		switch (key) {
		case 32:
			return;
		case 64:
			if (this.bindingKey) {
				if ((skills[this.skillCursor]).bindable) {
					this.playerData.setSkillHotkey(0,
							this.playerData.availableSkillIndex[this.skillCursor]);
					// Hiding first restarts blinkTimer, so the confirmation message gets a fresh
					// lifetime instead of the remains of the prompt's.
					this.hideMessage();
					this.showMessage("定义为数字1键");
					this.bindDone = true;
				}
				this.bindingKey = false;
				return;
			}
			break;
		case 128:
			if (this.bindingKey) {
				if ((skills[this.skillCursor]).bindable) {
					this.playerData.setSkillHotkey(1,
							this.playerData.availableSkillIndex[this.skillCursor]);
					this.hideMessage();
					this.showMessage("定义为数字2键");
					this.bindDone = true;
				}
				this.bindingKey = false;
				return;
			}
			break;
		case 256:
			if (this.bindingKey) {
				if ((skills[this.skillCursor]).bindable) {
					this.playerData.setSkillHotkey(2,
							this.playerData.availableSkillIndex[this.skillCursor]);
					this.hideMessage();
					this.showMessage("定义为数字3键");
					this.bindDone = true;
				}
				this.bindingKey = false;
				return;
			}
			break;
		case 512:
			if (this.bindingKey) {
				if ((skills[this.skillCursor]).bindable) {
					this.playerData.setSkillHotkey(3,
							this.playerData.availableSkillIndex[this.skillCursor]);
					this.hideMessage();
					this.showMessage("定义为数字4键");
					this.bindDone = true;
				}
				this.bindingKey = false;
				return;
			}
			break;
		case 1024:
			if (this.bindingKey) {
				if ((skills[this.skillCursor]).bindable) {
					this.playerData.setSkillHotkey(4,
							this.playerData.availableSkillIndex[this.skillCursor]);
					this.hideMessage();
					this.showMessage("定义为数字5键");
					this.bindDone = true;
				}
				this.bindingKey = false;
				return;
			}
			break;
		case 2048:
			if (this.bindingKey) {
				if ((skills[this.skillCursor]).bindable) {
					this.playerData.setSkillHotkey(5,
							this.playerData.availableSkillIndex[this.skillCursor]);
					this.hideMessage();
					this.showMessage("定义为数字6键");
					this.bindDone = true;
				}
				this.bindingKey = false;
				return;
			}
			break;
		case 4096:
			return;
		case 8192:
			return;
		case 16384:
			return;
		case 32768:
			return;
		case 65536:
			return;
		default:
			Inventory.debugLog(42, "kkkkkkkkkkkkkkkkkkkkkk");
			switch (action) {
			case 1:
			case 131072:
				if (!this.bindingKey) {
					// A bindable skill enters binding mode and keeps its prompt up; any other
					// skill shows a refusal with bindDone set, so that message expires normally.
					if ((skills[this.skillCursor]).bindable) {
						this.showMessage("请按数字键！");
						this.bindDone = false;
						this.bindingKey = true;
					} else {
						this.showMessage("技能无法定义!");
						this.bindDone = true;
					}

					return;
				}
				break;
			case 2:
				if (this.bindingKey) {
					return;
				}
				if (this.itemCount > 0) {
					// Moving up past the top row scrolls the page by one. Wrapping above index 0
					// jumps to the last entry: with 7 skills and 5 rows, the cursor becomes 6,
					// pageStart 2 and pageRow 4.
					--this.skillCursor;
					--this.pageRow;
					if (this.pageRow < 0) {
						this.pageRow = 0;
						--this.pageStart;
					}
					if (this.skillCursor < 0) {
						this.skillCursor = this.itemCount - 1;
						this.pageStart = Math.max(this.itemCount
								- this.visibleRows, 0);
						this.pageRow = Math.min(this.visibleRows - 1,
								this.skillCursor);
						return;
					}
					break;
				} else {
					return;
				}
			case 4:
				if (this.bindingKey) {
					return;
				}
				if (this.itemCount > 0) {
					// Moving down past the last visible row keeps the highlight on row 4 and
					// scrolls the page. Passing the last entry wraps to the top of the list with
					// pageStart and pageRow at 0.
					++this.skillCursor;
					++this.pageRow;
					if (this.pageRow > this.visibleRows - 1) {
						this.pageRow = this.visibleRows - 1;
						++this.pageStart;
					}
					if (this.skillCursor > this.itemCount - 1) {
						this.skillCursor = 0;
						this.pageRow = 0;
						this.pageStart = 0;
						return;
					}
					break;
				} else {
					return;
				}
			case 262144:
				if (this.bindingKey) {
					this.bindingKey = false;
					this.hideMessage();
					return;
				} else {

					// The panel closes only when the fight accepts the current hotkeys; otherwise
					// skill mode stays on and nothing changes.
					if (!this.fight.checkShortKeys()) {
						Inventory.debugLog(57, "+++++++++++");
						return;
					} else {
						skillMode = false;

						this.resetMenuState();
						this.snapScroll();
					}
				}
				break;
			}
		}
	}

	/**
	 * Replaces any current message and arms blinkTimer through start then pause; paintMessage
	 * removes the message when the timer reports zero.
	 */
	public final void showMessage(final String messageText) {
		this.messageText = messageText;
		this.messageShown = true;
		this.blinkTimer.start();
		this.blinkTimer.pause();
	}

	/**
	 * Clears the message and restarts blinkTimer with a 1000 ms duration, ready for the next
	 * showMessage.
	 */
	private void hideMessage() {
		this.messageText = null;
		this.messageShown = false;
		this.blinkTimer.resume();
		this.blinkTimer.setDuration(1000L);
		this.blinkTimer.start();
	}

	/**
	 * Shop input. Confirm buys the selected row if gold covers twice its base price: gold drops by
	 * that amount and a new Item named from column 0 goes into the bag. Up and down move the
	 * cursor with the same wrap rules as the skill list, and refresh the description. Code 262144
	 * closes the panel. With an empty list, the down case falls into the ignored-key group and
	 * returns.
	 */
	public final void onShopKey(final int key) {
		switch (key) {
		case 1:
		case 131072: {
			if (this.itemCount > 0) {
				final String s = this.shopItems[this.selectedIndex][0];
				final int price = 2 * Integer
						.parseInt(this.shopItems[this.selectedIndex][4]);
				if (this.playerData.getGold() >= price) {
					this.playerData.setGold(this.playerData.getGold() - price);
					this.bag.addItem(new Item(s));
					this.showMessage("购买成功！！");
					return;
				}
				this.showMessage("金钱不足！！");
			}
			return;
		}
		case 2: {
			if (this.itemCount > 0) {
				--this.selectedIndex;
				--this.pageRow;
				if (this.pageRow < 0) {
					this.pageRow = 0;
					--this.pageStart;
				}
				if (this.selectedIndex < 0) {
					this.selectedIndex = this.itemCount - 1;
					this.pageStart = Math.max(this.itemCount
							- this.visibleRows, 0);
					this.pageRow = Math.min(this.visibleRows - 1,
							this.selectedIndex);
				}
				this.refreshDescription();
				return;
			}
			return;
		}
		case 4: {
			if (this.itemCount > 0) {
				++this.selectedIndex;
				++this.pageRow;
				if (this.pageRow > this.visibleRows - 1) {
					this.pageRow = this.visibleRows - 1;
					++this.pageStart;
				}
				if (this.selectedIndex > this.itemCount - 1) {
					this.selectedIndex = 0;
					this.pageRow = 0;
					this.pageStart = 0;
				}
				this.refreshDescription();
				return;
			}
		}
		case 32:
		case 64:
		case 128:
		case 256:
		case 512:
		case 1024:
		case 2048:
		case 4096:
		case 8192:
		case 16384:
		case 32768:
		case 65536:
			return;
		case 262144: {
			Inventory.debugLog(38,
					"==================fightUI.keyPressed===================");
			// Both panel flags are cleared, so the menu strip returns however the panel was
			// opened.
			this.shopOpen = false;
			this.inventoryOpen = false;
			this.resetMenuState();
			this.snapScroll();
			break;
		}
		}
	}

	/**
	 * Inventory input. Only entries from list 3, the first part of the combined list, can be used;
	 * list 2 entries show a refusal message. An item with use type 0 leaves the panel open and
	 * unchanged. Any other item goes to the user's useItem and closes the panel.
	 */
	public final void onInventoryKey(final int key, final Player2 user) {
		switch (key) {
		case 1:
		case 131072: {
			if (this.itemCount > 0) {
				if (this.selectedIndex < this.bag.getItems(3).size()) {
					Item item = (Item) this.bag.getItems(3).elementAt(
							this.selectedIndex);
					if (this.selectedIndex > this.bag.getItems(3).size() - 1) {
						this.selectedIndex = this.bag.getItems(3).size() - 1;
						if (this.selectedIndex < 0) {
							this.selectedIndex = 0;
						}
						this.itemCount = this.selectedIndex + 1;
						this.pageStart = Math.max(itemCount - visibleRows, 0);
						this.pageRow = Math.min(visibleRows - 1,
								selectedIndex);
					}
					if (item.getUseType() == 0) {
						break;
					}
					user.useItem(item);
					this.inventoryOpen = false;
					break;
				} else {
					this.showMessage("无法使用！");
					return;
				}
			} else {
				return;
			}
		}
		case 2: {
			if (this.itemCount > 0) {
				--this.selectedIndex;
				--this.pageRow;
				if (this.pageRow < 0) {
					this.pageRow = 0;
					--this.pageStart;
				}
				if (this.selectedIndex < 0) {
					this.selectedIndex = this.itemCount - 1;
					this.pageStart = Math.max(this.itemCount
							- this.visibleRows, 0);
					this.pageRow = Math.min(this.visibleRows - 1,
							this.selectedIndex);
				}
				// The description is rebuilt from the new combined index, so it matches the
				// highlighted row.
				this.refreshItemDescription(this.selectedIndex);
				return;
			}
			return;
		}
		case 4: {
			if (this.itemCount > 0) {
				++this.selectedIndex;
				++this.pageRow;
				if (this.pageRow > this.visibleRows - 1) {
					this.pageRow = this.visibleRows - 1;
					++this.pageStart;
				}
				if (this.selectedIndex > this.itemCount - 1) {
					this.selectedIndex = 0;
					this.pageRow = 0;
					this.pageStart = 0;
				}
				this.refreshItemDescription(this.selectedIndex);
				return;
			}
		}
		case 32:
		case 64:
		case 128:
		case 256:
		case 512:
		case 1024:
		case 2048:
		case 4096:
		case 8192:
		case 16384:
		case 32768:
		case 65536:
			return;
		case 262144: {
			Inventory.debugLog(38,
					"==================fightUI.keyPressed===================");
			this.inventoryOpen = false;
			this.resetMenuState();
			this.snapScroll();
			break;
		}
		}
	}

	/**
	 * Draws a scroll track and a 10-px thumb, but only when the list has more rows than fit. The
	 * thumb sits at y + position * (height - 10) / total; with height 100, total 10 and position
	 * 5, it is 45 px down.
	 */
	private void drawGauge(final Graphics g, final int x, final int y, final int width,
			final int height, final int position, final int total, final int visible) {
		if (total <= visible) {
			return;
		}
		g.setClip(x - 2, y, 6, height);
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.setColor(7601900);
		g.drawRect(x, y, 1, height - 1);
		g.fillRect(x, y, 1, height);
		g.fillRect(x - 2, y + position * (height - 10) / total, 6, 10);
	}

	/**
	 * Must run before paintShop, because the panel size and first description are set here; the
	 * cursor always starts at the first row.
	 */
	public final void openShop() {
		this.shopOpen = true;
		this.panelWidth = 176;
		this.panelHeight = 204;

		this.selectedIndex = 0;
		this.pageStart = 0;
		this.pageRow = 0;
		this.refreshDescription();
	}

	public final boolean isShopOpen() {
		return this.shopOpen;
	}

	/**
	 * Returns the menu strip to its first entry.
	 */
	public final void resetMenuState() {
		this.menuIndex = 0;
		this.confirmPending = false;
	}

	/**
	 * Takes a fresh skills snapshot and rewinds the cursor; the hotkey bindings themselves are
	 * left unchanged.
	 */
	public final void openSkillMode() {
		this.skillMode = true;
		this.panelWidth = 176;
		this.panelHeight = 204;

		this.skillCursor = 0;
		this.pageStart = 0;
		this.pageRow = 0;
		this.skills = this.playerData.getAvailableSkills();
		Inventory.debugLog(56, "---->>sk=" + this.skills.length);
	}

	/**
	 * Adding menuCount - 1 keeps the sum non-negative before the modulo, so index 0 wraps to 3.
	 */
	public final void prevMenuItem() {
		this.menuIndex = (this.menuIndex + this.menuCount - 1) % this.menuCount;
	}

	public final void nextMenuItem() {
		this.menuIndex = (this.menuIndex + 1) % this.menuCount;
	}

	public final int getMenuIndex() {
		return this.menuIndex;
	}

	/**
	 * Fills the highlight bar and outlines it in two shades; the clip is left on this rectangle,
	 * so callers set their own clip afterwards.
	 */
	private static void drawButton(final Graphics g, final int x, final int y,
			final int width, final int height, final int anchor) {
		final int left = x;
		final int top = y;
		final int w = width;
		final int h = height;
		g.setClip(left, top, w, h);
		g.setColor(74, 137, 4);
		g.fillRect(left, top, w, h);
		g.setColor(138, 255, 0);
		g.drawRect(left + 1, top + 1, w - 3, h - 3);
		g.setColor(106, 190, 8);
		g.drawRect(left, top, w, h);
	}

	/**
	 * Steps the target marker animation forward by one.
	 */
	public final void hideTarget() {
		this.buttons[17].advance();
	}

	/**
	 * Gives both the strip's y and the right edge that paintMenu aligns it to.
	 */
	public final void setPanelPos(final int panelX, final int panelY) {
		this.panelX = panelX;
		this.panelY = panelY;
	}

	public final void setSlot0Pos(final int x, final int y) {
		this.slot0X = x;
		this.slot0Y = y;
	}

	public final void setSlot1Pos(final int x, final int y) {
		this.slot1X = x;
		this.slot1Y = y;
	}

	public final void setSlot2Pos(final int x, final int y) {
		this.slot2X = x;
		this.slot2Y = y;
	}

	public final void setSlot3Pos(final int x, final int y) {
		this.slot3X = x;
		this.slot3Y = y;
	}

	public final void setSlot4Pos(final int x, final int y) {
		this.slot4X = x;
		this.slot4Y = y;
	}

	public final void setSkillPos(final int x, final int y) {
		this.skillX = x;
		this.skillY = y;
	}

	/**
	 * Origin of the first icon in paintItemIcons; later icons run to the right.
	 */
	public final void setItemPos(final int x, final int y) {
		this.itemX = x;
		this.itemY = y;
	}

	/**
	 * Must run before paintInventory; it sets the panel size and shows the description of the
	 * first entry.
	 */
	public final void openInventory() {
		this.inventoryOpen = true;
		this.panelWidth = 176;
		this.panelHeight = 204;

		this.selectedIndex = 0;
		this.pageStart = 0;
		this.pageRow = 0;
		this.refreshItemDescription(this.selectedIndex);
	}

	/**
	 * Clears only the flag; unlike closing by key, it leaves menuIndex and scrollX as they are.
	 */
	public final void closeInventory() {
		this.inventoryOpen = false;
	}

	public final boolean isInventoryOpen() {
		return this.inventoryOpen;
	}

	// Draws the region shifted up by iconOffset, stretching the height by half of it
	public final void drawRegion(final Graphics g, final Image image, final int x, final int y,
			final int anchorX, final int anchorY, final int width, final int height, final int regionX,
			final int regionY) {
		// With iconOffset 20, each region is drawn 20 px higher and 10 px taller. The value is the
		// one set by the paintBurst or paintEnemyBarText call that started this draw.
		Display
				.drawRegion(g, image, x, y, anchorX, anchorY, 1, 0, -this.iconOffset, height
						+ (this.iconOffset >> 1), regionX, regionY);
	}
}
