package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cyrotor.game.system.AudioManager;
import cyrotor.game.system.DialogPanel;
import cyrotor.game.system.GameScreen;
import cyrotor.game.system.Share;

public final class MenuScreen {

	private Image[] sprites;
	private Animation[] menuButtons;
	private Animation[] arrowButtons;
	private Animation background;
	private Animation[] mainMenuItems;
	private Animation[] attrTabs;
	private Animation[] systemItems;
	private Animation systemTab;
	private Animation meridianTab;
	private Animation meridianImage;
	private Animation cavePathButton;
	private Animation bagTab;
	private Animation equipTab;
	private Animation equipAttrTab;
	private Animation skillTab;
	private Animation[] controlButtons;
	private Animation skillButtonTab;
	private Animation[] skillIcons;
	private Animation comboTab;
	private Animation taskTab;
	private Animation[] numberImages;
	private Animation[] smallNumberImages;
	private Animation[] borderNumbers;
	private static byte percentIndex = 10;
	private static byte slashIndex = 11;
	private static byte xIndex = 10;
	private static byte noneIndex = 11;
	private Animation dividerLine;
	private Animation[] yesNoButtons;
	private SpriteSet[] choiceItems;
	private int choiceCursor;
	private int choiceCount = 2;
	private DialogPanel renderer;
	private int panelWidth = 45;
	private int panelHeight = 180;
	private int screenState = 9;
	private int menuX;
	private int menuY;
	private int menuStep;
	private int volumeLevel = 4;
	public boolean choiceMode;
	public boolean menuMode;
	public boolean shopMode;
	public boolean dialogMode;
	private boolean shopOpen;
	private boolean promptOpen;
	private boolean choiceActive;
	private String[] prayerLines;
	private String choiceText;
	private String toastText;
	private String[] helpLines;
	private PausableTimer toastTimer;
	private PausableTimer scrollTimer;
	private Display screenSize;
	private int lineHeight;
	private int charWidth;
	private PlayerData player;
	private Inventory2 inventory;
	private Inventory2 shopInventory;
	private RolePlayingCanvas gameController;
	public boolean blockActive;
	private int blockIndex;
	private PausableTimer holdTimer;
	private int barX;
	private int barY;
	private int menuIndex;
	private byte menuCount = 7;
	private boolean menuAnimating;
	private int settingsIndex;
	private int settingsSubIndex;
	private boolean settingsOpen;
	private int scrollOffset;
	private int equipTypeIndex;
	private int itemIndex;
	private boolean itemSelected;
	private int synthTypeIndex;
	private boolean synthOpen;
	private int synthItemIndex;
	private int synthAmount = 5;
	private int meridianIndex;
	private byte[][] meridianPointsA = {{69, 54}, {102, 54}, {102, 88}, {69, 88}};
	private byte[][] meridianPointsB = {{86, 49}, {105, 61}, {105, 81}, {86, 92}, {67, 81}, {67, 61}};
	private int pointIndex;
	private boolean pointSelected;
	private int spellIndex;
	private int hotkeySlot;
	private boolean hotkeyAssigning;
	private int scrollPixel = 0;
	private int equipSlotIndex;
	private boolean equipChanged;
	private boolean equipSelecting;
	private int equipCount;
	private String[] equipNames;
	private int equipCursor;
	private Item selectedItem;
	private int taskIndex;
	private int taskCount = 0;
	private int taskDetailIndex;
	private int shopCount;
	private Item shopItem;
	private int arrowX;
	private int arrowY;
	private String[] skillNames;
	private int selectedSkill;
	private boolean keyEnabled;
	private String[] choiceLabels;
	private int choiceSelected;
	private int shopType;
	private String confirmLeftText;
	private String confirmRightText;

	/**
	 * Every sprite is looked up by name, so each name must exist in the stage. The arrow
	 * animations are used at once and would fail if one were missing. Construction ends on the
	 * main menu (9) with the bar below the screen.
	 */
	public MenuScreen(
			Stage stage,
			Image[] sprites,
			RolePlayingCanvas gameController,
			PlayerData player) {
		this.gameController = gameController;
		this.sprites = sprites;
		this.player = player;
		screenSize = Display.getInstance();
		renderer = Share.getShareSprites();
		// Corner buttons are drawn at arrowX and arrowY, so the right-hand button anchors at the
		// bottom-right corner.
		arrowX = screenSize.width;
		arrowY = screenSize.height;
		// charWidth is one glyph's width. drawChoiceBox multiplies it by the title length,
		// assuming every character is that wide.
		charWidth = Share.defaultFont.stringWidth("\u6c49");
		lineHeight = Share.defaultFont.getHeight();
		// toastTimer's 1000 ms is how long a toast shows, scrollTimer's 10000 ms is the
		// text-scroll cycle, and holdTimer's 500 ms gates keys after a release.
		toastTimer = new PausableTimer(1000L);
		scrollTimer = new PausableTimer(10000L);
		toastTimer.reset();
		holdTimer = new PausableTimer(500L);
		menuButtons = new Animation[3];
		menuButtons[0] = stage.findAnimation("\u83dc\u5355");
		menuButtons[1] = stage.findAnimation("\u786e\u5b9a");
		menuButtons[2] = stage.findAnimation("\u8fd4\u56de");
		yesNoButtons = new Animation[2];
		yesNoButtons[0] = stage.findAnimation("\u662f");
		yesNoButtons[1] = stage.findAnimation("\u5426");
		background = stage.findAnimation("\u80cc\u666f");
		dividerLine = stage.findAnimation("\u5206\u5272\u7ebf");
		// Each number array has twelve slots: digits 0-9 at their own index and two extra glyphs
		// at 10 and 11. percentIndex and xIndex share slot 10, and slashIndex and noneIndex share
		// slot 11, but each pair addresses different arrays.
		numberImages = new Animation[12];
		smallNumberImages = new Animation[12];
		borderNumbers = new Animation[12];

		for (int i = 0; i < 10; i++) {
			numberImages[i] = stage.findAnimation(i+"");
			smallNumberImages[i] = stage.findAnimation("\u767d_" + i);
			borderNumbers[i] = stage.findAnimation("\u767d\u8fb9_" + i);
		}

		smallNumberImages[percentIndex] = stage
				.findAnimation("\u767d_%");
		smallNumberImages[slashIndex] = stage
				.findAnimation("\u767d_/");
		borderNumbers[xIndex] = stage.findAnimation("x");
		borderNumbers[noneIndex] = stage.findAnimation("\u65e0");
		numberImages[percentIndex] = stage
				.findAnimation("%");
		numberImages[slashIndex] = stage.findAnimation("/");
		mainMenuItems = new Animation[8];
		mainMenuItems[0] = stage.findAnimation("\u5c5e\u6027");
		mainMenuItems[1] = stage.findAnimation("\u7ecf\u8109");
		mainMenuItems[2] = stage.findAnimation("\u80cc\u5305");
		mainMenuItems[3] = stage.findAnimation("\u88c5\u5907");
		mainMenuItems[4] = stage.findAnimation("\u62db\u5f0f");
		mainMenuItems[5] = stage.findAnimation("\u5408\u6210");
		mainMenuItems[6] = stage.findAnimation("\u4efb\u52a1");
		mainMenuItems[7] = stage.findAnimation("\u7cfb\u7edf");
		// menuCount is the last valid menu index, 7 for eight items, and is the upper bound for
		// the wrap.
		menuCount = (byte) (mainMenuItems.length - 1);
		barX = 1;
		barY = screenSize.height;
		attrTabs = new Animation[2];
		attrTabs[0] = stage.findAnimation("\u5c5e\u6027\u754c\u9762");
		attrTabs[1] = stage.findAnimation("\u5c5e\u6027\u6807\u7b7e");
		meridianTab = stage.findAnimation("\u7ecf\u8109\u6807\u7b7e");
		meridianImage = stage.findAnimation("\u7ecf\u8109\u56fe");
		cavePathButton = stage.findAnimation("\u7a74\u9053\u6309\u94ae");
		equipTab = stage.findAnimation("\u88c5\u5907\u6807\u7b7e");
		equipAttrTab = stage.findAnimation("\u88c5\u5907\u754c\u9762\u5c5e\u6027");
		bagTab = stage.findAnimation("\u80cc\u5305\u6807\u7b7e");
		skillTab = stage.findAnimation("\u62db\u5f0f\u6807\u7b7e");
		controlButtons = new Animation[3];
		controlButtons[0] = stage.findAnimation("\u65b9\u5411\u952e\u9009\u62e9\u6309\u952e");
		controlButtons[1] = stage.findAnimation("\u5b9a\u4e49\u6280\u80fd\u6309\u952e");
		controlButtons[2] = stage.findAnimation("\u5b9a\u4e49\u5230\u8be5\u952e");
		skillButtonTab = stage.findAnimation("\u6280\u80fd\u6309\u94ae\u6807\u7b7e");
		skillIcons = new Animation[13];
		skillIcons[0] = stage.findAnimation("\u666e\u901a\u653b\u51fb");
		skillIcons[1] = stage.findAnimation("\u4e00\u6307\u8ffd\u9b42");
		skillIcons[2] = stage.findAnimation("\u4e03\u661f\u8fde\u73e0");
		skillIcons[3] = stage.findAnimation("\u542b\u6c99\u5c04\u5f71");
		skillIcons[4] = stage.findAnimation("\u6ee1\u5929\u82b1\u96e8");
		skillIcons[5] = stage.findAnimation("\u66b4\u96e8\u68a8\u82b1");
		skillIcons[6] = stage.findAnimation("\u4f5b\u6012\u5510\u83b2");
		skillIcons[7] = stage.findAnimation("\u5c01\u5589");
		skillIcons[8] = stage.findAnimation("\u65ad\u80a0");
		skillIcons[9] = stage.findAnimation("\u593a\u547d");
		skillIcons[10] = stage.findAnimation("\u55dc\u5fc3");
		skillIcons[11] = stage.findAnimation("\u6444\u9b42");
		skillIcons[12] = stage.findAnimation("\u65a9\u9b44");
		comboTab = stage.findAnimation("\u5408\u6210\u6807\u7b7e");
		taskTab = stage.findAnimation("\u4efb\u52a1\u6807\u7b7e");
		systemTab = stage.findAnimation("\u7cfb\u7edf\u6807\u7b7e");
		systemItems = new Animation[5];
		systemItems[0] = stage.findAnimation("\u4fdd\u5b58\u6e38\u620f");
		systemItems[1] = stage.findAnimation("\u8bfb\u53d6\u6e38\u620f");
		systemItems[2] = stage.findAnimation("\u6e38\u620f\u8bbe\u7f6e");
		systemItems[3] = stage.findAnimation("\u6e38\u620f\u5e2e\u52a9");
		systemItems[4] = stage.findAnimation("\u9000\u51fa\u6e38\u620f");
		arrowButtons = new Animation[8];
		arrowButtons[0] = stage.findAnimation("\u7bad\u5934\u4e0a");
		arrowButtons[1] = stage.findAnimation("\u7bad\u5934\u4e0b");
		arrowButtons[2] = stage.findAnimation("\u7bad\u5934\u5de6");
		arrowButtons[3] = stage.findAnimation("\u7bad\u5934\u53f3");
		arrowButtons[4] = stage.findAnimation("\u7bad\u5934\u5de6\u4e0a");
		arrowButtons[5] = stage.findAnimation("\u7bad\u5934\u53f3\u4e0a");
		arrowButtons[6] = stage.findAnimation("\u7bad\u5934\u5de6\u4e0b");
		arrowButtons[7] = stage.findAnimation("\u7bad\u5934\u53f3\u4e0b");
		arrowButtons[0].play();
		arrowButtons[1].play();
		arrowButtons[2].play();
		arrowButtons[3].play();
		arrowButtons[4].play();
		arrowButtons[5].play();
		arrowButtons[6].play();
		arrowButtons[7].play();
		loadPrayers();
		inventory = player.getInventory();
		// Only the first page the pager returns is shown on the help screen.
		helpLines = new TextPager(Share.helpText, 140, 3200, 5,
				Share.defaultFont).getPage(1);
		screenState = 9;
	}

	// 装备界面绘制
	private void paintEquipment(Graphics graphics) {
		SpriteSet bgSet = background.getFrame().getFrame();
		int left = (screenSize.width - bgSet.spriteWidth) / 2;
		int top = (screenSize.height - bgSet.spriteHeight) / 2;
		int bgWidth = bgSet.spriteWidth;
		int bgHeight = bgSet.spriteHeight;

		// 绘制背景
		bgSet.draw(graphics, sprites,
				left, top, left + bgSet.originX,
				top + bgSet.originY, bgSet.spriteWidth,
				bgSet.spriteHeight, null, null);

		// 绘制装备标签
		SpriteSet equipSet = equipTab.getFrame().getFrame();
		equipSet.draw(graphics, sprites, left, top, left
				+ equipSet.originX, top + equipSet.originY,
				bgWidth, bgHeight, null, null);

		// 绘制分割线
		SpriteSet dividerSet = dividerLine.getFrame().getFrame();
		dividerSet.draw(graphics, sprites, left, top + 20, left
				+ dividerSet.originX, top + dividerSet.originY,
				bgWidth, bgHeight, null, null);

		// 绘制装备属性图标
		int attrX = left;
		int attrY = top + 15;
		SpriteSet attrSet = equipAttrTab.getFrame().getFrame();
		attrSet.draw(graphics, sprites, attrX, attrY, attrX
				+ attrSet.originX, attrY + attrSet.originY, bgWidth, bgHeight,
				null, null);

		// 绘制装备详情面板
		paintStatPanel(graphics, left, attrY, bgWidth, bgHeight,
				selectedItem);

		// 绘制装备列表
		int itemX = attrX + 31;
		int itemY = top + 25;
		graphics.setClip(left, top, bgWidth, bgHeight);

		if (!equipSelecting) {
			// 绘制装备槽位选择列表
			if (equipSlotIndex < 0) {
				// Slot rows wrap over 0-3 in the order head, body, feet, weapon, the order
				// chooseEquipment uses.
				equipSlotIndex = 3;
			} else if (equipSlotIndex > 3) {
				equipSlotIndex = 0;
			}

			graphics.setColor(12490862);
			graphics.fillRect(itemX - 5, itemY - 2 + 20 * equipSlotIndex, bgWidth - 35, 20);
			graphics.setColor(0);
			graphics.setClip(left, top, bgWidth, bgHeight);

			// 头部装备
			String helmetName = player.getHelmet() != null ? player.getHelmet().name : "没有装备";
			DialogPanel.drawString(graphics, 10072237, "头部：" + helmetName,
				itemX, itemY, Graphics.LEFT | Graphics.TOP);

			// 身体装备
			String armorName = player.getArmor() != null ? player.getArmor().name : "没有装备";
			DialogPanel.drawString(graphics, 10072237, "身体：" + armorName,
				itemX, itemY + 20, Graphics.LEFT | Graphics.TOP);

			// 足部装备
			String shoesName = player.getShoes() != null ? player.getShoes().name : "没有装备";
			DialogPanel.drawString(graphics, 10072237, "足部：" + shoesName,
				itemX, itemY + 40, Graphics.LEFT | Graphics.TOP);

			// 武器
			String weaponName = player.getWeapon() != null ? player.getWeapon().name : "没有装备";
			DialogPanel.drawString(graphics, 10072237, "武器：" + weaponName,
				itemX, itemY + 60, Graphics.LEFT | Graphics.TOP);
		} else {
			// 装备选择界面：绘制可用装备列表
			if (equipCursor <= 0) {
				// equipCount is at least 1 here because equipSelecting is set only after
				// chooseEquipment found an item.
				equipCursor = 0;
			} else if (equipCursor >= equipCount - 1) {
				equipCursor = equipCount - 1;
			}

			// 滚动到第一个可以显示的项目
			int startIndex = equipCursor > 3 ? equipCursor - 3 : 0;
			// The window holds four 20 px rows and follows the cursor past row 3; cursor 6 shows
			// items 3-6.
			int drawY = 0;

			// 显示4个项目
			for (int i = startIndex; i < equipCount && drawY < 4; i++) {
				if (i == equipCursor) {
					graphics.setColor(12490862);
					graphics.fillRect(itemX - 5, itemY - 2 + drawY * 20,
							bgWidth - 50, 20);
				}

				graphics.setColor(0);
				DialogPanel.drawString(graphics, 10072237, equipNames[i], itemX, itemY + drawY * 20, Graphics.LEFT | Graphics.TOP);
				drawY++;
			}

			// 滚动条
			drawScrollBar(graphics, left + bgWidth - 10, itemY, 5, 80,
					equipCursor, equipCount - 1, 4, 5186051);
		}

		// 绘制边框和按钮
		paintFrame(graphics);
	}

