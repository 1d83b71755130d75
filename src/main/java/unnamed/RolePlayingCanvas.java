/*
 * Runs the overworld part of a role-playing game on a MIDP canvas. It loads UI, map, actor and
 * portrait images one step at a time, moves the player and NPCs over a layered tile map, follows
 * them with a camera, and paints each frame through an off-screen buffer. Labels on map elements
 * and script strings drive most behaviour: filter turns labelled sprites into NPCs, enemies,
 * blocks, runes or squirrels, and onValueChanged runs statements at once or defers them to a queue
 * that processTasks drains on each onReset tick. Key handlers mostly record bits in keyState, and
 * the tick turns those bits into movement. Map changes and fights go through a fade that ends in
 * onFinished, which either starts a FightCanvas or clears map data and re-enters this scene.
 * saveGame and loadGame write and read one record layout, field by field, in the same order.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import cyrotor.game.system.AudioManager;
import cyrotor.game.system.DialogPanel;
import cyrotor.game.system.GameScreen;
import cyrotor.game.system.Share;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Acts as a scene and also as the listener for animations, sprite filtering, script values, region
 * drawing and enemy actions, so map elements, fades and enemies all call back into this one
 * object. Per-map state lives in the Vectors and in the arrays indexed by NPC id below, and
 * clearMapData drops it between maps.
 */
public final class RolePlayingCanvas extends Scene implements AnimationListener, Filter, ValueListener, RegionDrawer, ActionListener {
    /**
     * Index of the map layer the player moves and collides on: 1 on the ground, 2 while flying.
     * Takeoff, landing and loadGame always change it together with player.setLevel, so the two
     * never disagree after those paths.
     */
    private int flyState = 1;
    /**
     * Off-screen frame, bufferWidth by screenHeight, which receives the map layers, birds, emotes,
     * map name and landing cloud before being copied straight or wavy to the screen. The final
     * loading step of accepts creates it, and clearImages drops it before a fight.
     */
    private Image bufferImage;
    private Graphics bufferGraphics;
    /**
     * Indexed by entry number in /bin/ui.bin and sized from that archive's entry count. accepts
     * fills only the entries the UI animation references, so other slots stay null.
     */
    private Image[] uiImages;
    /**
     * Indexed by entry number in the current map's bin file. onUpdate reallocates it per map, and
     * accepts loads only entries the tile map or map animation uses.
     */
    private Image[] mapImages;
    /**
     * Indexed by entry number in /bin/renwu.bin. Entries 0 to 7 survive clearMapData and are
     * reloaded only on the first load or after a fight. drawRegion replaces entry 1 with entry
     * avatarId + 1 when drawing.
     */
    private Image[] actorImages;
    /**
     * Indexed by entry number in /bin/portrait.bin and loaded only for zones used by the hero
     * portrait or by a loaded NPC's portrait animation.
     */
    private Image[] portraitImages;
    private Stage uiAnimation;
    private Stage emoteAnimation;
    private Stage monsterAnimation;
    private Stage heroAnimation;
    private Stage heroPortraitAnimation;
    private Stage mapAnimation;
    /**
     * Per-NPC-id resource slots, each Share.npcCount long. A non-null npcAnimations[id] marks that
     * id as loaded: loadNpcResource skips work for it, accepts loads the actor images it needs,
     * and saveGame records one flag per id so loadGame can reload the same set.
     */
    private Stage[] npcAnimations;
    private Stage[] npcPortraits;
    private int[][][] npcTalkRegions;
    private String[][] npcTexts;
    public Target collisionIgnoredNpc;
    /**
     * Ten enemy slots whose index is the first argument of element.addToEnemy. saveGame and
     * loadGame write and read all ten with a presence flag, and the last loading step adds those
     * not yet caught to layer 1.
     */
    private Enemy[] enemies;
    public boolean canInteract = true;
    /**
     * NPC object per id. These persist across maps, because clearMapData empties npcList but not
     * this array, and element.addToNpc repositions an existing entry instead of building a new
     * one, except for ids 78 and 79.
     */
    private Target[] npcs;
    private Player3 player;
    private TileMap mapModel;
    /**
     * SolidBox masks on layer 2. world.removeAllMask only deactivates them and world.addMask
     * reactivates a box with identical bounds, so the same rectangle never appears twice in the
     * list.
     */
    private Vector maskRegions;
    /**
     * Pending script statements as two-element arrays {statement, host}. processTasks pops them
     * from the front once script lists are closed and nothing else is running.
     */
    private Vector scriptQueue;
    private Vector npcList;
    private Vector runeList;
    private Vector blockList;
    private Vector squirrelList;
    private Vector birdList;
    /**
     * ResourceTables loaded by script.load and keyed by file name. script.include and the
     * fight-script path in onFinished look here first and read the file directly when the name is
     * absent.
     */
    private Hashtable scriptTables;
    private String mapName;
    private String mapFile;
    private String antFile;
    private String binFile;
    /**
     * Entry point for the next map, set by world.change. accepts applies it on a fresh map load
     * and skips setDirection when startDirection is -1.
     */
    private int startX;
    private int startY;
    private int startDirection;
    /**
     * Set by world.change. Only when it is true does clearMapData also drop enemies, the NPC list
     * and blocks, and it clears the flag as it does so.
     */
    private boolean reloadMap;
    /**
     * World point the guide arrow in paint points toward. -1 on both axes means no guide, and
     * onUpdate resets it on each map load outside a fight.
     */
    private int guideX;
    private int guideY;
    /**
     * Short notice drawn by paint while infoTimer has time left. paint sets it back to null once
     * the time is up.
     */
    private String infoText;
    private PausableTimer birdTimer;
    private PausableTimer animTimer;
    private PausableTimer waitTimer;
    private PausableTimer infoTimer;
    private PausableTimer keyTimer;
    private Display gameContext;
    public ExpressionEvaluator variables;
    public boolean falling;
    /**
     * timeEnabled and hideTime come from scripts and are saved. grayMode makes accepts decode map
     * and most actor images through StringUtil.decodeImage instead of Image.createImage.
     */
    private boolean timeEnabled;
    private boolean birdEnabled;
    private boolean grayMode;
    private boolean hideTime;
    /**
     * True after the first complete load. From then on UI images, the hero animations, the player
     * object and the low actor images are not rebuilt when a map changes.
     */
    private boolean mapLoaded;
    /**
     * Set by game.fightWith and cleared by the final loading step when the scene is re-entered
     * after the fight. While true, key handlers ignore input and accepts only reloads images.
     */
    private boolean fighting;
    private boolean ignoreCollision;
    /**
     * scriptListOpen makes onValueChanged queue statements instead of running them.
     * scriptListHidden, while the list is open, discards them instead, which happens when the
     * opening statement's own conditions failed.
     */
    private boolean scriptListOpen;
    private boolean scriptListHidden;
    private boolean dreamMode;
    private String[] fightParams;
    /**
     * Held-input bits: fire 1, up 2, down 4, left 8, right 16, the star key 32768 (read as a fly
     * request) and the soft keys 131072 and 262144, as mapped by game.waitForKey. Diagonals
     * combine bits, for example up and left is 10.
     */
    private int keyState;
    private int lastKeyState;
    /**
     * Screen width plus 20, which gives the wavy distortion 10 spare pixels on each side. paint
     * draws the world shifted by 10 while distortion is active.
     */
    private int bufferWidth;
    private long waveTime;
    /**
     * Distortion amplitude from 0 to 10. actionState 1 counts it down to 0 and then ends,
     * actionState 2 counts it up and holds at 10, and actionState 0 means no distortion.
     */
    private int fadeStep;
    private int actionState;
    /**
     * Actor driven by a scripted moveTo or runTo. moveTargetX is walked first, then moveTargetY,
     * and -1 marks an axis as finished. runFlag picks run speed, and npcMoveRange caps an NPC's
     * step per tick.
     */
    private CollisionSprite moveTarget;
    private boolean runFlag;
    private int moveTargetX;
    private int moveTargetY;
    private int npcMoveRange;
    /**
     * World point the view centres on (see getCameraX). cameraTarget is followed each tick, while
     * panTargetX/Y (-1 when unused) is a scripted pan destination reached at up to panSpeed pixels
     * per tick on the major axis.
     */
    private CollisionSprite cameraTarget;
    private int cameraX;
    private int cameraY;
    /**
     * Largest distance the following camera may trail its target: one eighth of the screen, for
     * example 30 pixels on a 240-pixel-wide screen.
     */
    private int panClampX;
    private int panClampY;
    private int panTargetX;
    private int panTargetY;
    private int panSpeed;
    /**
     * Height of the top and bottom border bars. fadeValue eases toward fadeMax (screenHeight / 6)
     * or toward 0 depending on marginVisible.
     */
    private int fadeMax;
    private int fadeValue;
    private boolean marginVisible;
    /**
     * Running count of changeToBlock elements during one map load. accepts resets it to 0 in step
     * 0, so the n-th block element maps to position n in blockList.
     */
    private int changeIndex;
    private DialogPanel gameDisplay;
    private MenuScreen dialogMenu;
    private TextPanel dialogBox;
    private PlayerData playerData;
    private int screenWidth;
    private int screenHeight;
    private int halfWidth;
    private int halfHeight;
    private int avatarId;
    /**
     * Player steps left before the encounter() condition holds. moveActor counts it down only
     * while it is positive, map loads set it to 80..120 and fights set it to 10..20, and onAction
     * sets it to -1.
     */
    private int encounterSteps;
    /**
     * Save slot being restored. It is non-null only between construction and the last loading
     * step, and while set, filter ignores element commands that rebuild saved objects.
     */
    private TimeStamp loadEntry;
    /**
     * Position captured after a scripted player.move or takeTheStairs. The next moveActor call
     * pins the axis the player is not facing back to it, then resets both to -1.
     */
    private int resumeX;
    private int resumeY;
    /**
     * Save handshake: setSaveSlot sets 1, the next onReset sets 2, and the one after calls
     * saveGame, which returns it to 0. The extra tick lets paint show the saving notice before the
     * blocking write.
     */
    private int saveState;
    private int saveSlot;
    /**
     * Screen position of the flight cloud during takeoff or landing, moved toward the player by
     * paint.
     */
    private int landingX;
    private int landingY;
    /**
     * Emote animations started by showFace, with world positions in spriteX/spriteY. They are
     * painted while spriteTimer has time left.
     */
    private Animation[] effectSprites;
    private PausableTimer spriteTimer;
    private int[] spriteX;
    private int[] spriteY;
    private boolean spritesActive;
    public boolean chasing;
    private String[] creditLines;
    private boolean blackPlayer;
    private boolean splashPending;
    private int splashColor = 0;
    private boolean splashFlash;
    private PausableTimer splashTimer;
    /**
     * Value of the fifth argument of the last npc.moveTo that had five arguments; the other
     * npc.moveTo forms reset it to false. moveActor passes it for both ignore flags when moving an
     * NPC.
     */
    private boolean ignoreWorld;
    private String waitKeyText;
    /**
     * Keys that dismiss a game.waitForKey prompt, using the same bits as keyState. While non-zero,
     * onReset skips all game logic and paint shows waitKeyText.
     */
    private int waitKeyMask;
    /**
     * Set by onResume. Until the star key (32768) is pressed, onKeyPressed ignores every other key
     * and paint shows a prompt to press it.
     */
    private boolean waitingResume;

    /**
     * Builds the timers, containers and per-NPC arrays, and sizes the image arrays from archive
     * entry counts. Map images are sized later in onUpdate, because the bin file is only known
     * then. dream chooses the dream starting map files. Any failure is reported through the
     * Display instance instead of being thrown.
     */
    public RolePlayingCanvas(TimeStamp entry, boolean dream) {
        try {
            this.loadEntry = entry;
            dreamMode = dream;
            gameContext = Display.getInstance();
            gameDisplay = Share.getShareSprites();
            // screenWidth and screenHeight are still 0 at this point, because they are read from
            // gameContext below, so the resize after them gives the box its real size.
            dialogBox = new TextPanel(Share.dialogBg, screenWidth - 8, screenHeight >> 2, Share.defaultFont, Share.dialogLineGap);
            playerData = new PlayerData();
            variables = new ExpressionEvaluator();
            infoTimer = new PausableTimer(1000L);
            keyTimer = new PausableTimer(Share.doubleClickKey);
            animTimer = new PausableTimer(Share.distortDelay);
            birdTimer = new PausableTimer(1000L);
            waitTimer = new PausableTimer(1000L);
            splashTimer = new PausableTimer(1000L);
            maskRegions = new Vector();
            scriptQueue = new Vector();
            npcList = new Vector();
            runeList = new Vector();
            blockList = new Vector();
            squirrelList = new Vector();
            birdList = new Vector();
            scriptTables = new Hashtable();
            uiImages = new Image[DataArchive.readEntryCount("/bin/ui.bin")];
            actorImages = new Image[DataArchive.readEntryCount("/bin/renwu.bin")];
            portraitImages = new Image[DataArchive.readEntryCount("/bin/portrait.bin")];
            npcAnimations = new Stage[Share.npcCount];
            npcPortraits = new Stage[Share.npcCount];
            npcTalkRegions = new int[Share.npcCount][][];
            npcTexts = new String[Share.npcCount][];
            npcs = new Target[Share.npcCount];
            enemies = new Enemy[10];
            screenWidth = gameContext.width;
            screenHeight = gameContext.height;
            halfWidth = gameContext.centerX;
            halfHeight = gameContext.centerY;
            // Extra 20 pixels of width for the wavy drawing; see bufferWidth.
            bufferWidth = screenWidth + 20;
            panClampX = screenWidth >> 3;
            panClampY = screenHeight >> 3;
            // Border bar height: a sixth of the screen, for example 53 pixels on a 320-pixel-high
            // screen.
            fadeMax = screenHeight / 6;
            dialogBox.resize(screenWidth - 8, screenHeight >> 2);
            // Dream mode starts on a different map file with the same animation and bin files, and
            // returns early so the normal assignment below does not overwrite it.
            if (dream) {
                mapFile = "guijie0";
                antFile = "guijie";
                binFile = "guijie";
                return;
            }
            mapFile = "guijie1";
            antFile = "guijie";
            binFile = "guijie";
        } catch (Throwable error) {
            gameContext.reportError(error, "RolePlayingCanvas()");
        }
    }

    /**
     * Runs before loading. It picks a random loading tip, wrapped to the screen width minus 30 for
     * drawProgress. Outside a fight it takes the map file names from loadEntry when restoring and
     * allocates mapImages from the chosen bin file's entry count. getPriority and accepts
     * dereference mapImages, so this step must come first.
     */
    public final void onUpdate() {
        creditLines = StringUtil.wrapText(Share.loadingTips[StringUtil.randomInt(0, Share.loadingTips.length - 1)], screenWidth - 30, Share.defaultFont);
        if (!fighting) {
            guideX = -1;
            guideY = -1;
            if (loadEntry != null) {
                mapFile = loadEntry.mapFile;
                antFile = loadEntry.antFile;
                binFile = loadEntry.binFile;
            }
            try {
                Inventory.debugLog(6, new StringBuffer("=bin:").append(binFile).toString());
                mapImages = new Image[DataArchive.readEntryCount(new StringBuffer("/bin/").append(binFile).append(".bin").toString())];
            } catch (Throwable error) {
                gameContext.reportError(error, "RolePlayingCanvas.init()");
            }
        }
    }

    /**
     * Releases everything tied to the current map before the next one loads: actor images above
     * index 7, portraits, NPC resources, map images, tile rows, masks, birds, runes, squirrels and
     * queued scripts. Enemies, the NPC list and blocks are dropped only when reloadMap is set.
     */
    private void clearMapData() {
        if (reloadMap) {
            Inventory.debugLog(100, "清除地图相关数据！(包括明怪)");
            reloadMap = false;
            for (int i = 0; i < enemies.length; i++) {
                enemies[i] = null;
            }
            npcList.removeAllElements();
            blockList.removeAllElements();
            player.clearBlock();
        }
        // Entries 0 to 7 are kept, because accepts loads them only on the first load or after a
        // fight.
        for (int i = 8; i < actorImages.length; i++) {
            actorImages[i] = null;
        }
        for (int i = 0; i < portraitImages.length; i++) {
            portraitImages[i] = null;
        }
        for (int i = 0; i < npcTalkRegions.length; i++) {
            if (npcTalkRegions[i] != null) {
                npcTalkRegions[i] = null;
            }
        }
        for (int i = 0; i < npcTexts.length; i++) {
            if (npcTexts[i] != null) {
                for (int j = 0; j < npcTexts[i].length; j++) {
                    npcTexts[i][j] = null;
                }
                npcTexts[i] = null;
            }
        }
        for (int i = 0; i < npcAnimations.length; i++) {
            npcAnimations[i] = null;
        }
        for (int i = 0; i < npcPortraits.length; i++) {
            npcPortraits[i] = null;
        }
        for (int i = 0; i < mapImages.length; i++) {
            mapImages[i] = null;
        }
        mapImages = null;
        mapAnimation = null;
        // Empties each layer's tile rows before dropping mapModel, so the large arrays are
        // released even if a layer object stays referenced elsewhere.
        for (int i = 0; i < mapModel.layers.length; i++) {
            short[][] tiles = mapModel.layers[i].getTiles();
            for (int j = 0; tiles != null && j < tiles.length; j++) {
                tiles[j] = null;
            }
        }
        mapModel = null;
        infoText = null;
        moveTarget = null;
        dialogBox.setText(null);
        maskRegions.removeAllElements();
        birdList.removeAllElements();
        runeList.removeAllElements();
        squirrelList.removeAllElements();
        scriptQueue.removeAllElements();
        scriptTables.clear();
        System.gc();
    }

    /**
     * Drops every image, including UI images and the frame buffer, before a fight scene replaces
     * this one. accepts reloads all of them when fighting is still true on return.
     */
    private void clearImages() {
        for (int i = 0; i < actorImages.length; i++) {
            actorImages[i] = null;
        }
        for (int i = 0; i < portraitImages.length; i++) {
            portraitImages[i] = null;
        }
        for (int i = 0; i < mapImages.length; i++) {
            mapImages[i] = null;
        }
        for (int i = 0; i < this.uiImages.length; i++) {
            this.uiImages[i] = null;
        }
        bufferImage = null;
        bufferGraphics = null;
        System.gc();
    }

    /**
     * Number of loading steps accepts distinguishes: step 0 for setup, one per entry in the four
     * archives, and one final step. For example, 30 UI, 50 map, 40 actor and 10 portrait entries
     * give 132 steps, indexed 0 to 131.
     */
    public final int getPriority() {
        return uiImages.length + mapImages.length + actorImages.length + portraitImages.length + 2;
    }

