/*
 * Runs one turn-based battle scene, from loading its assets to returning to the map or ending on
 * defeat. The loader calls accepts once per step up to getPriority: step 0 builds animations, the
 * player and enemies, and the middle steps decode one archive image each. The last step lays out
 * the screen, places the fighters and runs the opening script text. After loading, each onReset
 * call handles at most one stored key, runs queued script statements, reorders the actors and
 * eases the camera, then repaints; paint builds each frame in an off-screen buffer. Script text
 * enters through onValueChanged, and the battle ends through setBetweenTurns, which calls setState
 * with 1 for victory or 2 for defeat.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import cyrotor.game.system.AudioManager;
import cyrotor.game.system.DialogPanel;
import cyrotor.game.system.GameScreen;
import cyrotor.game.system.Share;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FightCanvas extends Scene implements ValueListener {
   /**
    * Pools of enemy ids separated by "|", one for each enemy slot; loadEnemies picks one id at
    * random from each pool, and -1 leaves that slot empty.
    */
   private String enemyIds1;
   private String enemyIds2;
   /**
    * The scene string split on "_"; the first part names the background animation
    * fight_<part>.ant, and when there are exactly two parts both, joined again by "_", prefix the
    * enemy config file names.
    */
   private String[] sceneParts;
   private String portraitIds;
   private String battleBgName;
   /**
    * When positive, battle image slot 1 is decoded from archive entry 23 + levelBonus instead of
    * entry 1, for example entry 25 for a bonus of 2.
    */
   private int levelBonus;
   /**
    * Off-screen frame, 5 pixels wider and taller than the screen, so that drawing it shifted by
    * the shake offsets (-5 in x or -3 in y) still covers the display.
    */
   private Image buffer;
   private Graphics bufferGraphics;
   /**
    * Object[]{statement, host} pairs stored while a script list is open; runScripts removes them
    * from the front, first in, first out.
    */
   private Vector scriptQueue;
   /**
    * ResourceTable cache keyed by name, filled by the script command load and read by include.
    */
   private Hashtable scriptHosts;
   // No fighter is acting: jili fills up and the next turn may begin
   private boolean betweenTurns;
   private RolePlayingCanvas rpg;
   /**
    * Fighter whose action is playing; set from outside through setCurrentActor, cleared by
    * resetActors, and while it is the player, setCameraTarget does nothing.
    */
   private FighterModel currentActor;
   /**
    * Three slots, filled at load with the player, enemy 0 and enemy 1 in that order; sortActors
    * reorders them into drawing order and resetActors nulls dead enemies.
    */
   private FighterModel[] actors;
   private Player2 player;
   /**
    * Two enemy slots; the final load step moves a lone enemy into slot 0, so the player's first
    * target is enemies[0].
    */
   private Enemy2[] enemies;
   private Stage fightUiAnim;
   private Stage heroAnim;
   private Stage simonAnim;
   private Stage magicAnim;
   /**
    * Enemy animations indexed by enemy id, so ids must stay within 0..49.
    */
   private Stage[] enemyAnims;
   /**
    * Portrait animations indexed by the npc ids listed in portraitIds, sized by Share.npcCount.
    */
   private Stage[] npcAnims;
   private Stage backgroundAnim;
   private Image[] uiImages;
   private Image[] battleImages;
   private Image[] backgroundImages;
   private Image[] portraitImages;
   /**
    * Holds screen.width, screen.height and the eventN flags; script conditions,
    * markEvent/unmarkEvent and the tutorial key gate all read or write this one evaluator.
    */
   private ExpressionEvaluator variables;
   private BattleUI actionMenu;
   private DialogPanel renderer;
   private Display gameCanvas;
   /**
    * 0 while fighting, 1 on the victory screen, 2 after defeat; changed only through setState.
    */
   private int phase;
   // 潜能爆发: a full zhanyi bar lets the hero act without paying jili and hit twice as hard until it drains
   private boolean burstMode;
   /**
    * Percent chance of a successful escape, passed to StringUtil.chance with a base of 100.
    */
   private int escapeChance;
   /**
    * World x that paint places at the screen centre: the background is drawn at centerX - cameraX
    * and each actor at centerX + actorX - cameraX.
    */
   private int cameraX;
   /**
    * Distance still to cover while the camera eases; cameraEaseFrames counts the onReset calls
    * left to cover it.
    */
   private int cameraShift;
   private int cameraEaseFrames;
   private boolean needsRedraw;
   /**
    * Chooses the axis startShake uses: true shakes 5 pixels horizontally, false shakes 3 pixels
    * vertically.
    */
   private boolean shakeLeft;
   /**
    * A red flash is running; when flashing is also true, the end of the flash switches to phase 1.
    */
   private boolean effectActive;
   private boolean flashing;
   /**
    * Flips on each paint during a flash, so the red fill appears on every other frame.
    */
   private boolean flashToggle;
   private PausableTimer flashTimer;
   /**
    * Armed when the victory screen starts; once it reports zero remaining and input is not locked,
    * onReset leaves the battle.
    */
   private PausableTimer winTimer;
   /**
    * Duration comes from a script wait statement; runScripts does nothing while it still has time
    * remaining.
    */
   private PausableTimer waitTimer;
   /**
    * 1500 ms round-start timer armed by resetRound and by the final load step; while it runs,
    * phase 0 paints the transition overlay and the burst banner, and actor sorting, burst draining
    * and canOpenMenu all wait.
    */
   private PausableTimer grayTimer;
   private PausableTimer turnTimer;
   private TextPanel dialogBox;
   private boolean scriptListOpen;
   private boolean scriptListSkip;
   /**
    * Hint drawn at the screen centre while a script waits for a key.
    */
   private String keyHint;
   /**
    * Key bits a game.waitForKey statement is waiting for; while it is nonzero, only a key sharing
    * a bit with it is stored for onReset.
    */
   private int waitKeyMask;
   /**
    * Hands one key from onKeyPressed to the next onReset; a second press before then overwrites
    * the first.
    */
   private int pressedKey;
   private boolean keyPending;
   /**
    * Set by onResume; only keyCode 32768, the bit waitForKey assigns to "*", clears it, and paint
    * shows 按*键继续 (press * to continue) meanwhile.
    */
   private boolean inputLocked;
   /**
    * The attack-name banner lasts 1000 ms; nameText is cleared by paint once the timer has no time
    * left.
    */
   private PausableTimer nameTimer;
   private String nameText;
   private PlayerData playerData;
   /**
    * Player level when the battle was built, compared at victory to choose the level-up text and
    * the yellow colour for it.
    */
   private int startLevel;
   private int expGained;
   private int goldGained;
   /**
    * Dropped items merged by name; a duplicate raises the stored item's level, which the victory
    * text shows in angle brackets as a count.
    */
   private Vector drops;
   private int screenWidth;
   private int screenHeight;
   private int centerX;
   private int centerY;
   /**
    * One fifth of the screen size each, insetting the victory panel on every side.
    */
   private int marginX;
   private int marginY;
   /**
    * Scroll distance needed by the victory text; winRevealY grows by 5 per paint until it passes
    * this value.
    */
   private int winHeight;
   private int winRevealY;
   private String[] victoryLines1;
   private String[] victoryLines2;
   private String[] tipLines;
   /**
    * Starts at 1; loadEnemies adds loadStage - 1 to the enemy level range, so stage 1 leaves it
    * unchanged, and image loading compares it with totalStages.
    */
   private int loadStage = 1;
   private int totalStages;
   // Crit and fighting-spirit chances added by the hidden weapon (暗器) used up this turn
   public int weaponCritBonus;
   public int weaponMoraleBonus;
   /**
    * True while the arrow keys move through the action menu; false while they pick a target, and
    * the menu is drawn only when true.
    */
   private boolean canAct = true;
   private boolean shakeActive;
   private PausableTimer shakeTimer;
   private int shakeX;
   private int shakeY;
   private boolean resourcesReady;
   /**
    * True when there is no RolePlayingCanvas to return to; onKeyPressed then gates input on event
    * flags.
    */
   public boolean tutorial;


   /**
    * Stores the battle parameters and builds timers, queues and empty image arrays; assets are
    * loaded later by accepts. Any Throwable is caught and reported with the arguments, leaving the
    * fields set before it in place.
    */
   public FightCanvas(RolePlayingCanvas rpg, String enemyIds1, String enemyIds2, String scene, boolean fightFlag, String portraitIds, String battleBgName, int escapeChance, int levelBonus, PlayerData playerData, int totalStages) {
      try {
         this.rpg = rpg;
         this.enemyIds1 = enemyIds1;
         this.enemyIds2 = enemyIds2;
         this.sceneParts = StringUtil.split(scene, "_");
         this.portraitIds = portraitIds;
         this.battleBgName = battleBgName;
         this.levelBonus = levelBonus;
         this.escapeChance = escapeChance;
         this.playerData = playerData;
         this.totalStages = totalStages;
         this.flashTimer = new PausableTimer(200L);
         this.shakeTimer = new PausableTimer(300L);
         this.startLevel = playerData.getLevel();
         this.gameCanvas = Display.getInstance();
         this.renderer = Share.getShareSprites();
         this.variables = new ExpressionEvaluator();
         this.scriptQueue = new Vector();
         this.scriptHosts = new Hashtable();
         this.enemies = new Enemy2[2];
         this.actors = new FighterModel[3];
         this.enemyAnims = new Stage[50];
         // Each image array is sized to its archive's entry count, so one accepts step maps to one
         // archive entry.
         this.backgroundImages = new Image[DataArchive.readEntryCount("/bin/zhandoubeijing.bin")];
         this.uiImages = new Image[DataArchive.readEntryCount("/bin/zhandouUI.bin")];
         this.battleImages = new Image[DataArchive.readEntryCount("/bin/zhandourenwu.bin")];
         this.portraitImages = new Image[DataArchive.readEntryCount("/bin/portrait.bin")];
         this.npcAnims = new Stage[Share.npcCount];
         this.winTimer = new PausableTimer(3000L);
         this.waitTimer = new PausableTimer(0L);
         this.grayTimer = new PausableTimer(1500L);
         this.turnTimer = new PausableTimer(900L);
         this.nameTimer = new PausableTimer(1000L);
         this.dialogBox = new TextPanel(Share.dialogBg, this.screenWidth - 8, this.screenHeight >> 2, Share.defaultFont, Share.dialogLineGap);
         this.drops = new Vector();
         this.screenWidth = this.gameCanvas.width;
         this.screenHeight = this.gameCanvas.height;
         this.centerX = this.gameCanvas.centerX;
         this.centerY = this.gameCanvas.centerY;
         this.needsRedraw = true;
         // Sizes the dialog panel from the screen size read just above, since the TextPanel
         // constructor ran before those fields were set.
         this.dialogBox.resize(this.screenWidth - 8, this.screenHeight >> 2);
         // setState has no case for 0, so this only sets the phase to fighting.
         this.setState(0);

         this.marginX = this.screenWidth / 5;
         this.marginY = this.screenHeight / 5;
         // Picks one loading tip at random and wraps it to the screen width less 30 pixels, for
         // drawProgress to show.
         this.tipLines = StringUtil.wrapText(Share.loadingTips[StringUtil.randomInt(0, Share.loadingTips.length - 1)], this.screenWidth - 30, Share.defaultFont);
      } catch (Throwable e) {
         this.gameCanvas.reportError(e, new StringBuffer("FightCanvas(rpg,").append(enemyIds1).append(",").append(enemyIds2).append(",").append(scene).append(",").append(fightFlag).append(")").toString());
      }
   }

   /**
    * Number of loading steps: step 0, one per entry in the four image archives, and one final
    * setup step. With 10 UI, 5 background, 30 fighter and 20 portrait entries this returns 67, and
    * accepts then handles index 0, indices 1..65 as images and index 66 as setup.
    */
   public final int getPriority() {
      return this.uiImages.length + this.backgroundImages.length + this.battleImages.length + this.portraitImages.length + 2;
   }

   // Step 0 loads animations and fighters, the next steps load UI, background, fighter and portrait images one by one, the last step finishes the setup.
   public final boolean accepts(int index) {
      try {
         if(index == 0) {
            this.resourcesReady = false;
            // Stores the screen size as variables so the layout expressions in Share, starting
            // with panelX and panelY on the next lines, can refer to them.
            this.variables.evaluate(new StringBuffer("screen.width=").append(this.screenWidth).toString());
            this.variables.evaluate(new StringBuffer("screen.height=").append(this.screenHeight).toString());
            this.renderer.setTextPosition((int)this.variables.evaluate(Share.panelX), (int)this.variables.evaluate(Share.panelY));
            this.fightUiAnim = Stage.load("/ant/zhandouUI.ant");
            this.heroAnim = Stage.load("/ant/zhujuedongzuo.ant");
            Inventory.debugLog(100, new StringBuffer("战斗背景文件名：fight_").append(this.sceneParts[0]).append(".ant").toString());
            this.backgroundAnim = Stage.load(new StringBuffer("/ant/fight_").append(this.sceneParts[0]).append(".ant").toString());
            // A null rpg marks the tutorial battle; only then does the player get the tip entries
            // from tips_in_battle.str.
            if(this.rpg == null) {
               this.tutorial = true;
               this.player = new Player2(this.heroAnim, this, this.playerData, ResourceTable.loadEntries("/str/tips_in_battle.str"));
            } else {
               this.tutorial = false;
               this.player = new Player2(this.heroAnim, this, this.playerData, null);
            }

            // Must come before the magic mapping below, which reads the enemies' index values.
            this.loadEnemies();
            // Each enemy type maps to a magic animation id
            int magicId1 = -100;
            int magicId2 = -100;
            int type;
            // Enemy type to magic animation id: 3 or 6 gives 1, 7 gives 2, 4 or 5 gives 3; any
            // other positive type, or a type of 0 or less, leaves -100, meaning none.
            if(this.enemies[0] != null && (type = this.enemies[0].index) > 0) {
               if(type != 3 && type != 6) {
                  if(type == 7) {
                     magicId1 = 2;
                  } else if(type == 4) {
                     magicId1 = 3;
                  } else if(type == 5) {
                     magicId1 = 3;
                  } else {
                     magicId1 = -100;
                  }
               } else {
                  magicId1 = 1;
               }
            }

            if(this.enemies[1] != null && (type = this.enemies[1].index) > 0) {
               if(type != 3 && type != 6) {
                  if(type == 7) {
                     magicId2 = 2;
                  } else if(type == 4) {
                     magicId2 = 3;
                  } else if(type == 5) {
                     magicId2 = 3;
                  } else {
                     magicId2 = -100;
                  }
               } else {
                  magicId2 = 1;
               }
            }

            Inventory.debugLog(59, new StringBuffer("id1=").append(magicId1).append("   id2=").append(magicId2).toString());
            // The first enemy's magic animation wins; the second enemy's is loaded only when the
            // first has none, and with neither the field is null. For example types 2 and 7 give
            // ids -100 and 2, so magic_2.ant is loaded.
            if(magicId1 > 0) {
               this.magicAnim = Stage.load(new StringBuffer("/ant/magic_").append(magicId1).append(".ant").toString());
            } else if(magicId1 >= 0 || magicId2 <= 0) {
               this.magicAnim = null;
            } else {
               this.magicAnim = Stage.load(new StringBuffer("/ant/magic_").append(magicId2).append(".ant").toString());
            }

            this.actionMenu = new BattleUI(this.fightUiAnim, this.uiImages, this.playerData, this);
            if(this.portraitIds != null) {
               // "|"-separated portrait ids: -1 loads the simon portrait animation, any other id
               // loads portrait_npc_<id> into that npcAnims slot, and blank entries are skipped.
               String[] ids = StringUtil.split(this.portraitIds, "|");

               for(int n = 0; n < ids.length; ++n) {
                  ids[n] = ids[n].trim();
                  if(ids[n].length() > 0) {
                     int id;
                     if((id = Integer.parseInt(ids[n])) == -1) {
                        this.simonAnim = Stage.load("/ant/portrait_simon.ant");
                     } else {
                        this.npcAnims[id] = Stage.load(new StringBuffer("/ant/portrait_npc_").append(id).append(".ant").toString());
                     }
                  }
               }
            }
         } else {
            int slot;
            byte[] data;
            // Index ranges, in order: 1..U are UI images, then background, fighter and portrait
            // images, then one setup step. With 10 UI entries, index 12 is background slot 1.
            if(index <= this.uiImages.length) {
               slot = index - 1;
               // An image is decoded only when the animation uses that zone, so entries no
               // animation needs stay null.
               if(this.fightUiAnim.hasZone(slot)) {
                  data = DataArchive.readEntry("/bin/zhandouUI.bin", slot);
                  this.uiImages[slot] = Image.createImage(data, 0, data.length);
               }
            } else if(index <= this.uiImages.length + this.backgroundImages.length) {
               slot = index - this.uiImages.length - 1;
               if(this.backgroundAnim.hasZone(slot)) {
                  Inventory.debugLog(33, new StringBuffer("resIndex==").append(index).toString());
                  data = DataArchive.readEntry("/bin/zhandoubeijing.bin", slot);
                  this.backgroundImages[slot] = Image.createImage(data, 0, data.length);
               }
            } else if(index <= this.uiImages.length + this.backgroundImages.length + this.battleImages.length) {
               slot = index - this.uiImages.length - this.backgroundImages.length - 1;
               int entry;
               // Before the last stage, an image is also kept when any enemy id in either pool
               // uses it, not only the two enemies picked now.
               if(this.loadStage < this.totalStages) {
                  if(this.player.usesImage(slot) || this.enemyImagesUsed(slot)) {
                     entry = slot;
                     // Slot 1 is filled from entry 23 + levelBonus, so the array slot stays 1
                     // while the archive entry read changes.
                     if(slot == 1 && this.levelBonus > 0) {
                        entry = 23 + this.levelBonus;
                     }

                     data = DataArchive.readEntry("/bin/zhandourenwu.bin", entry);
                     this.battleImages[slot] = Image.createImage(data, 0, data.length);
                  }
               } else if(this.player.usesImage(slot) || this.enemies[0] != null && this.enemies[0].usesImage(slot) || this.enemies[1] != null && this.enemies[1].usesImage(slot)) {
                  entry = slot;
                  if(slot == 1 && this.levelBonus > 0) {
                     entry = 23 + this.levelBonus;
                  }

                  data = DataArchive.readEntry("/bin/zhandourenwu.bin", entry);
                  this.battleImages[slot] = Image.createImage(data, 0, data.length);
               }
            } else if(index <= this.uiImages.length + this.backgroundImages.length + this.battleImages.length + this.portraitImages.length) {
               slot = index - this.uiImages.length - this.backgroundImages.length - this.battleImages.length - 1;
               // Portrait images are decoded when the simon portrait or any loaded npc portrait
               // uses the zone.
               if(this.simonAnim != null && this.simonAnim.hasZone(slot) || Share.containsZone(this.npcAnims, slot)) {
                  data = DataArchive.readEntry("/bin/portrait.bin", slot);
                  this.portraitImages[slot] = Image.createImage(data, 0, data.length);
               }
            } else {
               // Final step: the frame buffer and the screen positions of every status panel,
               // evaluated from the Share layout expressions.
               this.buffer = Image.createImage(this.screenWidth + 5, this.screenHeight + 5);
               this.bufferGraphics = this.buffer.getGraphics();
               this.actionMenu.setPanelPos((int)this.variables.evaluate(Share.keyHintX), (int)this.variables.evaluate(Share.keyHintY));
               this.actionMenu.setSlot0Pos((int)this.variables.evaluate(Share.heroStatusX), (int)this.variables.evaluate(Share.heroStatusY));
               this.actionMenu.setSlot1Pos((int)this.variables.evaluate(Share.enemyOneStatusX), (int)this.variables.evaluate(Share.enemyOneStatusY));
               this.actionMenu.setSlot2Pos((int)this.variables.evaluate(Share.enemyTwoStatusX), (int)this.variables.evaluate(Share.enemyTwoStatusY));
               this.actionMenu.setSlot3Pos((int)this.variables.evaluate(Share.leftStatusX), (int)this.variables.evaluate(Share.leftStatusY));
               this.actionMenu.setSlot4Pos((int)this.variables.evaluate(Share.rightStatusX), (int)this.variables.evaluate(Share.rightStatusY));
               this.actionMenu.setSkillPos((int)this.variables.evaluate(Share.hitPointX), (int)this.variables.evaluate(Share.hitPointY));
               this.actionMenu.setItemPos((int)this.variables.evaluate(Share.skillIconX), (int)this.variables.evaluate(Share.skillIconY));
               Inventory.debugLog(5, new StringBuffer("simon: ").append(Share.heroBattleX).toString());
               this.player.setPosition((int)this.variables.evaluate(Share.heroBattleX), (int)this.variables.evaluate(Share.heroBattleY));
               if(this.enemies[0] != null) {
                  this.enemies[0].setTarget(this.player);
                  Inventory.debugLog(5, new StringBuffer("enemy[0]: ").append(Share.enemyOneBattleX).toString());
                  this.enemies[0].setPosition((int)this.variables.evaluate(Share.enemyOneBattleX), (int)this.variables.evaluate(Share.enemyOneBattleY));
               }

               if(this.enemies[1] != null) {
                  this.enemies[1].setTarget(this.player);
                  Inventory.debugLog(5, new StringBuffer("enemy[1]: ").append(Share.enemyTwoBattleX).toString());
                  this.enemies[1].setPosition((int)this.variables.evaluate(Share.enemyTwoBattleX), (int)this.variables.evaluate(Share.enemyTwoBattleY));
               }

               // The two enemies swap slots when enemies[0] reports being in front of enemies[1].
               if(this.enemies[0] != null && this.enemies[0].isInFrontOf(this.enemies[1])) {
                  Enemy2 first = this.enemies[0];
                  this.enemies[0] = this.enemies[1];
                  this.enemies[1] = first;
               }

               // Moves a lone second enemy into slot 0, so the player's first target below is the
               // enemy that exists.
               if(this.enemies[0] == null) {
                  this.enemies[0] = this.enemies[1];
                  this.enemies[1] = null;
               }

               this.player.setTarget(this.enemies[0]);
               this.grayTimer.reset();
               this.setCameraX(this.player.getDrawX());
               // betweenTurns starts false, so this call is a real change: with the player alive
               // and an enemy alive it runs resetActors to start the first round.
               this.setBetweenTurns(true);
               // The battleBgName string is run as script statements; the tutorial then also runs
               // entry 0 of battle.str, while other battles pass an empty string, which
               // onValueChanged ignores.
               this.onValueChanged(this.battleBgName, this);
               this.onValueChanged(this.rpg == null?ResourceTable.loadEntry("/str/battle.str", 0):"", this);
            }
         }

         return true;
      } catch (Throwable e) {
         // A failed step is reported and answered with false after a garbage collection request.
         this.gameCanvas.reportError(e, new StringBuffer("FightCanvas.loadResource(").append(index).append(")").toString());
         System.gc();
         return false;
      }
   }

   /**
    * Collects up to six distinct positive ids from both pools, then loads each enemy's animation
    * and returns true at the first one whose zone matches slot. Pools "3|5" and "5|-1" give ids 3
    * and 5. Each call reads the animation files again.
    */
   private boolean enemyImagesUsed(int slot) {
      int[] ids = new int[]{-1, -1, -1, -1, -1, -1};
      String[] parts = StringUtil.split(this.enemyIds1, "|");

      int n;
      int id;
      for(n = 0; n < parts.length; ++n) {
         if((id = Integer.parseInt(parts[n])) > 0) {
            for(int k = 0; k < ids.length; ++k) {
               // The search stops at the first equal or free entry, so a repeated id is stored
               // once, and ids after the sixth distinct one are not stored.
               if(ids[k] == id || ids[k] == -1) {
                  ids[k] = id;
                  break;
               }
            }
         }
      }

      parts = StringUtil.split(this.enemyIds2, "|");

      for(n = 0; n < parts.length; ++n) {
         if((id = Integer.parseInt(parts[n])) > 0) {
            for(int k = 0; k < ids.length; ++k) {
               if(ids[k] == id || ids[k] == -1) {
                  ids[k] = id;
                  break;
               }
            }
         }
      }

      Stage anim = null;

      for(int m = 0; m < ids.length; ++m) {
         if(ids[m] > 0) {
            Inventory.debugLog(56, new StringBuffer("多回合战斗ant=").append(ids[m]).toString());

            try {
               anim = Stage.load(new StringBuffer("/ant/fight_enemy_").append(ids[m]).append(".ant").toString());
            } catch (Exception e) {
               this.gameCanvas.reportError(e, new StringBuffer("enemyIDImagesUsed(").append(ids[m]).append(")").toString());
            }

            if(anim != null && anim.hasZone(slot)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Draws one id from each pool, repeating until at least one is not -1; for example pools "2|-1"
    * and "-1" are retried until 2 is picked. Each chosen enemy gets its animation and a Config
    * from /str/<scene>_enemy_<id>.str, with its level range shifted by loadStage - 1.
    */
   private void loadEnemies() throws IOException {
      int enemyId1;
      int enemyId2;
      do {
         String[] ids;
         enemyId1 = Integer.parseInt((ids = StringUtil.split(this.enemyIds1, "|"))[StringUtil.randomInt(0, ids.length - 1)].trim());
         enemyId2 = Integer.parseInt((ids = StringUtil.split(this.enemyIds2, "|"))[StringUtil.randomInt(0, ids.length - 1)].trim());
      } while(enemyId1 == -1 && enemyId2 == -1);

      Inventory.debugLog(14, new StringBuffer("enemy1Id=").append(enemyId1).append("  enemy2Id=").append(enemyId2).toString());
      if(enemyId1 >= 0) {
         this.enemyAnims[enemyId1] = Stage.load(new StringBuffer("/ant/fight_enemy_").append(enemyId1).append(".ant").toString());
         Inventory.debugLog(100, new StringBuffer("怪一的str：").append(this.sceneParts.length == 2?new StringBuffer(String.valueOf(this.sceneParts[0])).append("_").append(this.sceneParts[1]).toString():this.sceneParts[0]).append("_enemy_").append(enemyId1).append(".str").toString());
         Config config;
         (config = new Config(new StringBuffer("/str/").append(this.sceneParts.length == 2?new StringBuffer(String.valueOf(this.sceneParts[0])).append("_").append(this.sceneParts[1]).toString():this.sceneParts[0]).append("_enemy_").append(enemyId1).append(".str").toString())).put("最低等级", new StringBuffer().append(this.variables.evaluate(new StringBuffer(String.valueOf(config.get("最低等级"))).append("+").append(this.loadStage - 1).toString())).toString());
         config.put("最高等级", new StringBuffer().append(this.variables.evaluate(new StringBuffer(String.valueOf(config.get("最高等级"))).append("+").append(this.loadStage - 1).toString())).toString());
         this.enemies[0] = new Enemy2(this.enemyAnims, enemyId1, config, this, this.playerData);
      }

      if(enemyId2 >= 0) {
         this.enemyAnims[enemyId2] = Stage.load(new StringBuffer("/ant/fight_enemy_").append(enemyId2).append(".ant").toString());
         Inventory.debugLog(100, new StringBuffer("怪二的str：").append(this.sceneParts.length == 2?new StringBuffer(String.valueOf(this.sceneParts[0])).append("_").append(this.sceneParts[1]).toString():this.sceneParts[0]).append("_enemy_").append(enemyId2).append(".str").toString());
         Config config2;
         (config2 = new Config(new StringBuffer("/str/").append(this.sceneParts.length == 2?new StringBuffer(String.valueOf(this.sceneParts[0])).append("_").append(this.sceneParts[1]).toString():this.sceneParts[0]).append("_enemy_").append(enemyId2).append(".str").toString())).put("最低等级", new StringBuffer().append(this.variables.evaluate(new StringBuffer(String.valueOf(config2.get("最低等级"))).append("+").append(this.loadStage - 1).toString())).toString());
         config2.put("最高等级", new StringBuffer().append(this.variables.evaluate(new StringBuffer(String.valueOf(config2.get("最高等级"))).append("+").append(this.loadStage - 1).toString())).toString());
         this.enemies[1] = new Enemy2(this.enemyAnims, enemyId2, config2, this, this.playerData);
      }

      // Actor slots start as player, first enemy, second enemy; an absent enemy leaves its slot
      // null, which later loops skip.
      this.actors[0] = this.player;
      this.actors[1] = this.enemies[0];
      this.actors[2] = this.enemies[1];

      for(int n = 0; n < this.actors.length; ++n) {
         if(this.actors[n] != null) {
            // Each fighter gets the battle image array now, while its images are decoded in later
            // accepts steps.
            this.actors[n].setFrames(this.battleImages);
         }
      }

   }

   public final void onEnter() {
      this.renderer.startTransition(2, (AnimationListener)null);
   }

   public final void onExit() {
      this.renderer.releaseTransitions();
   }

   /**
    * Draws the loading bar, then the wrapped tip in white, centred vertically. With a 12-pixel
    * font and 3 lines the block is 3 × 17 = 51 pixels tall, so it starts 25 pixels above centerY.
    */
   public final void drawProgress(Graphics g, int resourceProgress, int resourceEndProgress) {
      this.renderer.paintProgressBar(g, resourceProgress, resourceEndProgress, this.screenWidth, this.screenHeight);
      g.setColor(16777215);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      DialogPanel.drawPlainLines(g, 0, this.tipLines, 0, this.tipLines.length, 15, this.centerY - ((Share.defaultFont.getHeight() + 5) * this.tipLines.length >> 1), Share.defaultFont.getHeight() + 5, Share.defaultFont);
   }

   public final void paint(Graphics g) {
	   
      try {
         // Copies the camera once so the background and every actor in this frame use the same
         // value.
         int camera = this.cameraX;
         this.bufferGraphics.setColor(0);
         this.bufferGraphics.setClip(0, 0, this.screenWidth + 5, this.screenHeight + 5);
         // Clears the whole buffer, including the 5-pixel margin that a shake exposes.
         this.bufferGraphics.fillRect(0, 0, this.screenWidth + 5, this.screenHeight + 5);
         Inventory.debugLog(63, "111");
         // In burst mode the scene is dropped and only a black screen sits behind the fighters.
         if(!this.burstMode) {
            Animation sceneAnim = this.backgroundAnim.findAnimation("changjing");
            // Places the background so cameraX lands at the screen centre: with camera 100 and
            // centerX 120 it is drawn at x = 20.
            int drawX = -camera + this.centerX;
            Inventory.debugLog(35, new StringBuffer("cameraX===").append(camera).append("   xx=").append(drawX).toString());
            sceneAnim.paint(this.bufferGraphics, this.backgroundImages, drawX, 0, 0, 0, this.screenWidth, this.screenHeight, null);
         } else {
            this.bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.bufferGraphics.setColor(0);
            this.bufferGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         }

         Inventory.debugLog(63, "222");
         if(this.effectActive) {
            Inventory.debugLog(63, "////////");
            // While the flash timer has time left, the red fill appears on alternate paints. When
            // it reaches zero the effect ends, and a battle-ending flash moves to phase 1.
            if(this.flashTimer.getRemaining() > 0L) {
               if(this.flashToggle) {
                  this.bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                  this.bufferGraphics.setColor(16711680);
                  this.bufferGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                  this.flashToggle = false;
               } else {
                  this.flashToggle = true;
               }
            } else if(this.flashTimer.getRemaining() == 0L) {
               this.flashTimer.resume();
               this.effectActive = false;
               if(this.flashing) {
                  this.setState(1);
               }
            } else if(this.flashTimer.isRunning()) {
               this.flashTimer.start();
               this.flashTimer.pause();
            }

            Inventory.debugLog(63, "---------------");
         } else if(this.shakeActive) {
            // Each paint flips the offset between 0 and -5 horizontally, or 0 and -3 vertically,
            // until the timer runs out and both offsets return to 0.
            if(this.shakeTimer.getRemaining() > 0L) {
               if(this.shakeLeft) {
                  this.shakeX = this.shakeX == 0?this.shakeX - 5:0;
               } else {
                  this.shakeY = this.shakeY == 0?this.shakeY - 3:0;
               }
            } else if(this.shakeTimer.getRemaining() == 0L || this.shakeTimer.isRunning()) {
               this.shakeX = 0;
               this.shakeY = 0;
               this.shakeActive = false;
            }

            Inventory.debugLog(63, "===============");
         }

         Inventory.debugLog(63, "3333");
         this.paintActors(this.bufferGraphics, 0 - camera);
         Inventory.debugLog(63, "444444");
         // During the fight the transition overlay covers the round start while the gray timer
         // runs, and a plain mask is drawn afterwards.
         if(this.phase == 0) {
            if(this.grayTimer.getRemaining() > 0L) {
               this.renderer.paintTransition(this.bufferGraphics, 0, 0, this.screenWidth, this.screenHeight);
            } else {
               this.renderer.paintMask(this.bufferGraphics, 0, 0, this.screenWidth, this.screenHeight);
            }
         }

         if(!this.turnTimer.isRunning() && this.turnTimer.getRemaining() == 0L) {
            this.turnTimer.resume();
         }

         Inventory.debugLog(63, "5555555");
         switch(this.phase) {
         case 0:
            Inventory.debugLog(63, "511111111");
            if(this.player.isAlive()) {
               // Between turns every living fighter's bars are shown, and the menu appears only
               // when the player's jili is full. A second enemy takes bar slot 2 only while the
               // first is alive, otherwise slot 1.
               if(this.betweenTurns) {
                  Inventory.debugLog(69, "ttttttttttttttttttttttttttttttttttttttttt");
                  if(this.enemies[0] != null && this.enemies[0].isAlive()) {
                     this.actionMenu.paintFighter(this.bufferGraphics, this.enemies[0].getName(), this.enemies[0].getHp(), this.enemies[0].getMaxHp(), this.enemies[0].getJiLi(), this.enemies[0].getMaxJiLi(), 0, 0, 1);
                  }

                  if(this.enemies[1] != null && this.enemies[1].isAlive()) {
                     this.actionMenu.paintFighter(this.bufferGraphics, this.enemies[1].getName(), this.enemies[1].getHp(), this.enemies[1].getMaxHp(), this.enemies[1].getJiLi(), this.enemies[1].getMaxJiLi(), 0, 0, this.enemies[0] != null && this.enemies[0].isAlive()?2:1);
                  }

                  this.actionMenu.paintIconAt(this.bufferGraphics, this.player.getName(), this.player.getHp(), this.player.getDisplayHp(), this.player.getMaxHp(), false);
                  this.actionMenu.paintFighter(this.bufferGraphics, this.player.getName(), this.player.getHp(), this.player.getMaxHp(), this.player.getJiLi(), this.player.getMaxJiLi(), 0, 0, 0);
                  if(this.player.getJiLi() == this.player.getMaxJiLi()) {
                     // needsRedraw is set by setBetweenTurns(false), so the menu resets once at
                     // the start of each menu turn rather than on every paint.
                     if(this.needsRedraw) {
                        this.actionMenu.resetMenu();
                        this.needsRedraw = false;
                     }

                     if(this.canAct) {
                        this.actionMenu.paintMenu(this.bufferGraphics);
                     }
                  }
               } else {
                  Inventory.debugLog(69, "fffffffffffffffffffffffffffffffff");
                  FighterModel actor;
                  // During an action the bars follow whoever is attacking: when the current
                  // actor's target is hitting back, the target is treated as the actor.
                  if((actor = this.currentActor).getTarget().isHitting()) {
                     actor = actor.getTarget();
                  }

                  FighterModel target = actor.getTarget();
                  // When the player acts, its bar also shows zhanyi and the queued attack icons,
                  // and its target's bar is drawn in slot 1.
                  if(actor == this.player) {
                     Inventory.debugLog(26, "5555555555555");
                     this.actionMenu.paintIconAt(this.bufferGraphics, this.player.getName(), this.player.getHp(), this.player.getDisplayHp(), this.player.getMaxHp(), false);
                     this.actionMenu.paintFighter(this.bufferGraphics, this.player.getName(), this.player.getHp(), this.player.getMaxHp(), this.player.getJiLi(), this.player.getMaxJiLi(), this.player.getZhanYi(), this.player.getMaxZhanYi(), 0);
                     this.actionMenu.paintItemIcons(this.bufferGraphics, this.player.getAttackQueue());
                     this.actionMenu.paintFighter(this.bufferGraphics, target.getName(), target.getHp(), target.getMaxHp(), target.getJiLi(), target.getMaxJiLi(), 0, 0, 1);
                  } else {
                     this.actionMenu.paintFighter(this.bufferGraphics, actor.getName(), actor.getHp(), actor.getMaxHp(), actor.getJiLi(), actor.getMaxJiLi(), 0, 0, 1);
                     this.actionMenu.paintIconAt(this.bufferGraphics, this.player.getName(), this.player.getHp(), this.player.getDisplayHp(), this.player.getMaxHp(), false);
                     this.actionMenu.paintFighter(this.bufferGraphics, this.player.getName(), this.player.getHp(), this.player.getMaxHp(), this.player.getJiLi(), this.player.getMaxJiLi(), 0, 0, 0);
                  }

                  if(this.grayTimer.getRemaining() > 0L) {
                     // The burst banner jumps in three steps: at full screen width for the first
                     // 100 ms, at the centre for the next 100 ms, then at 0. With 1500 ms, 1450 ms
                     // remaining gives screenWidth, 1350 ms gives centerX and 1000 ms gives 0.
                     if(this.grayTimer.getRemaining() >= this.grayTimer.getDuration() - 100L) {
                        this.actionMenu.paintBurst(this.bufferGraphics, this.screenWidth);
                     } else if(this.grayTimer.getRemaining() >= this.grayTimer.getDuration() - 200L) {
                        this.actionMenu.paintBurst(this.bufferGraphics, this.centerX);
                     } else {
                        this.actionMenu.paintBurst(this.bufferGraphics, 0);
                     }
                  }

                  Inventory.debugLog(63, "54444444");
               }
            }
            break;
         case 1:
            Inventory.debugLog(63, "566666666");
            this.renderer.paintTransition(this.bufferGraphics, this.marginX - 20, this.marginY - 20, this.screenWidth - (this.marginX - 20 << 1), this.screenHeight - (this.marginY - 20 << 1));
            // The victory text scrolls up by 5 pixels per paint until winRevealY passes winHeight,
            // and the win timer is paused from then on. With marginY 64 and winRevealY 20 the
            // title sits at y 44.
            int textY = this.marginY - this.winRevealY;
            if(this.winRevealY > this.winHeight) {
               this.winTimer.pause();
            } else {
               this.winRevealY += 5;
            }

            Inventory.debugLog(63, "57777777777");
            this.bufferGraphics.setColor(16777215);
            this.bufferGraphics.setClip(this.marginX, this.marginY, this.screenWidth - (this.marginX << 1), this.screenHeight - (this.marginY << 1));
            this.bufferGraphics.setFont(Share.defaultFont);
            Display.drawString(this.bufferGraphics, 0, "战斗胜利", this.centerX, textY, 17);
            textY += Share.defaultFont.getHeight();
            // The tutorial has no reward text, so only the title is drawn for it.
            if(this.rpg != null) {
               DialogPanel.drawPlainLines(this.bufferGraphics, 0, this.victoryLines1, 0, this.victoryLines1.length, this.marginX, textY, Share.defaultFont.getHeight(), Share.defaultFont);
               // The level-up text in the second block is drawn in yellow (0xFFFF00) when the
               // level rose during the battle.
               if(this.playerData.getLevel() > this.startLevel) {
                  this.bufferGraphics.setColor(16776960);
               }

               Inventory.debugLog(63, "599999999");
               // Leaves one blank line between the reward block and the level block.
               textY += Share.defaultFont.getHeight() * (this.victoryLines1.length + 1);
               DialogPanel.drawPlainLines(this.bufferGraphics, 0, this.victoryLines2, 0, this.victoryLines2.length, this.marginX, textY, Share.defaultFont.getHeight(), Share.defaultFont);
            }

            Inventory.debugLog(63, "500000000000");
         }

         Inventory.debugLog(63, "6666666");
         // The attack-name banner slides in like the burst banner over the first 200 ms of its
         // timer, and is cleared once the timer has no time left.
         if(this.nameText != null) {
            if(this.nameTimer.getRemaining() > 0L) {
               if(this.nameTimer.getRemaining() >= this.nameTimer.getDuration() - 100L) {
                  this.actionMenu.paintEnemyBarText(this.bufferGraphics, this.nameText, this.screenWidth);
               } else if(this.nameTimer.getRemaining() >= this.nameTimer.getDuration() - 200L) {
                  this.actionMenu.paintEnemyBarText(this.bufferGraphics, this.nameText, this.centerX);
               } else {
                  this.actionMenu.paintEnemyBarText(this.bufferGraphics, this.nameText, 0);
               }
            } else {
               this.nameText = null;
            }
         }

         Inventory.debugLog(63, "7777777");
         // Only the buffer takes the shake offset; the menus, dialog and hints below are drawn
         // straight onto g and stay still.
         g.drawImage(this.buffer, this.shakeX, this.shakeY, 0);
         // At most one panel is drawn: shop first, then inventory, then the skill menu, otherwise
         // the message line.
         if(this.actionMenu.isShopOpen()) {
            this.actionMenu.paintShop(g, this.centerX, this.centerY, 3);
         } else if(this.actionMenu.isInventoryOpen()) {
            this.actionMenu.paintInventory(g, this.centerX, this.centerY, 3);
            Inventory.debugLog(39, "fightUI.itemVisible()-------------------");
         } else {
            if(this.actionMenu.skillMode) {
               this.actionMenu.paintSkillMenu(g, this.centerX, this.centerY, 3);
            } else {
               this.actionMenu.paintMessage(g, true);
            }
         }

         Inventory.debugLog(63, "888888888");
         this.dialogBox.paint(g, this.centerX, this.screenHeight - 4, 33, this.portraitImages);
         // The resume lock hint takes priority over a script's key hint.
         if(this.inputLocked) {
            this.renderer.drawCenteredText(g, "按*键继续", this.centerX, this.centerY, Share.defaultFont, 3);
         } else if(this.waitKeyMask != 0) {
            Inventory.debugLog(47, new StringBuffer("key=").append(this.waitKeyMask).toString());
            this.renderer.drawCenteredText(g, this.keyHint, this.centerX, this.centerY, Share.defaultFont, 3);
         }

         Inventory.debugLog(63, "99999999");
      } catch (Throwable e) {
         this.gameCanvas.reportError(e, "FightCanvas.paint(g)");
      }

   }

   /**
    * Starts a 300 ms shake on one axis, beginning from zero offsets; paint toggles and ends it.
    */
   public final void startShake(boolean left) {
      this.shakeLeft = left;
      this.shakeTimer.start();
      this.shakeTimer.pause();
      this.shakeX = 0;
      this.shakeY = 0;
      this.shakeActive = true;
   }

   /**
    * Starts a red flash that does not end the battle. A positive duration replaces the previous
    * one and is tripled in burst mode (200 becomes 600); zero or less keeps the last duration.
    */
   public final void startEffect(boolean enabled, long duration) {
      if(duration > 0L) {
         if(this.burstMode) {
            duration *= 3L;
         }

         this.flashTimer.setDuration(duration);
      }

      this.flashTimer.start();
      this.flashTimer.pause();
      this.effectActive = true;
      this.flashing = false;
   }

   public final void onKeyPressed(int keyCode) {
      // Key code 0 is ignored; while input is locked, only 32768 counts, and it also restarts the
      // music.
      if(keyCode != 0) {
         if(this.inputLocked) {
            if(keyCode == 32768) {
               this.inputLocked = false;
               AudioManager.play();
            }

         } else {
            // Tutorial gate: when no key wait is active, event808 is 0 and no dialog shows, a key
            // is accepted only while event809 is 0 and event803 is 1.
            if(this.waitKeyMask == 0 && this.canActNow() && !this.dialogBox.isShowing()) {
               Inventory.debugLog(57, new StringBuffer("------->>>>教学战斗未完成").append(this.rpg).toString());
               if(this.tutorial && (this.variables.evaluate("event809") != 0L || this.variables.evaluate("event803") != 1L)) {
                  return;
               }
            }

            // A key sharing a bit with the wait mask ends the wait and is then stored as well;
            // other keys are dropped while the wait lasts.
            if((this.waitKeyMask & keyCode) != 0) {
               this.waitKeyMask = 0;
            }

            if(this.waitKeyMask == 0) {
               this.pressedKey = keyCode;
               this.keyPending = true;
            }

         }
      }
   }

   /**
    * Actions are allowed while the event808 flag is zero.
    */
   public final boolean canActNow() {
      return this.variables.evaluate("event808") == 0L;
   }

   /**
    * When the player has shortcut keys bound, this sets event809, which then closes the tutorial
    * key gate in onKeyPressed.
    */
   public final boolean checkShortKeys() {
      if(this.player.shortKeysBound()) {
         Inventory.debugLog(57, "--------->getShortKey()");
         this.variables.evaluate("event809=1");
         return true;
      } else {
         return false;
      }
   }

   /**
    * Uses the skill bound to a hotkey slot; a negative id means the slot is empty. Skill 0 and
    * skills whose requiredItem is "null" run at once. Others need the item to exist: for a
    * requiredItem of "x,y" the inventory is searched for "xy", then for "y", and the item is not
    * consumed here.
    */
   private void useQuickItem(int slot) {
      byte[] slots;
      byte skillId;
      if((skillId = (slots = this.playerData.getSkillHotkeys())[slot]) >= 0) {
         if(skillId != 0 && !"null".equals(this.player.getSkill(skillId).requiredItem)) {
            Inventory2 inventory = this.playerData.getInventory();
            String[] parts = StringUtil.split(this.player.getSkill(skillId).requiredItem, ",");
            Inventory.debugLog(46, new StringBuffer(String.valueOf(parts[0])).append(parts[1]).toString());
            Item item = null;
            if(parts.length == 2 && (item = inventory.findItem(new StringBuffer(String.valueOf(parts[0])).append(parts[1]).toString())) == null) {
               item = inventory.findItem(parts[1]);
            }

            if(item == null) {
               this.actionMenu.showMessage("暗器不足！");
               return;
            }
         }

         this.player.useSkill(skillId);
      }
   }

   /**
    * Consumes the hidden weapon a skill needs, using the same "xy", then "y" lookup as
    * useQuickItem. Found: the item acts on the player, its two bonus values are recorded and one
    * is removed. Missing: shows 暗器不足 (not enough hidden weapons), zeroes the bonuses and returns
    * false. A null or "null" name needs nothing and returns true.
    */
   public final boolean removeItem(String itemName) {
      Inventory2 inventory = this.playerData.getInventory();
      Inventory.debugLog(73, new StringBuffer("remove lost!!  itemname=").append(itemName).toString());
      if(itemName != null && !itemName.equals("null")) {
         String[] parts = StringUtil.split(itemName, ",");
         Inventory.debugLog(46, new StringBuffer(String.valueOf(parts[0])).append(parts[1]).toString());
         Item item = null;
         if(parts.length == 2 && (item = inventory.findItem(new StringBuffer(String.valueOf(parts[0])).append(parts[1]).toString())) == null) {
            item = inventory.findItem(parts[1]);
         }

         Inventory.debugLog(46, new StringBuffer("remove lost!!=").append(item).toString());
         if(item == null) {
            this.actionMenu.showMessage("暗器不足！");
            this.weaponCritBonus = 0;
            this.weaponMoraleBonus = 0;
            return false;
         } else {
            item.use(this.player);
            this.weaponCritBonus = item.getJiliMax();
            this.weaponMoraleBonus = item.getHpMax();
            Inventory.debugLog(73, new StringBuffer("删除暗器:").append(item.name).toString());
            Inventory.debugLog(73, new StringBuffer("暗器------aq_huixin->>").append(this.weaponCritBonus).toString());
            Inventory.debugLog(73, new StringBuffer("暗器------aq_zhanyi->>").append(this.weaponMoraleBonus).toString());
            inventory.removeItem(item, 1);
            return true;
         }
      } else {
         this.weaponCritBonus = 0;
         this.weaponMoraleBonus = 0;
         return true;
      }
   }

   /**
    * Calls finishTarget on the player for each enemy slot that is filled.
    */
   public final void linkEnemies(int unusedIndex) {
      for(int n = 0; n < this.enemies.length; ++n) {
         if(this.enemies[n] != null) {
            this.player.finishTarget(this.enemies[n]);
         }
      }

   }

   /**
    * Stops the music and leaves: the tutorial opens a fresh RolePlayingCanvas, other battles
    * return to the stored one.
    */
   public final void exitFight() {
      AudioManager.stop();
      AudioManager.setResourceName((String)null);
      if(this.rpg == null) {
         Inventory.debugLog(49, new StringBuffer("---------->").append(this.rpg).toString());
         this.gameCanvas.setScene(new RolePlayingCanvas((TimeStamp)null, false));
      } else {
         this.gameCanvas.setScene(this.rpg);
      }
   }

   /**
    * One update step: route the stored key, run scripts and turn logic, ease the camera, check the
    * victory exit, then repaint. Keys go to the first open layer: dialog, shop, inventory, skill
    * menu, then the battle keys.
    */
   public final void onReset() {
      try {
         int keyCode = this.pressedKey;
         if(this.keyPending) {
            this.keyPending = false;
            if(this.dialogBox.isShowing()) {
               Inventory.debugLog(29, "对话框");
               if(this.gameCanvas.getGameAction(keyCode) == 1) {
                  this.dialogBox.advance();
               }
            } else if(this.actionMenu.isShopOpen()) {
               this.actionMenu.onShopKey(this.gameCanvas.getGameAction(keyCode));
            } else if(this.actionMenu.isInventoryOpen()) {
               Inventory.debugLog(29, "物品");
               this.actionMenu.onInventoryKey(this.gameCanvas.getGameAction(keyCode), this.player);
            } else if(this.actionMenu.skillMode) {
               this.actionMenu.onFightKey(keyCode, this.gameCanvas.getGameAction(keyCode));
            } else if(this.phase == 0) {
               // Digit keys, numbered as waitForKey maps them: 32 ("0") opens the inventory,
               // 64..2048 ("1".."6") use quick slots 0..5, 4096 ("7") opens skills, 8192 ("8") the
               // shop and 16384 ("9") tries to escape. Every menu key needs a full jili bar
               // between turns.
               switch(keyCode) {
               case 32:
                  if(this.betweenTurns && this.player.getJiLi() == this.player.getMaxJiLi()) {
                     this.actionMenu.resetMenuState();
                     this.actionMenu.openInventory();
                  }
                  break;
               case 64:
                  this.useQuickItem(0);
                  break;
               case 128:
                  this.useQuickItem(1);
                  break;
               case 256:
                  this.useQuickItem(2);
                  break;
               case 512:
                  this.useQuickItem(3);
                  break;
               case 1024:
                  this.useQuickItem(4);
                  break;
               case 2048:
                  this.useQuickItem(5);
                  break;
               case 4096:
                  if(this.betweenTurns && this.player.getJiLi() == this.player.getMaxJiLi()) {
                     this.actionMenu.resetMenuState();
                     this.actionMenu.openSkillMode();
                     this.actionMenu.resetMenu();
                  }
                  break;
               case 8192:
                  if(this.betweenTurns && this.player.getJiLi() == this.player.getMaxJiLi()) {
                     this.actionMenu.resetMenuState();
                     this.actionMenu.openShop();
                  }
                  break;
               case 16384:
                  if(this.betweenTurns && this.player.getJiLi() == this.player.getMaxJiLi()) {
                     this.actionMenu.resetMenuState();
                     Inventory.debugLog(100, new StringBuffer("逃跑的概率=").append(this.escapeChance).toString());
                     // A successful escape saves the current hp before leaving. A failure empties
                     // jili, so the player waits for another full bar.
                     if(StringUtil.chance(this.escapeChance, 100)) {
                        this.playerData.setCurrentHp(this.player.getHp());
                        this.exitFight();
                     } else {
                        this.player.setJiLi(0);
                        this.showInfo("逃跑失败");
                     }
                  }
                  break;
               default:
                  if(this.betweenTurns) {
                     // The game actions compared here are the numbers waitForKey assigns to fire
                     // (1), up (2), down (4), left (8), right (16) and shoft_left (131072).
                     switch(this.gameCanvas.getGameAction(keyCode)) {
                     case 1:
                     case 131072:
                        if(this.betweenTurns && this.player.getJiLi() == this.player.getMaxJiLi() && this.canAct) {
                           this.setCameraTarget(this.player.getDrawX());
                           // Menu entries 0..3 open skills, the shop, the inventory, or try to
                           // escape.
                           switch(this.actionMenu.getMenuIndex()) {
                           case 0:
                              this.actionMenu.resetMenuState();
                              this.actionMenu.openSkillMode();
                              this.actionMenu.resetMenu();
                              break;
                           case 1:
                              this.actionMenu.resetMenuState();
                              this.actionMenu.openShop();
                              break;
                           case 2:
                              this.actionMenu.resetMenuState();
                              this.actionMenu.openInventory();
                              break;
                           case 3:
                              this.actionMenu.resetMenuState();
                              Inventory.debugLog(38, new StringBuffer("逃跑的概率=").append(this.escapeChance).toString());
                              if(StringUtil.chance(this.escapeChance, 100)) {
                                 this.playerData.setCurrentHp(this.player.getHp());
                                 this.exitFight();
                              } else {
                                 this.player.setJiLi(0);
                                 this.showInfo("逃跑失败");
                              }
                           }
                        }
                        break;
                     case 2:
                        // In target mode, up picks enemy 0 and down picks enemy 1 when that enemy
                        // is alive, and the camera pans to the target; in menu mode they move the
                        // menu cursor.
                        if(!this.canAct) {
                           if(this.enemies[0] != null && this.enemies[0].isAlive()) {
                              this.player.setTarget(this.enemies[0]);
                           }

                           this.setCameraTarget(this.player.getTarget().getDrawX());
                        } else {
                           this.actionMenu.prevMenuItem();
                        }
                        break;
                     case 4:
                        if(!this.canAct) {
                           if(this.enemies[1] != null && this.enemies[1].isAlive()) {
                              this.player.setTarget(this.enemies[1]);
                           }

                           this.setCameraTarget(this.player.getTarget().getDrawX());
                        } else {
                           this.actionMenu.nextMenuItem();
                        }
                        break;
                     case 8:
                        // Left enters target mode and pans to the current target; right returns to
                        // the menu and pans back to the player.
                        this.canAct = false;
                        this.setCameraTarget(this.player.getTarget().getDrawX());
                        break;
                     case 16:
                        this.canAct = true;
                        this.setCameraTarget(this.player.getDrawX());
                     }
                  }
               }
            }

            Inventory.debugLog(30, new StringBuffer("tomenu==").append(this.canAct).append(" 菜单").append(false).append(" 物品").append(this.actionMenu.isInventoryOpen()).toString());
         }

         this.actionMenu.hideTarget();
         this.renderer.updateTransition();
         // When a wait, the lock, the dialog or a panel is open, scripts run only if the skill
         // menu is the only thing open. Otherwise scripts run, the actors are sorted once the
         // round-start timer and the queue are empty, and burst mode drains.
         if(this.inputLocked || this.waitKeyMask != 0 || this.actionMenu.isShopOpen() || this.actionMenu.skillMode || this.actionMenu.isInventoryOpen() || this.dialogBox.isShowing()) {
            if(!this.inputLocked && this.waitKeyMask == 0 && !this.actionMenu.isShopOpen() && this.actionMenu.skillMode && !this.actionMenu.isInventoryOpen() && !this.dialogBox.isShowing()) {
               this.runScripts();
            }
         } else {
            Inventory.debugLog(72, "---------------");
            this.runScripts();
            if(this.grayTimer.getRemaining() == 0L && this.scriptQueue.size() == 0) {
               this.sortActors();
            }

            if(this.burstMode && this.grayTimer.getRemaining() == 0L && !this.dialogBox.isShowing()) {
               // In burst mode each update of the player's own action removes 1 zhanyi and burst
               // ends at 0; any other actor ends burst at once and empties the bar.
               if(this.currentActor == this.player) {
                  this.player.reduceZhanYi(1);
                  if(this.player.getZhanYi() == 0) {
                     this.burstMode = false;
                  }
               } else {
                  this.burstMode = false;
                  this.player.reduceZhanYi(this.player.getMaxZhanYi());
               }
            }
         }

         // Ease the camera towards its target over the remaining frames
         if(this.cameraEaseFrames > 0) {
            // A move of 100 over 3 frames goes 60, then 24 (60 % of the remaining 40), then the
            // last 16, so the camera lands exactly on the target.
            if(this.cameraEaseFrames > 1) {
               int step = this.cameraShift * 6 / 10;
               this.cameraShift -= step;
               this.cameraX += step;
            } else {
               this.cameraX += this.cameraShift;
            }

            --this.cameraEaseFrames;
         }

         // Leaves the battle when the victory timer is used up, unless the resume lock is still
         // on.
         if(!this.inputLocked && this.winTimer.getRemaining() == 0L) {
            this.exitFight();
         }

         Inventory.debugLog(62, "5555555");
         this.gameCanvas.repaint();
         this.gameCanvas.serviceRepaints();
         Inventory.debugLog(62, "6666666");
      } catch (Throwable e) {
         this.gameCanvas.reportError(e, "FightCanvas.update()");
      }

   }

   /**
    * Looks up a named animation in the magic animation chosen during loading.
    */
   public final Animation findSprite(String name) {
      return this.magicAnim.findAnimation(name);
   }

   public final Skill getNormalAttack() {
      return this.player.getNormalAttack();
   }

   /**
    * Moves the camera towards targetX by at most min(speed, Share.cameraMoveSpeed) without
    * overshooting; a negative speed only compares. It returns true only when the camera was
    * already there at the call, so arrival is reported one call late: at 90 with target 100 and a
    * step of 15 it moves to 100 and returns false, then the next call returns true.
    */
   public final boolean moveCamera(int targetX, int speed) {
      int current = this.cameraX;
      // While the player uses an attack other than the normal one and the camera is right of the
      // target, the goal moves half the player's width further right.
      if(this.currentActor == this.player && this.currentActor.getCurrentAttack() != this.player.getNormalAttack() && current > targetX) {
         targetX += this.player.width / 2;
      }

      if(speed >= 0) {
         if(current < targetX) {
            this.setCameraX(Math.min(current + Math.min(speed, Share.cameraMoveSpeed), targetX));
         } else if(current > targetX) {
            this.setCameraX(Math.max(current - Math.min(speed, Share.cameraMoveSpeed), targetX));
         }
      }

      return current == targetX;
   }

   public final BattleUI getActionMenu() {
      return this.actionMenu;
   }

   /**
    * Starts a 3-frame ease towards targetX, measured from the current camera; it is ignored while
    * the player is the current actor.
    */
   public final void setCameraTarget(int targetX) {
      if(this.currentActor != this.player) {
         this.cameraShift = targetX - this.cameraX;
         this.cameraEaseFrames = 3;
      }

   }

   /**
    * A direct position cancels any easing still in progress.
    */
   public final void setCameraX(int x) {
      this.cameraEaseFrames = 0;
      this.cameraX = x;
   }

   public final int getCameraX() {
      return this.cameraX;
   }

   public final void setCurrentActor(FighterModel actor) {
      this.currentActor = actor;
   }

   public final FighterModel getCurrentActor() {
      return this.currentActor;
   }

   public final void tickTurnTimer() {
      if(this.turnTimer.isRunning()) {
         this.turnTimer.start();
         this.turnTimer.pause();
      }

   }

   /**
    * Arms the 1500 ms round-start timer, which holds back sorting, burst draining and the menu
    * until it ends.
    */
   public final void resetRound() {
      this.grayTimer.start();
      this.grayTimer.pause();
   }

   /**
    * The menu may open only in the fight phase with no panel, dialog, resume lock, round-start
    * timer or queued script pending.
    */
   public final boolean canOpenMenu() {
      return this.phase == 0 && !this.actionMenu.isShopOpen() && !this.actionMenu.skillMode && !this.inputLocked && !this.actionMenu.isInventoryOpen() && !this.dialogBox.isShowing() && this.grayTimer.getRemaining() == 0L && this.scriptQueue.size() == 0;
   }

   /**
    * Acts only on a real change. Entering the between-turns state checks defeat first, then starts
    * a new round if any enemy is still alive, otherwise clears the enemies and shows the victory
    * screen. Leaving it closes every menu and flags the menu for a reset.
    */
   public final void setBetweenTurns(boolean betweenTurns) {
      if(this.betweenTurns != betweenTurns) {
         this.betweenTurns = betweenTurns;
         if(betweenTurns) {
            Inventory.debugLog(75, new StringBuffer("------->>STA_LOST>").append(this.player.isDead()).append("  ").append(false).toString());
            if(this.player.isDead()) {
               this.setState(2);
            } else if(this.enemies[0] != null && !this.enemies[0].isDead() || this.enemies[1] != null && !this.enemies[1].isDead()) {
               this.resetActors();
            } else {
               this.burstMode = false;
               this.enemies[0] = null;
               this.enemies[1] = null;
               this.setState(1);
            }
         } else {
            Inventory.debugLog(38, new StringBuffer("==================").append("setActionEnabled").append("===================").toString());
            this.actionMenu.resetMenuState();
            this.actionMenu.closeInventory();
            this.actionMenu.skillMode = false;
            this.needsRedraw = true;
         }

      }
   }

   /**
    * Prepares a new round: camera on the player, no current actor, no burst or weapon bonuses,
    * empty zhanyi, menu mode. Every actor is reset, and dead enemies are removed from both arrays.
    * A dead target is replaced by the first remaining enemy.
    */
   private void resetActors() {
      Inventory.debugLog(45, "*****************");
      this.setCameraX(this.player.getAbsX());
      this.currentActor = null;
      this.burstMode = false;
      this.weaponCritBonus = 0;
      this.weaponMoraleBonus = 0;
      this.player.reduceZhanYi(this.player.getMaxZhanYi());
      this.canAct = true;

      for(int n = 0; n < this.actors.length; ++n) {
         if(this.actors[n] != null) {
            this.actors[n].reset();
            if(this.actors[n].isDead() && this.actors[n] instanceof Enemy2) {
               if(this.enemies[0] == this.actors[n]) {
                  this.enemies[0] = null;
               } else if(this.enemies[1] == this.actors[n]) {
                  this.enemies[1] = null;
               }

               this.actors[n] = null;
            }
         }
      }

      if(this.player.getTarget().isDead()) {
         if(this.enemies[0] != null) {
            this.player.setTarget(this.enemies[0]);
         } else if(this.enemies[1] != null) {
            this.player.setTarget(this.enemies[1]);
         }
      }

   }

   public final boolean isBetweenTurns() {
      return this.betweenTurns;
   }

   /**
    * Experience and gold are only added up here; setState(1) pays them out at victory.
    */
   public final void addExp(int amount) {
      this.expGained += amount;
   }

   public final void addGold(int amount) {
      this.goldGained += amount;
   }

   /**
    * A null item is ignored. A drop whose name is already listed raises that entry's level by one
    * instead of adding a second entry, so two drops of a name stored at level 1 end at level 2.
    */
   public final void addDrop(Item item) {
      if(item != null) {
         Inventory.debugLog(63, new StringBuffer(String.valueOf(item.name)).append("  ").append(item.getLevel()).toString());

         for(int n = 0; n < this.drops.size(); ++n) {
            Item drop;
            if((drop = (Item)this.drops.elementAt(n)).name.equals(item.name)) {
               drop.setLevel(drop.getLevel() + 1);
               Inventory.debugLog(63, new StringBuffer("for---->>").append(drop.name).append("  ").append(drop.getLevel()).toString());
               return;
            }
         }

         this.drops.addElement(item);
      }

   }

   /**
    * Shows an attack name for one second, except for 普通攻击 (normal attack), which gets no banner.
    */
   public final void showNameBanner(String name) {
      Inventory.debugLog(43, new StringBuffer("名字提示：").append(name).toString());
      if(!name.equals("普通攻击")) {
         this.nameText = name;
         this.nameTimer.start();
         this.nameTimer.pause();
      }

   }

   public final void showInfo(String message) {
      this.actionMenu.showMessage(message);
   }

   public final RolePlayingCanvas getRpg() {
      return this.rpg;
   }

   /**
    * Phase 1 pays out the rewards and builds the victory text, except in the tutorial, which
    * returns to a new RolePlayingCanvas. Phase 2 clears the bag and either exits the tutorial or
    * switches to GameScreen(2).
    */
   private void setState(int state) {
      this.phase = state;
      switch(this.phase) {
      case 1:
         if(this.rpg == null) {
            AudioManager.stop();
            AudioManager.setResourceName((String)null);
            this.gameCanvas.setScene(new RolePlayingCanvas((TimeStamp)null, false));
         } else {
            this.playerData.getBag().clear();
            Inventory.debugLog(57, new StringBuffer("tangfeng.getHP()==").append(this.player.getHp()).toString());
            this.playerData.setCurrentHp(this.player.getHp());
            this.playerData.addGold(this.goldGained);
            this.playerData.addExp(this.expGained);
            this.playerData.getInventory().addItems(this.drops);
            String rewardText;
            // Builds the reward text: 30 experience, no gold and drops A at level 1 and B at level
            // 2 give "阅历值 30\n掉落 A<1>，B<2>".
            if(this.goldGained > 0) {
               rewardText = new StringBuffer("阅历值 ").append(this.expGained).append("\n金钱 ").append(this.goldGained).toString();
            } else {
               rewardText = new StringBuffer("阅历值 ").append(this.expGained).toString();
            }

            if(this.drops.size() > 0) {
               rewardText = new StringBuffer(String.valueOf(rewardText)).append("\n掉落 ").toString();
            }

            int count = this.drops.size();

            for(int n = 0; n < count; ++n) {
               if(n > 0) {
                  rewardText = new StringBuffer(String.valueOf(rewardText)).append("，").toString();
               }

               rewardText = new StringBuffer(String.valueOf(rewardText)).append(((Item)this.drops.elementAt(n)).name).append("<").append(((Item)this.drops.elementAt(n)).getLevel()).append(">").toString();
            }

            Inventory.debugLog(64, new StringBuffer("WIN").append(rewardText).toString());
            this.victoryLines1 = StringUtil.wrapText(rewardText, this.screenWidth - (this.marginX << 1), Share.defaultFont);
            String levelText;
            if(this.startLevel == this.playerData.getLevel()) {
               levelText = new StringBuffer("还剩").append(this.playerData.getExpRequired() - this.playerData.getExp()).append("点阅历升级").toString();
            } else {
               levelText = "你的等级提升了！\n你获得了25点修为值！\n请到经脉界面查看！";
            }

            Inventory.debugLog(56, levelText);
            this.victoryLines2 = StringUtil.wrapText(levelText, this.screenWidth - (this.marginX << 1), Share.defaultFont);
            // Text height minus the panel's inner height. For example a 16-pixel title plus 7
            // lines of 14 pixels is 114, against a panel of 320 - 128 = 192, giving -78;
            // winRevealY starts above that, so no scrolling happens.
            this.winHeight = Display.titleFont.getHeight() + Share.defaultFont.getHeight() * (this.victoryLines1.length + this.victoryLines2.length + 2) - (this.screenHeight - (this.marginY << 1));
            this.renderer.startTransition(1, (AnimationListener)null);
            this.winTimer.start();
         }
         break;
      case 2:
         Inventory.debugLog(71, "lllllllllllllllllllllllllll");
         this.playerData.getBag().clear();
         if(this.rpg == null) {
            this.exitFight();
         } else {
            AudioManager.stop();
            AudioManager.setResourceName((String)null);
            this.gameCanvas.setScene(new GameScreen(2));
         }
      }

   }

   /**
    * Runs nothing while a wait is timing or a script list is open. Otherwise it takes statements
    * from the front of the queue: a script wait or break whose conditions hold either starts the
    * wait timer or ends this run, leaving the rest queued; one whose conditions fail is dropped.
    * Every other statement runs with its host.
    */
   private void runScripts() {
      if(this.waitTimer.getRemaining() <= 0L && !this.scriptListOpen) {
         while(this.scriptQueue.size() > 0) {
            Object[] entry;
            String statement;
            String command = Share.parseItemName(statement = (String)(entry = (Object[])this.scriptQueue.firstElement())[0]);
            this.scriptQueue.removeElementAt(0);
            if(statement.startsWith("script") && (command.equals("wait") || command.equals("break"))) {
               System.out.println(new StringBuffer("updata -->").append(statement).toString());
               if(this.checkConditions(Share.parseBracketArguments(statement))) {
                  if(command.equals("wait")) {
                     this.waitTimer.setDuration((int)this.variables.evaluate(Share.parseArguments(statement)[0]));
                     this.waitTimer.start();
                     this.waitTimer.pause();
                     return;
                  }

                  break;
               }
            } else {
               this.onValueChanged(statement, entry[1]);
            }
         }

      }
   }

   /**
    * Updates every actor, then sorts the slots for drawing.
    */
   private void sortActors() {
      int n;
      for(n = 0; n < this.actors.length; ++n) {
         if(this.actors[n] != null) {
            this.actors[n].update();
         }
      }

      // Insertion sort of the turn order; empty slots move to the end
      for(n = 1; n < this.actors.length; ++n) {
         for(int k = n; k > 0; --k) {
            FighterModel previous = this.actors[k - 1];
            FighterModel current = this.actors[k];
            // Swaps when the earlier slot is empty or reports being in front of the later one, so
            // actors in front move to later slots and paintActors draws them over the others.
            if(previous == null || previous.isInFrontOf(current)) {
               FighterModel swap = previous;
               this.actors[k - 1] = current;
               this.actors[k] = swap;
            }
         }
      }

   }

   /**
    * Two passes: all fighters and their hit effects first, then the target marker on top of them.
    * Screen x is centerX + actorX + offsetX, where offsetX is -cameraX.
    */
   private void paintActors(Graphics g, int offsetX) {
      int n;
      for(n = 0; n < this.actors.length; ++n) {
         if(this.actors[n] != null) {
            int actorX = this.actors[n].getDrawX();
            int actorY = this.actors[n].getDrawY();
            int drawX = this.centerX + actorX + offsetX;
            Inventory.debugLog(34, new StringBuffer("xxxxxxx=").append(drawX).append("  yyyyy=").append(actorY).toString());
            this.actors[n].paint(g, drawX, actorY, 0, 0, this.screenWidth, this.screenHeight);
            this.actors[n].paintHitEffects(g, drawX, actorY, this.actionMenu);
         }
      }

      for(n = 0; n < this.actors.length; ++n) {
         if(this.actors[n] != null) {
            int actorX = this.actors[n].getDrawX();
            int actorY = this.actors[n].getDrawY();
            int drawX = this.centerX + actorX + offsetX;
            if(this.phase == 0) {
               if(this.betweenTurns && this.actors[n] == this.player.getTarget() && this.player.isAlive()) {
                  this.actionMenu.paintTarget(g, drawX, actorY);
               }
            }
         }
      }

   }

   /**
    * Every non-empty condition must hold, and an empty list passes. eventMarked needs flag eventN
    * to be nonzero, !eventMarked needs it to be anything but 1, and any other text fails the whole
    * check. N is the condition's first bar argument, and trimmed conditions are written back into
    * the array.
    */
   private boolean checkConditions(String[] eventText) {
      for(int i = 0; i < eventText.length; i++) {
         String s = eventText[i];
         eventText[i] = s.trim();
         if (eventText[i].length() <= 0) continue;
         if (eventText[i].startsWith("eventMarked")) {
            s = Share.parseBarArguments(eventText[i])[0];
            long l = this.variables.evaluate(new StringBuffer().append("event").append(s).toString());
            if (l != 0L) continue;
            return false;
         }
         if (!eventText[i].startsWith("!eventMarked")) {
            return false;
         }
         s = Share.parseBarArguments(eventText[i])[0];
         long l = this.variables.evaluate(new StringBuffer().append("event").append(s).toString());
         if (l != 1L) continue;
         return false;
      }
      return true;
   }

   /**
    * Runs script text: a trailing ";" is removed, the text is split into statements, and each
    * statement's prefix (dialogBox, script, game, player, system or midi) and command pick the
    * action. Statements run only when their bracket conditions hold, except while a script list is
    * open.
    */
   public final void onValueChanged(String script, Object host) {
      String text;
      if(script != null && (text = script.trim()).length() > 0) {
         if(text.endsWith(";")) {
            text = text.substring(0, text.length() - 1);
         }

         String[] statements = Share.splitStatements(text);

         for(int n = 0; n < statements.length; ++n) {
            boolean listOpened = false;
            statements[n] = statements[n].trim();
            String command = Share.parseItemName(statements[n]);
            // openScriptList always runs itself and turns on queuing; if its conditions fail,
            // scriptListSkip stays set and the statements up to closeScriptList are discarded
            // instead of queued. closeScriptList ends the list whether its conditions hold or not.
            if(statements[n].startsWith("script")) {
               if(command.equals("openScriptList")) {
                  this.scriptListOpen = true;
                  this.scriptListSkip = true;
                  listOpened = true;
               } else if(command.equals("closeScriptList")) {
                  this.scriptListOpen = false;
                  this.scriptListSkip = false;
                  System.out.println(statements[n]);
                  continue;
               }
            }

            // While a script list is open, statements are queued and run later
            if(this.scriptListOpen && !listOpened) {
               if(!this.scriptListSkip) {
                  System.out.println(new StringBuffer("<< ").append(statements[n]).toString());
                  this.scriptQueue.addElement(new Object[]{statements[n], host});
               }
            } else {
               String[] args = Share.parseArguments(statements[n]);
               System.out.println(statements[n]);
               if(this.checkConditions(Share.parseBracketArguments(statements[n]))) {
                  if(statements[n].startsWith("dialogBox")) {
                     if(command.equals("setPlace")) {
                        this.dialogBox.setAnchor((int)this.variables.evaluate(args[0]), (int)this.variables.evaluate(args[1]), (int)this.variables.evaluate(args[2]), (int)this.variables.evaluate(args[3]));
                     } else if(command.equals("showDialogBox")) {
                        // type_right aligns the box right, and args[1] is the text. With 2
                        // arguments the box is set invisible; a third argument takes a simon
                        // portrait animation, and a fourth takes npc portrait args[2] with
                        // animation args[3].
                        this.dialogBox.setRightAligned(args[0].equals("type_right"));
                        this.dialogBox.setText(args[1]);
                        if(args.length < 3) {
                           this.dialogBox.setVisible(false);
                        } else if(args.length == 3) {
                           this.dialogBox.setHost(this.simonAnim.findAnimation(args[2]));
                           this.dialogBox.setVisible(true);
                        } else {
                           this.dialogBox.setHost(this.npcAnims[(int)this.variables.evaluate(args[2])].findAnimation(args[3]));
                           this.dialogBox.setVisible(true);
                        }

                        this.dialogBox.setOpened(true);
                        this.playerData.getBag().clear();
                     }
                  } else if(statements[n].startsWith("script")) {
                     if(command.equals("load")) {
                        try {
                           this.scriptHosts.put(args[0], new ResourceTable(new StringBuffer("/str/").append(args[0]).append(".str").toString()));
                        } catch (IOException e) {
                           this.gameCanvas.reportError(e, "RolePlayingCanvas.parse(script,host)");
                        }
                     } else if(command.equals("include")) {
                        try {
                           Object cached;
                           // include runs entry args[1] of table args[0] with the same host, using
                           // the cached table from load when there is one, or reading the file
                           // otherwise.
                           if((cached = this.scriptHosts.get(args[0])) == null) {
                              this.onValueChanged(ResourceTable.loadEntry(new StringBuffer("/str/").append(args[0]).append(".str").toString(), (int)this.variables.evaluate(args[1])), host);
                           } else {
                              this.onValueChanged(((ResourceTable)cached).entry((int)this.variables.evaluate(args[1])), host);
                           }
                        } catch (IOException e) {
                           this.gameCanvas.reportError(e, "RolePlayingCanvas.parse(script,host)");
                        }
                     } else if(command.equals("openScriptList")) {
                        this.scriptListSkip = false;
                     }
                  } else if(statements[n].startsWith("game")) {
                     if(command.equals("markEvent")) {
                        // markEvent and unmarkEvent set eventN to 1 or 0, the values
                        // checkConditions and the tutorial gate test.
                        this.variables.evaluate(new StringBuffer("event").append(args[0]).append("=1").toString());
                     } else if(command.equals("unmarkEvent")) {
                        this.variables.evaluate(new StringBuffer("event").append(args[0]).append("=0").toString());
                     } else if(command.equals("waitForKey")) {
                        // Builds the wait mask from key names, ignoring unknown ones; "left|right"
                        // gives 8 | 16 = 24, and args[1] becomes the on-screen hint.
                        String[] keys = StringUtil.split(args[0], "|");
                        this.keyHint = args[1];
                        this.waitKeyMask = 0;

                        for(int k = 0; k < keys.length; ++k) {
                           if(keys[k].equals("0")) {
                              this.waitKeyMask |= 32;
                           } else if(keys[k].equals("1")) {
                              this.waitKeyMask |= 64;
                           } else if(keys[k].equals("2")) {
                              this.waitKeyMask |= 128;
                           } else if(keys[k].equals("3")) {
                              this.waitKeyMask |= 256;
                           } else if(keys[k].equals("4")) {
                              this.waitKeyMask |= 512;
                           } else if(keys[k].equals("5")) {
                              this.waitKeyMask |= 1024;
                           } else if(keys[k].equals("6")) {
                              this.waitKeyMask |= 2048;
                           } else if(keys[k].equals("7")) {
                              this.waitKeyMask |= 4096;
                           } else if(keys[k].equals("8")) {
                              this.waitKeyMask |= 8192;
                           } else if(keys[k].equals("9")) {
                              this.waitKeyMask |= 16384;
                           } else if(keys[k].equals("*")) {
                              this.waitKeyMask |= 32768;
                           } else if(keys[k].equals("#")) {
                              this.waitKeyMask |= 65536;
                           } else if(keys[k].equals("left")) {
                              this.waitKeyMask |= 8;
                           } else if(keys[k].equals("right")) {
                              this.waitKeyMask |= 16;
                           } else if(keys[k].equals("up")) {
                              this.waitKeyMask |= 2;
                           } else if(keys[k].equals("down")) {
                              this.waitKeyMask |= 4;
                           } else if(keys[k].equals("fire")) {
                              this.waitKeyMask |= 1;
                           } else if(keys[k].equals("shoft_right")) {
                              this.waitKeyMask |= 262144;
                           } else if(keys[k].equals("shoft_left")) {
                              this.waitKeyMask |= 131072;
                           }
                        }
                     }
                  } else if(statements[n].startsWith("player")) {
                     if(command.equals("addGold")) {
                        this.playerData.addGold(Integer.parseInt(args[0]));
                     }
                  } else if(statements[n].startsWith("system")) {
                     if(command.equals("showInfo")) {
                        this.actionMenu.showMessage(args[0]);
                        // The message stays for the duration evaluated from args[1], using the
                        // action menu's blink timer.
                        this.actionMenu.blinkTimer.setDuration(this.variables.evaluate(args[1]));
                        this.actionMenu.blinkTimer.start();
                        this.actionMenu.blinkTimer.pause();
                     } else if(command.equals("hideMenu")) {
                        this.actionMenu.resetMenuState();
                        this.actionMenu.closeInventory();
                        this.actionMenu.skillMode = false;
                        Inventory.debugLog(38, new StringBuffer("==================").append("parse()").append("===================").toString());
                     } else if(command.equals("markFee")) {
                        Share.enableFee(Integer.parseInt(args[0]));
                     } else if(command.equals("unmarkFee")) {
                        Share.disableFee(Integer.parseInt(args[0]));
                     }
                  } else if(statements[n].startsWith("midi")) {
                     if(command.equals("play")) {
                        AudioManager.stop();
                        AudioManager.setResourceName((String)null);
                        // Restarts the music with /mid/<args[0]>.mid and the loop count evaluated
                        // from args[1].
                        AudioManager.setLoopCount((int)this.variables.evaluate(args[1]));
                        AudioManager.setResourceName(new StringBuffer("/mid/").append(args[0]).append(".mid").toString());
                        AudioManager.play();
                     } else if(command.equals("stop")) {
                        AudioManager.stop();
                        AudioManager.setResourceName((String)null);
                     }
                  }
               }
            }
         }

      }
   }

   public final void onShow() {
      this.gameCanvas.resume();
   }

   public final void onHide() {
      this.gameCanvas.pause();
   }

   public final void onPause() {
   }

   /**
    * On resume every actor's attributes are ticked, music stops, and input stays locked until key
    * 32768 is pressed.
    */
   public final void onResume() {
      for(int n = 0; n < this.actors.length; ++n) {
         if(this.actors[n] != null) {
            this.actors[n].attributes.tickAll();
         }
      }

      this.inputLocked = true;
      AudioManager.stop();
   }

   public final boolean isBurstMode() {
      return this.burstMode;
   }

   public final void setBurstMode(boolean burstMode) {
      this.burstMode = burstMode;
   }

}