	// 任务绘制
	private void paintTasks(Graphics graphics) {
		// 绘制背景
		SpriteSet bgSet = background.getFrame().getFrame();
		int left = (screenSize.width - bgSet.spriteWidth) / 2;
		int top = (screenSize.height - bgSet.spriteHeight) / 2;
		int bgWidth = bgSet.spriteWidth;
		int bgHeight = bgSet.spriteHeight;

		bgSet.draw(graphics, sprites, left, top, left
				+ bgSet.originX, top + bgSet.originY, bgWidth, bgHeight, null, null);

		// 绘制任务标签
		SpriteSet taskSet = taskTab.getFrame().getFrame();
		taskSet.draw(graphics, sprites, left, top, left
				+ taskSet.originX, top + taskSet.originY, bgWidth, bgHeight, null, null);

		// 绘制分割线
		SpriteSet dividerSet = dividerLine.getFrame().getFrame();
		dividerSet.draw(graphics, sprites, left,
				top, left + dividerSet.originX, top + dividerSet.originY,
				bgWidth, bgHeight, null, null);

		// 绘制任务列表
		int itemX = left + 31;
		int itemY = top + 25;
		graphics.setClip(left, top, bgWidth, bgHeight);

		// 行高常量：20像素
		final int LINE_HEIGHT = 20;

		// Row 0 is the main task and rows 1..taskCount are active side tasks, so taskIndex may
		// equal taskCount. taskCount is raised only by the loop below, so this clamp uses the
		// previous frame's count; it is reset to 0 when the screen is left.
		if (taskIndex >= taskCount) {
			taskIndex = taskCount;
		} else if (taskIndex < 0) {
			taskIndex = 0;
		}

		// 计算滚动偏移
		int scrollOffset = 0;
		// Rows are 20 px and three fit the 60 px clip. Past row 2 the list shifts up so the
		// selection stays on the bottom row; taskIndex 4 gives -40.
		if (taskIndex > 2) {
			scrollOffset = -(taskIndex - 2) * 20;
		}

		// 绘制选择高亮
		graphics.setColor(12490862);
		graphics.fillRect(itemX - 5, itemY - 2 + scrollOffset + taskIndex * LINE_HEIGHT,
				bgWidth - 35, LINE_HEIGHT);
		graphics.setColor(0);

		// 绘制主线任务
		String mainTitle = Share.mainTasks[player.getMainTask()][0];
		graphics.setClip(itemX, itemY, bgWidth, 60);
		int displayY = 0;

		for (int i = -1; i < Share.sideTasks.length; i++) {
			if (i == -1) {
				// 主线任务
				DialogPanel.drawString(graphics, 10072237, mainTitle, itemX, itemY + scrollOffset + displayY * LINE_HEIGHT, Graphics.LEFT | Graphics.TOP);
			} else {
				// 支线任务
				Inventory.debugLog(60, "getTask--ID=" + i);
				// Only side tasks in state 1 are listed. The one drawn on the selected row is
				// remembered in taskDetailIndex for the description below.
				if (player.sideTaskStates[i] == 1) {
					displayY++;
					if (displayY >= taskCount) {
						taskCount = displayY;
					}
					if (displayY == taskIndex) {
						taskDetailIndex = i;
					}
					DialogPanel.drawString(graphics, 10072237, Share.sideTasks[i][0] + "(支线)", itemX, itemY + scrollOffset + displayY * LINE_HEIGHT, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		graphics.setClip(left, top, bgWidth, bgHeight);

		// 滚动条
		drawScrollBar(graphics, left + bgWidth - 10, itemY, 5, 60,
				taskIndex, taskCount, 3, 5186051);

		// 任务详情
		int descX = left + 22;
		int descY = top + 107;
		String[] detailLines;

		// Row 0 uses the main-task text. Any other row relies on taskDetailIndex, which was set
		// while drawing the list above.
		if (taskIndex == 0) {
			// 主线任务描述
			detailLines = StringUtil.wrapText(
					Share.mainTasks[player.getMainTask()][1], bgWidth - 35,
					Share.defaultFont);
		} else {
			// 支线任务描述
			detailLines = StringUtil.wrapText(Share.sideTasks[taskDetailIndex][1],
					bgWidth - 35, Share.defaultFont);
		}

		drawTextLines(graphics, descX + 3, descY, bgWidth, lineHeight,
				detailLines, 3);

		// 绘制边框
		paintFrame(graphics);
	}

	// 合成界面绘制
	private void paintSynthesis(Graphics graphics) {
		SpriteSet bgSet = background.getFrame().getFrame();
		int left = (screenSize.width - bgSet.spriteWidth) / 2;
		int top = (screenSize.height - bgSet.spriteHeight) / 2;
		int bgWidth = bgSet.spriteWidth;
		int bgHeight = bgSet.spriteHeight;

		// 绘制背景
		bgSet.draw(graphics, sprites,
				left, top, left + bgSet.originX,
				top + bgSet.originY, bgWidth,
				bgHeight, null, null);

		// 绘制合成标签
		comboTab.setFrameIndex(synthTypeIndex > 1 ? 1 : ((synthTypeIndex < 0)
				? 0
				: synthTypeIndex));

		SpriteSet comboSet = comboTab.getFrame().getFrame();
		comboSet.draw(graphics, sprites, left, top, left
				+ comboSet.originX, top + comboSet.originY, bgWidth,
				bgHeight, null, null);

		// 绘制分割线
		SpriteSet dividerSet = dividerLine.getFrame().getFrame();
		dividerSet.draw(graphics, sprites, left, top, left
				+ dividerSet.originX, top + dividerSet.originY, bgWidth,
				bgHeight, null, null);

		// 绘制合成列表
		int itemX = left + 31;
		int itemY = top + 25;
		graphics.setClip(left, top, bgWidth, bgHeight);
		Inventory[] materials = null;
		// Type 0 lists strengthenMakes and type 1 otherMakes. The tab frame above is clamped on
		// its own because this clamp runs after it.
		synthTypeIndex = synthTypeIndex < 0 ? 0
				: (synthTypeIndex > 1 ? 1 : synthTypeIndex);

		if (synthTypeIndex == 0) {
			materials = Share.strengthenMakes;
		} else if (synthTypeIndex == 1) {
			materials = Share.otherMakes;
		}

		// 限制合成索引范围
		synthItemIndex = synthItemIndex <= 0 ? 0
				: (synthItemIndex >= materials.length - 1 ? materials.length - 1
						: synthItemIndex);

		// 计算显示起始位置
		int startIndex = synthItemIndex > 2 ? synthItemIndex - 2 : 0;
		// The list has three 20 px rows, and past index 2 the cursor stays on the bottom row;
		// index 5 shows recipes 3-5.
		int displayY = 0;

		// 显示3个合成配方
		for (int i = startIndex; i < materials.length && displayY < 3; i++) {
			// 绘制选中高亮
			if (i == synthItemIndex && synthOpen) {
				graphics.setColor(12490862);
				graphics.fillRect(itemX - 5, itemY - 2 + displayY * 20,
						bgWidth - 50, 20);
			}

			graphics.setColor(0);
			// Every recipe shows the same synthAmount, which depends only on the type and the
			// player's flags.
			DialogPanel.drawString(graphics, 10072237, materials[i].name
				+ "     x" + synthAmount, itemX, itemY + displayY * 20, Graphics.LEFT | Graphics.TOP);
			displayY++;
		}

		// 滚动条
		drawScrollBar(graphics, left + bgWidth - 15, itemY, 5, 60,
				synthItemIndex, materials.length - 1, 2, 5186051);

		// 材料详情
		int detailX = left + 22;
		int detailY = top + 107;
		graphics.setClip(left, top, bgWidth, bgHeight);

		// synthOpen is set only when the chosen type has recipes, so materials[synthItemIndex]
		// exists here.
		if (synthOpen) {
			// 绘制材料列表
			Vector itemList = materials[synthItemIndex].items;
			String[] materialLines = new String[itemList.size()];

			for (int i = 0; i < materialLines.length; i++) {
				Item material = (Item) itemList.elementAt(i);
				// A material's level is the quantity the recipe needs; canCompose and
				// consumeMaterials read it the same way.
				materialLines[i] = material.name + "     "
						+ material.getLevel() + "个";
			}

			drawTextLines(graphics, detailX + 3, detailY, bgWidth,
					lineHeight, materialLines, 3);
		}

		// 绘制边框
		paintFrame(graphics);
	}

	// 技能绘制
	private void paintSkills(Graphics graphics) {
		SpriteSet bgSet = background.getFrame().getFrame();
		int left = (screenSize.width - bgSet.spriteWidth) / 2;
		int top = (screenSize.height - bgSet.spriteHeight) / 2;
		int bgWidth = bgSet.spriteWidth;
		int bgHeight = bgSet.spriteHeight;

		// 绘制背景
		bgSet.draw(graphics, sprites, left, top, left
				+ bgSet.originX, top + bgSet.originY, bgWidth, bgHeight, null, null);

		// 绘制技能标签
		SpriteSet skillSet = skillTab.getFrame().getFrame();
		skillSet.draw(graphics, sprites, left, top, left
				+ skillSet.originX, top + skillSet.originY, bgWidth, bgHeight, null, null);

		// 绘制分割线
		SpriteSet dividerSet = dividerLine.getFrame().getFrame();
		dividerSet.draw(graphics, sprites,
				left, top, left + dividerSet.originX,
				top - 12 + dividerSet.originY, bgWidth, bgHeight, null, null);

		// 绘制快捷键选择按钮
		SpriteSet selectSet = controlButtons[0].getFrame().getFrame();
		selectSet.draw(graphics, sprites, left, top, left
				+ selectSet.originX, top + selectSet.originY, bgWidth,
				bgHeight, null, null);

		// 绘制定义/取消按钮
		SpriteSet defineSet;
		if (!hotkeyAssigning) {
			defineSet = controlButtons[1].getFrame().getFrame();
		} else {
			defineSet = controlButtons[2].getFrame().getFrame();
		}
		defineSet.draw(graphics, sprites, left, top, left
				+ defineSet.originX, top + defineSet.originY, bgWidth,
				bgHeight, null, null);

		// 绘制技能列表
		int itemX = left + 31;
		int itemY = top + 25;

		// 计算显示项数
		int displayCount;
		int totalSkills = skillNames.length;
		displayCount = totalSkills < 3 ? totalSkills : 3;

		int panelX = left + 130;
		spellIndex = spellIndex <= 0 ? 0
				: (spellIndex >= totalSkills - 1 ? totalSkills - 1
						: spellIndex);
		Inventory.debugLog(47, "===zsIndex=" + spellIndex);
		byte[] hotkeys = player.getSkillHotkeys();
		int startIndex = spellIndex > 2 ? spellIndex - 2 : 0;
		int displayY = 0;

		for (int i = startIndex; i < totalSkills && displayY < displayCount; i++) {
			graphics.setClip(itemX, itemY, bgWidth, 60);
			int currentY = displayY * 20;

			Inventory.debugLog(54, "招式=" + i + "=" + skillNames[i]);
			// Each available-skill entry is "id|name". The id indexes both skillIcons and
			// Share.skillNames, so it must be below 13 for the icon lookup.
			String[] skillData = StringUtil.split(skillNames[i], "|");
			int skillIdx = Integer.parseInt(skillData[0]);
			SpriteSet iconSet = skillIcons[skillIdx].getFrame().getFrame();

			iconSet.draw(graphics, sprites, itemX - 3, itemY + currentY, itemX - 3 + iconSet.originX,
					itemY + currentY + iconSet.originY, iconSet.spriteWidth, iconSet.spriteHeight,
					null, null);

			graphics.setClip(left, top, bgWidth, bgHeight);

			if (i == spellIndex) {
				skillButtonTab.setFrameIndex(1);
				DialogPanel.drawString(graphics, 10072237, skillData[1],
						itemX + iconSet.spriteWidth, itemY + currentY, Graphics.LEFT | Graphics.TOP);
			} else {
				skillButtonTab.setFrameIndex(0);
				DialogPanel.drawString(graphics, 14534569, skillData[1],
						itemX + iconSet.spriteWidth, itemY + currentY, Graphics.LEFT | Graphics.TOP);
			}

			SpriteSet btnSet = skillButtonTab.getFrame().getFrame();

			btnSet.draw(graphics, sprites, panelX + 2, itemY + currentY + 3, itemX, itemY, bgWidth, 60, null, null);
			// -100 means no hotkey. If the skill is on several keys, the last match is shown,
			// numbered from 1.
			int slot = -100;

			for (int k = 0; k < hotkeys.length; k++) {
				if (hotkeys[k] == skillIdx) {
					slot = k + 1;
				}
			}

			if (slot != -100) {
				DialogPanel.drawNumber(graphics, sprites, slot, panelX
						+ 4, itemY + 3 + currentY, 6, 0, borderNumbers, 20);
			} else {
				SpriteSet numSet = borderNumbers[noneIndex].getFrame().getFrame();

				numSet.draw(graphics, sprites, panelX + 2, itemY
						+ currentY + 2, itemX, itemY, bgWidth, 60, null, null);
			}
			displayY++;
		}

		// 滚动条
		drawScrollBar(graphics, left + bgWidth - 15, itemY, 5, 60,
				spellIndex, totalSkills - 1, 2, 5186051);

		// 技能详情
		int descX = left + 22;
		int descY = top + 107;

		graphics.setClip(left, top, bgWidth, bgHeight);

		if (hotkeyAssigning) {
			descX += 20;
			descY += 10;
			hotkeySlot = hotkeySlot < 0 ? 0
					: (hotkeySlot > 5 ? 5 : hotkeySlot);

			for (int i = 0; i < 6; i++) {
				SpriteSet btnSet;

				if (i == hotkeySlot) {
					skillButtonTab.setFrameIndex(1);
				} else {
					skillButtonTab.setFrameIndex(0);
				}
				btnSet = skillButtonTab.getFrame().getFrame();

				// Six hotkey buttons sit in two rows of three, 40 px apart, with the second row 30
				// px lower. Slots 0-2 are on top and 3-5 below.
				if (i < 3) {
					btnSet.draw(graphics, sprites, descX + i * 40, descY,
							left, top, bgWidth, bgHeight, null, null);
					DialogPanel.drawNumber(graphics, sprites, i + 1,
							descX + 2 + i * 40, descY + 1, 6, 0,
							borderNumbers, 20);
				} else {
					btnSet.draw(graphics, sprites, descX + (i - 3) * 40, descY
							+ 30, left, top, bgWidth, bgHeight, null, null);
					DialogPanel.drawNumber(graphics, sprites, i + 1,
							descX + 2 + (i - 3) * 40, descY + 1 + 30, 6,
							0, borderNumbers, 20);
				}
			}
		} else {
			String[] skillData = StringUtil.split(
					skillNames[spellIndex], "|");

			// selectedSkill is updated only here, when not assigning, so the confirm key acts on
			// the skill last painted as selected.
			selectedSkill = Integer.parseInt(skillData[0]);
			String[] detailLines = StringUtil.wrapText(
					Share.skillNames[selectedSkill], bgWidth - 35,
					Share.defaultFont);

			drawTextLines(graphics, descX + 3, descY, bgWidth,
					lineHeight, detailLines, 3);
		}

		// 绘制边框
		paintFrame(graphics);
	}

	// 绘制文本行
	private void drawTextLines(Graphics graphics, int x, int y,
			int width, int lineHeight, String[] lines, int visibleLines) {
		// 滚动文本显示（用于长文本）
		if (lines.length < 3) {
			// scrollPixel is shared by every screen that calls this, so it is reset whenever the
			// text is too short to scroll.
			scrollPixel = 0;
		} else {
			// 如果文本定时器正在运行，暂停它
			if (scrollTimer.isRunning()) {
				scrollTimer.pause();
			} else {
				// 剩余时间为0时，重新开始计时并回到顶部
				if (scrollTimer.getRemaining() == 0L) {
					scrollTimer.start();
					scrollTimer.pause();
					scrollPixel = 0;
				}
				// 剩余时间不超过总时长的五分之四时，滚动文本
				else if (scrollTimer.getRemaining() <= scrollTimer
						.getDuration() * 4L / 5L) {
					// Once a fifth of scrollTimer's duration has passed (8000 ms or less left of
					// 10000), each call moves the text up by visibleLines pixels. It stops at
					// -(lines.length - visibleLines) * lineHeight; for 5 lines, 3 visible and 16
					// px rows that floor is -32.
					scrollPixel = scrollPixel <= -(lines.length - visibleLines)
							* lineHeight ? -(lines.length - visibleLines)
							* lineHeight
							: scrollPixel - visibleLines;
				}
			}
		}

		// The clip is exactly visibleLines rows high, so every line is drawn and rows scrolled
		// above y or below the window are cut off.
		graphics.setClip(x, y, width, visibleLines * lineHeight);

		for (int i = 0; i < lines.length; i++) {
			DialogPanel.drawString(graphics, 14534569, lines[i], x, scrollPixel
					+ y + i * lineHeight, Graphics.LEFT | Graphics.TOP);
		}
	}

	// 绘制物品列表
	private void paintItemList(Graphics graphics,
			Inventory2 inventoryData) {
		SpriteSet bgSet = background.getFrame().getFrame();
		int left = (screenSize.width - bgSet.spriteWidth) / 2;
		int top = (screenSize.height - bgSet.spriteHeight) / 2;
		int bgWidth = bgSet.spriteWidth;
		int bgHeight = bgSet.spriteHeight;

		// 绘制背景
		bgSet.draw(graphics, sprites,
				left, top, left + bgSet.originX,
				top + bgSet.originY, bgWidth,
				bgHeight, null, null);

		equipTypeIndex = equipTypeIndex >= 3 ? 3
				: (equipTypeIndex <= 0 ? 0 : equipTypeIndex);
		bagTab.setFrameIndex(equipTypeIndex);

		// 绘制物品类型标签
		SpriteSet tabSet = bagTab.getFrame().getFrame();
		tabSet.draw(graphics, sprites, left, top, left
				+ tabSet.originX, top + tabSet.originY,
				bgWidth, bgHeight + tabSet.spriteHeight, null, null);

		// 绘制分割线
		SpriteSet dividerSet = dividerLine.getFrame().getFrame();
		dividerSet.draw(graphics, sprites, left, top, left
				+ dividerSet.originX, top + dividerSet.originY,
				bgWidth, bgHeight, null, null);

		// 绘制金钱数量
		int goldX = left + 130;
		int goldY = top + 9;
		DialogPanel.drawNumber(graphics, sprites, player.getGold(), goldX,
				goldY, 6, 0, borderNumbers, 20);

		int itemListX = left + 31;
		int itemListY = top + 25;
		Vector items = inventoryData.getItems(equipTypeIndex);
		SpriteSet xSet = borderNumbers[xIndex].getFrame().getFrame();

		itemIndex = itemIndex <= 0 ? 0
				: (itemIndex >= items.size() - 1 ? items.size() - 1
						: itemIndex);

		// 如果物品列表为空，只绘制边框
		if (items.size() == 0) {
			// An empty category drops the selection and draws only the frame, since there is no
			// row to describe.
			itemSelected = false;
			paintFrame(graphics);
			return;
		}

		// 计算显示起始位置
		int startIndex = itemIndex > 2 ? itemIndex - 2 : 0;
		int displayIndex = 0;

		// 显示3个物品
		for (int i = startIndex; i < items.size() && displayIndex < 3; i++) {
			graphics.setClip(left, top, bgWidth, bgHeight);
			int currentY = itemListY + displayIndex * 20;

			// 绘制选中高亮
			if (itemSelected && i == itemIndex) {
				graphics.setColor(12490862);
				graphics.fillRect(itemListX - 5, currentY - 2, bgWidth - 40, 20);
			}

			graphics.setColor(0);
			Item currentItem = (Item) items.elementAt(i);

			// 显示物品名称
			DialogPanel.drawString(graphics, 10072237, currentItem.name, itemListX,
					currentY, Graphics.LEFT | Graphics.TOP);

			// 根据模式显示不同信息
			if (shopMode) {
				// 商店模式：显示价格
				graphics.setClip(left, top, bgWidth, bgHeight);
				// State 120 shows half price, which is what selling pays.
				DialogPanel.drawString(graphics, 10072237, "" + (screenState == 120 ? currentItem.getHalfValue() : currentItem.getValue()),
					itemListX + 73, currentY + 1, Graphics.LEFT | Graphics.TOP);
			} else {
				// 背包模式：显示数量
				xSet.draw(graphics, sprites, itemListX + 90,
						currentY + 3, itemListX + 90 + xSet.originX,
						currentY + 3 + xSet.originY, xSet.spriteWidth,
						xSet.spriteHeight, null, null);
				DialogPanel.drawNumber(graphics, sprites, currentItem.getLevel(),
						itemListX + 100, currentY + 3, 6, 0, borderNumbers, 20);
			}
			displayIndex++;
		}

		// 滚动条
		drawScrollBar(graphics, left + bgWidth - 10, itemListY, 5, 60,
				itemIndex, items.size() - 1, 2, 5186051);

		// 物品详情
		int detailX = left + 22;
		int detailY = top + 107;

		// 显示选中物品的描述
		if (itemSelected) {
			Item selectedItem = (Item) items.elementAt(itemIndex);
			String[] descLines = StringUtil.wrapText(
					selectedItem.getDescription(), bgWidth - 35,
					Share.defaultFont);
			drawTextLines(graphics, detailX + 8, detailY, bgWidth,
					lineHeight, descLines, 3);
		}

		// 绘制边框
		paintFrame(graphics);
	}

	// 经脉绘制
	private void paintPrayers(Graphics graphics) {
		// 绘制背景
		SpriteSet bgSet = background.getFrame().getFrame();
		int left = (screenSize.width - bgSet.spriteWidth) / 2;
		int top = (screenSize.height - bgSet.spriteHeight) / 2;
		int bgWidth = bgSet.spriteWidth;
		int bgHeight = bgSet.spriteHeight;

		bgSet.draw(graphics, sprites, left, top,
				left + bgSet.originX, top + bgSet.originY, bgWidth,
				bgHeight, null, null);

		// 绘制经脉标签
		SpriteSet meridianSet = meridianTab.getFrame().getFrame();
		meridianSet.draw(graphics, sprites, left, top, left
				+ meridianSet.originX, top + meridianSet.originY, bgWidth,
				bgHeight, null, null);

		// 绘制经脉图
		meridianImage.setFrameIndex(meridianIndex < 0 ? 0
				: (meridianIndex > 3 ? 3 : meridianIndex));
		SpriteSet meridianImg = meridianImage.getFrame().getFrame();
		meridianImg.draw(graphics, sprites, left, top, left
				+ meridianImg.originX, top + meridianImg.originY, bgWidth,
				bgHeight, null, null);

		// 绘制修为值
		graphics.setClip(left, top, bgWidth, bgHeight);
		graphics.setColor(0);
		DialogPanel.drawNumber(graphics, sprites, player
				.getCultivationValue(), left + 78, top + 8, 6, 0,
				borderNumbers, 20);

		// 绘制经脉穴位选择
		if (meridianIndex == 0 || meridianIndex == 2) {
			// 六个穴位的经脉
			if (pointSelected) {
				// The point cursor wraps at both ends here, while the key handlers move it freely.
				// Outside point selection it is pinned to 0.
				pointIndex = pointIndex < 0 ? meridianPointsB.length - 1
						: (pointIndex > meridianPointsB.length - 1 ? 0
								: pointIndex);
			} else {
				pointIndex = 0;
			}

			// Meridians 0 and 2 use the six-point layout and 1 and 3 the four-point one. Point
			// coordinates are offsets from the panel's top-left corner.
			for (int i = 0; i < meridianPointsB.length; i++) {
				if (i == pointIndex && pointSelected) {
					// 已选择的穴位
					if (player.isMeridianOpen(meridianIndex, pointIndex)) {
						// 已开通的穴位
						cavePathButton.setFrameIndex(2);
					} else {
						// 未开通的穴位
						cavePathButton.setFrameIndex(1);
					}
				} else {
					// 未选择的穴位
					cavePathButton.setFrameIndex(0);
				}

				SpriteSet pointSet = cavePathButton.getFrame()
						.getFrame();

				pointSet.draw(graphics, sprites, left
						+ meridianPointsB[i][0], top
						+ meridianPointsB[i][1], left, top, bgWidth,
						bgHeight, null, null);
			}
		} else {
			// 四个穴位的经脉
			if (pointSelected) {
				pointIndex = pointIndex < 0 ? meridianPointsA.length - 1
						: (pointIndex > meridianPointsA.length - 1 ? 0
								: pointIndex);
			} else {
				pointIndex = 0;
			}

			for (int i = 0; i < meridianPointsA.length; i++) {
				if (i == pointIndex && pointSelected) {
					// 已选择的穴位
					if (player.isMeridianOpen(meridianIndex, pointIndex)) {
						// 已开通的穴位
						cavePathButton.setFrameIndex(2);
					} else {
						// 未开通的穴位
						cavePathButton.setFrameIndex(1);
					}
				} else {
					// 未选择的穴位
					cavePathButton.setFrameIndex(0);
				}

				SpriteSet pointSet = cavePathButton.getFrame()
						.getFrame();

				pointSet.draw(graphics, sprites, left
						+ meridianPointsA[i][0], top
						+ meridianPointsA[i][1], left, top, bgWidth,
						bgHeight, null, null);
			}
		}

		// 绘制穴位信息显示区
		graphics.setColor(10714955);
		graphics.setClip(left, top, bgWidth, bgHeight);
		graphics.fillRect(left + 27, top + 140, 130, 56);
		graphics.setColor(0);

		int textX = left + 27;
		int textY = top + 140;
		String[] pointInfo;
		int textOffset = 0;

		if (!pointSelected) {
			// 显示经脉信息
			pointInfo = StringUtil.wrapText(prayerLines[meridianIndex], 130,
					Share.defaultFont);
		} else {
			// 显示穴位详细信息（各经脉穴位描述在文本表中的起始位置）
			if (meridianIndex == 0) {
				// prayerLines holds the four meridian texts at 0-3, then the point texts in
				// meridian order. Meridian 0 has six at 4-9, meridian 1 four at 10-13, meridian 2
				// six at 14-19 and meridian 3 four at 20-23. Point 2 of meridian 1 reads entry 12.
				textOffset = 4;
			} else if (meridianIndex == 1) {
				textOffset = 10;
			} else if (meridianIndex == 2) {
				textOffset = 14;
			} else if (meridianIndex == 3) {
				textOffset = 20;
			}

			pointInfo = StringUtil.wrapText(prayerLines[pointIndex
					+ textOffset], 130, Share.defaultFont);
		}

		drawTextLines(graphics, textX + 4, textY, 130, lineHeight,
				pointInfo, 2);
		paintFrame(graphics);
	}

	// 系统绘制
	private void paintSystem(Graphics graphics) {
		// 绘制背景
		SpriteSet bgSet = background.getFrame().getFrame();
		int left = (screenSize.width - bgSet.spriteWidth) / 2;
		int top = (screenSize.height - bgSet.spriteHeight) / 2;
		int bgWidth = bgSet.spriteWidth;
		int bgHeight = bgSet.spriteHeight;

		bgSet.draw(graphics, sprites, left, top, left
				+ bgSet.originX, top + bgSet.originY, bgWidth, bgHeight, null, null);

		// 绘制系统标签
		SpriteSet systemSet = systemTab.getFrame().getFrame();
		systemSet.draw(graphics, sprites,
				left, top, left + systemSet.originX, top + systemSet.originY,
				systemSet.spriteWidth, systemSet.spriteHeight, null, null);

		// 绘制系统选项列表或子菜单
		int itemX;
		int itemY;

		if (!settingsOpen) {
			// 绘制系统选项列表
			for (int i = 0; i < systemItems.length; i++) {
				if (i == settingsIndex) {
					// 选中的选项
					systemItems[i].setFrameIndex(1);
				} else {
					// 未选中的选项
					systemItems[i].setFrameIndex(0);
				}

				SpriteSet itemSet = systemItems[i].getFrame()
						.getFrame();

				itemSet.draw(graphics, sprites, left, top, left
						+ itemSet.originX, top + itemSet.originY, bgWidth,
						bgHeight, null, null);
			}
		} else {
			// 显示子菜单内容
			if (settingsIndex == 0 || settingsIndex == 1) {
				// 保存游戏或读取游戏界面
				itemX = left + 20;
				itemY = top + 30;
				settingsSubIndex = settingsSubIndex <= 0 ? 0
						: (settingsSubIndex > 2 ? 2 : settingsSubIndex);
				graphics.setClip(left, top, bgWidth, bgHeight);

				// 绘制3个存档槽位
				for (int i = 0; i < 3; i++) {
					if (i == settingsSubIndex) {
						// 选中的存档槽位高亮显示
						graphics.setColor(12490862);
						graphics.fillRect(itemX, itemY - 15 + i * 54, bgWidth
								- 30, 50);
					}

					graphics.setColor(16777215);
					graphics.setClip(left, top, bgWidth, bgHeight);

					if (Share.slots[i] != null) {
						// 存档存在，显示存档信息
						Display.drawString(graphics, 0, Share.slots[i].getTimeText(),
								screenSize.centerX + 20, itemY + i * 54,
								Graphics.HCENTER | Graphics.TOP);
						// 绘制存档缩略图
						graphics.drawRGB(Share.slots[i].thumbnail, 0, 40,
								itemX + 5, itemY - 10 + i * 54, 40,
								40, false);
					} else {
						// 存档不存在，显示空存档
						Display.drawString(graphics, 0, "--/-- --:--",
								screenSize.centerX + 20, itemY + i * 54,
								Graphics.HCENTER | Graphics.TOP);
					}
				}
			} else if (settingsIndex == 2) {
				// 音乐设置界面
				itemX = left + 20 + 40;
				itemY = top + 30 + 50;
				graphics.setClip(left, top, bgWidth, bgHeight);
				graphics.setColor(16777215);
				Display.drawString(graphics, 0, "音乐设置",
						screenSize.centerX, itemY - 24, Graphics.HCENTER
								| Graphics.TOP);

				// 绘制音量条
				int volumeX = itemX;
				int volumeY = itemY;

				for (int i = 1; i < 5; i++) {
					if (volumeLevel >= i) {
						graphics.setColor(0, 255, 0);
						graphics.fillRect(volumeX + (i << 3), volumeY + 24
								- i * 6, 4, i * 6);
					}
					graphics.setColor(0);
					graphics.drawRect(volumeX + (i << 3), volumeY + 24
							- i * 6, 4, i * 6);
				}
			} else if (settingsIndex == 3) {
				// 游戏帮助界面
				int helpLineHeight = lineHeight + 5;
				int scrollY = -scrollOffset * helpLineHeight;
				itemX = left + 20 + 4;
				itemY = top + 16;

				graphics.setClip(left, top, bgWidth, bgHeight);
				graphics.setColor(16777215);

				// 绘制帮助文本
				for (int i = 0; i < helpLines.length; i++) {
					int posY = itemY + i * helpLineHeight + scrollY;

					// Only lines whose top lies strictly inside the background are drawn.
					if (posY > top && posY < top + bgHeight) {
						Display.drawString(graphics, 0, helpLines[i],
								itemX, posY, Graphics.LEFT | Graphics.TOP);
					}
				}

				// 滚动条
				drawScrollBar(graphics, left + bgWidth - 5, top + 10, 5,
						bgHeight - 20, scrollOffset, helpLines.length, 10,
						5186051);
			}
		}

		// 绘制边框
		paintFrame(graphics);
	}

	// 属性数值面板绘制（item不为空时显示装备该物品后的数值）
	private void paintStatPanel(Graphics graphics, int left, int top,
			int bgWidth, int bgHeight, Item item) {
		Inventory.debugLog(60, "item=" + item);

		// 攻击力
		int leftX = left + 50;
		int topY = top + 121;
		// With an item, each stat uses player.get...With(item) in place of the equipped-sum term.
		// The base value and the bag sum are added either way.
		int itemBonus = item != null ? player.getAtkWith(item) : 0;
		DialogPanel.drawNumber(graphics, sprites, player.getAtk() + player.getBag().getSumAtkAdj()
				+ (item == null ? player.getEquipAtkAdj() : itemBonus),
				leftX, topY, 6, 0, smallNumberImages, 20);

		// 防御力
		leftX = left + 119;
		itemBonus = item != null ? player.getDefWith(item) : 0;
		DialogPanel.drawNumber(graphics, sprites, player.getDef() + player.getBag().getSumFanji()
				+ (item == null ? player.getEquipDefSum() : itemBonus), leftX,
				topY, 6, 0, smallNumberImages, 20);

		leftX = left + 50;
		topY = top + 140;
		itemBonus = item != null ? player.getHitRateWith(item) : 0;
		int hitRate = player.getHitRate() + player.getBag().getSumJiliSpeed()
				+ (item == null ? player.getEquipHitRateSum() : itemBonus);
		DialogPanel.drawNumber(graphics, sprites, hitRate, leftX, topY, 6, 0, smallNumberImages, 20);

		// 按数字位数计算百分号的偏移量
		int offset = 0;

		// The percent sign sits 6 px per digit after the number's left edge: 7 gives 6, 45 gives
		// 12, and anything from 100 up gives 18.
		if (hitRate < 10) {
			offset += 6;
		} else if (hitRate >= 10 && hitRate < 100) {
			offset += 12;
		} else {
			offset += 18;
		}

		// 绘制百分比符号
		SpriteSet percentSet = smallNumberImages[percentIndex].getFrame().getFrame();

		percentSet.draw(graphics, sprites, left + 50
				+ offset, topY, left + percentSet.originX, top
				+ percentSet.originY, bgWidth, bgHeight, null, null);

		leftX = left + 119;
		itemBonus = item != null ? player.getCritRateWith(item) : 0;
		int critRate = player.getCritRate() + player.getBag().getSumJiliMax()
				+ (item == null ? player.getEquipCritRateSum() : itemBonus);
		DialogPanel.drawNumber(graphics, sprites, critRate, leftX, topY, 6, 0, smallNumberImages, 20);

		// 计算偏移量
		offset = 0;

		if (critRate < 10) {
			offset += 6;
		} else if (critRate >= 10 && critRate < 100) {
			offset += 12;
		} else {
			offset += 18;
		}

		// 绘制百分比符号（第二个）
		percentSet = smallNumberImages[percentIndex].getFrame().getFrame();

		percentSet.draw(graphics, sprites, left + 119
				+ offset, topY, left + percentSet.originX, top
				+ percentSet.originY, bgWidth, bgHeight, null, null);

		leftX = left + 50;
		topY = top + 160;
		itemBonus = item != null ? player.getCounterWith(item) : 0;
		int bonusTotal = player.getCounterRate() + player.getBag().getSumMingzhong()
				+ (item == null ? player.getEquipCounterSum() : itemBonus);
		DialogPanel.drawNumber(graphics, sprites, bonusTotal, leftX, topY, 6, 0, smallNumberImages, 20);

		// 计算对齐偏移
		offset = 0;

		if (bonusTotal < 10) {
			// 一位数
			offset += 6;
		} else if (bonusTotal >= 10 && bonusTotal < 100) {
			// 两位数
			offset += 12;
		} else {
			// 三位数
			offset += 18;
		}
		percentSet = smallNumberImages[percentIndex].getFrame().getFrame();

		// 绘制百分比符号（第三个）
		percentSet.draw(graphics, sprites, leftX + offset, topY,
				left + percentSet.originX, top + percentSet.originY, bgWidth,
				bgHeight, null, null);

		leftX = left + 119;
		itemBonus = item != null ? player.getBattleWillWith(item) : 0;
		bonusTotal = player.getBattleWill() + player.getBag().getSumHpMax()
				+ (item == null ? player.getEquipBattleWillSum() : itemBonus);
		DialogPanel.drawNumber(graphics, sprites, bonusTotal, leftX, topY, 6, 0, smallNumberImages, 20);

		// 计算偏移量
		offset = 0;

		if (bonusTotal < 10) {
			// 一位数
			offset += 6;
		} else if (bonusTotal >= 10 && bonusTotal < 100) {
			// 两位数
			offset += 12;
		} else {
			// 三位数
			offset += 18;
		}

		percentSet = smallNumberImages[percentIndex].getFrame().getFrame();

		// 绘制百分比符号（第四个）
		percentSet.draw(graphics, sprites, leftX + offset, topY,
				left + percentSet.originX, top + percentSet.originY, bgWidth,
				bgHeight, null, null);
	}

	// 绘制“当前值/最大值”形式的数值
	private void paintCurrentAndMax(Graphics graphics, int left, int top,
			int bgWidth, int bgHeight, int x, int y, int maxValue,
			int currentValue) {
		// 绘制分隔符（斜杠）
		SpriteSet slashSet = smallNumberImages[slashIndex].getFrame().getFrame();

		slashSet.draw(graphics, sprites, left + 95 + 30, top + y, left
				+ slashSet.originX, top + slashSet.originY, bgWidth, bgHeight,
				null, null);

		// 限制数值范围
		if (currentValue > 99999) {
			// Both values are capped at five digits, 99999.
			currentValue = 99999;
		}

		if (maxValue > 99999) {
			maxValue = 99999;
		}

		// 最大值左对齐绘制在斜杠右侧，当前值右对齐绘制在斜杠左侧
		DialogPanel.drawNumber(graphics, sprites, maxValue, left + 36 + 95, top + y, 6,
				0, smallNumberImages, 20);
		DialogPanel.drawNumber(graphics, sprites, currentValue, left + 30 + 95, top + y, 6,
				0, smallNumberImages, 24);
	}

	// 主绘制方法（根据不同的屏幕状态绘制对应内容）
	public final void paint(Graphics graphics) {
		graphics.setFont(Share.defaultFont);

		if (shopMode) {
			// 商店模式界面
			if (shopOpen) {
				// 商店分类面板（选择购买/出售）
				int panelX = (screenSize.width - 100) >> 1;
				int panelY = (screenSize.height - 80) >> 1;

				renderer.paintDialogFrame(graphics, panelX, panelY, panelWidth,
						panelHeight, Share.systemPanelBg, 0);

				// Each option row is a third of the panel height minus the top and bottom padding.
				// selectionY starts half a row above the padding so the first += lands on row one.
				// With 5 px padding, a 70 px panel gives 20 px rows.
				int selectionHeight = (panelHeight - (Share.panelMinVPad << 1)) / 3;
				int selectionY = panelY + Share.panelMinVPad - (selectionHeight >> 1);
				graphics.setFont(Share.defaultFont);

				for (int i = 0; i < 2; i++) {
					selectionY += selectionHeight;

					if (i == choiceSelected) {
						drawSelection(graphics, panelX + (panelWidth >> 1), selectionY,
								panelWidth - 20, selectionHeight + 1, Graphics.HCENTER
										| Graphics.TOP);
					}
					graphics.setColor(16777215);
					graphics.setClip(0, 0, 240, 320);
					DialogPanel.drawString(graphics, 0, choiceLabels[i], panelX
						+ (panelWidth >> 1), selectionY + 1,
						Graphics.HCENTER | Graphics.TOP);
				}
			} else {
				equipTypeIndex = equipTypeIndex < 0 ? 0
						: (equipTypeIndex > 3 ? 3 : equipTypeIndex);
				// Buying (110) lists the shop's stock; selling (120) lists the player's inventory.
				Inventory2 inventoryData = screenState == 110 ? shopInventory
						: inventory;

				// shopItem and shopCount are rebuilt from the clamped index on every frame.
				// handleShopKey acts on these values, so a purchase or sale uses the item last
				// painted.
				shopCount = inventoryData.getItems(equipTypeIndex).size();

				if (shopCount > 0) {
					itemIndex = itemIndex > shopCount - 1 ? shopCount - 1
							: (itemIndex < 0 ? 0 : itemIndex);
					shopItem = (Item) inventoryData.getItems(equipTypeIndex)
							.elementAt(itemIndex);
				} else {
					itemSelected = false;
					itemIndex = 0;
					shopItem = null;
				}
				paintItemList(graphics, inventoryData);
			}
		} else if (dialogMode) {
			// 对话框模式
			int panelX = (screenSize.width - 100) >> 1;
			int panelY = (screenSize.height - 80) >> 1;
			renderer.paintDialogFrame(graphics, panelX, panelY, panelWidth,
					panelHeight, Share.systemPanelBg, 0);

			int selectionHeight = (panelHeight - (Share.panelMinVPad << 1)) / 3;
			int selectionY = panelY + Share.panelMinVPad - (selectionHeight >> 1);
			graphics.setFont(Share.defaultFont);

			for (int i = 0; i < 2; i++) {
				selectionY += selectionHeight;

				if (i == choiceSelected) {
					drawSelection(graphics, panelX + (panelWidth >> 1), selectionY,
								panelWidth - 20, selectionHeight + 1, Graphics.HCENTER
									| Graphics.TOP);
				}
				graphics.setColor(16777215);
				graphics.setClip(0, 0, 240, 320);
				DialogPanel.drawString(graphics, 0, choiceLabels[i], panelX
					+ (panelWidth >> 1), selectionY + 1,
					Graphics.HCENTER | Graphics.TOP);
			}
		} else if (menuMode) {
			// 菜单界面
			SpriteSet bgSet; // 背景精灵集
			MenuScreen alias = this; // 菜单实例引用

			if (alias.screenState == 9) {
				// 主菜单界面：绘制主菜单列表
				// 计算菜单区域
				int menuHeight = alias.mainMenuItems.length
						* alias.mainMenuItems[0].getFrame().getFrame()
								.spriteHeight;
				// The menu height assumes every item sprite is as tall as the first one.
				int menuTop = alias.screenSize.height - menuHeight - 8;

				// 菜单滑入到目标位置
				if (alias.barY <= menuTop) {
					alias.barY = menuTop;
					alias.menuAnimating = true;
				} else {
					// 逐渐移动菜单
					alias.barY -= Math.abs(alias.barY - menuTop) < 3 ? 1
							: (2 * Math.abs(alias.barY - menuTop) / 3);
				}

				// 循环菜单索引
				alias.menuIndex = alias.menuIndex > alias.menuCount ? 0
						: (alias.menuIndex < 0 ? alias.menuCount : alias.menuIndex);

				// 绘制每个主菜单项
				for (int i = 0; i < alias.mainMenuItems.length; i++) {
					// 选中项向右偏移
					if (i == alias.menuIndex && alias.menuAnimating) {
						// barX is rewritten for every item: 6 px marks the selected item and 1 px
						// is the resting column.
						alias.barX = 6;
					} else {
						alias.barX = 1;
					}

					bgSet = alias.mainMenuItems[i].getFrame()
							.getFrame();
					bgSet.draw(graphics, alias.sprites, alias.barX,
							alias.barY + i * bgSet.spriteHeight,
							alias.barX + bgSet.originX, alias.screenSize.height
									- menuHeight - 8, bgSet.spriteWidth,
							8 + bgSet.spriteHeight * alias.mainMenuItems.length,
							null, null);
				}
				Inventory.debugLog(24, "一级菜单" + alias.menuIndex + "  " + alias.barX);
				alias.paintCornerButton(graphics, alias.arrowX, alias.arrowY, 2);
			} else if (alias.screenState == 0) {
				// 属性界面（索引0）
				// 绘制背景
				bgSet = alias.background.getFrame().getFrame();
				int left = (alias.screenSize.width - bgSet.spriteWidth) / 2;
				int top = (alias.screenSize.height - bgSet.spriteHeight) / 2;
				int bgWidth = bgSet.spriteWidth;
				int bgHeight = bgSet.spriteHeight;

				bgSet.draw(graphics, alias.sprites, left, top, left
						+ bgSet.originX, top + bgSet.originY, bgWidth,
						bgHeight, null, null);

				// 绘制属性界面和属性标签
				SpriteSet bgSet2 = alias.attrTabs[0].getFrame().getFrame();
				bgSet2.draw(graphics, alias.sprites, left, top,
						left + bgSet2.originX, top + bgSet2.originY, bgWidth,
						bgHeight, null, null);
				bgSet2 = alias.attrTabs[1].getFrame().getFrame();

				bgSet2.draw(graphics, alias.sprites, left, top,
						left + bgSet2.originX, top + bgSet2.originY, bgWidth,
						bgHeight, null, null);

				// 绘制分割线
				bgSet = alias.dividerLine.getFrame().getFrame();
				bgSet.draw(graphics, alias.sprites, left, top + 12, left
						+ bgSet.originX, top + bgSet.originY, bgWidth,
						bgHeight, null, null);

				// 绘制属性数值
				alias.paintCurrentAndMax(graphics, left, top, bgWidth, bgHeight,
						95, 28, alias.player.getMaxHp(), alias.player
								.getCurrentHp());
				// The second row always passes 0 as its current value.
				alias.paintCurrentAndMax(graphics, left, top, bgWidth, bgHeight,
						95, 57, alias.player.getMaxJili()
								+ alias.player.getEquipMaxJiliSum(), 0);
				alias.paintCurrentAndMax(graphics, left, top, bgWidth, bgHeight,
						95, 87, alias.player.getExpRequired(), alias.player
								.getExp());
				// 绘制属性数值面板
				alias.paintStatPanel(graphics, left, top, bgWidth, bgHeight,
						null);

				// 绘制等级和金币
				DialogPanel.drawNumber(graphics, alias.sprites, alias.player.getLevel(), left
						+ 68, top + 82, 6, 0, alias.borderNumbers, 24);
				DialogPanel.drawNumber(graphics, alias.sprites, alias.player
						.getGold(), left + 70, top + 180, 6, 0,
						alias.numberImages, 20);
				alias.paintFrame(graphics);
			} else if (alias.screenState == 7) {
				// 系统菜单
				alias.paintSystem(graphics);
			} else if (alias.screenState == 1) {
				// 经脉界面
				alias.paintPrayers(graphics);
			} else if (alias.screenState == 2) {
				// 物品列表界面
				alias.paintItemList(graphics, alias.inventory);
			} else if (alias.screenState == 3) {
				// 装备界面
				alias.paintEquipment(graphics);
			} else if (alias.screenState == 4) {
				// 技能界面
				alias.paintSkills(graphics);
			} else if (alias.screenState == 5) {
				// 合成界面
				alias.paintSynthesis(graphics);
			} else if (alias.screenState == 6) {
				// 任务界面
				alias.paintTasks(graphics);
			} else if (alias.screenState == 8) {
				// 返回主菜单选择界面（当用户决定返回主菜单时显示）
				if (alias.settingsIndex == 4) {
					// State 8 draws only when it was reached from the exit item.
					graphics.setClip(0, 0, alias.screenSize.width, alias.screenSize.height);
					graphics.setColor(0);
					graphics.fillRect(0, 0, alias.screenSize.width, alias.screenSize.height);
					graphics.setColor(16777215);
					graphics.drawString("是否返回主菜单", alias.screenSize.width >> 1,
							alias.screenSize.height >> 1, Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("是", 0, alias.screenSize.height, Graphics.LEFT | Graphics.BOTTOM);
					graphics.drawString("否", alias.screenSize.width, alias.screenSize.height,
							Graphics.RIGHT | Graphics.BOTTOM);
				}
			}
		}

		if (toastTimer.getRemaining() > 0L) {
			renderer.drawText(graphics, toastText);
		}

		// The dig prompt draws whenever blockActive is set, while other choices need choiceActive
		// and no dig prompt.
		if (choiceActive && !blockActive) {
			Inventory.debugLog(23, "+++++++++");
			drawChoiceBox(graphics, choiceText, choiceItems,
					choiceCursor, screenSize.centerX, screenSize.centerY, 3);
		} else if (blockActive) {
			// 挖掘确认框
			drawChoiceBox(graphics, choiceText, choiceItems,
					choiceCursor, screenSize.centerX, screenSize.centerY, 3);
		}
	}

	/**
	 * blockActive makes paint draw the box even after choiceActive is cleared. handleChoiceKey
	 * acts only while it is set.
	 */
	public final void showDigPrompt(int blockIndex) {
		blockActive = true;
		this.blockIndex = blockIndex;
		showChoice("\u662f\u5426\u6316\u6398\uff1f", new SpriteSet[]{
				yesNoButtons[0].getFrame().getFrame(),
				yesNoButtons[1].getFrame().getFrame()});
	}

	/**
	 * The text stays until replaced, and paint shows it while toastTimer has time left.
	 */
	private void showToast(String text) {
		toastText = text;
		toastTimer.start();
		toastTimer.pause();
	}

	private void showChoice(String text,
			SpriteSet[] items) {
		choiceText = text;
		choiceActive = true;
		choiceCursor = 0;
		choiceCount = items.length;
		choiceItems = items;
		choiceMode = true;
	}

	private void hideChoice() {
		choiceActive = false;
		choiceText = null;
		choiceCursor = 0;
		choiceItems = null;
		choiceMode = false;
	}

	// 设置当前屏幕状态（0=属性, 1=经脉, 2=物品, 3=装备, 4=技能, 5=合成, 6=任务, 7=系统, 8=返回主菜单, 9=主菜单）
	public final void setScreen(int screenState) {
		// States 110 (buy) and 120 (sell) and states 70 and 90 only resize the panel, and 90 also
		// reads the volume. screenState is stored before the switch, so it changes even if a tip
		// callback throws; the exception is printed and swallowed.
		try {
			this.screenState = screenState;

			switch (this.screenState) {
			case 1:
				Inventory.debugLog(49, "==========经脉==============");
				gameController.onValueChanged(Share.tips[0], null);
				break;

			case 4:
				Inventory.debugLog(49, "==========招式==============");
				gameController.onValueChanged(Share.tips[1], null);
				break;

			case 5:
				Inventory.debugLog(49, "==========合成==============");
				gameController.onValueChanged(Share.tips[2], null);
				break;

			case 9:
				// 设置主菜单界面
				shopMode = false;
				dialogMode = false;
				panelWidth = 45;
				panelHeight = 240;
				break;

			case 110:
				panelWidth = 176;
				panelHeight = 204;
				break;

			case 120:
				panelWidth = 176;
				panelHeight = 204;
				break;

			case 70:
				panelWidth = 176;
				panelHeight = 204;
				break;

			case 90:
				panelWidth = 70;
				panelHeight = 95;
				if ((!AudioManager.isMuted())
						&& AudioManager.getVolume() != 0) {
					// Volume maps to the five-step bar by dividing by 25: 100 gives 4, 75 gives 3
					// and anything under 25 gives 0. The left and right keys write it back as
					// volumeLevel * 25.
					volumeLevel = AudioManager.getVolume() / 25;
				} else {
					volumeLevel = 0;
				}
				break;

			default:
				break;
			}
			// The main menu starts menuY at the screen bottom for update() to slide; other screens
			// centre it.
			if (this.screenState == 9) {
				menuX = 0;
				menuY = screenSize.height;
				menuStep = 20;
			} else {
				menuX = screenSize.width >> 1;
				menuY = screenSize.height >> 1;
				menuStep = 3;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 从资源文件加载经脉点描述
	private void loadPrayers() {
		try {
			prayerLines = new String[ResourceTable
					.readCount("/str/prayer.str")];
			for (int i = 0; i < prayerLines.length; i++) {
				prayerLines[i] = ResourceTable
						.loadEntry("/str/prayer.str", i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 通常对话框按键处理
	public final void handleDialogKey(int keyCode) {
		switch (keyCode) {
		case 131072: // 左软键
		// Confirm passes the chosen action string to the controller and closes the dialog; other
		// keys leave it open.
		case 1: // 确认键
			switch (choiceSelected) {
			case 0: // 左选项
				gameController.onValueChanged(confirmLeftText, null);
				dialogMode = false;
				break;
			case 1: // 右选项
				gameController.onValueChanged(confirmRightText, null);
				dialogMode = false;
				break;
			default:
				break;
			}
			break;

		case 2: // 上键
			// Adding length - 1 before the modulo moves up without a negative result, because
			// Java's % keeps the left operand's sign. With two labels, 0 goes to (0 + 1) % 2 = 1.
			choiceSelected = (choiceSelected + choiceLabels.length - 1)
					% choiceLabels.length;
			break;

		case 4: // 下键
			choiceSelected = (choiceSelected + 1) % choiceLabels.length;
			break;

		default:
			break;
		}
	}

	// 商店模式按键处理
	public final void handleShopKey(int keyCode) {
		if (shopOpen) {
			Inventory.debugLog(76, "\\\\\\\\\\\\\\\\\\\\\\\\");
			switch (keyCode) {
			case 131072: // 左软键
			case 1: // 确认键
				switch (choiceSelected) {
				case 0: // 购买
					shopOpen = false;
					// Buying opens on shopType, the first stocked category found by openShop.
					// Selling keeps the current category.
					equipTypeIndex = shopType;
					setScreen(110);
					return;
				case 1: // 卖出
					shopOpen = false;
					setScreen(120);
					break;
				default:
					break;
				}
				return;

			case 2: // 上键
				choiceSelected = (choiceSelected + choiceLabels.length - 1)
						% choiceLabels.length;
				return;

			case 4: // 下键
				choiceSelected = (choiceSelected + 1)
						% choiceLabels.length;
				return;

			case 262144: // 右软键
				shopMode = false;
				return;
			}
		} else {
			switch (keyCode) {
			case 131072: // 左软键
			case 1: // 确认键
				if (itemSelected) {
					if (choiceMode) {
						if (choiceCursor == 0) {
							// 确认购买/卖出
							if (screenState == 110) {
								// 购买物品
								if (player.getGold() >= shopItem.getValue()) {
									// Both the check and the deduction use getValue, the full
									// price shown in state 110. The inventory receives a new Item
									// built from the name, not shopItem itself.
									player.setGold(player.getGold()
											- shopItem.getValue());
									Inventory.debugLog(73,
											"购买物品：="
													+ shopItem.name
													+ "-->>"
													+ shopItem.getLevel());
									inventory.addItem(new Item(shopItem.name));
									showToast("已放入背包");
								} else {
									showToast("金钱不足");
								}
							} else if (screenState == 120) {
								// 卖出物品
								if (shopItem != null) {
									// Selling pays getHalfValue, the price shown in state 120, and
									// removes one unit.
									player.addGold(shopItem.getHalfValue());
									inventory.removeItem(shopItem, 1);
									showToast("已卖出");
								} else {
									itemSelected = false;
									itemIndex = 0;
								}
							}
						}
						hideChoice();
					} else {
						// 显示确认对话框
						String promptText = null;

						if (screenState == 110) {
							promptText = "是否购买？";
						} else if (screenState == 120) {
							promptText = "是否卖出？";
						}
						showChoice(promptText, new SpriteSet[] {
								yesNoButtons[0].getFrame().getFrame(),
								yesNoButtons[1].getFrame().getFrame()});
					}
				} else if (shopCount > 0) {
					itemSelected = true;
					itemIndex = 0;
				} else {
					showToast("没有物品");
				}
				return;

			case 2: // 上键
				if (choiceMode) {
					choiceCursor--; // 选项光标上移
				} else if (itemSelected) {
					--itemIndex; // 物品索引上移
				} else {
					// Key handlers only step indices. paint and paintItemList clamp equipTypeIndex
					// to 0..3 and itemIndex to the list, so out-of-range values are corrected on
					// the next frame.
					equipTypeIndex = equipTypeIndex < 0 ? 0
							: equipTypeIndex - 1; // 物品类型索引上移
				}
				return;

			case 4: // 下键
				if (choiceMode) {
					choiceCursor++; // 选项光标下移
				} else if (itemSelected) {
					++itemIndex; // 物品索引下移
				} else {
					equipTypeIndex = equipTypeIndex > 3 ? 3
							: equipTypeIndex + 1; // 物品类型索引下移
				}
				return;

			case 262144: // 右软键
				if (itemSelected) {
					if (choiceMode) {
						hideChoice();
					} else {
						itemIndex = 0;
						itemSelected = false;
					}
				} else {
					// 回到购买/卖出选择面板
					equipTypeIndex = shopType;
					// Leaving the category list returns to the buy/sell panel and restores its
					// 100x70 size and the default category.
					itemIndex = 0;
					shopOpen = true;
					panelWidth = 100;
					panelHeight = 70;
				}
				return;
			}
		}
	}

	// 返回主菜单确认按键处理
	private void handleSystemKey(int keyCode) {
		switch (keyCode) {
		case 131072: // 左软键
		case 1: // 确认键
			AudioManager.stop(); // 停止音乐
			screenSize.setScene(new GameScreen(2)); // 返回主界面
			break;

		case 262144: // 右软键
			screenState = 7; // 系统菜单
			settingsSubIndex = 0;
			settingsIndex = 0;
			// Exit reaches state 8 with settingsOpen already true, so cancelling lands on the
			// closed system list.
			if (settingsOpen) {
				settingsOpen = false;
			} else {
				setScreen(9); // 主菜单
			}
			return;
		}
	}

	// 按键按下事件处理
	public final void keyPressed(int keyCode) {
		Inventory.debugLog(51, keyEnabled + "==keyPressed==" + holdTimer.getRemaining() + "    ===keyCode=" + keyCode);

		// Input is ignored unless menuMode is set and keyEnabled has been restored by
		// checkLongPress.
		if (!keyEnabled || !menuMode) {
			return;
		}

		// 松键后的短时间内忽略按键
		if (holdTimer.getRemaining() != 0L
				&& holdTimer.getRemaining() < holdTimer.getDuration() - 100L) {
			return;
		}

		// 根据当前屏幕状态分发按键事件
		MenuScreen alias = this;

		switch (screenState) {
		case 0:
			// 属性界面（索引0）
			switch (keyCode) {
			case 262144: // 右软键
				alias.setScreen(9);
				return;
			}
			return;

		case 1:
			// 经脉界面（索引1）
			alias.scrollPixel = 0;
			// Any key on this screen restarts the description scroll from the top.
			alias.scrollTimer.start();

			switch (keyCode) {
			case 131072: // 左软键
			case 1: // 确认键
				if (alias.pointSelected) {
					if (alias.choiceMode) {
						if (alias.choiceCursor == 0) {
							// 开通穴位
							int meridian = alias.meridianIndex;
							// Each point's cost is 30, 40, 50, 60, 70 or 200 cultivation, and
							// every point of the four meridians is listed. A result of -1
							// therefore means the player has less cultivation than that point
							// needs. For example, meridian 2 point 5 needs 200.
							int point = alias.pointIndex;

							// 计算穴位开通所需的修为值，修为不足时为-1
							int cost = meridian == 0 && point == 0
									|| meridian == 0 && point == 1
									|| meridian == 1 && point == 0
									|| meridian == 2 && point == 0
									|| meridian == 2 && point == 3
									|| meridian == 3 && point == 0
									|| meridian == 3 && point == 1
									? (alias.player.getCultivationValue() >= 30 ? 30 : -1)
									: meridian == 1 && point == 1
									? (alias.player.getCultivationValue() >= 40 ? 40 : -1)
									: meridian == 0 && point == 3
									|| meridian == 0 && point == 4
									|| meridian == 2 && point == 1
									|| meridian == 2 && point == 4
									? (alias.player.getCultivationValue() >= 50 ? 50 : -1)
									: meridian == 1 && point == 2
									? (alias.player.getCultivationValue() >= 60 ? 60 : -1)
									: meridian == 0 && point == 2
									|| meridian == 0 && point == 5
									|| meridian == 1 && point == 3
									|| meridian == 2 && point == 2
									|| meridian == 3 && point == 2
									|| meridian == 3 && point == 3
									? (alias.player.getCultivationValue() >= 70 ? 70 : -1)
									: meridian == 2 && point == 5
									? (alias.player.getCultivationValue() >= 200 ? 200 : -1)
									: -1;

							// Stats are recalculated before HP is refilled so the refill uses the
							// new maximum. The cost computed above is deducted last.
							if (cost > 0
									&& !alias.player.isMeridianOpen(
											alias.meridianIndex, alias.pointIndex)) {
								// 首次开通穴位的事件处理
								if (alias.gameController.variables
										.evaluate("event11100") == 0L) {
									Inventory.debugLog(59,
											"------------>>>>>>xdIndex="
													+ alias.meridianIndex);
									// The first opening while event11100 is unset shows tips[0].
									// The flag is set only when that point is on meridian 0, so on
									// other meridians the tip repeats.
									if (alias.meridianIndex == 0) {
										Inventory.debugLog(59,
												"------------标记事件>>>>>>event11100=1");
										alias.gameController.variables
												.evaluate("event11100=1");
									}
									alias.gameController.onValueChanged(
											Share.tips[0], null);
								}

								// 开通穴位
								alias.player.setMeridianOpen(
										alias.meridianIndex, alias.pointIndex,
										true);
								// 重新计算属性
								alias.player.recalcStats();
								// 恢复HP到最大值
								alias.player.setCurrentHp(alias.player
										.getMaxHp());
								// 消耗修为
								alias.player.setCultivation(alias.player
										.getCultivationValue()
										- cost);
								alias.showToast("开通成功！消耗修为" + cost + "点");
							} else {
								alias.showToast("修为值不够");
							}
						}
						alias.hideChoice();
						return;
					}

					Inventory.debugLog(23, "------");
					if (!alias.player.isMeridianOpen(alias.meridianIndex,
							alias.pointIndex)) {
						// 特殊穴位需要先打通其他三个穴位
						if (alias.meridianIndex == 0
								&& alias.pointIndex == 5) {
							// Point 5 of meridians 0 and 2 is offered only after the three player
							// flags checked here are all set. Otherwise a toast lists the
							// prerequisites.
							if (alias.player.renMai2
									&& alias.player.renMai1
									&& alias.player.renMai4) {
								alias.showChoice(
										"\u662f\u5426\u6253\u901a\u7a74\u9053\uff1f",
										new SpriteSet[] {
												alias.yesNoButtons[0]
														.getFrame().getFrame(),
												alias.yesNoButtons[1]
														.getFrame().getFrame()});
								return;
							}
							alias.showToast("\u8bf7\u5148\u6253\u901a\u66f2\u9aa8\u3001\u4f1a\u9634\u3001\u5de8\u53a5\uff01");
							return;
						}
						if (alias.meridianIndex == 2
								&& alias.pointIndex == 5) {
							if (alias.player.duMai1
									&& alias.player.duMai2
									&& alias.player.duMai4) {
								alias.showChoice(
										"\u662f\u5426\u6253\u901a\u7a74\u9053\uff1f",
										new SpriteSet[] {
												alias.yesNoButtons[0]
														.getFrame().getFrame(),
												alias.yesNoButtons[1]
														.getFrame().getFrame()});
								return;
							}
							alias.showToast("\u8bf7\u5148\u6253\u901a\u8170\u6108\u3001\u547d\u95e8\u3001\u7075\u53f0\uff01");
							return;
						}
						alias.showChoice("\u662f\u5426\u6253\u901a\u7a74\u9053\uff1f",
								new SpriteSet[] {
										alias.yesNoButtons[0].getFrame().getFrame(),
										alias.yesNoButtons[1].getFrame()
												.getFrame()});
						return;
					}
					alias.showToast("穴道已开通");
					return;
				}

				// Entering point selection is gated by event11000. On meridian 0 the first entry
				// sets it and shows tips[0]. On other meridians, while it is still 0, only the tip
				// is shown and selection is refused.
				if (alias.meridianIndex == 0 && alias.gameController.variables.evaluate("event11000") == 0L) {
					Inventory.debugLog(49,
							"------------>标记事件>>>>>>event11000=1");
					alias.gameController.variables.evaluate("event11000=1");
					alias.gameController.onValueChanged(Share.tips[0], null);
				} else if (alias.gameController.variables.evaluate("event11000") == 0L) {
					alias.gameController.onValueChanged(Share.tips[0],
							null);
					return;
				}

				// 进入穴位选择模式
				alias.pointSelected = true;
				return;

			case 2: // 上键
				if (alias.choiceMode) {
					alias.choiceCursor--;
				} else if (alias.pointSelected) {
					alias.pointIndex--;
				} else {
					// Up, right, down and left jump straight to meridians 0, 1, 2 and 3.
					alias.meridianIndex = 0;
				}
				return;

			case 4: // 下键
				if (alias.choiceMode) {
					alias.choiceCursor++;
				} else if (alias.pointSelected) {
					alias.pointIndex++;
				} else {
					alias.meridianIndex = 2;
				}
				return;

			case 8: // 左键
				if (!alias.choiceMode) {
					if (alias.pointSelected) {
						alias.pointIndex--;
					} else {
						alias.meridianIndex = 3;
					}
				}
				return;

			case 16: // 右键
				if (!alias.choiceMode) {
					if (alias.pointSelected) {
						alias.pointIndex++;
					} else {
						alias.meridianIndex = 1;
					}
				}
				return;

			case 262144: // 右软键
				if (alias.choiceMode) {
					alias.hideChoice();
				} else if (alias.pointSelected) {
					// While event11000 is set and event11100 is not, point selection cannot be
					// left; the tip is shown instead.
					if (alias.gameController.variables.evaluate("event11100") == 0L
							&& alias.gameController.variables.evaluate("event11000") == 1L) {
						alias.gameController.onValueChanged(Share.tips[0], null);
					} else {
						alias.pointSelected = false;
					}
				} else {
					alias.meridianIndex = 0;
					alias.pointIndex = 0;
					alias.setScreen(9);
					Inventory.debugLog(49,
							"----------返回主菜单--------------");
					alias.gameController.onValueChanged(Share.tips[0], null);
				}
				return;
			}
			return;

		case 2:
			// 物品列表界面（索引2）
			switch (keyCode) {
			case 131072: // 左软键
			case 1: // 确认键
				if (alias.itemSelected) {
					if (alias.choiceMode) {
						if (alias.choiceCursor == 0) {
							// 确认使用/装备
							if (alias.equipTypeIndex == 3) {
								// Category 3 items are used: a fresh copy is used and then added
								// to the player's bag. paintStatPanel adds the bag's sums to each
								// stat.
								Item item = new Item(((Item) alias.inventory.getItems(
										alias.equipTypeIndex).elementAt(
										alias.itemIndex)).name);

								item.use(alias.gameController);
								alias.player.getBag().addItem(item);
							} else if (alias.equipTypeIndex == 1) {
								// 装备物品
								Item item = (Item) alias.inventory.getItems(
										alias.equipTypeIndex).elementAt(
										alias.itemIndex);
								int equipSlot = item.getEquipSlot();

								// Equip slot codes 1-4 (weapon, body, shoes, helmet) select
								// equipment rows 3, 1, 2 and 0. The current piece goes back to the
								// inventory before a copy of the new one is equipped, and then the
								// bag entry is removed.
								switch (equipSlot) {
								case 1: // 武器
									alias.equipSlotIndex = 3;
									alias.inventory.addItem(alias.player
											.getWeapon());
									alias.player.equipWeapon(new Item(item.name),
											alias.gameController);
									break;

								case 2: // 身体
									alias.equipSlotIndex = 1;
									alias.inventory.addItem(alias.player
											.getArmor());
									alias.player.equipArmor(new Item(item.name),
											alias.gameController);
									break;

								case 3: // 鞋子
									alias.equipSlotIndex = 2;
									alias.inventory.addItem(alias.player
											.getShoes());
									alias.player.equipShoes(new Item(item.name),
											alias.gameController);
									break;

								case 4: // 头盔
									alias.equipSlotIndex = 0;
									alias.inventory.addItem(alias.player
											.getHelmet());
									alias.player.equipHelmet(new Item(item.name),
											alias.gameController);
									break;

								default:
									break;
								}
								// 从背包中删除装备
								alias.inventory.removeItem(item, 1);
								// equipChanged makes the right soft key on the equipment screen
								// return to this list instead of the main menu.
								alias.equipChanged = true;
								// 进入装备界面
								alias.setScreen(3);
							}
						}
						alias.hideChoice();
					} else {
						// 显示确认对话框
						String promptText;

						// Categories 0 and 2 cannot be used from the bag.
						if (alias.equipTypeIndex == 2
								|| alias.equipTypeIndex == 0) {
							alias.showToast("无法使用");
							return;
						} else if (alias.equipTypeIndex == 3) {
							promptText = "是否使用物品？";
						} else if (alias.equipTypeIndex == 1) {
							promptText = "是否装备？";
						} else {
								promptText = "是否使用？";
						}
						alias.showChoice(promptText, new SpriteSet[] {
							alias.yesNoButtons[0].getFrame().getFrame(),
							alias.yesNoButtons[1].getFrame().getFrame()});
					}
				} else if (alias.inventory.getItems(alias.equipTypeIndex).size() != 0) {
					alias.itemSelected = true;
				} else {
					alias.showToast("没有条目");
				}
				return;

			case 2: // 上键
				if (alias.choiceMode) {
					alias.choiceCursor--; // 选项光标上移
				} else if (alias.itemSelected) {
					--alias.itemIndex; // 物品索引上移
				} else {
					alias.equipTypeIndex = alias.equipTypeIndex < 0 ? 0
							: (alias.equipTypeIndex - 1); // 物品类型索引上移
				}
				return;

			case 4: // 下键
				if (alias.choiceMode) {
					alias.choiceCursor++; // 选项光标下移
				} else if (alias.itemSelected) {
					++alias.itemIndex; // 物品索引下移
				} else if (alias.equipTypeIndex > 3) {
					alias.equipTypeIndex = 3; // 最大类型索引
				} else {
					alias.equipTypeIndex++; // 物品类型索引下移
				}
				return;

			case 262144: // 右软键
				if (alias.choiceMode) {
					alias.hideChoice();
				} else {
					if (alias.itemSelected) {
						alias.itemIndex = 0;
						alias.itemSelected = false;
					} else {
						alias.equipChanged = false;
						alias.equipTypeIndex = 0;
						alias.itemIndex = 0;
						alias.setScreen(9);
					}
				}
				return;
			}
			return;

		case 3:
			// 装备界面（索引3）
			switch (keyCode) {
			case 131072: // 左软键
			case 1: // 确认键
				if (!alias.equipSelecting) {
					// 进入可用装备选择
					alias.equipCursor = 0;
					// chooseEquipment fills equipNames and equipCount for the slot. It returns
					// null with a toast when nothing fits, and selection mode is then not entered.
					alias.selectedItem = alias.chooseEquipment();
					if (alias.selectedItem == null) {
						return;
					}
					alias.equipSelecting = true;
				} else if (!alias.choiceMode) {
					// 显示装备确认对话框（是/否）
					alias.showChoice("是否装备", new SpriteSet[] {
							alias.yesNoButtons[0].getFrame().getFrame(),
							alias.yesNoButtons[1].getFrame().getFrame()});
				} else {
					// The item is fetched again at confirm so that the one under the cursor now is
					// the one equipped.
					if (alias.choiceCursor == 0) {
						// 用户确认装备
						alias.selectedItem = alias.chooseEquipment();

						// 根据装备类型进行装备或替换
						switch (alias.selectedItem.getEquipSlot()) {
						case 1: // 武器
							alias.inventory
									.addItem(alias.player.getWeapon());
							alias.player.equipWeapon(new Item(alias.selectedItem.name),
									alias.gameController);
							break;

						case 2: // 身体
							alias.inventory
									.addItem(alias.player.getArmor());
							alias.player.equipArmor(new Item(alias.selectedItem.name),
									alias.gameController);
							break;

						case 3: // 鞋子
							alias.inventory
									.addItem(alias.player.getShoes());
							alias.player.equipShoes(new Item(alias.selectedItem.name),
									alias.gameController);
							break;

						case 4: // 头盔
							alias.inventory
									.addItem(alias.player.getHelmet());
							alias.player.equipHelmet(
									new Item(alias.selectedItem.name), alias.gameController);
							break;

						default:
							break;
						}
						alias.player.recalcStats();
						// 从背包中删除装备
						alias.inventory.removeItem(alias.selectedItem, 1);
						alias.selectedItem = null;
					}
					alias.equipSelecting = false;
					alias.hideChoice();
				}
				break;

			case 2: // 上键
				if (alias.equipSelecting) {
					if (alias.choiceMode) {
						alias.choiceCursor--;
					} else {
						alias.equipCursor--;
					}
				} else {
					alias.equipSlotIndex--;
				}
				break;

			case 4: // 下键
				if (alias.equipSelecting) {
					if (alias.choiceMode) {
						alias.choiceCursor++;
					} else {
						alias.equipCursor++;
					}
				} else {
					alias.equipSlotIndex++;
				}
				break;

			case 262144: // 右软键
				if (alias.choiceMode) {
					alias.hideChoice();
				} else if (alias.equipSelecting) {
					alias.equipSelecting = false;
					alias.selectedItem = null;
				} else if (alias.equipChanged) {
					alias.equipChanged = false;
					alias.setScreen(2);
				} else {
					alias.equipSlotIndex = 0;
					alias.setScreen(9);
				}
				break;

			default:
				break;
			}
			// 选择装备时预览当前选中的装备
			if (alias.equipSelecting && !alias.choiceMode) {
				// While browsing, each key re-runs chooseEquipment so the stat panel previews the
				// item under the cursor.
				alias.selectedItem = alias.chooseEquipment();
			}
			return;

		case 4:
			// 技能界面（索引4）
			switch (keyCode) {
			case 131072: // 左软键
			case 1: // 确认键
				Inventory.debugLog(48,
						"------------->KEY_SOFTKEY_LEFT "
								+ alias.hotkeyAssigning);

				if (alias.hotkeyAssigning) {
					// 确认快捷键设置
					alias.hotkeySlot = alias.hotkeySlot < 0 ? 0
							: (alias.hotkeySlot > 5 ? 5 : alias.hotkeySlot);
					// The first confirm sets event21000, and the first hotkey confirmed after it
					// sets event21100; each step shows tips[1].
					if (alias.gameController.variables.evaluate("event21000") == 1L
							&& alias.gameController.variables.evaluate("event21100") == 0L) {
						Inventory.debugLog(49,
								"------------>标记事件>>>>>>event21100=1");
						alias.gameController.variables.evaluate("event21100=1");
						alias.gameController.onValueChanged(Share.tips[1],
								null);
					}

					// 设置技能快捷键
					if (alias.player.skills[alias.selectedSkill].bindable) {
						alias.player.setSkillHotkey(alias.hotkeySlot,
								(byte) alias.selectedSkill);
						alias.showToast("快捷键设置为 " + (alias.hotkeySlot + 1)
								+ " 键");
					} else {
						alias.showToast("无法定义");
					}
					alias.hotkeyAssigning = false;
				} else {
					// 技能事件标记
					if (alias.gameController.variables.evaluate("event21000") == 0L
							&& alias.gameController.variables.evaluate("event21100") == 0L) {
						Inventory.debugLog(49,
								"------------标记事件>>>>>>event21000=1");
						alias.gameController.variables.evaluate("event21000=1");
						alias.gameController.onValueChanged(Share.tips[1],
								null);
					}

					// 进入快捷键设置模式
					if (alias.player.skills[alias.selectedSkill].bindable) {
						alias.scrollPixel = 0;
						alias.scrollTimer.start();
						alias.scrollTimer.resume();
						alias.hotkeyAssigning = true;
					} else {
						alias.showToast("无法定义");
					}
				}
				return;

			case 2: // 上键
				if (alias.hotkeyAssigning) {
					// Up and down jump between rows by three slots and stop at the edge. Left and
					// right step by one and rely on the 0..5 clamp in paintSkills and at confirm.
					alias.hotkeySlot = alias.hotkeySlot >= 3 ? alias.hotkeySlot - 3
							: alias.hotkeySlot;
				} else {
					alias.spellIndex--;
					alias.scrollPixel = 0;
					alias.scrollTimer.start();
				}
				return;

			case 4: // 下键
				if (alias.hotkeyAssigning) {
					alias.hotkeySlot = alias.hotkeySlot < 3 ? alias.hotkeySlot + 3
							: alias.hotkeySlot;
				} else {
					alias.spellIndex++;
					alias.scrollPixel = 0;
					alias.scrollTimer.start();
				}
				return;

			case 8: // 左键
				if (alias.hotkeyAssigning) {
					// 快捷键槽位左移
					--alias.hotkeySlot;
				}
				return;

			case 16: // 右键
				if (alias.hotkeyAssigning) {
					++alias.hotkeySlot; // 快捷键槽位右移
				}
				return;

			case 262144: // 右软键
				Inventory.debugLog(60, "右软件");
				// The screen can be left only once event21000 is nonzero and, while it is 1,
				// event21100 is nonzero too. Otherwise tips[1] is shown and the player stays.
				if (alias.gameController.variables.evaluate("event21000") != 0L
						&& (alias.gameController.variables.evaluate("event21100") != 0L || alias.gameController.variables
								.evaluate("event21000") != 1L)) {
					if (alias.hotkeyAssigning) {
						// 取消快捷键设置
						alias.hotkeyAssigning = false;
						return;
					}
					alias.scrollTimer.start();
					alias.scrollTimer.resume();
					alias.spellIndex = 0;
					alias.hotkeySlot = 0;
					alias.scrollPixel = 0;
					alias.setScreen(9);
					// 返回主菜单
					Inventory.debugLog(60,
							"-------招式返回主菜单--------------");
					alias.gameController.onValueChanged(Share.tips[1],
							null);
				} else {
					Inventory.debugLog(60, "条件符合");
					alias.gameController.onValueChanged(Share.tips[1],
							null);
				}
				return;
			}
			return;

		case 5:
			// 合成界面（索引5）
			alias.scrollTimer.start();
			alias.scrollTimer.resume();
			alias.scrollPixel = 0;

			switch (keyCode) {
			case 131072: // 左软键
			case 1: // 确认键
				if (alias.synthOpen) {
					if (!alias.choiceMode) {
						// 显示合成确认对话框
						alias.showChoice("是否合成？",
								new SpriteSet[] {
										alias.yesNoButtons[0]
												.getFrame().getFrame(),
										alias.yesNoButtons[1]
												.getFrame().getFrame()});
						break;
					}
					// canCompose checks every material before consumeMaterials removes any, so a
					// shortfall leaves the inventory unchanged.
					if (alias.choiceCursor == 0) {
						// 确认合成
						if (alias.canCompose(alias.synthTypeIndex,
								alias.synthItemIndex)) {
							Item item;

							if (alias.synthTypeIndex == 0) {
								item = new Item(
										Share.strengthenMakes[alias.synthItemIndex].name);
							} else {
								item = new Item(
										Share.otherMakes[alias.synthItemIndex].name);
							}

							// 消耗材料
							alias.consumeMaterials(
									alias.synthTypeIndex,
									alias.synthItemIndex);
							// The amount is recomputed just before it becomes the new item's
							// level, which the bag list shows as its count.
							alias.updateSynthAmount();
							item.setLevel(alias.synthAmount);
							// 添加到背包
							alias.inventory.addItem(item);
							alias.showToast("合成成功！请到背包中查看!");
						} else {
							alias.showToast("材料不足");
						}
					}
					alias.hideChoice();
					break;
				}
				// 进入合成物品选择界面
				alias.synthOpen = (alias.synthTypeIndex == 0 ? Share.strengthenMakes : Share.otherMakes).length > 0;
				break;

			case 2: // 上键
				if (alias.choiceMode) {
					alias.choiceCursor--; // 选项光标上移
				} else if (alias.synthOpen) {
					--alias.synthItemIndex; // 合成物品索引上移
				} else {
					alias.synthTypeIndex = alias.synthTypeIndex < 0 ? 0
							: (alias.synthTypeIndex - 1); // 合成类型索引上移
				}
				break;

			case 4: // 下键
				if (alias.choiceMode) {
					alias.choiceCursor++; // 选项光标下移
				} else if (alias.synthOpen) {
					++alias.synthItemIndex; // 合成物品索引下移
				} else if (alias.synthTypeIndex > 1) {
					alias.synthTypeIndex = 1;
				} else {
					alias.synthTypeIndex++; // 合成类型索引下移
				}
				break;

			case 262144: // 右软键
				if (alias.synthOpen) {
					if (alias.choiceMode) {
						alias.hideChoice();
					} else {
						alias.synthTypeIndex = 0;
						alias.synthItemIndex = 0;
						alias.synthOpen = false;
					}
				} else {
					alias.setScreen(9);
				}
				break;

			default:
				break;
			}
			alias.updateSynthAmount();
			return;

		case 6:
			// 任务界面（索引6）
			alias.scrollTimer.start();
			alias.scrollTimer.resume();
			alias.scrollPixel = 0;

			switch (keyCode) {
			case 2: // 上键
				alias.taskIndex--;
				return;

			case 4: // 下键
				alias.taskIndex++;
				return;

			case 262144: // 右软键
				alias.taskCount = 0;
				alias.taskIndex = 0;
				alias.setScreen(9);
				return;
			}
			return;

		case 7:
			// 系统界面（索引7）
			switch (keyCode) {
			case 131072: // 左软键
			case 1: // 确认键
				if (!alias.settingsOpen) {
					if (alias.settingsIndex == 4) {
						alias.screenState = 8;
					} else {
						if (alias.settingsIndex == 2) {
						// 音量设置
							if ((!AudioManager.isMuted())
									&& AudioManager.getVolume() != 0) {
								alias.volumeLevel = AudioManager.getVolume() / 25;
							} else {
								alias.volumeLevel = 0;
							}
							Inventory.debugLog(60,
									"volume=" + alias.volumeLevel);
						}
					}
					alias.settingsOpen = true;
					return;
				}
				switch (alias.settingsIndex) {
				// Save uses the slot picked in the sub-list, which paintSystem clamps to 0..2.
				case 0:
					// 保存到当前选中的槽位
					alias.gameController.setSaveSlot(alias.settingsSubIndex);
					break;
				case 1:
					// An empty slot does nothing. A filled one stops music and replaces the scene
					// with a game built from that slot.
					if (Share.slots[alias.settingsSubIndex] != null) {
						AudioManager.stop();
						alias.screenSize.setScene(new RolePlayingCanvas(
								Share.slots[alias.settingsSubIndex], false));
					}
					return;
				case 2:
					alias.settingsOpen = false;
					return;
				case 3:
					alias.settingsOpen = false;
					return;
				case 4:
					alias.screenState = 8;
					return;
				default:
					return;
				}
				return;

			case 2: // 上键
				if (alias.settingsOpen) {
					if (alias.settingsIndex == 3) {
						// Help scrolling wraps: up from 0 goes to the last line, and down from the
						// last line goes to 0.
						alias.scrollOffset = alias.scrollOffset == 0 ? alias.helpLines.length - 1
								: alias.scrollOffset - 1;
					} else {
						alias.settingsSubIndex--;
					}
				} else {
					// System items wrap between 0 (save) and 4 (exit).
					alias.settingsIndex = alias.settingsIndex <= 0 ? 4
							: (alias.settingsIndex - 1);
				}
				return;

			case 4: // 下键
				if (alias.settingsOpen) {
					if (alias.settingsIndex == 3) {
						alias.scrollOffset = alias.scrollOffset == alias.helpLines.length - 1 ? 0
								: (alias.scrollOffset + 1);
					} else {
						alias.settingsSubIndex++;
					}
				} else {
					alias.settingsIndex = alias.settingsIndex >= 4 ? 0
							: (alias.settingsIndex + 1);
				}
				return;

			case 8: // 左键
				if (alias.settingsIndex == 2) {
					// Dropping to 0 mutes instead of setting volume 0, and rising back to 1
					// unmutes. In between, volume is level * 25; 3 gives 75.
					alias.volumeLevel--;
					// 减少音量
					if (alias.volumeLevel <= 0) {
						alias.volumeLevel = 0;
						AudioManager.setMuted(true);
						return;
					}
					AudioManager.setVolume(alias.volumeLevel * 25);
				}
				return;

			case 16: // 右键
				// 增加音量
				if (alias.settingsIndex == 2) {
					alias.volumeLevel++;
					if (alias.volumeLevel > 4) {
						alias.volumeLevel = 4;
						return;
					}
					if (alias.volumeLevel == 1) {
						AudioManager.setMuted(false);
					}
					AudioManager.setVolume(alias.volumeLevel * 25);
				}
				return;

			case 262144: // 右软键
				alias.settingsSubIndex = 0;
				alias.settingsIndex = 0;
				if (alias.settingsOpen) {
					alias.settingsOpen = false;
				} else {
					alias.setScreen(9);
					return;
				}
			}
			break;

		case 8:
			alias.handleSystemKey(keyCode);
			break;

		case 9:
			// 主菜单界面（索引9）
			switch (keyCode) {
			case 131072: // 左软键
			case 1: // 确认键
				// 菜单选择
				switch (alias.menuIndex) {
				case 0:
					alias.setScreen(0);
					return;

				case 1:
					alias.setScreen(1);
					return;

				case 2:
					alias.setScreen(2);
					return;

				case 3:
					alias.setScreen(3);
					return;

				case 4:
					// The skills screen stays shut until event11100 is set. skillNames is reloaded
					// every time the screen opens.
					if (alias.gameController.variables.evaluate("event11100") == 0L) {
						alias.gameController.onValueChanged(Share.tips[1],
								null);
					} else {
						alias.skillNames = alias.player
								.listAvailableSkills();
						alias.setScreen(4);
					}
					return;

				case 5:
					alias.updateSynthAmount();
					alias.setScreen(5);
					return;

				case 6:
					alias.setScreen(6);
					break;

				case 7:
					alias.setScreen(7);
					return;

				default:
					return;
				}
				return;

			case 2: // 上键
				alias.menuIndex = alias.menuIndex < 0 ? alias.menuCount
						: (alias.menuIndex - 1);
				return;

			case 4: // 下键
				alias.menuIndex = alias.menuIndex > alias.menuCount ? 0
						: (alias.menuIndex + 1);
				return;

			case 262144: // 右软键：关闭菜单
				alias.menuMode = false;
				alias.menuIndex = 0;
				alias.barX = 5;
				alias.barY = alias.screenSize.height;
				alias.menuAnimating = false;
				break;
			}
			break;
		}
	}

	// 松键计时结束后重新启用按键
	public final void checkLongPress() {
		// Keys come back on only when the timer is running and still reports its whole duration.
		// It is paused here so the next release can start it again.
		if (holdTimer.isRunning()
				&& holdTimer.getRemaining() == holdTimer.getDuration()) {
			holdTimer.pause();
			keyEnabled = true;
		}
	}

	// 处理挖掘确认框按键
	public final void handleChoiceKey(int keyCode) {
		if (!blockActive) {
			return;
		}
		Inventory.debugLog(50, "inblock=" + blockActive);

		switch (keyCode) {
		case 1: // 确认键
		case 131072: // 左软键
			if (choiceCursor == 0) {
				// 挖掘
				gameController.removeBlock(blockIndex);
				gameController.giveLuckyItems();
			}
			// The player's block is cleared whether or not digging was chosen, and blockActive is
			// dropped after hideChoice.
			gameController.getPlayer().clearBlock();
			hideChoice();
			blockActive = false;
			return;

		case 2: // 上键：上一个选项
			// The cursor is clamped here to 0 (dig) or 1 (no).
			choiceCursor = choiceCursor <= 0 ? 0 : (choiceCursor - 1);
			return;

		case 4: // 下键：下一个选项
			choiceCursor = choiceCursor > 0 ? 1 : (choiceCursor + 1);
			return;

		case 262144: // 右软键：取消
			gameController.getPlayer().clearBlock();
			hideChoice();
			blockActive = false;
			return;
		}
	}

	// 更新合成产出数量
	private void updateSynthAmount() {
		// The base output is 5, plus 40% and 80% of it from two flags per type: (5<<2)/10 = 2 and
		// (5<<3)/10 = 4. The result is 5, 7, 9 or 11. Type 0 reads chongMai1 and chongMai3, type 1
		// chongMai2 and chongMai4.
		synthAmount = 5;

		synthTypeIndex = synthTypeIndex < 0 ? 0
				: (synthTypeIndex > 1 ? 1 : synthTypeIndex);
		int defaultRate = synthAmount;

		if (synthTypeIndex == 0) {
			if (player.chongMai1) {
				synthAmount += (defaultRate << 2) / 10;
			}

			if (player.chongMai3) {
				synthAmount += (defaultRate << 3) / 10;
			}
		} else {
			if (player.chongMai2) {
				synthAmount += (defaultRate << 2) / 10;
			}

			if (player.chongMai4) {
				synthAmount += (defaultRate << 3) / 10;
			}
		}
	}

	// 检查是否可以进行合成
	private boolean canCompose(int type, int index) {
		Vector materials;

		if (type == 0) {
			materials = Share.strengthenMakes[index].items;
		} else {
			materials = Share.otherMakes[index].items;
		}

		for (int i = 0; i < materials.size(); i++) {
			Item material = (Item) materials.elementAt(i);

			Inventory.debugLog(24, inventory.getCount(material) + "---"
					+ material.getLevel());
			int required = material.getLevel();

			if (inventory.getCount(material) < required) {
				return false;
			}
		}
		return true;
	}

	// 消耗合成材料
	private void consumeMaterials(int type, int index) {
		Vector materials;

		if (type == 0) {
			materials = Share.strengthenMakes[index].items;
		} else {
			materials = Share.otherMakes[index].items;
		}

		for (int i = 0; i < materials.size(); i++) {
			Item material = (Item) materials.elementAt(i);

			Inventory.debugLog(24, "删除材料  "
					+ inventory.getCount(material) + "---"
					+ material.getLevel());
			int required = material.getLevel();

			inventory.removeItem(material, required);
		}
	}

	// 选择装备
	private Item chooseEquipment() {
		// Rows map to inventory groups: 0 helmet to type four, 1 body to type two, 2 shoes to type
		// three and 3 weapon to type one. These match getEquipSlot codes 4, 2, 3 and 1.
		Vector availableEquipment = null;

		// 根据装备槽位获取可用装备
		if (equipSlotIndex == 0) {
			// 头盔
			availableEquipment = inventory.getTypeFourItems();
		} else if (equipSlotIndex == 1) {
			// 身体
			availableEquipment = inventory.getTypeTwoItems();
		} else if (equipSlotIndex == 2) {
			// 鞋子
			availableEquipment = inventory.getTypeThreeItems();
		} else if (equipSlotIndex == 3) {
			// 武器
			availableEquipment = inventory.getTypeOneItems();
		}

		if (availableEquipment.size() <= 0) {
			showToast("没有可用装备");
			return null;
		}
		Inventory.debugLog(73, equipCursor + "<====");
		equipCount = availableEquipment.size();
		equipNames = new String[availableEquipment.size()];

		for (int i = 0; i < equipCount; i++) {
			equipNames[i] = ((Item) availableEquipment.elementAt(i)).name;
		}

		if (equipCursor <= 0) {
			equipCursor = 0;
		} else if (equipCursor >= equipCount - 1) {
			equipCursor = equipCount - 1;
		}

		Inventory.debugLog(73, equipCursor + "====>"
				+ ((Item) availableEquipment.elementAt(equipCursor)));
		Item selectedEquip;

		if ((selectedEquip = (Item) availableEquipment.elementAt(equipCursor)) != null) {
			// Running the item's equip script and recalculating stats produces the preview, and
			// this happens on every call.
			gameController.onValueChanged(selectedEquip.getEquipScript(), selectedEquip);
			player.recalcStats();
			return selectedEquip;
		}
		return null;
	}

	// 按键释放事件处理
	public final void keyReleased() {
		// A release starts the hold window only if it is not already running. It also turns keys
		// off until checkLongPress sees the timer at its full duration.
		if (!holdTimer.isRunning()) {
			holdTimer.start();
			holdTimer.resume();
			keyEnabled = false;
		}
		Inventory.debugLog(51, holdTimer.isRunning() + "----keyReleased=="
				+ holdTimer.getRemaining());
	}

	public final void update() {
		// 更新所有箭头按钮的动画
		arrowButtons[0].advance();
		arrowButtons[1].advance();
		arrowButtons[2].advance();
		arrowButtons[3].advance();
		arrowButtons[4].advance();
		arrowButtons[5].advance();
		arrowButtons[6].advance();
		arrowButtons[7].advance();

		// 主菜单界面的特殊处理
		if (screenState == 9 && menuY > screenSize.height - panelHeight) {
			// menuY drops by a quarter of itself per frame and snaps to height - panelHeight once
			// it passes. With height 320 and panelHeight 240 it lands in one step.
			menuY -= menuY / 4;

			if (menuY <= screenSize.height - panelHeight) {
				menuY = screenSize.height - panelHeight;
			}
		}
	}

	public final void paintButton(Graphics graphics, int arrowX,
			int arrowY, int selectedIndex) {
		arrowButtons[selectedIndex].paint(graphics, sprites,
				arrowX, arrowY, 0, 0, screenSize.width, screenSize.height, null);
	}

	private void paintFrame(Graphics graphics) {
		paintCornerButton(graphics, arrowX, arrowY, 2);
		paintCornerButton(graphics, 0, arrowY, 1);
	}

	public final void paintCornerButton(Graphics graphics,
			int x, int y, int buttonIndex) {
		SpriteSet buttonSet = menuButtons[buttonIndex].getFrame()
				.getFrame();

		buttonSet.draw(graphics, sprites, x, y, x + buttonSet.originX, y
				+ buttonSet.originY, buttonSet.spriteWidth, buttonSet.spriteHeight,
				null, null);
	}

	/**
	 * Anchor bits follow MIDP Graphics: RIGHT (8) shifts left by the full width and HCENTER (1) by
	 * half, and BOTTOM (32) and VCENTER (2) do the same vertically. HCENTER with width 80 starts
	 * 40 px left of x.
	 */
	private static void drawSelection(Graphics graphics,
			int x, int y, int width, int height, int anchor) {
		// 根据锚点调整坐标
		int leftX = x - ((anchor & 8) != 0 ? width : ((anchor & 1) != 0 ? width >> 1
				: 0));
		int topY = y - ((anchor & 32) != 0 ? height : ((anchor & 2) != 0 ? height >> 1
				: 0));

		// 设置裁剪区域
		graphics.setClip(leftX, topY, width, height);

		// 绘制内部填充（深绿色）
		graphics.setColor(74, 137, 4);
		graphics.fillRect(leftX, topY, width, height);

		// 绘制内边框（亮绿色）
		graphics.setColor(138, 255, 0);
		graphics.drawRect(leftX + 1, topY + 1, width - 3, height - 3);

		// 绘制外边框（深绿色）
		graphics.setColor(106, 190, 8);
		graphics.drawRect(leftX, topY, width, height);
	}

	private static void drawScrollBar(Graphics graphics, int x,
			int y, int width, int height, int value, int max,
			int threshold, int color) {
		// The bar is drawn only when max reaches threshold. Every caller passes a threshold of 2
		// or more, so the division below never sees 0.
		if (max >= threshold) {
			// 设置裁剪区域
			graphics.setClip(x - 2, y, 5, height);

			// 绘制滚动条轨道（垂直线）
			graphics.setColor(5186051);
			// The track is 1 px wide. The 10 px thumb travels height - 10, so value 2 of max 4 on
			// a 60 px track sits 25 px down.
			graphics.fillRect(x, y, 1, height);

			// 绘制滚动条滑块
			graphics.fillRect(x - 2, y + value * (height - 10) / max, 5, 10);
		}
	}

	private void drawChoiceBox(Graphics graphics, String title,
			SpriteSet[] options, int selectedIndex, int centerX, int centerY, int anchor) {
		Inventory.debugLog(23, "----drawChoiceBox--2222222");
		// This clamp is what keeps choiceCursor within 0..choiceCount-1. The key handlers only
		// step it up or down.
		if (choiceMode) {
			// 限制选择索引范围
			choiceCursor = choiceCursor >= choiceCount - 1 ? choiceCount - 1
					: (choiceCursor <= 0 ? 0 : choiceCursor);

			// 计算选择框尺寸
			int boxWidth = options[0].spriteWidth + Share.panelMaxHPad
					<< 1;
			int i = 0;

			// boxWidth is (width + panelMaxHPad) * 2 because + binds tighter than <<; a 30 px
			// option with 8 px padding gives 76. Only neighbouring pairs are compared, so the
			// width comes from the last option that is wider than the one before it.
			while (i < options.length - 1) {
				if (options[i].spriteWidth < options[i + 1].spriteWidth) {
					boxWidth = options[i + 1].spriteWidth
							+ Share.panelMaxHPad << 1;
				}
				i++;
			}

			int boxHeight = (options.length + 1)
					* (options[0].spriteHeight + 2)
					+ (Share.panelMaxVPad << 1);
			int titleWidth = title.length() * charWidth
					+ Share.panelMaxHPad;
			int titleHeight = lineHeight + Share.panelMinVPad;
			int totalWidth = boxWidth > titleWidth ? boxWidth : titleWidth;

			// 计算居中位置
			int leftX = centerX + 5 - (totalWidth + 10 >> 1);
			int topY = centerY - (boxHeight >> 1);

			// 绘制对话框背景和边框
			renderer.paintDialogFrame(graphics, leftX - 2, topY,
					boxWidth > titleWidth ? boxWidth : titleWidth,
					boxHeight + titleHeight, Share.systemPanelBg, 0);

			graphics.setClip(leftX, topY,
					boxWidth > titleWidth ? boxWidth : titleWidth,
					boxHeight + titleHeight);
			Display.drawString(graphics, 0, title,
					leftX + 2 + Share.panelMinVPad, topY
							+ Share.panelMinVPad, Graphics.LEFT
							| Graphics.TOP);

			int itemCenterX = leftX + (totalWidth >> 1) - 5;
			int currentY = topY + Share.panelMinVPad + titleHeight;
			int spacing = (boxHeight - (Share.panelMinVPad << 1))
					/ (options.length + 1);

			for (i = 0; i < options.length; i++) {
				currentY += spacing;

				if (i == selectedIndex) {
					drawSelection(graphics, itemCenterX
							- (options[i].spriteWidth / 2) - 10, currentY
							- (options[i].spriteHeight / 2) - 2,
							options[i].spriteWidth + 20,
							options[i].spriteHeight + 5,
							Graphics.LEFT | Graphics.TOP);
				}
				// A sprite with origin 0,0 is centred on itemCenterX. Any other sprite is placed
				// at the centre point and left to its own origin.
				if ((options[i].originX == 0)
						&& options[i].originY == 0) {
					options[i].draw(graphics, sprites, itemCenterX
							- (options[i].spriteWidth / 2), currentY
							- (options[i].spriteHeight / 2), itemCenterX
							- (options[i].spriteWidth / 2)
							+ options[i].originX, currentY
							- (options[i].spriteHeight / 2)
							+ options[i].originY, options[i].spriteWidth,
							options[i].spriteHeight, null, null);
				} else {
					options[i].draw(graphics, sprites,
							itemCenterX, currentY, itemCenterX
									+ options[i].originX, currentY
									+ options[i].originY, options[i].spriteWidth,
							options[i].spriteHeight, null, null);
				}
			}
		}
	}

	public final void openShop(Inventory2 inventoryData,
			boolean isBuying) {
		shopInventory = inventoryData;
		choiceLabels = new String[] { "\u8d2d\u4e70", "\u5356\u51fa"};
		choiceMode = false;
		menuMode = false;
		dialogMode = false;
		shopMode = true;
		shopOpen = true;
		choiceSelected = 0;
		panelWidth = 100;
		panelHeight = 70;
		// The loop picks the first stocked category as shopType; if all four are empty it ends at
		// 3.
		int typeIndex = 0;

		// 找到第一个有商品的分类
		do {
			int size = inventoryData.getItems(typeIndex).size();

			shopType = typeIndex++;
			if (size > 0) {
				break;
			}
		} while (typeIndex < 4);
		Inventory.debugLog(55,
				"-------->>>>typeShop=" + shopType);
	}

	/**
	 * This replaces both labels and both actions. The actions are the strings handed to
	 * onValueChanged on confirm.
	 */
	public final void openDialog(String leftLabel, String leftAction,
			String rightLabel, String rightAction) {
		confirmLeftText = leftAction;
		confirmRightText = rightAction;
		choiceLabels = new String[] { leftLabel, rightLabel};
		choiceMode = false;
		menuMode = false;
		shopMode = false;
		dialogMode = true;
		promptOpen = false;
		choiceSelected = 0;
		panelWidth = 100;
		panelHeight = 70;
	}
}