    /**
     * Loads one resource per call, and the index decides what. 0 sets up the map. 1..U loads UI
     * entries, the next M indices map entries, then actor entries, then portrait entries, and the
     * last index finishes the scene. Example with U=30 and M=50: index 31 loads map entry 0, and
     * index 81 loads actor entry 0. Returns false after reporting any error.
     */
    public final boolean accepts(int index) {
        try {
            if (index == 0) {
                if (dialogMenu != null) {
                    dialogMenu.menuMode = false;
                }
                Inventory.debugLog(49, new StringBuffer("---->isFighting=").append(fighting).toString());
                if (!fighting) {
                    // One-time setup of variables, shared animations, the menu and the player
                    // object. These survive map changes because mapLoaded is never cleared.
                    if (!mapLoaded) {
                        variables.evaluate(new StringBuffer("screen.width=").append(screenWidth).toString());
                        variables.evaluate(new StringBuffer("screen.height=").append(screenHeight).toString());
                        uiAnimation = Stage.load("/ant/ui.ant");
                        heroAnimation = Stage.load("/ant/tangfeng.ant");
                        heroPortraitAnimation = Stage.load("/ant/portrait_tangfeng.ant");
                        monsterAnimation = Stage.load("/ant/guaiwu.ant");
                        emoteAnimation = Stage.load("/ant/biaoqing.ant");
                        dialogMenu = new MenuScreen(uiAnimation, this.uiImages, this, playerData);
                        spriteTimer = new PausableTimer(1000L);
                        spriteTimer.reset();
                        player = new Player3(heroAnimation, this, startX, startY);
                        player.setFrames(actorImages);
                        Inventory.debugLog(16, "222222222222222");
                        player.setOwner(this);
                        player.setListener(this);
                    }
                    // The text panel position comes from expressions in Share, which can read
                    // screen.width and screen.height set above.
                    gameDisplay.setTextPosition((int) variables.evaluate(Share.panelX), (int) variables.evaluate(Share.panelY));
                    if (!fighting) {
                        chasing = false;
                        // A fresh map entry puts the player standing at the world.change entry
                        // point. A restore instead gets position and state from loadGame.
                        if (loadEntry == null) {
                            player.changeState(0, true, true);
                            player.setX(startX);
                            player.setY(startY);
                            if (startDirection != -1) {
                                player.setDirection(startDirection);
                            }
                        }
                        // Restoring reads the save, which also loads mapAnimation. A fresh map
                        // loads the animation for antFile here.
                        if (loadEntry != null) {
                            loadGame();
                        } else {
                            Inventory.debugLog(16, new StringBuffer("=ant:").append(antFile).append("  bin=").append(binFile).toString());
                            mapAnimation = Stage.load(new StringBuffer("/ant/").append(antFile).append(".ant").toString());
                        }
                        Inventory.debugLog(49, new StringBuffer("=map:").append(mapFile).append("  ").append(mapAnimation).toString());
                        String mapPath = new StringBuffer("/map/").append(mapFile).append(".map").toString();
                        // Tiles are 32 by 32. This scene is passed as the filter, so labelled
                        // elements go through filter while the map is read.
                        mapModel = TileMap.load(mapPath.getClass().getResourceAsStream(mapPath), 32, 32, mapAnimation, this);
                        Inventory.debugLog(49, "444444444444");
                        // Objects rebuilt by loadGame are not created through filter on a restore,
                        // so they are attached to their layers here. NPCs 78 and 79 go on layer 0,
                        // and everything else on layer 1, except masks on layer 2.
                        if (loadEntry != null) {
                            int npcCount = npcList.size();
                            for (int i = 0; i < npcCount; i++) {
                                Inventory.debugLog(57, new StringBuffer("---loadResource->>npcMap==").append(((Target) npcList.elementAt(i)).animIndex).toString());
                                if (((Target) npcList.elementAt(i)).animIndex != 78 && ((Target) npcList.elementAt(i)).animIndex != 79) {
                                    mapModel.layers[1].addActor((Target) npcList.elementAt(i));
                                } else {
                                    mapModel.layers[0].addActor((Target) npcList.elementAt(i));
                                }
                            }
                            int runeCount = runeList.size();
                            for (int i = 0; i < runeCount; i++) {
                                mapModel.layers[1].addActor((Obstacle2) runeList.elementAt(i));
                            }
                            int blockCount = blockList.size();
                            for (int i = 0; i < blockCount; i++) {
                                mapModel.layers[1].addActor((Obstacle) blockList.elementAt(i));
                            }
                            int maskCount = maskRegions.size();
                            for (int i = 0; i < maskCount; i++) {
                                mapModel.layers[2].addActor((SolidBox) maskRegions.elementAt(i));
                            }
                        }
                        mapModel.setImages(mapImages);
                    }
                    Inventory.debugLog(16, "000000000000000000000");
                    changeIndex = 0;
                }
            } else if (index <= this.uiImages.length) {
                // UI entries load only on the first load or when returning from a fight, because
                // clearImages dropped them. Only entries the UI animation has a zone for are read.
                if (!mapLoaded || fighting) {
                    int entry = index - 1;
                    if (uiAnimation.hasZone(entry)) {
                        byte[] data = DataArchive.readEntry("/bin/ui.bin", entry);
                        this.uiImages[entry] = Image.createImage(data, 0, data.length);
                    }
                }
            } else if (index <= this.uiImages.length + mapImages.length) {
                int entry = index - this.uiImages.length - 1;
                // Map entries load only if the tile map or the map animation uses them, so unused
                // slots stay null.
                if (mapModel.hasEntryAt(entry) || mapAnimation.hasZone(entry)) {
                    byte[] data = DataArchive.readEntry(new StringBuffer("/bin/").append(binFile).append(".bin").toString(), entry);
                    if (grayMode) {
                        mapImages[entry] = StringUtil.decodeImage(data, 0, data.length);
                    } else {
                        mapImages[entry] = Image.createImage(data, 0, data.length);
                    }
                }
            } else if (index <= this.uiImages.length + mapImages.length + actorImages.length) {
                int entry;
                // Actor entries load if any loaded NPC, emote or hero animation uses them, and
                // entries below 8 also load on a first load or a return from a fight. In gray mode
                // entries 0, 1 and 11 still use plain Image.createImage.
                if ((entry = index - this.uiImages.length - mapImages.length - 1) < 8 && (!mapLoaded || fighting) || Share.containsZone(npcAnimations, entry)
                        || emoteAnimation.hasZone(entry) || heroAnimation.hasZone(entry)) {
                    byte[] data = DataArchive.readEntry("/bin/renwu.bin", entry);
                    if (grayMode && entry != 0 && entry != 1 && entry != 11) {
                        actorImages[entry] = StringUtil.decodeImage(data, 0, data.length);
                    } else {
                        actorImages[entry] = Image.createImage(data, 0, data.length);
                    }
                }
            } else if (index <= this.uiImages.length + mapImages.length + actorImages.length + portraitImages.length) {
                int entry = index - this.uiImages.length - mapImages.length - actorImages.length - 1;
                // A portrait entry is loaded if either the hero portrait or any loaded NPC
                // portrait animation uses it. Both branches read it the same way.
                if (heroPortraitAnimation.hasZone(entry)) {
                    byte[] data = DataArchive.readEntry("/bin/portrait.bin", entry);
                    portraitImages[entry] = Image.createImage(data, 0, data.length);
                } else if (Share.containsZone(npcPortraits, entry)) {
                    byte[] data = DataArchive.readEntry("/bin/portrait.bin", entry);
                    portraitImages[entry] = Image.createImage(data, 0, data.length);
                }
            } else {
                // Final step. Outside a fight this resets scripted motion, pans, margins and
                // script lists, centres the camera on the player, shows only layer 1 and puts the
                // player and uncaught enemies on their layers. After a fight it only rebuilds the
                // buffer and resumes queued tasks.
                if (!fighting) {
                    if (!mapLoaded) {
                        // A new game (no save being restored) reads the starting player
                        // configuration, with a separate file for dream mode.
                        if (loadEntry == null) {
                            playerData.loadConfig(dreamMode ? "/str/config_dream.str" : "/str/config_tangfeng.str", this);
                        }
                        bufferImage = Image.createImage(bufferWidth, screenHeight);
                        bufferGraphics = bufferImage.getGraphics();
                        mapLoaded = true;
                    }
                    actionState = 0;
                    dialogBox.setOpened(false);
                    moveTargetX = -1;
                    moveTargetY = -1;
                    panTargetX = -1;
                    panTargetY = -1;
                    fadeValue = 0;
                    marginVisible = false;
                    scriptListOpen = false;
                    scriptListHidden = false;
                    cameraTarget = player;
                    cameraX = cameraTarget.getX();
                    cameraY = cameraTarget.getY();
                    waitTimer.setDuration(0L);
                    // Layers 0 and 2 are hidden, while the player moves onto layer 2 when flying,
                    // which keeps it on the layer its movement uses.
                    mapModel.layers[0].setVisible(false);
                    mapModel.layers[2].setVisible(false);
                    if (player.isFlying()) {
                        Inventory.debugLog(57, "------------->>>fly");
                        mapModel.layers[2].addActor(player);
                    } else {
                        Inventory.debugLog(57, "------------->>>notfly");
                        mapModel.layers[1].addActor(player);
                    }
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i] != null && !enemies[i].caught) {
                            Inventory.debugLog(57, new StringBuffer("------------->>>enemy=").append(i).toString());
                            mapModel.layers[1].addActor(enemies[i]);
                        }
                    }
                    // A restore resumes the saved music looping. A fresh map rolls 80 to 120 steps
                    // before encounter() holds and runs the map's name text as a script, with the
                    // map as host.
                    if (loadEntry != null) {
                        AudioManager.setLoopCount(-1);
                        AudioManager.play();
                        loadEntry = null;
                    } else {
                        encounterSteps = StringUtil.randomInt(80, 120);
                        onValueChanged(mapModel.name, mapModel);
                    }
                } else {
                    // Returning from a fight: the camera catches up with the player only if it was
                    // following the player, and the buffer dropped by clearImages is rebuilt.
                    if (cameraTarget == player) {
                        cameraX = player.getX();
                        cameraY = player.getY();
                    }
                    bufferImage = Image.createImage(bufferWidth, screenHeight);
                    bufferGraphics = bufferImage.getGraphics();
                    fighting = false;
                    processTasks();
                }
                // Clears the pinned position and held keys, then settles the camera once so the
                // first frame is already placed.
                resumeX = -1;
                resumeY = -1;
                keyState = 0;
                updateCamera();
            }
            return true;
        } catch (Throwable error) {
            gameContext.reportError(error, new StringBuffer("RolePlayingCanvas.loadResource(").append(index).append(")").toString());
            System.gc();
            return false;
        }
    }

    /**
     * Starts the bird timer with a random delay of up to 10 seconds when birds are enabled, and
     * begins transition type 2 on the shared display.
     */
    public final void onEnter() {
        if (birdEnabled) {
            birdTimer.setDuration(StringUtil.randomInt(0, 10000));
            birdTimer.start();
            birdTimer.pause();
        }
        gameDisplay.startTransition(2, null);
    }

    public final void onExit() {
        gameDisplay.releaseTransitions();
    }

    /**
     * Routes one key press in priority order: the resume prompt, the waitForKey mask, the dialog
     * box, shop, dialog and menu screens, skipping black text, and finally free movement when
     * nothing scripted is running. Held directions only set bits in keyState, which the next
     * onReset tick turns into motion.
     */
    public final void onKeyPressed(int keyCode) {
        if (keyCode != 0 && !fighting && saveState == 0) {
            if (waitingResume) {
                // Only the star key (32768) ends the resume prompt and restarts music. Every other
                // key is swallowed.
                if (keyCode == 32768) {
                    waitingResume = false;
                    AudioManager.play();
                }
                return;
            }
            // A key in the waited-for set clears the prompt, and the key is still handled normally
            // below.
            if ((waitKeyMask & keyCode) != 0) {
                waitKeyMask = 0;
            }
            // While the dialog box shows, only the fire game action (1) does anything: it advances
            // the text.
            if (dialogBox.isShowing()) {
                if (gameContext.getGameAction(keyCode) == 1) {
                    dialogBox.advance();
                    return;
                }
            } else {
                if (dialogMenu.shopMode) {
                    dialogMenu.handleShopKey(gameContext.getGameAction(keyCode));
                    return;
                }
                if (dialogMenu.dialogMode) {
                    dialogMenu.handleDialogKey(gameContext.getGameAction(keyCode));
                    return;
                }
                // In menu or block-choice mode the key is stored as the whole keyState. onReset
                // forwards it to the menu and clears fire and soft keys after one use.
                if (dialogMenu.menuMode || dialogMenu.blockActive) {
                    dialogMenu.checkLongPress();
                    switch (keyCode) {
                        case 1:
                        case 2:
                        case 4:
                        case 8:
                        case 16:
                        case 131072:
                        case 262144:
                            keyState = keyCode;
                            Inventory.debugLog(50, new StringBuffer("=frameKeyCode=").append(keyCode).append("======").append(keyState).toString());
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // The right soft key (262144) cuts black-screen text short, fades the screen back
                // in and resets the wait timer.
                if (keyCode == 262144 && gameDisplay.textShowing) {
                    gameDisplay.stopText();
                    gameDisplay.startFadeIn(0, 0, screenWidth, screenHeight);
                    waitTimer.reset();
                }
                // Free control is allowed only with no scripted move, no border bars, no
                // distortion, no queued scripts and the transition finished or of type 2.
                if (moveTargetX == -1 && moveTargetY == -1 && fadeValue == 0 && actionState == 0 && scriptQueue.size() == 0
                        && (gameDisplay.isTransitionDone() || gameDisplay.getTransitionType() == 2)) {
                    if (falling) {
                        Inventory.debugLog(18, "return=keyPressed=======");
                        return;
                    }
                    // Keypad values from the waitForKey mapping: 64 (key 1) means up-left, 256
                    // (key 3) up-right, 4096 (key 7) down-left and 16384 (key 9) down-right. The
                    // star key asks to fly, and the left soft key opens the menu.
                    keys: switch (keyCode) {
                        case 64:
                            keyState |= 2;
                            keyState |= 8;
                            break;
                        case 256:
                            keyState |= 2;
                            keyState |= 16;
                            break;
                        case 4096:
                            keyState |= 4;
                            keyState |= 8;
                            break;
                        case 16384:
                            keyState |= 4;
                            keyState |= 16;
                            break;
                        case 32768:
                            keyState |= 32768;
                            break;
                        case 131072:
                            openMenu(9);
                            return;
                        default: {
                            int gameAction;
                            switch (gameAction = gameContext.getGameAction(keyCode)) {
                                // Fire first tries to dig a block the player faces, then lets each
                                // NPC check its triggers, and stops at the first one that reacts.
                                case 1: {
                                    int blockCount = blockList.size();
                                    for (int i = 0; i < blockCount; i++) {
                                        if (player.handleBlock((Obstacle) blockList.elementAt(i))) {
                                            dialogMenu.showDigPrompt(i);
                                            return;
                                        }
                                    }
                                    int npcCount = npcList.size();
                                    for (int i = 0; i < npcCount; i++) {
                                        if (((Target) npcList.elementAt(i)).checkTriggers()) {
                                            return;
                                        }
                                    }
                                    break;
                                }
                                case 2:
                                case 4:
                                case 8:
                                case 16:
                                    // Direction game actions OR their bit into keyState and break
                                    // out of the keys switch so the state change below runs.
                                    // Anything else returns.
                                    keyState |= gameAction;
                                    break keys;
                                case 32768:
                                    break keys;
                                default:
                                    break;
                            }
                            return;
                        }
                    }
                    // Any held direction switches the player into state getLevel(): 1 on the
                    // ground, 2 in flight. Per the player.setState mapping those are the walk and
                    // run states.
                    if ((keyState & 8) != 0) {
                        Inventory.debugLog(55, new StringBuffer("------>>getCurrentSTA==").append(player.getLevel()).toString());
                        player.changeState(player.getLevel(), false, true);
                        return;
                    }
                    if ((keyState & 16) != 0) {
                        player.changeState(player.getLevel(), false, true);
                        return;
                    }
                    if ((keyState & 2) != 0) {
                        Inventory.debugLog(55, new StringBuffer("------>>keyPressed()==").append(player.getLevel()).toString());
                        player.changeState(player.getLevel(), false, true);
                        return;
                    }
                    if ((keyState & 4) != 0) {
                        player.changeState(player.getLevel(), false, true);
                    }
                }
            }
        }
    }

    /**
     * Takes the block at index out of blockList, marks it ignored and removes it from layer 1.
     * Returns whether the layer removal succeeded.
     */
    public final boolean removeBlock(int index) {
        Obstacle block = (Obstacle) blockList.elementAt(index);
        blockList.removeElementAt(index);
        block.setIgnored(true);
        return mapModel.layers[1].removeActor(block);
    }

    /**
     * Clears the released key's bits, using the same mapping as onKeyPressed: -3, -5, -9 and -17
     * are ~2, ~4, ~8 and ~16. For example, releasing key 1 (64) when keyState is 10 leaves 0. The
     * previous keyState and keyTimer are recorded first. Menu, shop and dialog screens are also
     * told about the release.
     */
    public final void onKeyReleased(int keyCode) {
        if (keyCode != 0 && !fighting) {
            lastKeyState = keyState;
            keyTimer.start();
            keyTimer.pause();
            switch (keyCode) {
                case 64:
                    keyState &= -3;
                    keyState &= -9;
                    break;
                case 256:
                    keyState &= -3;
                    keyState &= -17;
                    break;
                case 4096:
                    keyState &= -5;
                    keyState &= -9;
                    break;
                case 16384:
                    keyState &= -5;
                    keyState &= -17;
                    break;
                default:
                    keyState &= ~gameContext.getGameAction(keyCode);
                    break;
            }
        }
        if (keyCode != 0 && !fighting && saveState == 0 && !dialogBox.isShowing()
                && (this.dialogMenu.menuMode || this.dialogMenu.shopMode || this.dialogMenu.dialogMode)) {
            MenuScreen menu = this.dialogMenu;
            gameContext.getGameAction(keyCode);
            menu.keyReleased();
        }
    }

    public final void onKeyRepeated(int keyCode) {
    }

    /**
     * Turns held keys into one tick of player movement. The star bit toggles flight, with notices
     * when flight is not allowed, the player is chasing, or landing is blocked. Otherwise it faces
     * the player and moves it at the speed for its state. A diagonal is two moves at 70% speed.
     */
    private void handleInput() {
        int detour = 0;
        boolean pushing = false;
        if (falling) {
            Inventory.debugLog(17, "gameAction=================");
            return;
        }
        // The star bit is consumed at once, so holding the key toggles flight only once.
        if ((keyState & 32768) != 0) {
            keyState = 0;
            if (!player.canFly) {
                infoText = "此区域无法飞行！";
                infoTimer.setDuration(1000L);
                infoTimer.start();
                infoTimer.pause();
                return;
            }
            // Takeoff: movement switches to layer 2 and the cloud starts at a random x near the
            // top of the screen. paint then flies it to the player and completes the takeoff.
            if (!player.isFlying() && !chasing) {
                Inventory.debugLog(61, "起飞!!");
                flyState = 2;
                player.setLevel(2);
                landingX = StringUtil.randomInt(10, screenWidth - 10);
                landingY = 20;
                falling = true;
                return;
            }
            // Landing is refused if the player would collide on layer 1. Otherwise the player
            // moves back to layer 1 and the cloud starts just right of and above the player, so
            // paint finishes the landing on the next frame.
            if (!chasing) {
                if (player.collides(mapModel.layers[1], false, false, false, this)) {
                    Inventory.debugLog(18, "55============");
                    infoText = "请注意，此处不能降落！";
                    infoTimer.setDuration(1000L);
                    infoTimer.start();
                    infoTimer.pause();
                    return;
                }
                if (player.isFlying()) {
                    Inventory.debugLog(18, "降落============");
                    landingX = player.getX() - getCameraX() + 10;
                    landingY = player.getY() - getCameraY() - 10;
                    falling = true;
                    flyState = 1;
                    player.setLevel(1);
                    mapModel.layers[2].removeActor(player);
                    mapModel.layers[1].addActor(player);
                    return;
                }
            } else if (chasing) {
                infoText = "追击中无法飞行！";
                infoTimer.setDuration(1000L);
                infoTimer.start();
                infoTimer.pause();
            }
            return;
        }
        // Facing follows the first held bit in the order left, right, up, down. Key bits 8, 16, 2
        // and 4 become the directions 4, 8, 1 and 2.
        if ((keyState & 8) != 0) {
            player.setDirection(4);
        } else if ((keyState & 16) != 0) {
            player.setDirection(8);
        } else if ((keyState & 2) != 0) {
            player.setDirection(1);
        } else if ((keyState & 4) != 0) {
            player.setDirection(2);
        }
        // Speed depends on state: walking and running slow to carry speed while holding a block,
        // and pushing (state 3) uses push speed and blocks diagonals. Any other state does not
        // move.
        int speed;
        switch (player.getState()) {
            case 0:
                Inventory.debugLog(55, "--------gameAction()------------------------");
                player.changeState(player.getLevel(), false, true);
                // falls through: standing starts walking
            case 1:
                if (player.hasBlock()) {
                    speed = Share.heroCarrySpeed;
                    detour = Share.heroAutoDetour;
                } else {
                    speed = Share.heroWalkSpeed;
                    detour = Share.heroAutoDetour;
                }
                break;
            case 2:
                if (player.hasBlock()) {
                    speed = Share.heroCarrySpeed;
                    detour = Share.heroAutoDetour;
                    break;
                }
                speed = Share.getRunSpeed();
                detour = Share.heroAutoDetour;
                break;
            case 3:
                speed = Share.heroPushSpeed;
                pushing = true;
                break;
            default:
                return;
        }
        // Only exact bit combinations move. Three held directions, or opposite directions, match
        // no case and nothing happens.
        switch (keyState) {
            case 2:
                moveActor(player, 1, speed, detour, false);
                return;
            case 4:
                moveActor(player, 2, speed, detour, false);
                return;
            case 8:
                moveActor(player, 4, speed, detour, false);
                return;
            // Diagonal speed is 70% of straight speed with integer truncation, for example speed 5
            // gives 3 per axis. The first move passes ignoreEvents as true, so only the second
            // triggers events, and neither uses automatic detour.
            case 10:
                if (!pushing) {
                    int diagonal = speed * 7 / 10;
                    moveActor(player, 1, diagonal, 0, true);
                    moveActor(player, 4, diagonal, 0, false);
                    return;
                }
                break;
            case 12:
                if (!pushing) {
                    int diagonal = speed * 7 / 10;
                    moveActor(player, 2, diagonal, 0, true);
                    moveActor(player, 4, diagonal, 0, false);
                    return;
                }
                break;
            case 16:
                moveActor(player, 8, speed, detour, false);
                return;
            case 18:
                if (!pushing) {
                    int diagonal = speed * 7 / 10;
                    moveActor(player, 1, diagonal, 0, true);
                    moveActor(player, 8, diagonal, 0, false);
                    return;
                }
                break;
            case 20:
                if (!pushing) {
                    int diagonal = speed * 7 / 10;
                    moveActor(player, 2, diagonal, 0, true);
                    moveActor(player, 8, diagonal, 0, false);
                }
                break;
            case 32768:
                return;
            default:
                break;
        }
    }

    /**
     * Moves an actor with collision on a map layer. NPCs use layer 1 and ignoreWorld for both
     * ignore flags, while the player uses layer flyState and never ignores the world. After a
     * scripted move the pinned resume position is re-applied, and free player steps count down
     * encounterSteps.
     */
    private void moveActor(CollisionSprite actor, int direction, int speed, int detour, boolean ignoreEvents) {
        if (actor != player) {
            Inventory.debugLog(24, new StringBuffer("NPC setIgnoreWorld=").append(ignoreWorld).toString());
            actor.moveWithCollision(mapModel.layers[1], direction, speed, detour, speed, ignoreWorld, ignoreWorld, ignoreEvents);
        } else {
            actor.moveWithCollision(mapModel.layers[flyState], direction, speed, detour, speed, false, false, ignoreEvents);
        }
        // Keeps the coordinate on the axis the player is not facing: facing up or down restores x,
        // and facing left or right restores y.
        if (resumeX != -1 && resumeY != -1) {
            int playerDirection;
            if ((playerDirection = player.getDirection()) != 4 && playerDirection != 8) {
                actor.setX(resumeX);
            }
            if (playerDirection != 1 && playerDirection != 2) {
                actor.setY(resumeY);
            }
            resumeX = -1;
            resumeY = -1;
        }
        // A step counts unless a scripted move is driving the player. Only positive counts are
        // decremented, so -1 set by onAction stays.
        if (actor == player && (moveTarget != player || moveTargetX == -1 && moveTargetY == -1) && encounterSteps > 0) {
            Inventory.debugLog(10, new StringBuffer("=========step=").append(encounterSteps).toString());
            encounterSteps--;
        }
    }

    /**
     * Moves the camera one tick. A scripted pan moves along a straight line at up to panSpeed on
     * the major axis, with 10-bit fixed-point scaling on the minor axis. Otherwise the camera
     * eases toward cameraTarget at Share.cameraFollowSpeed and never trails it by more than one
     * eighth of the screen.
     */
    private void updateCamera() {
        if (panTargetX != -1 && panTargetY != -1) {
            int dx = cameraX - panTargetX;
            int dy = cameraY - panTargetY;
            int absX = Math.abs(dx);
            int absY = Math.abs(dy);
            int stepX;
            int stepY;
            if (absX > absY) {
                // Example: dx 100, dy 50, panSpeed 8 gives stepX 8 and stepY ((50 << 10) / 100 *
                // 8) >> 10 = 4, keeping the 2:1 direction.
                stepX = Math.min(panSpeed, absX);
                stepY = absX == stepX ? absY : (absY << 10) / absX * stepX >> 10;
            } else {
                stepY = Math.min(panSpeed, absY);
                stepX = absY == stepY ? absX : (absX << 10) / absY * stepY >> 10;
            }
            // If the map is no wider (or taller) than the screen, the camera jumps straight to the
            // pan target on that axis.
            cameraX = mapModel.width > screenWidth ? cameraX + (dx > 0 ? -stepX : stepX) : panTargetX;
            cameraY = mapModel.height > screenHeight ? cameraY + (dy > 0 ? -stepY : stepY) : panTargetY;
            // When the pan reaches its target it is cleared, and the camera stays put until a
            // focus command, because panning sets cameraTarget to null.
            if (cameraX == panTargetX && cameraY == panTargetY) {
                panTargetX = -1;
                panTargetY = -1;
                return;
            }
        } else if (cameraTarget != null) {
            int dx = cameraX - cameraTarget.getX();
            int dy = cameraY - cameraTarget.getY();
            int stepX = Math.min(Share.cameraFollowSpeed, Math.abs(dx));
            int stepY = Math.min(Share.cameraFollowSpeed, Math.abs(dy));
            // On a map narrower than the screen, the axis is pinned to the map centre. Otherwise
            // the step is clamped into target ±panClampX, for example within ±30 of the target on
            // a 240-pixel-wide screen.
            cameraX = mapModel.width > screenWidth ? Math.max(Math.min(cameraX + (dx > 0 ? -stepX : stepX), cameraTarget.getX() + panClampX), cameraTarget.getX() - panClampX) : mapModel.width >> 1;
            cameraY = mapModel.height > screenHeight ? Math.max(Math.min(cameraY + (dy > 0 ? -stepY : stepY), cameraTarget.getY() + panClampY), cameraTarget.getY() - panClampY) : mapModel.height >> 1;
        }
    }

    /**
     * True while any key is held, scripts are queued or the dialog box is showing.
     */
    public final boolean hasPendingInput() {
        if (keyState == 0 && scriptQueue.size() <= 0 && !dialogBox.isShowing()) {
            return false;
        }
        return true;
    }

    /**
     * One game tick. When not saving or waiting for a key, it runs queued tasks and, outside
     * menus, spawns birds, eases the border bars, moves the player from held keys, advances
     * distortion, ticks the map and moves birds. Menu modes receive keys instead. The save
     * handshake advances here, and each tick ends with updating transitions and the menu and
     * repainting.
     */
    public final void onReset() {
        try {
            if (saveState == 0 && waitKeyMask == 0) {
                processTasks();
                if (!dialogMenu.dialogMode && !dialogMenu.shopMode && !dialogMenu.menuMode && !dialogMenu.blockActive) {
                    // Black-screen text closes by itself once the wait set by world.setBlackText
                    // has run out.
                    if (gameDisplay.textShowing && waitTimer.getRemaining() == 0L) {
                        Inventory.debugLog(19, "+++++++++++++++");
                        gameDisplay.stopText();
                        gameDisplay.startFadeIn(0, 0, screenWidth, screenHeight);
                        waitTimer.reset();
                    }
                    if (birdEnabled) {
                        birdTimer.pause();
                    }
                    Inventory.debugLog(16, new StringBuffer("==bird===").append(birdEnabled).append("=").append(birdList.size()).toString());
                    // Every 10 to 30 seconds one bird, sometimes two, starts off-screen on a
                    // random side and flies across near the player's height.
                    if (birdEnabled && birdTimer.getRemaining() == 0L) {
                        birdTimer.setDuration(StringUtil.randomInt(10000, 30000));
                        birdTimer.start();
                        birdTimer.pause();
                        boolean fromRight = StringUtil.chance(1, 2);
                        Animation birdAnimation = mapAnimation.findAnimation(fromRight ? "birdfly_right" : "birdfly_left");
                        int margin = screenHeight / 6;
                        // Start x is one half screen plus 60 pixels beyond the player, for example
                        // 180 pixels to the left on a 240-pixel-wide screen when flying right. y
                        // is the player's y ± screenHeight/6, clamped so the bird stays that far
                        // inside the map.
                        int birdX = player.getX() - (fromRight ? halfWidth + 60 : -halfWidth - 60);
                        int birdY = Math.min(Math.max(StringUtil.randomInt(player.getY() - margin, player.getY() + margin), margin), mapModel.height - margin);
                        StringUtil.chance(2, 3);
                        int drift = StringUtil.randomInt(-2, 3);
                        birdList.addElement(new Projectile(birdAnimation, mapImages, this, birdX, birdY, drift));
                        // The optional second bird trails 15 to 30 pixels behind on x, up to 30
                        // pixels off on y, with the same drift.
                        if (StringUtil.chance(1, 3)) {
                            birdList.addElement(new Projectile(birdAnimation, mapImages, this, birdX - StringUtil.randomInt(15, 30), birdY - StringUtil.randomInt(-30, 30), drift));
                        }
                    }
                    playerData.getBag().tickAll();
                    updateCamera();
                    // Bars slide by Share.borderFadeSpeed per tick and stop exactly at fadeMax or
                    // 0.
                    if (marginVisible) {
                        if (fadeValue < fadeMax) {
                            fadeValue = Math.min(fadeValue + Share.borderFadeSpeed, fadeMax);
                        }
                    } else if (fadeValue > 0) {
                        fadeValue = Math.max(fadeValue - Share.borderFadeSpeed, 0);
                    }
                    // Same idle condition as in onKeyPressed, plus no dialog box and no menu, shop
                    // or dialog screen. Only then do held keys move the player.
                    if (moveTargetX == -1 && moveTargetY == -1 && fadeValue == 0 && actionState == 0 && scriptQueue.size() == 0 && !dialogBox.isShowing()
                            && (gameDisplay.isTransitionDone() || gameDisplay.getTransitionType() == 2) && !dialogMenu.menuMode && !dialogMenu.shopMode && !dialogMenu.dialogMode) {
                        if (timeEnabled && !hideTime) {
                            playerData.getBag();
                        }
                        // With no keys held, the player returns to standing unless it is playing a
                        // looping action or is in state -1.
                        if (player.getState() != -1 && keyState == 0 && !player.isLooping()) {
                            Inventory.debugLog(73, "RolePlayingCanvas---->>>>>Update=");
                            player.changeState(0, false, true);
                        } else {
                            // A pushing player stops when the key for its facing is released:
                            // direction 1 needs bit 2, 2 needs 4, 4 needs 8 and 8 needs 16.
                            if (player.getState() == 3) {
                                switch (player.getDirection()) {
                                    case 1:
                                        if ((keyState & 2) == 0) {
                                            Inventory.debugLog(55, "-----------update()-----------");
                                            player.changeState(0, false, true);
                                        }
                                        break;
                                    case 2:
                                        if ((keyState & 4) == 0) {
                                            player.changeState(0, false, true);
                                        }
                                        break;
                                    case 4:
                                        if ((keyState & 8) == 0) {
                                            player.changeState(0, false, true);
                                        }
                                        break;
                                    case 8:
                                        if ((keyState & 16) == 0) {
                                            player.changeState(0, false, true);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            Inventory.debugLog(49, new StringBuffer("---keyStates=").append(keyState).append("-----").append(32768).append("----------").toString());
                            handleInput();
                        }
                    }
                    // Each time animTimer runs out, weakening (1) lowers fadeStep toward 0 and
                    // then re-adds the player to layer 1 and ends, while enhancing (2) raises it
                    // and holds at 10.
                    if (actionState != 0) {
                        if (animTimer.getRemaining() == 0L) {
                            switch (actionState) {
                                case 1:
                                    fadeStep--;
                                    if (fadeStep == 0) {
                                        mapModel.layers[1].addActor(player);
                                        actionState = 0;
                                    }
                                    break;
                                case 2:
                                    if (fadeStep < 10) {
                                        fadeStep++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            animTimer.start();
                            animTimer.pause();
                        }
                    }
                    mapModel.tickAll();
                    int index = 0;
                    // Birds whose update reports false are removed in place. The index advances
                    // only for birds that stay, so none is skipped.
                    while (index < birdList.size()) {
                        if (((Projectile) birdList.elementAt(index)).update()) {
                            index++;
                            continue;
                        }
                        birdList.removeElementAt(index);
                    }
                } else if (dialogMenu.menuMode) {
                    if (scriptQueue.size() == 0) {
                        dialogMenu.keyPressed(keyState);
                    }
                    // Fire and soft-key presses are cleared after the menu sees them, so each acts
                    // once. Directions stay until released.
                    switch (keyState) {
                        case 1:
                        case 131072:
                        case 262144:
                            keyState = 0;
                            break;
                        default:
                            break;
                    }
                } else if (dialogMenu.blockActive) {
                    Inventory.debugLog(50, new StringBuffer("---->>keyStates=").append(keyState).toString());
                    dialogMenu.handleChoiceKey(keyState);
                }
            } else if (saveState == 1) {
                saveState = 2;
            } else if (saveState == 2) {
                saveGame();
            }
            gameDisplay.updateTransition();
            dialogMenu.update();
            gameContext.repaint();
            gameContext.serviceRepaints();
        } catch (Throwable error) {
            gameContext.reportError(error, "RolePlayingCanvas.update()");
        }
    }

    /**
     * Draws the progress bar, then the loading tip centred vertically at x 15. The top is
     * halfHeight minus half of (font height + 5) × lines, for example 160 − (21 × 3 >> 1) = 129
     * for three 16-pixel lines.
     */
    public final void drawProgress(Graphics graphics, int step, int total) {
        gameDisplay.paintProgressBar(graphics, step, total, screenWidth, screenHeight);
        graphics.setColor(0xFFFFFF);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        DialogPanel.drawPlainLines(graphics, 0, creditLines, 0, creditLines.length, 15,
                halfHeight - ((Share.defaultFont.getHeight() + 5) * creditLines.length >> 1),
                Share.defaultFont.getHeight() + 5, Share.defaultFont);
    }

    /**
     * Paints one frame. Map layers and birds go into the buffer, then emotes, the map name and the
     * flight cloud. The buffer is copied to the screen directly or wavy, and the overlays follow:
     * move button and guide arrow when idle, masks, black-player mode, border bars, menu, dialog
     * box and notices. A pending colour splash flashes last.
     */
    public final void paint(Graphics graphics) {
        System.currentTimeMillis();
        try {
            int offsetX = getCameraX();
            int offsetY = getCameraY();
            int shift;
            int viewWidth;
            // During distortion the world is drawn 10 pixels to the right in the wider buffer, and
            // drawWavy draws it at x -10.
            if (actionState == 0) {
                shift = 0;
                viewWidth = screenWidth;
            } else {
                shift = 10;
                viewWidth = bufferWidth;
            }
            int viewX;
            // A map narrower than the view is centred, for example a 200-pixel map in a 240-pixel
            // view starts at x 20. The same applies vertically.
            if (mapModel.width < viewWidth) {
                viewX = viewWidth - mapModel.width >> 1;
                viewWidth = mapModel.width;
            } else {
                viewX = 0;
            }
            int viewY;
            int viewHeight;
            if (mapModel.height < screenHeight) {
                viewY = screenHeight - mapModel.height >> 1;
                viewHeight = mapModel.height;
            } else {
                viewY = 0;
                viewHeight = screenHeight;
            }
            // The world is not redrawn while a menu, dialog or shop covers the screen or a save is
            // running, so the last buffer is reused.
            if (!dialogMenu.menuMode && !dialogMenu.dialogMode && !dialogMenu.shopMode && saveState == 0) {
                bufferGraphics.setClip(0, 0, bufferWidth, screenHeight);
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, bufferWidth, screenHeight);
                // Each layer draws its tiles and then its sprites before the next layer, so higher
                // layers cover lower ones.
                for (int layer = 0; layer < mapModel.layers.length; layer++) {
                    mapModel.layers[layer].draw(bufferGraphics, mapImages, shift - offsetX, -offsetY, viewX, viewY, viewWidth, viewHeight, false);
                    mapModel.layers[layer].drawSprites(bufferGraphics, shift - offsetX, -offsetY, viewX, viewY, viewWidth, viewHeight);
                }
                for (int i = 0; i < birdList.size(); i++) {
                    ((Projectile) birdList.elementAt(i)).paint(bufferGraphics, shift - offsetX, -offsetY, viewX, viewY, viewWidth, viewHeight);
                }
            }
            // Emotes are drawn in world coordinates and advance one frame per paint until
            // spriteTimer runs out. Then the flag is cleared and the slots are released.
            if (spritesActive && spriteTimer.getRemaining() != 0L) {
                for (int i = 0; i < effectSprites.length; i++) {
                    effectSprites[i].paint(bufferGraphics, actorImages, spriteX[i] - getCameraX(), spriteY[i] - getCameraY(), 0, 0, gameContext.width, gameContext.height, null);
                    effectSprites[i].advance();
                }
            } else {
                spritesActive = false;
                if (effectSprites != null) {
                    for (int i = 0; i < effectSprites.length; i++) {
                        effectSprites[i] = null;
                    }
                } else {
                    effectSprites = null;
                    spriteX = null;
                    spriteY = null;
                }
            }
            if (mapName != null) {
                bufferGraphics.setColor(0xFFFFFF);
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                bufferGraphics.setFont(Share.defaultFont);
                // Anchor 24 is MIDP TOP|RIGHT, so the map name sits 6 pixels in from the top-right
                // corner.
                Display.drawString(bufferGraphics, 0, mapName, screenWidth - 6, 6, 24);
            }
            // Flight cloud animation. The direction is chosen by which half of the screen the
            // cloud is in, and it restarts whenever it finishes.
            if (falling) {
                Inventory.debugLog(16, "===");
                Animation cloud = heroAnimation.findAnimation(landingX < halfWidth ? "yun_right" : "yun_left");
                SpriteSet cloudPart = cloud.getFrame().getFrame();
                int playerScreenX = player.getX() - offsetX;
                int playerScreenY = player.getY() - offsetY;
                if (cloud.isFinished()) {
                    Inventory.debugLog(35, new StringBuffer("=============yx=").append(landingX).toString());
                    cloud.play();
                }
                if (!player.isFlying()) {
                    // Takeoff completes when the cloud is within 15 pixels of the player on both
                    // axes. The player then moves to layer 2, takes the flying state and is
                    // collision-checked there.
                    if (Math.abs(landingX - playerScreenX) < 15 && Math.abs(landingY - playerScreenY) < 15) {
                        player.setFlying(true);
                        Inventory.debugLog(55, "paint-----------");
                        mapModel.layers[1].removeActor(player);
                        mapModel.layers[2].addActor(player);
                        player.changeState(player.getLevel(), false, true);
                        player.resetStepTimer();
                        player.collides(mapModel.layers[2], true, false, false, this);
                        falling = false;
                    } else {
                        // The cloud closes a fifth of the remaining distance per frame, for
                        // example a gap of 100 becomes 80, then 64. Any gap of 15 or more still
                        // gives a step of at least 3.
                        int stepX = Math.abs(landingX - playerScreenX) / 5;
                        int stepY = Math.abs(landingY - playerScreenY) / 5;
                        if (landingX < playerScreenX) {
                            landingX += stepX;
                        } else if (landingX > playerScreenX) {
                            landingX -= stepX;
                        }
                        if (landingY < playerScreenY) {
                            landingY += stepY;
                        } else if (landingY > playerScreenY) {
                            landingY -= stepY;
                        }
                    }
                    cloudPart.draw(bufferGraphics, actorImages, landingX, landingY, landingX + cloudPart.originX, landingY + cloudPart.originY, cloudPart.spriteWidth, cloudPart.spriteHeight, null, null);
                    cloud.advance();
                } else {
                    // Landing completes when the cloud's y still equals the player's screen y
                    // minus 10, as set when landing began. The player then leaves the flying state
                    // and is collision-checked on layer 1.
                    if (landingY == player.getY() - getCameraY() - 10) {
                        Inventory.debugLog(18, "=============false");
                        player.setFlying(false);
                        player.changeState(player.getLevel(), false, false);
                        player.resetStepTimer();
                        player.collides(mapModel.layers[1], true, false, false, this);
                        falling = false;
                    }
                    Inventory.debugLog(47, new StringBuffer("===================").append(player.isFlying()).toString());
                }
            }
            if (actionState == 0) {
                // Anchor 20 is MIDP TOP|LEFT.
                graphics.drawImage(bufferImage, 0, 0, 20);
            } else {
                Display.drawWavy(graphics, bufferImage, 0, 0, bufferWidth, screenHeight, 1, fadeStep, waveTime += 3L, -10, 0, 20);
            }
            System.currentTimeMillis();
            // Overlays for free play are drawn only under the same idle condition that allows
            // walking.
            if (moveTargetX == -1 && moveTargetY == -1 && fadeValue == 0 && actionState == 0 && scriptQueue.size() == 0
                    && (gameDisplay.isTransitionDone() || gameDisplay.getTransitionType() == 2) && !dialogBox.isShowing()
                    && !dialogMenu.menuMode && !dialogMenu.dialogMode && !dialogMenu.shopMode) {
                dialogMenu.paintButton(graphics, 0, screenHeight, 0);
                // The guide arrow appears only when the target is more than 50 pixels away on some
                // axis. It is placed along the line from the player toward the target, kept 10
                // pixels inside the screen edges.
                if (guideX != -1 && guideY != -1) {
                    int dx = guideX - player.getX();
                    int dy = guideY - player.getY();
                    int absX = Math.abs(dx);
                    int absY = Math.abs(dy);
                    // arrow towards the guide target when it is far enough away
                    if (absX > 50 || absY > 50) {
                        int px = player.getX() - getCameraX();
                        int py = player.getY() - getCameraY();
                        // Quadrants: 1 is right and up, 2 left and up, 3 left and down, 4 right
                        // and down. Screen y grows downward.
                        int quadrant = dx > 0 ? dy > 0 ? 4 : 1 : dy > 0 ? 3 : 2;
                        int spaceUp = py - 10;
                        int spaceDown = screenHeight - py - 10;
                        int spaceLeft = px - 10;
                        int spaceRight = screenWidth - px - 10;
                        // A nearly vertical target (within 50 pixels horizontally) gets an arrow
                        // straight above or below, offset by the full dx.
                        if (absX < 50) {
                            switch (quadrant) {
                                case 1:
                                case 2:
                                    dialogMenu.paintButton(graphics, px + dx, py - Math.min(absY, spaceUp), 0);
                                    break;
                                default:
                                    dialogMenu.paintButton(graphics, px + dx, py + Math.min(absY, spaceDown), 1);
                                    break;
                            }
                        } else if (absY < 50) {
                            switch (quadrant) {
                                case 2:
                                case 3:
                                    dialogMenu.paintButton(graphics, px - Math.min(absX, spaceLeft), py + dy, 2);
                                    break;
                                default:
                                    dialogMenu.paintButton(graphics, px + Math.min(absX, spaceRight), py + dy, 3);
                                    break;
                            }
                        } else {
                            switch (quadrant) {
                                case 1: {
                                    // Cross-multiplying compares slopes without division to find
                                    // which screen edge the line reaches first. Example: dx 200,
                                    // dy -100, player at (120,160) on 240×320 gives spaceUp 150
                                    // and spaceRight 110. Since 30000 > 11000 the right edge wins,
                                    // and the arrow lands at (230, 160 − 100 × 110 / 200) = (230,
                                    // 105).
                                    if (absX * spaceUp <= absY * spaceRight) {
                                        int distance = Math.min(absY, spaceUp);
                                        dialogMenu.paintButton(graphics, px + absX * distance / absY, py - distance, 5);
                                        break;
                                    }
                                    int distance = Math.min(absX, spaceRight);
                                    dialogMenu.paintButton(graphics, px + distance, py - absY * distance / absX, 5);
                                    break;
                                }
                                case 2: {
                                    if (absX * spaceUp <= absY * spaceLeft) {
                                        int distance = Math.min(absY, spaceUp);
                                        dialogMenu.paintButton(graphics, px - absX * distance / absY, py - distance, 4);
                                        break;
                                    }
                                    int distance = Math.min(absX, spaceLeft);
                                    dialogMenu.paintButton(graphics, px - distance, py - absY * distance / absX, 4);
                                    break;
                                }
                                case 3: {
                                    if (absX * spaceDown <= absY * spaceLeft) {
                                        int distance = Math.min(absY, spaceDown);
                                        dialogMenu.paintButton(graphics, px - absX * distance / absY, py + distance, 6);
                                        break;
                                    }
                                    int distance = Math.min(absX, spaceLeft);
                                    dialogMenu.paintButton(graphics, px - distance, py + absY * distance / absX, 6);
                                    break;
                                }
                                default: {
                                    if (absX * spaceDown <= absY * spaceRight) {
                                        int distance = Math.min(absY, spaceDown);
                                        dialogMenu.paintButton(graphics, px + absX * distance / absY, py + distance, 7);
                                        break;
                                    }
                                    int distance = Math.min(absX, spaceRight);
                                    dialogMenu.paintButton(graphics, px + distance, py + absY * distance / absX, 7);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            gameDisplay.paintMask(graphics, 0, 0, screenWidth, screenHeight);
            // Black-player mode blanks the view and draws only the player over it, with its step
            // timer reset each frame.
            if (blackPlayer) {
                graphics.setColor(0);
                graphics.setClip(0, 0, viewWidth, viewHeight);
                graphics.fillRect(0, 0, viewWidth, viewHeight);
                player.resetStepTimer();
                player.paint(graphics, -offsetX, -offsetY, viewX, viewY, viewWidth, viewHeight);
            }
            gameDisplay.paintText(graphics);
            System.currentTimeMillis();
            // Border bars of height fadeValue at the top and bottom of the screen.
            if (fadeValue > 0) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(Share.borderColor);
                graphics.fillRect(0, 0, screenWidth, fadeValue);
                graphics.fillRect(0, screenHeight - fadeValue, screenWidth, fadeValue);
            }
            dialogMenu.paint(graphics);
            // Anchor 33 is MIDP BOTTOM|HCENTER: the dialog box sits centred, 4 pixels above the
            // bottom edge.
            dialogBox.paint(graphics, halfWidth, screenHeight - 4, 33, portraitImages);
            if (saveState != 0) {
                // Shown while saveState is non-zero, which is why saving waits a tick (see
                // saveState).
                gameDisplay.drawCenteredText(graphics, "正在存储", halfWidth, halfHeight, Share.defaultFont, 3);
            }
            System.currentTimeMillis();
            if (infoText != null) {
                if (infoTimer.getRemaining() > 0L) {
                    gameDisplay.drawText(graphics, infoText);
                } else {
                    infoText = null;
                }
            }
            if (waitKeyMask != 0) {
                gameDisplay.drawCenteredText(graphics, waitKeyText, halfWidth, halfHeight, Share.defaultFont, 3);
            }
            if (waitingResume) {
                gameDisplay.drawCenteredText(graphics, "按*键继续", halfWidth, halfHeight, Share.defaultFont, 3);
            }
            // A pending splash fills the screen with splashColor on every other frame while
            // splashTimer runs. When no time remains, the timer is restarted and the splash ends.
            if (!splashPending) {
                return;
            }
            if (splashTimer.isRunning()) {
                splashTimer.start();
                splashTimer.pause();
            }
            if (splashTimer.getRemaining() < 0L || splashTimer.isRunning()) {
                return;
            }
            graphics.setColor(splashColor);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (splashFlash) {
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            splashFlash = !splashFlash;
            if (splashTimer.getRemaining() != 0L) {
                return;
            }
            splashTimer.start();
            splashTimer.resume();
            splashFlash = false;
            splashPending = false;
        } catch (Throwable error) {
            gameContext.reportError(error, "RolePlayingCanvas.paint(g)");
        }
    }

    /**
     * Starts emote animations over characters. types[i] picks an emote from the emote animation
     * set, and ids[i] picks the character: 0 for the player, otherwise npcs[id]. Each emote sits 7
     * pixels right of the character and one frame-height above its position. spriteTimer is
     * restarted even when no emotes are given.
     */
    private void showFace(boolean show, int[] types, int[] ids) {
        if (types.length > 0) {
            spritesActive = true;
            effectSprites = new Animation[types.length];
            spriteX = new int[ids.length];
            spriteY = new int[ids.length];
            for (int i = 0; i < types.length; i++) {
                if (ids[i] == 0) {
                    spriteX[i] = player.getX() + 7;
                    spriteY[i] = player.getY() - player.getSprite().getFrame().getFrame().spriteHeight;
                } else {
                    spriteX[i] = npcs[ids[i]].getX() + 7;
                    spriteY[i] = npcs[ids[i]].getY() - npcs[ids[i]].getSprite().getFrame().getFrame().spriteHeight;
                }
                effectSprites[i] = emoteAnimation.animations[types[i]];
                effectSprites[i].play();
            }
        }
        spriteTimer.start();
        spriteTimer.pause();
    }

    /**
     * Advances scripted work once per tick while not fighting, not waiting and with no script list
     * open. A scripted move takes one step, x before y. Otherwise, once no pan, dialog, pending
     * player action or dialog screen blocks it, queued statements run in order until the queue
     * empties or a wait or break stops it.
     */
    private void processTasks() {
        if (!fighting && waitTimer.getRemaining() <= 0L && !scriptListOpen) {
            // canInteract is true only with no menu, dialog or queued script. Any of those also
            // ends a chase.
            if (!dialogMenu.menuMode && !dialogBox.isShowing() && scriptQueue.size() <= 0) {
                canInteract = true;
            } else {
                chasing = false;
                canInteract = false;
            }
            if (moveTargetX != -1) {
                int distance;
                // When x is reached, the actor stands if no y move remains, or if it is already at
                // the target y. Otherwise y is handled from the next tick.
                if ((distance = moveTargetX - moveTarget.getX()) == 0) {
                    if (moveTarget == player) {
                        if (moveTargetY == -1) {
                            player.changeState(0, false, true);
                        } else if (moveTargetY == player.getY()) {
                            player.changeState(0, false, true);
                            moveTargetY = -1;
                        }
                    } else if (moveTarget instanceof Target) {
                        Target target = (Target) moveTarget;
                        if (moveTargetY == -1) {
                            target.setMoveMode(0);
                        } else if (moveTargetY == target.getY()) {
                            target.setMoveMode(0);
                            moveTargetY = -1;
                        }
                    }
                    moveTargetX = -1;
                    return;
                }
                // Target x smaller than the current x means moving left (direction 4), otherwise
                // right (8).
                int direction = distance < 0 ? 4 : 8;
                if (moveTarget == player) {
                    int speed;
                    // runFlag switches the player between walking and running before stepping.
                    // Pushing keeps push speed, and any other state cancels the step this tick.
                    switch (player.getState()) {
                        case 0:
                            if (runFlag) {
                                player.changeState(2, false, true);
                                speed = Share.getRunSpeed();
                                break;
                            }
                            player.changeState(1, false, true);
                            speed = Share.heroWalkSpeed;
                            break;
                        case 1:
                            if (runFlag) {
                                player.changeState(2, false, true);
                                speed = Share.getRunSpeed();
                                break;
                            }
                            speed = Share.heroWalkSpeed;
                            break;
                        case 2:
                            if (runFlag) {
                                speed = Share.getRunSpeed();
                                break;
                            }
                            player.changeState(1, false, true);
                            speed = Share.heroWalkSpeed;
                            break;
                        case 3:
                            speed = Share.heroPushSpeed;
                            break;
                        default:
                            return;
                    }
                    player.setDirection(direction);
                    int abs;
                    // The last step is shortened to the remaining distance so the target is hit
                    // exactly, for example a distance of 13 at speed 5 moves 5, 5 and 3.
                    // ignoreCollision is passed negated as moveActor's ignoreEvents.
                    if ((abs = Math.abs(distance)) > speed) {
                        moveActor(player, direction, speed, 0, !ignoreCollision);
                        return;
                    }
                    moveActor(player, direction, abs, 0, !ignoreCollision);
                    moveTargetX = -1;
                    if (moveTargetY == -1) {
                        player.changeState(0, false, true);
                        return;
                    }
                } else if (moveTarget instanceof Target) {
                    Target target = (Target) moveTarget;
                    if (runFlag) {
                        target.setMoveMode(2);
                    } else {
                        target.setMoveMode(1);
                    }
                    target.setDirection(direction);
                    int range = this.npcMoveRange;
                    int abs;
                    if ((abs = Math.abs(distance)) > range) {
                        moveActor(target, direction, range, 0, true);
                        return;
                    }
                    moveActor(target, direction, abs, 0, true);
                    moveTargetX = -1;
                    if (moveTargetY == -1) {
                        target.setMoveMode(0);
                        return;
                    }
                }
            } else if (moveTargetY != -1) {
                int distance;
                if ((distance = moveTargetY - moveTarget.getY()) == 0) {
                    if (moveTarget == player) {
                        player.changeState(0, false, true);
                    } else if (moveTarget instanceof Target) {
                        ((Target) moveTarget).setMoveMode(0);
                    }
                    moveTargetY = -1;
                    return;
                }
                // Target y smaller than the current y means moving up (direction 1), otherwise
                // down (2).
                int direction = distance < 0 ? 1 : 2;
                if (moveTarget == player) {
                    int speed;
                    switch (player.getState()) {
                        case 0:
                            if (runFlag) {
                                player.changeState(2, false, true);
                                speed = Share.getRunSpeed();
                                break;
                            }
                            player.changeState(1, false, true);
                            speed = Share.heroWalkSpeed;
                            break;
                        case 1:
                            if (runFlag) {
                                player.changeState(2, false, true);
                                speed = Share.getRunSpeed();
                                break;
                            }
                            speed = Share.heroWalkSpeed;
                            break;
                        case 2:
                            if (runFlag) {
                                speed = Share.getRunSpeed();
                                break;
                            }
                            player.changeState(1, false, true);
                            speed = Share.heroWalkSpeed;
                            break;
                        case 3:
                            speed = Share.heroPushSpeed;
                            break;
                        default:
                            return;
                    }
                    player.setDirection(direction);
                    int abs;
                    if ((abs = Math.abs(distance)) > speed) {
                        moveActor(player, direction, speed, 0, !ignoreCollision);
                        return;
                    }
                    moveActor(player, direction, abs, 0, !ignoreCollision);
                    player.changeState(0, false, true);
                    moveTargetY = -1;
                    return;
                }
                if (moveTarget instanceof Target) {
                    Target target = (Target) moveTarget;
                    if (runFlag) {
                        target.setMoveMode(2);
                    } else {
                        target.setMoveMode(1);
                    }
                    target.setDirection(direction);
                    int range = this.npcMoveRange;
                    int abs;
                    if ((abs = Math.abs(distance)) > range) {
                        moveActor(target, direction, range, 0, true);
                        return;
                    }
                    moveActor(target, direction, abs, 0, true);
                    target.setMoveMode(0);
                    moveTargetY = -1;
                    return;
                }
            } else if (!waitingResume && panTargetX == -1 && panTargetY == -1 && !dialogBox.isShowing() && !player.isPending() && !dialogMenu.dialogMode) {
                while (scriptQueue.size() > 0) {
                    Object[] entry = (Object[]) scriptQueue.firstElement();
                    String statement = (String) entry[0];
                    String command = Share.parseItemName(statement);
                    scriptQueue.removeElementAt(0);
                    // script.wait and script.break are handled here and not by onValueChanged.
                    // When their conditions hold, wait starts waitTimer for the evaluated time and
                    // break stops for this tick. Either way the statements after them stay queued
                    // for later ticks.
                    if (statement.startsWith("script") && (command.equals("wait") || command.equals("break"))) {
                        System.out.println(new StringBuffer("update ").append(statement).toString());
                        if (checkConditions(Share.parseBracketArguments(statement))) {
                            if (command.equals("wait")) {
                                System.out.println(new StringBuffer("update---> ")
                                        .append((int) variables.evaluate(Share.parseArguments(statement)[0])).toString());
                                waitTimer.setDuration((int) variables.evaluate(Share.parseArguments(statement)[0]));
                                waitTimer.start();
                                waitTimer.pause();
                                return;
                            }
                            return;
                        }
                    } else {
                        // Everything else runs directly with its saved host. scriptListOpen is
                        // false here, so onValueChanged executes it instead of queuing it again.
                        onValueChanged(statement, entry[1]);
                    }
                }
            }
        }
    }

    /**
     * Stops the bag's timers and starts fade-out transition 0. Only with notify does this scene
     * become the transition's listener, and world.change and game.fightWith rely on that to reach
     * onFinished.
     */
    private void fadeScreen(boolean notify) {
        playerData.getBag().stopAll();
        gameDisplay.startTransition(0, notify ? this : null);
    }

    /**
     * Starts distortion: mode 1 weakens from amplitude 10 down to 0, mode 2 enhances from 0 up to
     * 10. Other modes do nothing, and neither do the bag timers or the state change below.
     */
    private void setDistort(int mode) {
        switch (mode) {
            case 1:
                fadeStep = 10;
                break;
            case 2:
                fadeStep = 0;
                break;
            default:
                return;
        }
        playerData.getBag().stopAll();
        actionState = mode;
        animTimer.start();
        animTimer.pause();
    }

    /**
     * Left edge of the view in world pixels: the camera centre minus half the screen, clamped to
     * the map. Example: map 640, screen 240, cameraX 600 gives min(480, 400) = 400. A map narrower
     * than the screen gives a negative offset that centres it, for example 100 − 120 = −20 for a
     * 200-pixel map.
     */
    private int getCameraX() {
        if (mapModel.width > screenWidth) {
            return Math.max(Math.min(cameraX - halfWidth, mapModel.width - screenWidth), 0);
        }
        return (mapModel.width >> 1) - halfWidth;
    }

    /**
     * Same as getCameraX on the vertical axis, with 15 extra pixels subtracted before clamping, so
     * the view sits 15 pixels higher than the camera centre.
     */
    private int getCameraY() {
        if (mapModel.height > screenHeight) {
            return Math.max(Math.min(cameraY - halfHeight - 15, mapModel.height - screenHeight), 0);
        }
        return (mapModel.height >> 1) - halfHeight;
    }

    /**
     * Returns the first NPC in npcList whose animIndex equals id, or null if none. This is the
     * lookup behind NPC and camera script commands.
     */
    private Target findNpc(int id) {
        int count = npcList.size();
        for (int i = 0; i < count; i++) {
            Target npc;
            if ((npc = (Target) npcList.elementAt(i)).animIndex == id) {
                return npc;
            }
        }
        return null;
    }

    /**
     * Switches the dialog menu into menu mode on screen 9, leaving choice mode, stops bag timers,
     * resumes the bird timer and makes the player stand.
     */
    private void openMenu(int screen) {
        dialogMenu.choiceMode = false;
        dialogMenu.menuMode = true;
        playerData.getBag().stopAll();
        birdTimer.resume();
        dialogMenu.setScreen(9);
        player.changeState(0, false, false);
    }

    /**
     * Loads an NPC id's configuration, animation, talk texts, talk regions and optional portrait,
     * unless npcAnimations[id] is already set. In that case it returns null, and callers fall back
     * to the existing npcs[id] flags. Several ids share another id's files through two separate
     * tables: one for config and animation, one for talk text and portrait.
     */
    private Config loadNpcResource(int id) {
        Config config = null;
        Inventory.debugLog(100, new StringBuffer("loadNpcResource=====").append(id).toString());
        int offsetId = id;
        if (npcAnimations[id] == null) {
            try {
                // Config and animation aliases, for example id 81 reads config_npc_21 and npc_21.
                switch (id) {
                    case 28:
                    case 29:
                    case 37:
                    case 38:
                    case 39:
                    case 64:
                    case 65:
                    case 66:
                        offsetId = 23;
                        break;
                    case 30:
                    case 31:
                    case 34:
                    case 35:
                    case 36:
                    case 81:
                    case 95:
                    case 96:
                        offsetId = 21;
                        break;
                    case 32:
                    case 33:
                    case 67:
                        offsetId = 4;
                        break;
                    case 40:
                    case 59:
                    case 60:
                    case 61:
                    case 62:
                        offsetId = 20;
                        break;
                    case 41:
                    case 71:
                    case 72:
                    case 73:
                    case 74:
                    case 75:
                    case 76:
                    case 77:
                    case 87:
                    case 88:
                    case 93:
                    case 94:
                        offsetId = 22;
                        break;
                    case 42:
                    case 43:
                    case 85:
                    case 102:
                    case 103:
                    case 104:
                        offsetId = 10;
                        break;
                    case 44:
                    case 45:
                    case 46:
                    case 86:
                    case 98:
                    case 99:
                    case 100:
                    case 101:
                        offsetId = 11;
                        break;
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                    case 58:
                    case 83:
                    case 84:
                        offsetId = 19;
                        break;
                    case 68:
                    case 69:
                    case 70:
                    case 97:
                        offsetId = 17;
                        break;
                    case 79:
                        offsetId = 78;
                        break;
                    case 82:
                        offsetId = 3;
                        break;
                    case 90:
                    case 91:
                    case 92:
                        offsetId = 89;
                        break;
                    default:
                        break;
                }
                Inventory.debugLog(100, new StringBuffer("id=").append(id).append(" offsetID=").append(offsetId).toString());
                config = new Config(ResourceTable.loadEntries(new StringBuffer("/str/config_npc_").append(offsetId).append(".str").toString()));
                npcAnimations[id] = Stage.load(new StringBuffer("/ant/npc_").append(offsetId).append(".ant").toString());
                offsetId = id;
                // Talk and portrait aliases are a smaller set. For example id 81 shares animation
                // 21 but reads talk_npc_81 and portrait_npc_81, and id 41 shares 22 while 71 to 77
                // keep their own talk files.
                switch (id) {
                    case 28:
                    case 29:
                    case 37:
                    case 38:
                    case 39:
                    case 64:
                    case 65:
                    case 66:
                        offsetId = 23;
                        break;
                    case 30:
                    case 31:
                    case 34:
                    case 35:
                    case 36:
                        offsetId = 21;
                        break;
                    case 32:
                    case 33:
                        offsetId = 4;
                        break;
                    case 40:
                    case 59:
                    case 60:
                    case 61:
                    case 62:
                        offsetId = 20;
                        break;
                    case 41:
                        offsetId = 22;
                        break;
                    case 42:
                    case 43:
                    case 103:
                    case 104:
                        offsetId = 10;
                        break;
                    case 44:
                    case 45:
                    case 46:
                    case 99:
                    case 100:
                    case 101:
                        offsetId = 11;
                        break;
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                    case 58:
                        offsetId = 19;
                        break;
                    case 79:
                        offsetId = 78;
                        break;
                    case 90:
                    case 91:
                    case 92:
                        offsetId = 89;
                        break;
                    default:
                        break;
                }
                Inventory.debugLog(100, new StringBuffer("--->>id=").append(id).append(" offsetID=").append(offsetId).toString());
                npcTexts[id] = ResourceTable.loadEntries(new StringBuffer("/str/talk_npc_").append(offsetId).append(".str").toString());
                // Talk regions are parsed from the config entry named for dialogue regions. A
                // portrait animation is loaded only when the config's portrait entry holds the yes
                // value.
                npcTalkRegions[id] = Share.parseRects(config.get("对话区域"));
                if (config.get("对话肖像").equals("有")) {
                    npcPortraits[id] = Stage.load(new StringBuffer("/ant/portrait_npc_").append(offsetId).append(".ant").toString());
                }
            } catch (IOException error) {
                gameContext.reportError(error, new StringBuffer("RolePlayingCanvas.loadNpcResource(").append(id).append(" offsetID=").append(offsetId)
                        .append(")").toString());
            }
        }
        Inventory.debugLog(100, "loadNpcResource=====0000");
        return config;
    }

    /**
     * Requests a save to the given slot. The write happens two onReset ticks later, after one
     * frame has shown the saving notice.
     */
    public final void setSaveSlot(int slot) {
        saveState = 1;
        this.saveSlot = slot;
    }

    /**
     * Restores state from record 1 of store GYKD_DATA plus loadEntry's slot. Fields are read in
     * exactly the order saveGame writes them, so any change on one side must be mirrored on the
     * other. An empty store restores nothing. step counts sections so a failure report shows how
     * far reading got.
     */
    private void loadGame() {
        RecordStore store = null;
        DataInputStream stream = null;
        int step = 0;
        try {
            if ((store = RecordStore.openRecordStore(new StringBuffer("GYKD_DATA").append(loadEntry.slot).toString(), true)).getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                stream = StringUtil.openStream(record, 0, record.length);
                // A flag says whether a music resource name follows.
                if (stream.readBoolean()) {
                    AudioManager.setResourceName(stream.readUTF());
                }
                step++;
                avatarId = stream.readInt();
                encounterSteps = stream.readInt();
                cameraX = stream.readInt();
                cameraY = stream.readInt();
                timeEnabled = stream.readBoolean();
                grayMode = stream.readBoolean();
                hideTime = stream.readBoolean();
                dreamMode = stream.readBoolean();
                Inventory.debugLog(6, new StringBuffer("=ant:").append(antFile).toString());
                // The map animation is loaded here because accepts skips its own loading on a
                // restore, and the runes and blocks below need it.
                mapAnimation = Stage.load(new StringBuffer("/ant/").append(antFile).append(".ant").toString());
                step++;
                player.setX(stream.readInt());
                player.setY(stream.readInt());
                player.changeState(stream.readInt(), true, true);
                player.setDirection(stream.readInt());
                player.setFlying(stream.readBoolean());
                Inventory.debugLog(100, new StringBuffer("========load=").append(player.getX()).append("  =").append(player.getY()).toString());
                // Flight status decides movement layer, level and state. Restoring on the ground
                // also clears any in-progress cloud.
                if (player.isFlying()) {
                    flyState = 2;
                    player.setLevel(2);
                    player.changeState(player.getLevel(), true, true);
                    player.resetStepTimer();
                } else {
                    flyState = 1;
                    player.setLevel(1);
                    player.changeState(player.getLevel(), false, false);
                    player.resetStepTimer();
                    falling = false;
                }
                guideX = stream.readInt();
                guideY = stream.readInt();
                step++;
                // Script variables are stored as name and long value pairs and replayed as
                // assignments.
                int variableCount = stream.readInt();
                for (int i = 0; i < variableCount; i++) {
                    variables.evaluate(new StringBuffer(String.valueOf(stream.readUTF())).append("=").append(stream.readLong()).toString());
                }
                // One flag per NPC id says whether its resources were loaded. They are reloaded
                // before the NPC records so the sprite name below can be resolved.
                for (int id = 0; id < npcAnimations.length; id++) {
                    if (stream.readBoolean()) {
                        Inventory.debugLog(100, new StringBuffer("存储中加载npcID==").append(id).toString());
                        loadNpcResource(id);
                    }
                }
                step++;
                for (int id = 0; id < npcs.length; id++) {
                    if (stream.readBoolean()) {
                        Inventory.debugLog(59, new StringBuffer("load===").append(id).toString());
                        npcs[id] = new Target(stream.readInt(), stream.readInt(), stream.readInt(), stream.readBoolean(), stream.readBoolean());
                        npcs[id].setScene(this);
                        npcs[id].setAnimSets(npcAnimations);
                        npcs[id].setHitBoxes(npcTalkRegions);
                        npcs[id].setTriggers(npcTexts);
                        npcs[id].setFrames(actorImages);
                        npcs[id].setListener(this);
                        // A sprite name is present only for ids whose animations are loaded,
                        // matching the condition in saveGame.
                        if (npcAnimations[id] != null) {
                            npcs[id].setSprite(npcAnimations[id].findAnimation(stream.readUTF()));
                        }
                        npcs[id].moveMode = stream.readInt();
                        npcs[id].direction = stream.readInt();
                        npcs[id].stepSize = stream.readInt();
                        npcs[id].walkSteps = stream.readInt();
                        npcs[id].randomicity = stream.readInt();
                        npcs[id].talkCount = stream.readInt();
                        npcs[id].pathIndex = stream.readInt();
                        npcs[id].deltaX = stream.readInt();
                        npcs[id].deltaY = stream.readInt();
                        npcs[id].running = stream.readBoolean();
                        npcs[id].ignoreEvents = stream.readBoolean();
                        npcs[id].enabled = stream.readBoolean();
                        npcs[id].reverse = stream.readBoolean();
                        npcs[id].pathChanged = stream.readBoolean();
                        int regionCount = stream.readInt();
                        for (int i = 0; i < regionCount; i++) {
                            npcs[id].addArea(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
                        }
                        int nodeCount = stream.readInt();
                        for (int i = 0; i < nodeCount; i++) {
                            npcs[id].addWaypoint(stream.readInt(), stream.readInt());
                        }
                    }
                }
                step++;
                // The map's NPC list is stored as ids into npcs, so the records above must already
                // exist.
                int npcCount = stream.readInt();
                for (int i = 0; i < npcCount; i++) {
                    int id = stream.readInt();
                    Inventory.debugLog(59, new StringBuffer("load --=").append(id).toString());
                    Target npc = npcs[id];
                    Inventory.debugLog(59, new StringBuffer("load npcModel=").append(npc.animIndex).toString());
                    npcList.addElement(npc);
                }
                int runeCount = stream.readInt();
                for (int i = 0; i < runeCount; i++) {
                    Obstacle2 rune = new Obstacle2(mapAnimation, mapAnimation.findAnimation(stream.readUTF()), stream.readInt(),
                            stream.readInt(), stream.readInt());
                    runeList.addElement(rune);
                }
                step++;
                int blockCount = stream.readInt();
                for (int i = 0; i < blockCount; i++) {
                    Inventory.debugLog(59, new StringBuffer("=load()==blockMap.size()=").append(blockCount).toString());
                    // The constructor's reads (sprite name, x, y, side flag) happen before the
                    // posX read, because Java evaluates the object expression before the
                    // right-hand side. That matches the write order in saveGame.
                    Obstacle block;
                    (block = new Obstacle(mapAnimation, mapAnimation.findAnimation(stream.readUTF()), this,
                            stream.readInt(), stream.readInt(), stream.readBoolean())).posX = stream.readInt();
                    block.posY = stream.readInt();
                    block.attacking = stream.readBoolean();
                    block.visible = stream.readBoolean();
                    block.ignored = stream.readBoolean();
                    block.getSprite().setFrameIndex(stream.readInt());
                    blockList.addElement(block);
                }
                step++;
                int maskCount = stream.readInt();
                for (int i = 0; i < maskCount; i++) {
                    SolidBox mask;
                    (mask = new SolidBox(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt())).active = stream.readBoolean();
                    maskRegions.addElement(mask);
                }
                playerData.moveSpeed = stream.readInt();
                playerData.attackOffset = stream.readInt();
                playerData.defenseOffset = stream.readInt();
                playerData.battleOffsetX = stream.readInt();
                playerData.battleOffsetY = stream.readInt();
                step++;
                playerData.name = stream.readUTF();
                playerData.expRequiredExpr = stream.readUTF();
                playerData.maxHpExpr = stream.readUTF();
                playerData.maxJiliExpr = stream.readUTF();
                playerData.jiliRecoverExpr = stream.readUTF();
                playerData.attackExpr = stream.readUTF();
                playerData.defenseExpr = stream.readUTF();
                playerData.critExpr = stream.readUTF();
                playerData.counterExpr = stream.readUTF();
                playerData.hitExpr = stream.readUTF();
                playerData.battleWillExpr = stream.readUTF();
                step++;
                for (int i = 0; i < playerData.skills.length; i++) {
                    playerData.skills[i] = new Skill(stream.readUTF(), stream.readUTF(), stream.readInt(), stream.readInt(), stream.readUTF(),
                            stream.readUTF(), stream.readUTF(), stream.readUTF(), stream.readBoolean(), stream.readInt(), stream.readInt(),
                            stream.readUTF());
                }
                // Skips step numbering ahead so later failures report steps from 11 upward.
                step = 11;
                player.canFly = stream.readBoolean();
                for (int i = 0; i < playerData.meridianOpened.length; i++) {
                    for (int j = 0; j < playerData.meridianOpened[i].length; j++) {
                        playerData.setMeridianOpen(i, j, stream.readBoolean());
                        playerData.meridianConfig[i][j] = stream.readUTF();
                        Inventory.debugLog(75, new StringBuffer("==LOAD==").append(playerData.meridianConfig[i][j]).toString());
                    }
                }
                // Stats are recomputed from meridians before equipment, level and current HP are
                // applied.
                playerData.recalcStats();
                Inventory.debugLog(76, new StringBuffer("LOAD ---1--->>>hp=").append(playerData.getCurrentHp()).append("---").append(playerData.getMaxHp()).toString());
                playerData.equipWeapon(new Item(stream.readUTF()), this);
                playerData.equipArmor(new Item(stream.readUTF()), this);
                playerData.equipShoes(new Item(stream.readUTF()), this);
                playerData.equipHelmet(new Item(stream.readUTF()), this);
                step++;
                Inventory.debugLog(76, new StringBuffer("LOAD ---2--->>>hp=").append(playerData.getCurrentHp()).append("---").append(playerData.getMaxHp()).toString());
                playerData.setLevel(stream.readInt());
                playerData.setCurrentHp(stream.readInt());
                Inventory.debugLog(76, new StringBuffer("LOAD ---3--->>>hp=").append(playerData.getCurrentHp()).append("---").append(playerData.getMaxHp()).toString());
                playerData.setExp(stream.readInt());
                playerData.setGold(stream.readInt());
                step++;
                playerData.setCultivation(stream.readInt());
                byte[] equipSlots = playerData.getSkillHotkeys();
                for (int i = 0; i < equipSlots.length; i++) {
                    playerData.setSkillHotkey(i, stream.readByte());
                }
                playerData.setMainTask(stream.readByte());
                for (int i = 0; i < playerData.mainTaskStates.length; i++) {
                    playerData.mainTaskStates[i] = stream.readByte();
                }
                for (int i = 0; i < playerData.sideTaskStates.length; i++) {
                    playerData.sideTaskStates[i] = stream.readByte();
                }
                Vector bagItems = playerData.getBag().items;
                int bagCount = stream.readInt();
                for (int i = 0; i < bagCount; i++) {
                    Item item;
                    (item = new Item(stream.readUTF())).setTimer(stream.readLong());
                    bagItems.addElement(item);
                }
                // Inventory groups are read in the order 0, 3, 2, 1, then the typed lists Four,
                // Two, Three and One, which is the order saveGame writes them.
                Vector items = playerData.getInventory().getItems(0);
                int itemCount = stream.readInt();
                for (int i = 0; i < itemCount; i++) {
                    items.addElement(new Item(stream.readUTF(), stream.readInt()));
                }
                items = playerData.getInventory().getItems(3);
                itemCount = stream.readInt();
                for (int i = 0; i < itemCount; i++) {
                    items.addElement(new Item(stream.readUTF(), stream.readInt()));
                }
                step++;
                items = playerData.getInventory().getItems(2);
                itemCount = stream.readInt();
                for (int i = 0; i < itemCount; i++) {
                    items.addElement(new Item(stream.readUTF(), stream.readInt()));
                }
                items = playerData.getInventory().getItems(1);
                itemCount = stream.readInt();
                for (int i = 0; i < itemCount; i++) {
                    items.addElement(new Item(stream.readUTF(), stream.readInt()));
                }
                items = playerData.getInventory().getTypeFourItems();
                itemCount = stream.readInt();
                for (int i = 0; i < itemCount; i++) {
                    items.addElement(new Item(stream.readUTF(), stream.readInt()));
                }
                items = playerData.getInventory().getTypeTwoItems();
                itemCount = stream.readInt();
                for (int i = 0; i < itemCount; i++) {
                    items.addElement(new Item(stream.readUTF(), stream.readInt()));
                }
                items = playerData.getInventory().getTypeThreeItems();
                itemCount = stream.readInt();
                for (int i = 0; i < itemCount; i++) {
                    items.addElement(new Item(stream.readUTF(), stream.readInt()));
                }
                items = playerData.getInventory().getTypeOneItems();
                itemCount = stream.readInt();
                for (int i = 0; i < itemCount; i++) {
                    items.addElement(new Item(stream.readUTF(), stream.readInt()));
                }
                String name;
                // The literal text "null" stands for no map name, matching saveGame.
                if ((name = stream.readUTF()).equals("null")) {
                    mapName = null;
                } else {
                    mapName = name;
                }
                // All ten enemy slots are read. Each has a flag, then home position, caught flag
                // and size.
                for (int i = 0; i < enemies.length; i++) {
                    if (!stream.readBoolean()) {
                        enemies[i] = null;
                    } else {
                        enemies[i] = new Enemy(monsterAnimation, actorImages, stream.readInt(), stream.readInt(), this, player);
                        enemies[i].caught = stream.readBoolean();
                        enemies[i].setSize(stream.readInt(), stream.readInt());
                        enemies[i].listener = this;
                        Inventory.debugLog(61, new StringBuffer("load()==").append(i).append(" enemy=").append(enemies[i].homeX)
                                .append("  ").append(enemies[i].homeY).toString());
                    }
                    Inventory.debugLog(59, new StringBuffer("load()==").append(i).append(" enemy=").append(enemies[i]).toString());
                }
            }
        } catch (Throwable error) {
            gameContext.reportError(error, new StringBuffer("RolePlayingCanvas.load()===").append(step).toString());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the save slot in two stores. GYKD_TITLE holds a 40×40 thumbnail, time and map file
     * names for the slot list, and GYKD_DATA holds the full game state in the order loadGame reads
     * it. saveState returns to 0 in the finally block, so play resumes even if writing fails.
     */
    private void saveGame() {
        RecordStore store = null;
        ByteArrayOutputStream buffer = null;
        DataOutputStream stream = null;
        int step = 0;
        try {
            // Thumbnail is 1600 pixels (40×40) from the frame buffer, 20 pixels left and 35 above
            // the player's screen position, and 40 more above when flying. Example: a walking
            // player at screen (120,160) gives x 100..139, y 125..164, clamped to stay in range.
            int[] thumbnail = new int[1600];
            int left = player.getX() - getCameraX() - 20;
            int top = player.getY() - getCameraY() - 35;
            int lift = player.isFlying() ? 40 : 0;
            bufferImage.getRGB(thumbnail, 0, 40, Math.min(Math.max(0, left), mapModel.width - 40), Math.min(Math.max(0, top - lift), mapModel.height - 40), 40, 40);
            // The in-memory slot entry is created or updated first, so the slot list shows the new
            // save without rereading the store.
            if (Share.slots[saveSlot] == null) {
                Share.slots[saveSlot] = new TimeStamp(saveSlot, thumbnail, System.currentTimeMillis(), mapFile, antFile, binFile);
            } else {
                Share.slots[saveSlot].thumbnail = thumbnail;
                Share.slots[saveSlot].mapFile = mapFile;
                Share.slots[saveSlot].antFile = antFile;
                Share.slots[saveSlot].binFile = binFile;
                Share.slots[saveSlot].setTimeMillis(System.currentTimeMillis());
            }
            step++;
            store = RecordStore.openRecordStore(new StringBuffer("GYKD_TITLE").append(saveSlot).toString(), true);
            buffer = new ByteArrayOutputStream();
            (stream = new DataOutputStream(buffer)).writeInt(Share.slots[saveSlot].thumbnail.length);
            int length = Share.slots[saveSlot].thumbnail.length;
            for (int i = 0; i < length; i++) {
                stream.writeInt(Share.slots[saveSlot].thumbnail[i]);
            }
            step++;
            stream.writeLong(Share.slots[saveSlot].getTimeMillis());
            stream.writeUTF(Share.slots[saveSlot].mapFile);
            stream.writeUTF(Share.slots[saveSlot].antFile);
            stream.writeUTF(Share.slots[saveSlot].binFile);
            byte[] titleData = buffer.toByteArray();
            // Each store keeps a single record: it is added on the first save and record 1 is
            // overwritten afterwards.
            if (store.getNumRecords() == 0) {
                store.addRecord(titleData, 0, titleData.length);
            } else {
                store.setRecord(1, titleData, 0, titleData.length);
            }
            step++;
            // The title store is closed before the data store is opened, and the references are
            // cleared so the finally block does not close them twice.
            stream.close();
            buffer.close();
            store.closeRecordStore();
            stream = null;
            buffer = null;
            store = null;
            store = RecordStore.openRecordStore(new StringBuffer("GYKD_DATA").append(saveSlot).toString(), true);
            buffer = new ByteArrayOutputStream();
            stream = new DataOutputStream(buffer);
            step++;
            if (AudioManager.getResourceName() != null) {
                stream.writeBoolean(true);
                stream.writeUTF(AudioManager.getResourceName());
            } else {
                stream.writeBoolean(false);
            }
            step++;
            stream.writeInt(avatarId);
            stream.writeInt(encounterSteps);
            stream.writeInt(cameraX);
            stream.writeInt(cameraY);
            stream.writeBoolean(timeEnabled);
            stream.writeBoolean(grayMode);
            stream.writeBoolean(hideTime);
            stream.writeBoolean(dreamMode);
            step++;
            stream.writeInt(player.getX());
            stream.writeInt(player.getY());
            stream.writeInt(player.getState());
            stream.writeInt(player.getDirection());
            stream.writeBoolean(player.isFlying());
            Inventory.debugLog(100, new StringBuffer("========save()=").append(player.getX()).append("  =").append(player.getY()).toString());
            step++;
            stream.writeInt(guideX);
            stream.writeInt(guideY);
            step++;
            String[] names = variables.getVariableNames();
            stream.writeInt(names.length);
            for (int i = 0; i < names.length; i++) {
                stream.writeUTF(names[i]);
                stream.writeLong(variables.evaluate(names[i]));
            }
            step++;
            // One flag per NPC id for loaded resources. These must come before the NPC records
            // because loadGame needs them to know whether a sprite name follows.
            for (int i = 0; i < npcAnimations.length; i++) {
                if (npcAnimations[i] != null) {
                    Inventory.debugLog(100, new StringBuffer("存储npcID==").append(i).toString());
                }
                stream.writeBoolean(npcAnimations[i] != null);
            }
            step++;
            // Per-NPC record: position, id and movement flags, the sprite name if resources are
            // loaded, then AI fields, activity areas as four ints each and waypoints as two ints
            // each.
            for (int i = 0; i < npcs.length; i++) {
                if (npcs[i] != null) {
                    step = 10;
                    stream.writeBoolean(true);
                    stream.writeInt(npcs[i].getX());
                    stream.writeInt(npcs[i].getY());
                    stream.writeInt(npcs[i].animIndex);
                    stream.writeBoolean(npcs[i].autoMove);
                    stream.writeBoolean(npcs[i].patrol);
                    step++;
                    Inventory.debugLog(100, new StringBuffer("npcTable  k==").append(i).toString());
                    if (npcAnimations[i] != null) {
                        Inventory.debugLog(100, new StringBuffer("npcTable  ==").append(npcs[i].getSprite()).toString());
                        stream.writeUTF(npcs[i].getSprite().name);
                    }
                    step++;
                    stream.writeInt(npcs[i].moveMode);
                    step++;
                    stream.writeInt(npcs[i].direction);
                    step++;
                    stream.writeInt(npcs[i].stepSize);
                    step++;
                    stream.writeInt(npcs[i].walkSteps);
                    step++;
                    stream.writeInt(npcs[i].randomicity);
                    step++;
                    stream.writeInt(npcs[i].talkCount);
                    step++;
                    stream.writeInt(npcs[i].pathIndex);
                    step++;
                    stream.writeInt(npcs[i].deltaX);
                    step++;
                    stream.writeInt(npcs[i].deltaY);
                    step++;
                    stream.writeBoolean(npcs[i].running);
                    stream.writeBoolean(npcs[i].ignoreEvents);
                    stream.writeBoolean(npcs[i].enabled);
                    stream.writeBoolean(npcs[i].reverse);
                    stream.writeBoolean(npcs[i].pathChanged);
                    stream.writeInt(npcs[i].areas.size());
                    step++;
                    int regionCount = npcs[i].areas.size();
                    for (int j = 0; j < regionCount; j++) {
                        int[] region = (int[]) npcs[i].areas.elementAt(j);
                        stream.writeInt(region[0]);
                        stream.writeInt(region[1]);
                        stream.writeInt(region[2]);
                        stream.writeInt(region[3]);
                    }
                    step++;
                    stream.writeInt(npcs[i].waypoints.size());
                    int nodeCount = npcs[i].waypoints.size();
                    for (int j = 0; j < nodeCount; j++) {
                        int[] node = (int[]) npcs[i].waypoints.elementAt(j);
                        stream.writeInt(node[0]);
                        stream.writeInt(node[1]);
                    }
                    step++;
                } else {
                    stream.writeBoolean(false);
                }
            }
            step++;
            // The current map's NPCs are stored as ids into the records above.
            stream.writeInt(npcList.size());
            int npcCount = npcList.size();
            for (int i = 0; i < npcCount; i++) {
                Inventory.debugLog(57, new StringBuffer("npcMap===").append(((Target) npcList.elementAt(i)).animIndex).toString());
                stream.writeInt(((Target) npcList.elementAt(i)).animIndex);
            }
            stream.writeInt(runeList.size());
            step++;
            int runeCount = runeList.size();
            for (int i = 0; i < runeCount; i++) {
                Obstacle2 rune = (Obstacle2) runeList.elementAt(i);
                stream.writeUTF(rune.getSprite().name);
                stream.writeInt(rune.getX());
                stream.writeInt(rune.getY());
                stream.writeInt(rune.kind);
            }
            step++;
            stream.writeInt(blockList.size());
            Inventory.debugLog(59, new StringBuffer("=Save()==blockMap.size()=").append(blockList.size()).toString());
            int blockCount = blockList.size();
            for (int i = 0; i < blockCount; i++) {
                Obstacle block = (Obstacle) blockList.elementAt(i);
                stream.writeUTF(block.getSprite().name);
                stream.writeInt(block.getX());
                stream.writeInt(block.getY());
                stream.writeBoolean(block.isPlayerSide());
                stream.writeInt(block.posX);
                stream.writeInt(block.posY);
                stream.writeBoolean(block.attacking);
                stream.writeBoolean(block.visible);
                stream.writeBoolean(block.ignored);
                stream.writeInt(block.getSprite().getFrameIndex());
            }
            step++;
            stream.writeInt(maskRegions.size());
            int maskCount = maskRegions.size();
            for (int i = 0; i < maskCount; i++) {
                SolidBox mask = (SolidBox) maskRegions.elementAt(i);
                stream.writeInt(mask.getX());
                stream.writeInt(mask.getY());
                stream.writeInt(mask.width);
                stream.writeInt(mask.height);
                stream.writeBoolean(mask.active);
            }
            step++;
            stream.writeInt(playerData.moveSpeed);
            stream.writeInt(playerData.attackOffset);
            stream.writeInt(playerData.defenseOffset);
            stream.writeInt(playerData.battleOffsetX);
            stream.writeInt(playerData.battleOffsetY);
            step++;
            stream.writeUTF(playerData.name);
            stream.writeUTF(playerData.expRequiredExpr);
            stream.writeUTF(playerData.maxHpExpr);
            stream.writeUTF(playerData.maxJiliExpr);
            stream.writeUTF(playerData.jiliRecoverExpr);
            stream.writeUTF(playerData.attackExpr);
            stream.writeUTF(playerData.defenseExpr);
            stream.writeUTF(playerData.critExpr);
            stream.writeUTF(playerData.counterExpr);
            stream.writeUTF(playerData.hitExpr);
            stream.writeUTF(playerData.battleWillExpr);
            step++;
            for (int i = 0; i < playerData.skills.length; i++) {
                stream.writeUTF(playerData.skills[i].name);
                stream.writeUTF(playerData.skills[i].animation);
                stream.writeInt(playerData.skills[i].cost);
                stream.writeInt(playerData.skills[i].zhanyiCost);
                stream.writeUTF(playerData.skills[i].attackText);
                stream.writeUTF(playerData.skills[i].huiXinText);
                stream.writeUTF(playerData.skills[i].hitRateText);
                stream.writeUTF(playerData.skills[i].moraleBonus);
                stream.writeBoolean(playerData.skills[i].enabled);
                stream.writeInt(playerData.skills[i].hitBonusMin);
                stream.writeInt(playerData.skills[i].hitBonusMax);
                stream.writeUTF(playerData.skills[i].requiredItem);
            }
            step++;
            stream.writeBoolean(player.canFly);
            for (int i = 0; i < playerData.meridianOpened.length; i++) {
                for (int j = 0; j < playerData.meridianOpened[i].length; j++) {
                    stream.writeBoolean(playerData.isMeridianOpen(i, j));
                    stream.writeUTF(playerData.meridianConfig[i][j]);
                    Inventory.debugLog(75, new StringBuffer("==SAVE==").append(playerData.meridianConfig[i][j]).toString());
                }
            }
            stream.writeUTF(playerData.getWeapon().name);
            stream.writeUTF(playerData.getArmor().name);
            stream.writeUTF(playerData.getShoes().name);
            stream.writeUTF(playerData.getHelmet().name);
            stream.writeInt(playerData.getLevel());
            stream.writeInt(playerData.getCurrentHp());
            Inventory.debugLog(76, new StringBuffer("SAVE ---------------------------->>>hp=").append(playerData.getCurrentHp()).toString());
            stream.writeInt(playerData.getExp());
            stream.writeInt(playerData.getGold());
            stream.writeInt(playerData.getCultivationValue());
            byte[] equipSlots = playerData.getSkillHotkeys();
            for (int i = 0; i < equipSlots.length; i++) {
                stream.writeByte(equipSlots[i]);
            }
            stream.writeByte(playerData.getMainTask());
            for (int i = 0; i < playerData.mainTaskStates.length; i++) {
                stream.writeByte(playerData.mainTaskStates[i]);
            }
            for (int i = 0; i < playerData.sideTaskStates.length; i++) {
                stream.writeByte(playerData.sideTaskStates[i]);
            }
            Vector bagItems = playerData.getBag().items;
            stream.writeInt(bagItems.size());
            int bagCount = bagItems.size();
            for (int i = 0; i < bagCount; i++) {
                Item item = (Item) bagItems.elementAt(i);
                stream.writeUTF(item.name);
                stream.writeLong(item.getTimer());
            }
            step++;
            Vector items = playerData.getInventory().getItems(0);
            stream.writeInt(items.size());
            int itemCount = items.size();
            for (int i = 0; i < itemCount; i++) {
                Item item = (Item) items.elementAt(i);
                stream.writeUTF(item.name);
                stream.writeInt(item.getLevel());
            }
            step++;
            items = playerData.getInventory().getItems(3);
            stream.writeInt(items.size());
            itemCount = items.size();
            for (int i = 0; i < itemCount; i++) {
                Item item = (Item) items.elementAt(i);
                stream.writeUTF(item.name);
                stream.writeInt(item.getLevel());
            }
            step++;
            items = playerData.getInventory().getItems(2);
            stream.writeInt(items.size());
            itemCount = items.size();
            for (int i = 0; i < itemCount; i++) {
                Item item = (Item) items.elementAt(i);
                stream.writeUTF(item.name);
                stream.writeInt(item.getLevel());
            }
            step++;
            items = playerData.getInventory().getItems(1);
            stream.writeInt(items.size());
            itemCount = items.size();
            for (int i = 0; i < itemCount; i++) {
                Item item = (Item) items.elementAt(i);
                stream.writeUTF(item.name);
                stream.writeInt(item.getLevel());
            }
            step++;
            items = playerData.getInventory().getTypeFourItems();
            stream.writeInt(items.size());
            itemCount = items.size();
            for (int i = 0; i < itemCount; i++) {
                Item item = (Item) items.elementAt(i);
                stream.writeUTF(item.name);
                stream.writeInt(item.getLevel());
            }
            items = playerData.getInventory().getTypeTwoItems();
            stream.writeInt(items.size());
            itemCount = items.size();
            for (int i = 0; i < itemCount; i++) {
                Item item = (Item) items.elementAt(i);
                stream.writeUTF(item.name);
                stream.writeInt(item.getLevel());
            }
            items = playerData.getInventory().getTypeThreeItems();
            stream.writeInt(items.size());
            itemCount = items.size();
            for (int i = 0; i < itemCount; i++) {
                Item item = (Item) items.elementAt(i);
                stream.writeUTF(item.name);
                stream.writeInt(item.getLevel());
            }
            items = playerData.getInventory().getTypeOneItems();
            stream.writeInt(items.size());
            itemCount = items.size();
            for (int i = 0; i < itemCount; i++) {
                Item item = (Item) items.elementAt(i);
                stream.writeUTF(item.name);
                stream.writeInt(item.getLevel());
            }
            // A missing map name is written as the text "null", which loadGame turns back into
            // null.
            if (mapName != null) {
                stream.writeUTF(mapName);
            } else {
                stream.writeUTF("null");
            }
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] == null) {
                    stream.writeBoolean(false);
                } else {
                    Inventory.debugLog(61, new StringBuffer("save()==").append(i).append(" enemy=").append(enemies[i].homeX).append("  ")
                            .append(enemies[i].homeY).toString());
                    stream.writeBoolean(true);
                    stream.writeInt(enemies[i].homeX);
                    stream.writeInt(enemies[i].homeY);
                    stream.writeBoolean(enemies[i].caught);
                    stream.writeInt(enemies[i].width);
                    stream.writeInt(enemies[i].height);
                }
            }
            byte[] data = buffer.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
                return;
            }
            store.setRecord(1, data, 0, data.length);
        } catch (Throwable error) {
            gameContext.reportError(error, new StringBuffer("RolePlayingCanvas.save()==").append(step).toString());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
            }
            saveState = 0;
        }
    }

    public final Player3 getPlayer() {
        return player;
    }

    public final TileMap getMapModel() {
        return mapModel;
    }

    public final Vector getBlockList() {
        return blockList;
    }

    /**
     * Reacts to a moved block: every squirrel it overlaps starts running if the block is on the
     * player's side and becomes scared otherwise. A null block does nothing.
     */
    public final void filterBlock(Obstacle block) {
        if (block != null) {
            int count = squirrelList.size();
            for (int i = 0; i < count; i++) {
                Squirrel squirrel = (Squirrel) squirrelList.elementAt(i);
                if (block.collidesWith(squirrel, true, null)) {
                    if (block.isPlayerSide()) {
                        squirrel.startRun();
                    } else {
                        squirrel.startFear();
                    }
                }
            }
        }
    }

    /**
     * With instant false the bars jump straight to their final height. With instant true,
     * fadeValue starts at the opposite end (fadeMax when hiding, 0 when showing) so onReset slides
     * them in or out.
     */
    private void setFadeFlag(boolean visible, boolean instant) {
        this.marginVisible = visible;
        if (instant) {
            if (!this.marginVisible) {
                fadeValue = fadeMax;
                return;
            }
        } else if (this.marginVisible) {
            fadeValue = fadeMax;
            return;
        }
        fadeValue = 0;
    }

    /**
     * Returns true only if every condition holds. Empty entries are skipped, so an empty array
     * passes, and any unrecognised condition fails. Entries are trimmed in place. For example,
     * {"player.dir==left", "eventMarked|3|"} needs direction 4 and a non-zero event3 variable,
     * assuming Share.parseBarArguments yields 3 for that form.
     */
    public final boolean checkConditions(String[] conditions) {
        Inventory.debugLog(3, "======================");
        for (int i = 0; i < conditions.length; i++) {
            conditions[i] = conditions[i].trim();
            if (conditions[i].length() > 0) {
                // encounter() holds once encounterSteps has reached 0 or below.
                if (conditions[i].equals("encounter()")) {
                    Inventory.debugLog(12, new StringBuffer("==conditions=").append(conditions).toString());
                    if (encounterSteps > 0) {
                        return false;
                    }
                } else if (conditions[i].equals("player.dir==up")) {
                    if (player.getDirection() != 1) {
                        return false;
                    }
                } else if (conditions[i].equals("player.dir==down")) {
                    if (player.getDirection() != 2) {
                        return false;
                    }
                } else if (conditions[i].equals("player.dir==left")) {
                    if (player.getDirection() != 4) {
                        return false;
                    }
                } else if (conditions[i].equals("player.dir==right")) {
                    if (player.getDirection() != 8) {
                        return false;
                    }
                } else if (conditions[i].startsWith("eventMarked")) {
                    // Events are variables named "event" plus the argument. eventMarked fails on
                    // 0, and !eventMarked fails only on exactly 1.
                    if (variables.evaluate(new StringBuffer("event").append(Share.parseBarArguments(conditions[i])[0]).toString()) == 0L) {
                        return false;
                    }
                } else if (conditions[i].startsWith("!eventMarked")) {
                    if (variables.evaluate(new StringBuffer("event").append(Share.parseBarArguments(conditions[i])[0]).toString()) == 1L) {
                        return false;
                    }
                } else if (conditions[i].startsWith("npc.randomicityIsGreaterThan")) {
                    String[] args = Share.parseBarArguments(conditions[i]);
                    // NPC conditions take an NPC id expression and a bound, and read npcs[id]
                    // directly, so that NPC must exist.
                    if (npcs[(int) variables.evaluate(args[0])].randomicity <= (int) variables.evaluate(args[1])) {
                        return false;
                    }
                } else if (conditions[i].startsWith("npc.randomicityIsLesserThan")) {
                    String[] args = Share.parseBarArguments(conditions[i]);
                    if (npcs[(int) variables.evaluate(args[0])].randomicity >= (int) variables.evaluate(args[1])) {
                        return false;
                    }
                } else if (conditions[i].startsWith("npc.talkCountIsGreaterThan")) {
                    String[] args = Share.parseBarArguments(conditions[i]);
                    if (npcs[(int) variables.evaluate(args[0])].talkCount <= (int) variables.evaluate(args[1])) {
                        return false;
                    }
                } else if (conditions[i].startsWith("npc.talkCountIsLesserThan")) {
                    String[] args = Share.parseBarArguments(conditions[i]);
                    if (npcs[(int) variables.evaluate(args[0])].talkCount >= (int) variables.evaluate(args[1])) {
                        return false;
                    }
                } else if (conditions[i].startsWith("player.itemCountIsGreaterThan")) {
                    String[] args = Share.parseBarArguments(conditions[i]);
                    // Item counts are compared against an evaluated bound, and itemExists needs a
                    // count other than 0.
                    if (playerData.getInventory().getCount(new Item(args[0])) <= (int) variables.evaluate(args[1])) {
                        return false;
                    }
                } else if (conditions[i].startsWith("player.itemCountIsLesserThan")) {
                    String[] args = Share.parseBarArguments(conditions[i]);
                    if (playerData.getInventory().getCount(new Item(args[0])) >= (int) variables.evaluate(args[1])) {
                        return false;
                    }
                } else if (conditions[i].startsWith("player.itemExists")) {
                    String[] args = Share.parseBarArguments(conditions[i]);
                    if (playerData.getInventory().getCount(new Item(args[0])) == 0) {
                        return false;
                    }
                } else if (conditions[i].startsWith("player.LvIsGreaterThan")) {
                    String[] args = Share.parseBarArguments(conditions[i]);
                    if (playerData.getLevel() <= (int) variables.evaluate(args[0])) {
                        return false;
                    }
                } else if (conditions[i].startsWith("player.LvIsLesserThan")) {
                    String[] args = Share.parseBarArguments(conditions[i]);
                    if (playerData.getLevel() >= (int) variables.evaluate(args[0])) {
                        return false;
                    }
                } else if (conditions[i].startsWith("player.goldIsGreaterThan")) {
                    String[] args = Share.parseBarArguments(conditions[i]);
                    if (playerData.getGold() <= (int) variables.evaluate(args[0])) {
                        return false;
                    }
                } else if (conditions[i].startsWith("player.goldIsLesserThan")) {
                    String[] args = Share.parseBarArguments(conditions[i]);
                    if (playerData.getGold() >= (int) variables.evaluate(args[0])) {
                        return false;
                    }
                } else if (conditions[i].startsWith("player.weaponIs")) {
                    String[] args = Share.parseBarArguments(conditions[i]);
                    if (!playerData.getWeapon().name.equals(args[0])) {
                        return false;
                    }
                } else if (conditions[i].startsWith("player.armorIs")) {
                    String[] args = Share.parseBarArguments(conditions[i]);
                    if (!playerData.getArmor().name.equals(args[0])) {
                        return false;
                    }
                } else if (conditions[i].startsWith("player.shoesIs")) {
                    String[] args = Share.parseBarArguments(conditions[i]);
                    if (!playerData.getShoes().name.equals(args[0])) {
                        return false;
                    }
                } else {
                    // The last recognised form compares the helmet slot's item name. Anything that
                    // matches no form fails the whole check.
                    if (!conditions[i].startsWith("player.periaptIs")) {
                        return false;
                    }
                    String[] args = Share.parseBarArguments(conditions[i]);
                    if (!playerData.getHelmet().name.equals(args[0])) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Filter for labelled map elements. It runs the label's statements whose conditions pass,
     * which can turn the element into an enemy, NPC, rune, block or squirrel, configure it, or
     * drop it. Returns the sprite to keep, a replacement, or null to discard. Kept actors start on
     * a random animation frame so identical elements do not animate in step.
     */
    public final Sprite filter(Sprite element) {
        String label;
        if (element.label != null && (label = element.label.trim()).length() > 0) {
            Inventory.debugLog(16, "555555");
            // Player position is published as variables first so labels can use player.x and
            // player.y.
            variables.evaluate(new StringBuffer("player.x=").append(player.getX()).toString());
            variables.evaluate(new StringBuffer("player.y=").append(player.getY()).toString());
            if (label.endsWith(";")) {
                label = label.substring(0, label.length() - 1);
            }
            Target npc = null;
            Obstacle2 rune = null;
            Squirrel squirrel = null;
            String[] statements = Share.splitStatements(label);
            for (int i = 0; i < statements.length; i++) {
                statements[i] = statements[i].trim();
                String command = Share.parseItemName(statements[i]);
                String[] args = Share.parseArguments(statements[i]);
                System.out.println(new StringBuffer("# ").append(statements[i]).toString());
                if (checkConditions(Share.parseBracketArguments(statements[i]))) {
                    if (statements[i].startsWith("element")) {
                        // Enemies are created only on a new map load, because a restore rebuilds
                        // them from the save. The element itself is kept unchanged.
                        if (command.equals("addToEnemy")) {
                            Inventory.debugLog(59, new StringBuffer("addToEnemy==").append(loadEntry).toString());
                            if (loadEntry == null) {
                                int enemyIndex = (int) variables.evaluate(args[0]);
                                if (actorImages != null && monsterAnimation != null) {
                                    enemies[enemyIndex] = new Enemy(monsterAnimation, actorImages, element.getX(), element.getY(), this, player);
                                    enemies[enemyIndex].listener = this;
                                    if (args.length >= 3) {
                                        enemies[enemyIndex].setSize((int) variables.evaluate(args[1]), (int) variables.evaluate(args[2]));
                                    }
                                }
                            }
                        } else if (command.equals("addToNpc")) {
                            // On a restore the element is discarded, because loadGame rebuilds
                            // NPCs and accepts re-adds them.
                            if (loadEntry != null) {
                                return null;
                            }
                            int id = (int) variables.evaluate(args[0]);
                            Inventory.debugLog(57, "---addToNpc--");
                            Config config = loadNpcResource(id);
                            npc = findNpc(id);
                            // Ids 78 and 79 are removed from npcList and built again for each
                            // element.
                            if (id == 78 || id == 79) {
                                npcList.removeElement(npc);
                                npc = null;
                            }
                            if (npc == null) {
                                // A known NPC is moved to the element, given it as its only
                                // initial spot, and has its talk count reset, keeping its other
                                // state.
                                if ((npc = npcs[id]) != null && id != 78 && id != 79) {
                                    int posX = element.getX();
                                    int posY = element.getY();
                                    npc.setX(posX);
                                    npc.setY(posY);
                                    npc.spots.removeAllElements();
                                    npc.spots.addElement(new int[]{posX, posY});
                                    npc.talkCount = 0;
                                } else {
                                    // 78 and 79 are built anew for each element; once their files are loaded, the last one gives the flags
                                    (npc = new Target(element.getX(), element.getY(), id,
                                            config == null ? npcs[id].autoMove : config.get("左右移动").equals("是"),
                                            config == null ? npcs[id].patrol : config.get("上下移动").equals("是"))).setScene(this);
                                    npc.setAnimSets(npcAnimations);
                                    npc.setHitBoxes(npcTalkRegions);
                                    npc.setTriggers(npcTexts);
                                    npc.setFrames(actorImages);
                                    npc.setListener(this);
                                    npcs[id] = npc;
                                }
                                Inventory.debugLog(59, new StringBuffer("initElement--add--").append(id).append("--npcMap-").append(npc).toString());
                                npcList.addElement(npc);
                            }
                            element = npc;
                        } else if (command.equals("changeToRune")) {
                            if (loadEntry != null) {
                                return null;
                            }
                            // Runes take the element's sprite and position, and the argument is
                            // their kind, which rune.setSequence can select by.
                            rune = new Obstacle2(mapAnimation, ((Actor) element).getSprite(), element.getX(), element.getY(), (int) variables.evaluate(args[0]));
                            runeList.addElement(rune);
                            element = rune;
                        } else if (command.equals("changeToBlock")) {
                            if (loadEntry != null) {
                                return null;
                            }
                            // On a reload, the n-th block element reuses the n-th existing block,
                            // keeping its moved state. A new block is created only past the end of
                            // blockList.
                            int blockIndex = changeIndex++;
                            Sprite block;
                            if ((block = blockIndex < blockList.size() ? (Obstacle) blockList.elementAt(blockIndex) : null) == null) {
                                block = new Obstacle(mapAnimation, ((Actor) element).getSprite(), this, element.getX(), element.getY(), args[0].equals("true"));
                                blockList.addElement(block);
                            }
                            element = block;
                        } else {
                            if (command.equals("changeToSquirrel")) {
                                // A squirrel appears with Share.mouseAppearChance percent. It is
                                // dropped if it would start on the player or on a block, and
                                // continue keeps reading its configuration statements.
                                if (StringUtil.chance(Share.mouseAppearChance, 100)) {
                                    squirrel = new Squirrel(mapAnimation, this, element.getX(), element.getY());
                                    if (player.collidesWith(squirrel, true, null)) {
                                        return null;
                                    }
                                    int blockCount = blockList.size();
                                    for (int j = 0; j < blockCount; j++) {
                                        if (((Obstacle) blockList.elementAt(j)).collidesWith(squirrel, false, null)) {
                                            return null;
                                        }
                                    }
                                    squirrelList.addElement(squirrel);
                                    element = squirrel;
                                    continue;
                                }
                                return null;
                            }
                            // Removes the current element's object from its list and returns null.
                            // For an NPC the id's loaded resources are also released.
                            if (command.equals("remove")) {
                                if (element != null) {
                                    Inventory.debugLog(36, new StringBuffer("initElement---removeElement-->>>--").append(element).toString());
                                    if (element instanceof Target) {
                                        int id = ((Target) element).animIndex;
                                        npcAnimations[id] = null;
                                        npcPortraits[id] = null;
                                        npcTalkRegions[id] = null;
                                        npcTexts[id] = null;
                                        Inventory.debugLog(36, new StringBuffer("initElement---removeElement--").append(id).append("--").append(element).toString());
                                        npcList.removeElement(element);
                                    } else if (element instanceof Squirrel) {
                                        Inventory.debugLog(36, new StringBuffer("initElement---removeElement--SquirrelModel--").append(element).toString());
                                        squirrelList.removeElement(element);
                                    } else if (element instanceof Obstacle) {
                                        Inventory.debugLog(36, new StringBuffer("initElement---removeElement--BlockModel--").append(element).toString());
                                        blockList.removeElement(element);
                                    } else if (element instanceof Obstacle2) {
                                        Inventory.debugLog(36, new StringBuffer("initElement---removeElement--RuneModel--").append(element).toString());
                                        runeList.removeElement(element);
                                    }
                                }
                                return null;
                            }
                        }
                    } else if (statements[i].startsWith("npc")) {
                        if (npc != null) {
                            if (command.equals("addInitialPosition")) {
                                npc.addSpot((int) variables.evaluate(args[0]), (int) variables.evaluate(args[1]));
                            } else if (command.equals("addActivityRegion")) {
                                npc.addArea((int) variables.evaluate(args[0]), (int) variables.evaluate(args[1]), (int) variables.evaluate(args[2]), (int) variables.evaluate(args[3]));
                            } else if (command.equals("addNode")) {
                                npc.addWaypoint((int) variables.evaluate(args[0]), (int) variables.evaluate(args[1]));
                            } else if (command.equals("setVelocity")) {
                                npc.stepSize = (int) variables.evaluate(args[0]);
                            } else if (command.equals("setState")) {
                                if (args[0].equals("walk")) {
                                    npc.setMoveMode(1);
                                } else if (args[0].equals("stand")) {
                                    npc.setMoveMode(0);
                                } else if (args[0].equals("run")) {
                                    npc.setMoveMode(2);
                                }
                            } else if (command.equals("setDirection")) {
                                npc.setDirection(Share.parseDirection(args[0]));
                            } else if (command.equals("setSequence")) {
                                npc.playAnimation(args[0]);
                            } else if (command.equals("setPosition")) {
                                npc.teleport((int) variables.evaluate(args[0]), (int) variables.evaluate(args[1]));
                            } else if (command.equals("setAiEnabled")) {
                                if (args[0].equals("true")) {
                                    npc.setEnabled(true);
                                } else {
                                    npc.setEnabled(false);
                                }
                            } else if (command.equals("setAiAction")) {
                                if (args[0].equals("walk")) {
                                    npc.running = false;
                                } else if (args[0].equals("run")) {
                                    npc.running = true;
                                }
                            } else if (command.equals("removeNode")) {
                                npc.waypoints.removeAllElements();
                                npc.deltaX = 0;
                                npc.deltaY = 0;
                                npc.pathIndex = 0;
                                npc.pathChanged = false;
                            } else if (command.equals("setIgnoreEvent")) {
                                npc.ignoreEvents = args[0].equals("true");
                            }
                        }
                    } else if (statements[i].startsWith("rune")) {
                        if (rune != null && command.equals("setSequence")) {
                            rune.setAnimation(args[0]);
                        }
                    } else if (statements[i].startsWith("squirrel") && squirrel != null) {
                        if (command.equals("addInitialPosition")) {
                            squirrel.addSpot((int) variables.evaluate(args[0]), (int) variables.evaluate(args[1]));
                        } else if (command.equals("addVisibilityRegion")) {
                            squirrel.addGuardBox((int) variables.evaluate(args[0]), (int) variables.evaluate(args[1]), (int) variables.evaluate(args[2]), (int) variables.evaluate(args[3]));
                            // A squirrel is dropped if it overlaps the player when its visibility
                            // region is added.
                            if (player.collidesWith(squirrel, true, null)) {
                                return null;
                            }
                        } else if (command.equals("addEastNode")) {
                            squirrel.addPathPoint((int) variables.evaluate(args[0]), (int) variables.evaluate(args[1]), 0);
                        } else if (command.equals("addWestNode")) {
                            squirrel.addPathPoint((int) variables.evaluate(args[0]), (int) variables.evaluate(args[1]), 1);
                        }
                    }
                }
            }
        }
        Animation animation;
        // randomInt(1, n) − 1 is meant to pick a starting frame from 0 to n − 1.
        if (element instanceof Actor && (animation = ((Actor) element).getSprite()) != null && animation.frames.length > 0) {
            animation.setFrameIndex(StringUtil.randomInt(1, animation.frames.length) - 1);
        }
        return element;
    }

    /**
     * Runs a script of statements separated by Share.splitStatements against host, the object that
     * triggered it. Each statement is checked against its bracket conditions and dispatched on its
     * prefix: door, world, player, npc, squirrel, item, user, rune, camera, dialogBox, guide,
     * script, game, midi or system. Between script.openScriptList and script.closeScriptList,
     * statements are queued for processTasks, or dropped if the opening statement's conditions
     * failed.
     */
    public final void onValueChanged(String script, Object host) {
        String source;
        if ((source = script.trim()).length() > 0) {
            variables.evaluate(new StringBuffer("player.x=").append(player.getX()).toString());
            variables.evaluate(new StringBuffer("player.y=").append(player.getY()).toString());
            if (source.endsWith(";")) {
                source = source.substring(0, source.length() - 1);
            }
            Inventory.debugLog(3, new StringBuffer("===脚本==script=").append(source).toString());
            String[] statements = Share.splitStatements(source);
            for (int i = 0; i < statements.length; i++) {
                boolean opening = false;
                statements[i] = statements[i].trim();
                String command = Share.parseItemName(statements[i]);
                Inventory.debugLog(3, new StringBuffer("====解析的语句==").append(statements.length).append("-").append(i)
                        .append("==").append(statements[i]).toString());
                if (statements[i].startsWith("script")) {
                    // openScriptList opens the list hidden and falls through to normal handling
                    // below. There, passing conditions clear the hidden flag, so later statements
                    // get queued. closeScriptList ends the list and does nothing else.
                    if (command.equals("openScriptList")) {
                        scriptListOpen = true;
                        scriptListHidden = true;
                        opening = true;
                    } else if (command.equals("closeScriptList")) {
                        System.out.println(new StringBuffer("close ").append(statements[i]).toString());
                        scriptListOpen = false;
                        scriptListHidden = false;
                        continue;
                    }
                }
                if (scriptListOpen && !opening) {
                    if (!scriptListHidden) {
                        System.out.println(new StringBuffer("<< ").append(statements[i]).toString());
                        scriptQueue.addElement(new Object[]{statements[i], host});
                        playerData.getBag().stopAll();
                    }
                } else {
                    String[] args = Share.parseArguments(statements[i]);
                    System.out.println(new StringBuffer("(--").append(scriptListOpen).append(" ").append(opening).append("--)").append(statements[i]).toString());
                    Inventory.debugLog(3, new StringBuffer("====触发条件====").append(statements[i]).toString());
                    if (checkConditions(Share.parseBracketArguments(statements[i]))) {
                        if (statements[i].startsWith("door")) {
                            if (command.equals("open")) {
                                if (host instanceof Actor) {
                                    ((Actor) host).setSprite(mapAnimation.findAnimation("door_open").copy());
                                }
                            } else if (command.equals("close") && host instanceof Actor) {
                                ((Actor) host).setSprite(mapAnimation.findAnimation("door_close").copy());
                            }
                        } else if (statements[i].startsWith("world")) {
                            // A mask with identical bounds is reactivated instead of duplicated. A
                            // new one goes on layer 2, above the player.
                            if (command.equals("addMask")) {
                                int x = (int) variables.evaluate(args[0]);
                                int y = (int) variables.evaluate(args[1]);
                                int width = (int) variables.evaluate(args[2]);
                                int height = (int) variables.evaluate(args[3]);
                                boolean found = false;
                                int count = maskRegions.size();
                                for (int j = 0; j < count; j++) {
                                    SolidBox mask = (SolidBox) maskRegions.elementAt(j);
                                    if (mask.getX() == x && mask.getY() == y && mask.width == width && mask.height == height) {
                                        mask.active = true;
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    SolidBox mask = new SolidBox(x, y, width, height);
                                    mapModel.layers[2].addActor(mask);
                                    maskRegions.addElement(mask);
                                }
                                continue;
                            }
                            if (command.equals("showSplash")) {
                                splashColor = (int) variables.evaluate(args[0]);
                                splashPending = true;
                            } else {
                                if (command.equals("removeAllMask")) {
                                    int count = maskRegions.size();
                                    for (int j = 0; j < count; j++) {
                                        ((SolidBox) maskRegions.elementAt(j)).active = false;
                                    }
                                    continue;
                                }
                                // Fades out with notify, so onFinished loads the new map. The
                                // arguments are map file, bin file, animation file, entry x, entry
                                // y and direction, in that order.
                                if (command.equals("change")) {
                                    String newMapFile = args[0];
                                    String newBinFile = args[1];
                                    String newAntFile = args[2];
                                    int newX = (int) variables.evaluate(args[3]);
                                    int newY = (int) variables.evaluate(args[4]);
                                    int newDirection = Share.parseDirection(args[5]);
                                    fadeScreen(true);
                                    mapFile = newMapFile;
                                    binFile = newBinFile;
                                    antFile = newAntFile;
                                    startX = newX;
                                    startY = newY;
                                    startDirection = newDirection;
                                    reloadMap = true;
                                } else if (command.equals("fadeOut")) {
                                    fadeScreen(false);
                                } else if (command.equals("maskIn")) {
                                    int x = (int) variables.evaluate(args[0]);
                                    int y = (int) variables.evaluate(args[1]);
                                    int width = (int) variables.evaluate(args[2]);
                                    int height = (int) variables.evaluate(args[3]);
                                    gameDisplay.startFadeIn(x, y, width, height);
                                } else if (command.equals("maskOut")) {
                                    int x = (int) variables.evaluate(args[0]);
                                    int y = (int) variables.evaluate(args[1]);
                                    int width = (int) variables.evaluate(args[2]);
                                    int height = (int) variables.evaluate(args[3]);
                                    gameDisplay.startFadeOut(x, y, width, height);
                                } else if (command.equals("setBlackText")) {
                                    gameDisplay.startFadeOut(0, 0, screenWidth, screenHeight);
                                    int x = (int) variables.evaluate(args[0]);
                                    int y = (int) variables.evaluate(args[1]);
                                    int width = (int) variables.evaluate(args[2]);
                                    int height = (int) variables.evaluate(args[3]);
                                    int color = (int) variables.evaluate(args[4]);
                                    String text = args[5];
                                    long speed = variables.evaluate(args[6]);
                                    waitTimer.start();
                                    waitTimer.setDuration(variables.evaluate(args[7]));
                                    waitTimer.pause();
                                    gameDisplay.startText(x, y, width, height, color, text, speed);
                                } else if (command.equals("closeBlackText")) {
                                    gameDisplay.stopText();
                                    gameDisplay.startFadeIn(0, 0, screenWidth, screenHeight);
                                    waitTimer.reset();
                                } else if (command.equals("showBlackPlayer")) {
                                    gameDisplay.startFadeOut(0, 0, screenWidth, screenHeight);
                                    blackPlayer = true;
                                } else if (command.equals("closeBlackPlayer")) {
                                    blackPlayer = false;
                                    gameDisplay.startFadeIn(0, 0, screenWidth, screenHeight);
                                } else if (command.equals("setMapName")) {
                                    mapName = args[0].trim();
                                } else if (command.equals("distort")) {
                                    if (args[0].equals("weaken")) {
                                        setDistort(1);
                                    } else if (args[0].equals("enhance")) {
                                        setDistort(2);
                                    }
                                } else if (command.equals("setTimeEnabled")) {
                                    timeEnabled = args[0].equals("true");
                                } else if (command.equals("setBirdEnabled")) {
                                    birdEnabled = args[0].equals("true");
                                }
                            }
                        } else if (statements[i].startsWith("player")) {
                            if (command.equals("setNpcIgnoreCollisions")) {
                                collisionIgnoredNpc = npcs[(int) variables.evaluate(args[0])];
                            } else if (command.equals("setFLY")) {
                                player.canFly = args[0].equals("true");
                            } else if (command.equals("setTaskThread")) {
                                int id = (int) variables.evaluate(args[0]);
                                int state = args[1].equals("true") ? 2 : 1;
                                playerData.mainTaskStates[id] = (byte) state;
                                playerData.setMainTask(id);
                            } else if (command.equals("setTask")) {
                                int id = (int) variables.evaluate(args[0]);
                                int state = args[1].equals("true") ? 2 : 1;
                                Inventory.debugLog(60, new StringBuffer("ID=").append(id).append("  state=").append(state).toString());
                                playerData.sideTaskStates[id] = (byte) state;
                            } else if (command.equals("setLanding")) {
                                Inventory.debugLog(54, "降落！！！");
                                if (player.isFlying()) {
                                    landingX = player.getX() - getCameraX() + 10;
                                    landingY = player.getY() - getCameraY() - 10;
                                    flyState = 1;
                                    player.setLevel(1);
                                    mapModel.layers[2].removeActor(player);
                                    mapModel.layers[1].addActor(player);
                                    player.setFlying(false);
                                    player.changeState(player.getLevel(), false, false);
                                    player.resetStepTimer();
                                    falling = false;
                                }
                            } else if (command.equals("moveTo")) {
                                runFlag = false;
                                moveTarget = player;
                                ignoreCollision = args[2].equals("true");
                                moveTargetX = (int) variables.evaluate(args[0]);
                                moveTargetY = (int) variables.evaluate(args[1]);
                            } else if (command.equals("runTo")) {
                                runFlag = true;
                                moveTarget = player;
                                ignoreCollision = args[2].equals("true");
                                moveTargetX = (int) variables.evaluate(args[0]);
                                moveTargetY = (int) variables.evaluate(args[1]);
                            } else if (command.equals("move")) {
                                if (args.length == 0) {
                                    moveActor(player, player.getDirection(), Share.heroWalkSpeed, Share.heroAutoDetour, true);
                                } else {
                                    moveActor(player, Share.parseDirection(args[0]), (int) variables.evaluate(args[1]), 0, !args[2].equals("true"));
                                }
                                resumeX = player.getX();
                                resumeY = player.getY();
                                variables.evaluate(new StringBuffer("player.x=").append(resumeX).toString());
                                variables.evaluate(new StringBuffer("player.y=").append(resumeY).toString());
                            } else if (command.equals("takeTheStairs")) {
                                int speed = 0;
                                switch (player.getState()) {
                                    case 1:
                                        if (player.hasBlock()) {
                                            speed = Share.heroCarrySpeed;
                                            break;
                                        }
                                        speed = Share.heroWalkSpeed;
                                        break;
                                    case 2:
                                        if (player.hasBlock()) {
                                            speed = Share.heroCarrySpeed;
                                            break;
                                        }
                                        speed = Share.getRunSpeed();
                                        break;
                                    case 3:
                                        speed = Share.heroPushSpeed;
                                        break;
                                    default:
                                        break;
                                }
                                player.resetStepTimer();
                                moveActor(player, Share.parseDirection(args[0]), speed >> 1, 0, true);
                                resumeX = player.getX();
                                resumeY = player.getY();
                            } else if (command.equals("playAnimation")) {
                                player.playAction(args[0]);
                            } else if (command.equals("setSequence")) {
                                player.playActionStopped(args[0], args[1].equals("true") ? -1 : 1);
                            } else if (command.equals("setState")) {
                                if (args[0].equals("walk")) {
                                    player.changeState(1, false, true);
                                } else if (args[0].equals("stand")) {
                                    player.changeState(0, false, true);
                                } else if (args[0].equals("run")) {
                                    player.changeState(2, false, true);
                                }
                            } else if (command.equals("setDirection")) {
                                player.setDirection(Share.parseDirection(args[0]));
                            } else if (command.equals("setPosition")) {
                                player.setPosition((int) variables.evaluate(args[0]), (int) variables.evaluate(args[1]));
                                variables.evaluate(new StringBuffer("player.x=").append(player.getX()).toString());
                                variables.evaluate(new StringBuffer("player.y=").append(player.getY()).toString());
                            } else if (command.equals("addItem")) {
                                playerData.getInventory().addItem(new Item(args[0]));
                            } else if (command.equals("removeItem")) {
                                playerData.getInventory().removeItem(new Item(args[0]), 1);
                            } else if (command.equals("addGold")) {
                                playerData.addGold((int) variables.evaluate(args[0]));
                            } else if (command.equals("reduceGold")) {
                                playerData.setGold(playerData.getGold() - (int) variables.evaluate(args[0]));
                            } else if (command.equals("setGold")) {
                                playerData.setGold((int) variables.evaluate(args[0]));
                            } else if (command.equals("healing")) {
                                playerData.setCurrentHp(playerData.getMaxHp());
                            } else if (command.equals("setAvatar")) {
                                avatarId = (int) variables.evaluate(args[0]);
                            } else if (command.equals("levelup")) {
                                for (int j = 0; j < 10; j++) {
                                    playerData.levelUp();
                                }
                            }
                        } else if (statements[i].startsWith("npc")) {
                            // reverse with a single argument applies to the host NPC. Every other
                            // npc command starts with an NPC id, and unknown ids are ignored.
                            if (command.equals("reverse") && args.length == 1) {
                                if (host instanceof Target) {
                                    ((Target) host).setReverse(args[0].equals("true"));
                                }
                            } else {
                                Target npc;
                                if ((npc = findNpc((int) variables.evaluate(args[0]))) != null) {
                                    // NPC moves: arguments are id, x, y and step per tick. A fifth
                                    // argument set to true makes the NPC ignore the world while it
                                    // moves.
                                    if (command.equals("moveTo")) {
                                        runFlag = false;
                                        moveTarget = npc;
                                        moveTargetX = (int) variables.evaluate(args[1]);
                                        moveTargetY = (int) variables.evaluate(args[2]);
                                        npcMoveRange = (int) variables.evaluate(args[3]);
                                        if (args.length == 5) {
                                            Inventory.debugLog(24, new StringBuffer("<<>>>>>").append(args[1].equals("true")).toString());
                                            ignoreWorld = args[4].equals("true");
                                        } else {
                                            ignoreWorld = false;
                                        }
                                    } else if (command.equals("runTo")) {
                                        runFlag = true;
                                        moveTarget = npc;
                                        moveTargetX = (int) variables.evaluate(args[1]);
                                        moveTargetY = (int) variables.evaluate(args[2]);
                                        npcMoveRange = (int) variables.evaluate(args[3]);
                                    } else if (command.equals("setState")) {
                                        if (args[1].equals("walk")) {
                                            npc.setMoveMode(1);
                                        } else if (args[1].equals("stand")) {
                                            npc.setMoveMode(0);
                                        } else if (args[1].equals("run")) {
                                            npc.setMoveMode(2);
                                        }
                                    } else if (command.equals("setDirection")) {
                                        npc.setDirection(Share.parseDirection(args[1]));
                                    } else if (command.equals("setPosition")) {
                                        npc.teleport((int) variables.evaluate(args[1]), (int) variables.evaluate(args[2]));
                                    } else if (command.equals("setSequence")) {
                                        npc.playAnimation(args[1]);
                                    } else if (command.equals("setAiEnabled")) {
                                        if (args[1].equals("true")) {
                                            npc.setEnabled(true);
                                        } else {
                                            npc.setEnabled(false);
                                        }
                                    } else if (command.equals("setAiAction")) {
                                        if (args[1].equals("walk")) {
                                            npc.running = false;
                                        } else if (args[1].equals("run")) {
                                            npc.running = true;
                                        }
                                    } else if (command.equals("reverse")) {
                                        npc.setReverse(args[1].equals("true"));
                                    } else if (command.equals("setIgnoreEvent")) {
                                        npc.ignoreEvents = args[1].equals("true");
                                    }
                                }
                            }
                        } else if (statements[i].startsWith("squirrel")) {
                            if (command.equals("guard") && host instanceof Squirrel) {
                                ((Squirrel) host).startFear();
                            }
                        } else if (statements[i].startsWith("item")) {
                            // Item commands act on the host item. remove lowers its level by one,
                            // or takes one from the inventory when the level is 1 or lower.
                            if (host instanceof Item) {
                                if (command.equals("remove")) {
                                    Item item;
                                    if ((item = (Item) host).getLevel() > 1) {
                                        item.setLevel(item.getLevel() - 1);
                                    } else {
                                        playerData.getInventory().removeItem(item, 1);
                                    }
                                } else if (command.equals("setHpAdj")) {
                                    ((Item) host).setAtk((int) variables.evaluate(args[0]));
                                } else if (command.equals("setJiLiAdj")) {
                                    ((Item) host).setDef((int) variables.evaluate(args[0]));
                                } else if (command.equals("setJiLiSpeedAdj")) {
                                    ((Item) host).setHuixin((int) variables.evaluate(args[0]));
                                } else if (command.equals("setAtkAdj")) {
                                    Inventory.debugLog(45, new StringBuffer(String.valueOf((int) variables.evaluate(args[0])))
                                            .append("======setAtkAdj=====").toString());
                                    ((Item) host).setAtkAdj((int) variables.evaluate(args[0]));
                                } else if (command.equals("setDefAdj")) {
                                    ((Item) host).setFanji((int) variables.evaluate(args[0]));
                                } else if (command.equals("setFanJiAdj")) {
                                    ((Item) host).setMingzhong((int) variables.evaluate(args[0]));
                                } else if (command.equals("setZhanYiAdj")) {
                                    ((Item) host).setHpMax((int) variables.evaluate(args[0]));
                                } else if (command.equals("setHuiXinAdj")) {
                                    ((Item) host).setJiliMax((int) variables.evaluate(args[0]));
                                } else if (command.equals("setMingZhongAdj")) {
                                    ((Item) host).setJiliSpeed((int) variables.evaluate(args[0]));
                                }
                            }
                        } else if (statements[i].startsWith("user")) {
                            if (command.equals("addHP")) {
                                playerData.setCurrentHp(playerData.getCurrentHp() + (int) variables.evaluate(args[0]));
                            }
                        } else if (statements[i].startsWith("rune")) {
                            // With two arguments, every rune whose kind matches the first gets the
                            // sequence in the second. With one, only the host rune changes.
                            if (command.equals("setSequence")) {
                                if (args.length != 1) {
                                    int kind = (int) variables.evaluate(args[0]);
                                    int count = runeList.size();
                                    for (int j = 0; j < count; j++) {
                                        Obstacle2 rune;
                                        if ((rune = (Obstacle2) runeList.elementAt(j)).kind == kind) {
                                            rune.setAnimation(args[1]);
                                        }
                                    }
                                    continue;
                                }
                                if (host instanceof Obstacle2) {
                                    ((Obstacle2) host).setAnimation(args[0]);
                                }
                            }
                        } else if (statements[i].startsWith("camera")) {
                            // Focus commands snap the camera to the target and cancel any pan.
                            // setPosition and moveTo detach it from targets, and moveTo pans at
                            // the given speed.
                            if (command.equals("setFocusOnPlayer")) {
                                cameraTarget = player;
                                cameraX = cameraTarget.getX();
                                cameraY = cameraTarget.getY();
                                panTargetX = -1;
                                panTargetY = -1;
                            } else if (command.equals("setFocusOnNpc")) {
                                Target npc;
                                if ((npc = findNpc((int) variables.evaluate(args[0]))) != null) {
                                    cameraTarget = npc;
                                    cameraX = cameraTarget.getX();
                                    cameraY = cameraTarget.getY();
                                    panTargetX = -1;
                                    panTargetY = -1;
                                }
                            } else if (command.equals("setPosition")) {
                                cameraTarget = null;
                                cameraX = (int) variables.evaluate(args[0]);
                                cameraY = (int) variables.evaluate(args[1]);
                                panTargetX = -1;
                                panTargetY = -1;
                            } else if (command.equals("moveTo")) {
                                cameraTarget = null;
                                panTargetX = (int) variables.evaluate(args[0]);
                                panTargetY = (int) variables.evaluate(args[1]);
                                panSpeed = (int) variables.evaluate(args[2]);
                            }
                        } else if (statements[i].startsWith("dialogBox")) {
                            Inventory.debugLog(55, new StringBuffer("------>>>dialogBox:").append(command).toString());
                            if (command.equals("setPlace")) {
                                dialogBox.setAnchor((int) variables.evaluate(args[0]), (int) variables.evaluate(args[1]), (int) variables.evaluate(args[2]), (int) variables.evaluate(args[3]));
                            } else if (command.equals("showDialogBox")) {
                                Inventory.debugLog(55, "------>>>showDialogBox");
                                dialogBox.setRightAligned(args[0].equals("type_right"));
                                dialogBox.setText(args[1]);
                                if (args.length < 3) {
                                    dialogBox.setVisible(false);
                                } else if (args.length == 3) {
                                    dialogBox.setHost(heroPortraitAnimation.findAnimation(args[2]));
                                    dialogBox.setVisible(true);
                                } else {
                                    dialogBox.setHost(npcPortraits[(int) variables.evaluate(args[2])].findAnimation(args[3]));
                                    dialogBox.setVisible(true);
                                }
                                player.changeState(0, false, false);
                                dialogBox.setOpened(true);
                                playerData.getBag().stopAll();
                            } else if (command.equals("hideDialog")) {
                                dialogBox.setOpened(false);
                            }
                        } else if (statements[i].startsWith("guide")) {
                            // Only setTarget does something here: it moves the guide arrow's
                            // target.
                            if (!command.equals("setText") && command.equals("setTarget")) {
                                guideX = (int) variables.evaluate(args[0]);
                                guideY = (int) variables.evaluate(args[1]);
                            }
                        } else if (statements[i].startsWith("script")) {
                            // script.load caches a string table for later includes. script.include
                            // runs one entry, from the cache or read from the file, as a nested
                            // script with the same host.
                            if (command.equals("load")) {
                                try {
                                    scriptTables.put(args[0], new ResourceTable(new StringBuffer("/str/").append(args[0]).append(".str").toString()));
                                } catch (IOException error) {
                                    gameContext.reportError(error, "RolePlayingCanvas.parse(script,host)");
                                }
                            } else if (command.equals("include")) {
                                try {
                                    Object table;
                                    if ((table = scriptTables.get(args[0])) == null) {
                                        onValueChanged(ResourceTable.loadEntry(new StringBuffer("/str/").append(args[0]).append(".str").toString(),
                                                (int) variables.evaluate(args[1])), host);
                                    } else {
                                        onValueChanged(((ResourceTable) table).entry((int) variables.evaluate(args[1])), host);
                                    }
                                } catch (IOException error) {
                                    gameContext.reportError(error, "RolePlayingCanvas.parse(script,host)");
                                }
                            } else if (command.equals("openScriptList")) {
                                scriptListHidden = false;
                            }
                        } else if (statements[i].startsWith("game")) {
                            Inventory.debugLog(14, new StringBuffer("=====!!====").append(command).toString());
                            // Events are stored as variables named "event" plus the argument, with
                            // the value 1 or 0, as read by eventMarked conditions.
                            if (command.equals("markEvent")) {
                                variables.evaluate(new StringBuffer("event").append(args[0]).append("=1").toString());
                            } else if (command.equals("unmarkEvent")) {
                                variables.evaluate(new StringBuffer("event").append(args[0]).append("=0").toString());
                            } else if (command.equals("backToMenu")) {
                                AudioManager.stop();
                                gameContext.setScene(new GameScreen(2));
                            } else if (command.equals("fightWith")) {
                                Inventory.debugLog(14, "=====!!====");
                                if (gameDisplay.isTransitionDone() || gameDisplay.getTransitionType() == 2) {
                                    fighting = true;
                                    fightParams = args;
                                    player.changeState(0, false, true);
                                    encounterSteps = StringUtil.randomInt(10, 20);
                                    fadeScreen(true);
                                    Inventory.debugLog(49, new StringBuffer("----<<<isFighting=").append(fighting).toString());
                                }
                            } else if (command.equals("branch")) {
                                playerData.getBag().stopAll();
                                birdTimer.resume();
                                try {
                                    dialogMenu.openDialog(args[0],
                                            ResourceTable.loadEntry(new StringBuffer("/str/").append(args[1]).append(".str").toString(),
                                                    (int) variables.evaluate(args[2])), args[3],
                                            ResourceTable.loadEntry(new StringBuffer("/str/").append(args[4]).append(".str").toString(),
                                                    (int) variables.evaluate(args[5])));
                                } catch (IllegalArgumentException error) {
                                    error.printStackTrace();
                                } catch (IOException error) {
                                    error.printStackTrace();
                                }
                            } else if (command.equals("gray")) {
                                grayMode = args[0].equals("true");
                            } else if (command.equals("end")) {
                                AudioManager.stop();
                                AudioManager.setResourceName(null);
                                gameContext.setScene(new GameScreen(3));
                            } else if (command.equals("luckyDraw")) {
                                giveLuckyItems();
                            } else if (command.equals("waitForKey")) {
                                String[] keys = StringUtil.split(args[0], "|");
                                waitKeyText = args[1];
                                waitKeyMask = 0;
                                for (int j = 0; j < keys.length; j++) {
                                    if (keys[j].equals("0")) {
                                        waitKeyMask |= 32;
                                    } else if (keys[j].equals("1")) {
                                        waitKeyMask |= 64;
                                    } else if (keys[j].equals("2")) {
                                        waitKeyMask |= 128;
                                    } else if (keys[j].equals("3")) {
                                        waitKeyMask |= 256;
                                    } else if (keys[j].equals("4")) {
                                        waitKeyMask |= 512;
                                    } else if (keys[j].equals("5")) {
                                        waitKeyMask |= 1024;
                                    } else if (keys[j].equals("6")) {
                                        waitKeyMask |= 2048;
                                    } else if (keys[j].equals("7")) {
                                        waitKeyMask |= 4096;
                                    } else if (keys[j].equals("8")) {
                                        waitKeyMask |= 8192;
                                    } else if (keys[j].equals("9")) {
                                        waitKeyMask |= 16384;
                                    } else if (keys[j].equals("*")) {
                                        waitKeyMask |= 32768;
                                    } else if (keys[j].equals("#")) {
                                        waitKeyMask |= 65536;
                                    } else if (keys[j].equals("left")) {
                                        waitKeyMask |= 8;
                                    } else if (keys[j].equals("right")) {
                                        waitKeyMask |= 16;
                                    } else if (keys[j].equals("up")) {
                                        waitKeyMask |= 2;
                                    } else if (keys[j].equals("down")) {
                                        waitKeyMask |= 4;
                                    } else if (keys[j].equals("fire")) {
                                        waitKeyMask |= 1;
                                    } else if (keys[j].equals("shoft_right")) {
                                        waitKeyMask |= 262144;
                                    } else if (keys[j].equals("shoft_left")) {
                                        waitKeyMask |= 131072;
                                    }
                                }
                            }
                        } else if (statements[i].startsWith("midi")) {
                            if (command.equals("play")) {
                                // New music starts only when the transition is finished or of type
                                // 2. The second argument is the loop count.
                                if (gameDisplay.isTransitionDone() || gameDisplay.getTransitionType() == 2) {
                                    AudioManager.stop();
                                    AudioManager.setResourceName(null);
                                    AudioManager.setLoopCount((int) variables.evaluate(args[1]));
                                    AudioManager.setResourceName(new StringBuffer("/mid/").append(args[0]).append(".mid").toString());
                                    AudioManager.play();
                                }
                            } else if (command.equals("stop")) {
                                AudioManager.stop();
                                AudioManager.setResourceName(null);
                            }
                        } else if (statements[i].startsWith("system")) {
                            // Arguments come in pairs of emote type and character id, so an odd
                            // last argument is ignored.
                            if (command.equals("showFace")) {
                                int size = args.length / 2;
                                Inventory.debugLog(58, new StringBuffer("size=").append(size).append(" parameters.length=").append(args.length).toString());
                                int[] types = new int[size];
                                int[] ids = new int[size];
                                for (int j = 0; j < size; j++) {
                                    types[j] = (int) variables.evaluate(args[j * 2]);
                                    ids[j] = (int) variables.evaluate(args[j * 2 + 1]);
                                    Inventory.debugLog(58, new StringBuffer("type[i]=").append(types[j]).append(" ID[i]=").append(ids[j]).toString());
                                }
                                showFace(true, types, ids);
                                continue;
                            }
                            if (command.equals("showInfo")) {
                                infoText = args[0];
                                infoTimer.setDuration(variables.evaluate(args[1]));
                                infoTimer.start();
                                infoTimer.pause();
                            } else if (command.equals("showBlackMargin")) {
                                player.changeState(0, false, false);
                                setFadeFlag(true, args[0].equals("true"));
                            } else if (command.equals("hideBlackMargin")) {
                                setFadeFlag(false, args[0].equals("true"));
                            } else {
                                // Builds a shop from a '|'-separated item list and opens it in
                                // dialogMenu.
                                if (command.equals("trade")) {
                                    String[] names = StringUtil.split(args[0], "|");
                                    Inventory2 shop = new Inventory2();
                                    for (int j = 0; j < names.length; j++) {
                                        shop.addItem(new Item(names[j]));
                                    }
                                    playerData.getBag().stopAll();
                                    birdTimer.resume();
                                    dialogMenu.openShop(shop, true);
                                    continue;
                                }
                                if (command.equals("returnToMainMenu")) {
                                    AudioManager.stop();
                                    AudioManager.setResourceName(null);
                                    gameContext.setScene(new GameScreen(2));
                                } else if (command.equals("hideMenu")) {
                                    dialogMenu.menuMode = false;
                                    dialogMenu.dialogMode = false;
                                    dialogMenu.shopMode = false;
                                } else if (command.equals("markFee")) {
                                    Share.enableFee(Integer.parseInt(args[0]));
                                } else if (command.equals("unmarkFee")) {
                                    Share.disableFee(Integer.parseInt(args[0]));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds two random items at level 2 to the inventory and shows a one-second notice naming both.
     */
    public final void giveLuckyItems() {
        Item luckyA = Item.randomItem();
        Item luckyB = Item.randomAltItem();
        luckyA.setLevel(2);
        luckyB.setLevel(2);
        playerData.getInventory().addItem(luckyA);
        playerData.getInventory().addItem(luckyB);
        infoText = new StringBuffer("获得").append(luckyA.name).append("x2和").append(luckyB.name).append("x2").toString();
        infoTimer.setDuration(1000L);
        infoTimer.start();
        infoTimer.pause();
    }

    public final void onFrame(Animation animation) {
    }

    /**
     * Called when a notifying fade ends. If a fight was requested, it stops music, frees all
     * images and switches to a FightCanvas, where dream mode passes no return scene. Otherwise it
     * clears map data and sets this scene again, so loading restarts with the new map files.
     */
    public final void onFinished() {
        Inventory.debugLog(14, new StringBuffer("isFighting==").append(fighting).toString());
        if (fighting) {
            // With up to six parameters, the fourth is a music name wrapped as a midi.play script
            // with -1 loops, the fifth is evaluated, and a sixth, if present, replaces the final
            // 1.
            if (fightParams.length <= 6) {
                AudioManager.stop();
                AudioManager.setResourceName(null);
                clearImages();
                Inventory.debugLog(14, new StringBuffer("fightParameters.length=").append(fightParams.length).toString());
                if (fightParams.length == 6) {
                    gameContext.setScene(new FightCanvas(dreamMode ? null : this, fightParams[0], fightParams[1], fightParams[2], true, null,
                            new StringBuffer("midi.play(").append(fightParams[3]).append(",-1);").toString(), (int) variables.evaluate(fightParams[4]),
                            avatarId, playerData, (int) variables.evaluate(fightParams[5])));
                    return;
                }
                gameContext.setScene(new FightCanvas(dreamMode ? null : this, fightParams[0], fightParams[1], fightParams[2], true, null,
                        new StringBuffer("midi.play(").append(fightParams[3]).append(",-1);").toString(), (int) variables.evaluate(fightParams[4]), avatarId,
                        playerData, 1));
                return;
            }
            try {
                Object table;
                String script;
                // With seven or more parameters, the fifth and sixth name a script table and entry
                // whose text is passed to the fight, the fourth is passed through, the seventh is
                // evaluated, and an eighth, if present, replaces the final 1.
                if ((table = scriptTables.get(fightParams[4])) == null) {
                    script = ResourceTable.loadEntry(new StringBuffer("/str/").append(fightParams[4]).append(".str").toString(), (int) variables.evaluate(fightParams[5]));
                } else {
                    script = ((ResourceTable) table).entry((int) variables.evaluate(fightParams[5]));
                }
                AudioManager.stop();
                AudioManager.setResourceName(null);
                clearImages();
                Inventory.debugLog(14, new StringBuffer("==fightParameters.length=").append(fightParams.length).toString());
                if (fightParams.length == 7) {
                    gameContext.setScene(new FightCanvas(dreamMode ? null : this, fightParams[0], fightParams[1], fightParams[2], true, fightParams[3], script,
                            (int) variables.evaluate(fightParams[6]), avatarId, playerData, 1));
                    return;
                }
                gameContext.setScene(new FightCanvas(dreamMode ? null : this, fightParams[0], fightParams[1], fightParams[2], true, fightParams[3], script,
                        (int) variables.evaluate(fightParams[6]), avatarId, playerData, (int) variables.evaluate(fightParams[7])));
                return;
            } catch (IOException error) {
                gameContext.reportError(error, "RolePlayingCanvas.parse(script,host)");
                return;
            }
        }
        AudioManager.stop();
        AudioManager.setResourceName(null);
        birdTimer.start();
        clearMapData();
        gameContext.setScene(this);
    }

    /**
     * Draws through Display.drawRegion, replacing actor image 1 with image avatarId + 1, so avatar
     * 0 draws as usual and avatar 2 uses entry 3.
     */
    public final void drawRegion(Graphics graphics, Image source, int sourceX, int sourceY, int width, int height, int transform, int destX, int destY, int anchor) {
        if (source == actorImages[1]) {
            source = actorImages[avatarId + 1];
        }
        Display.drawRegion(graphics, source, sourceX, sourceY, width, height, transform, destX, destY, anchor);
    }

    public final void onShow() {
        gameContext.resume();
    }

    public final void onHide() {
        gameContext.pause();
    }

    public final void onPause() {
    }

    /**
     * On resume, an idle game opens the menu. In every case input is frozen behind the star-key
     * prompt and music stops until that key is pressed.
     */
    public final void onResume() {
        if (moveTargetX == -1 && moveTargetY == -1 && fadeValue == 0 && actionState == 0 && scriptQueue.size() == 0 && !dialogBox.isShowing()
                && (gameDisplay.isTransitionDone() || gameDisplay.getTransitionType() == 2) && !dialogMenu.menuMode
                && !dialogMenu.shopMode && !dialogMenu.dialogMode) {
            openMenu(9);
        }
        waitingResume = true;
        keyState = 0;
        AudioManager.stop();
    }

    /**
     * An enemy contact while not in the cloud sequence makes encounter() hold at once (steps -1),
     * removes the enemy from layer 1, re-runs the player's collision there and ends the chase.
     */
    public final void onAction(Enemy enemy) {
        if (enemy != null && !falling) {
            Inventory.debugLog(66, "++++++++++++");
            encounterSteps = -1;
            mapModel.layers[1].removeActor(enemy);
            player.collides(mapModel.layers[1], true, false, false, this);
            chasing = false;
        }
    }
}
