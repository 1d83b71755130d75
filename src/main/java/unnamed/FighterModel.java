/*
 * Models one fighter in a turn-based battle: an Actor whose current animation drives an int state
 * machine, and whose frame labels hold script statements that onValueChanged runs. A turn starts
 * in addAttack, which either starts a skill in place or sets state 1 so that update walks the
 * fighter toward its target. Arriving, and the end of each animation reported through onFrame,
 * both call updateState, which takes the next skill through nextAttack. When no skill is left, the
 * fighter runs back to absX/absY and resetState returns it to state 0. The shared FightCanvas
 * holds the between-turns flag, the camera, burst mode and the current actor.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cyrotor.game.system.Share;

/**
 * A fighter in battle: an animated actor with HP, jili and zhanyi that runs the script commands
 * found in the frame labels of its attack animations.
 */
public class FighterModel extends Actor implements AnimationListener, ValueListener, RegionDrawer {

	/** Skills of this fighter; the first one is the regular attack. */
	protected Skill[] attackSkills;
	/** Base maximum HP before attribute bonuses are added. */
	protected int baseHp;
	/** Base maximum jili before attribute bonuses are added. */
	protected int baseMaxJiLi;
	/** Maximum zhan yi. */
	protected int maxZhanYi;
	/** Base jili recovery speed before bonuses are added. */
	protected int jiLiSpeed;
	/**
	 * Current HP, held by setHp between 0 and getMaxHp().
	 */
	private int hp;
	/**
	 * Kept by setJiLi between 0 and getMaxJiLi(); nextAttack spends skill costs from it, and
	 * update refills it between turns.
	 */
	private int jiLi;
	protected int baseAttack;
	protected int baseDefense;
	protected int baseHuiXin;
	protected int baseHitRate;
	private int zhanYi;
	/** Chance in percent that this fighter counterattacks. */
	protected int counterRate;
	protected String modelName;
	/**
	 * When true, each attack statement that lands adds its hit value to zhanYi, except in burst
	 * mode; reset clears it on the target.
	 */
	private boolean fightSpirit;
	/**
	 * countering and dodging are set on the defender by tryCounterOrDodge; while either is true,
	 * attack statements and finishTarget deal no damage to it, until reset clears them.
	 */
	private boolean countering;
	private boolean dodging;
	protected Inventory2 inventory;
	/**
	 * Tracks whether offsetStep is currently added into offsetX; nextAttack removes it for the
	 * normal attack and adds it back for other skills, so each shift happens only once.
	 */
	private boolean offsetApplied;
	private String pendingTarget;
	protected int offsetStep;
	/**
	 * labelOffsetX and labelOffsetY are passed to every FloatingLabel this fighter spawns.
	 */
	protected int labelOffsetX;
	protected int labelOffsetY;
	/**
	 * The x the camera is sent to while this fighter is the current actor; on runback it is also
	 * the home x.
	 */
	protected int moveTarget;
	/**
	 * Set when checkTalent triggers a counter or a dodge; nextAttack then takes no more queued
	 * skills, and the walk in update heads home.
	 */
	private boolean talentFailed;
	/**
	 * Item bonuses whose sums are added to the base stats; update drops expired entries and ticks
	 * the rest.
	 */
	protected ItemList attributes;
	private Stage resourceLoader;
	/**
	 * A one-shot animation painted over this fighter; playMagic and playMovies set it on the
	 * target.
	 */
	private Animation magicEffect;
	private Vector hitEffects;
	/**
	 * attackQueue holds skills waiting to run, and attackLog keeps every skill accepted;
	 * resetState clears both.
	 */
	private Vector attackQueue;
	private Vector attackLog;
	private FighterModel target;
	/**
	 * absX/absY is the home position; offsetX/offsetY is the displacement from it, and the draw
	 * position is their sum.
	 */
	private int absX;
	private int absY;
	private int offsetX;
	private int offsetY;
	/**
	 * Values seen in this code: 0 idle, 1 moving, 2 attacking, 3 hit reaction, 4 dying, 5 dead, 6
	 * about to appear beside the target, 7 coming out, 8 standing while the other side acts.
	 */
	private int state;
	/**
	 * Pixels per update along the longer axis of a walk; it is also the camera speed for queued
	 * skills.
	 */
	private int moveSpeed;
	/**
	 * Point on this fighter that is lined up with the target's right edge when attacking.
	 */
	private int anchorX;
	protected int width;
	/**
	 * Makes the camera move at speed 120 instead of moveSpeed for skills that start without
	 * walking.
	 */
	private boolean useAltDelay;
	/**
	 * Set by setArcs and cleared by paint, so the two ellipses show for exactly one paint.
	 */
	private boolean flashing;
	/**
	 * While true, update stops steering the camera toward moveTarget; camera statements set it and
	 * state 1 clears it.
	 */
	private boolean cameraFocus;
	/**
	 * Two ellipse boxes of x, y, width and height, measured from the paint position.
	 */
	private int[] arcCoords;
	protected FightCanvas battle;
	private Skill currentAttack;
	/**
	 * HP lost recently; it drains in update so that getDisplayHp can show a shrinking bar.
	 */
	private int damageAccum;
	/**
	 * Defers an updateState(true) call to the next update.
	 */
	private boolean pendingIdle;
	/**
	 * Counterattack skill placed here by tryCounterOrDodge; nextAttack plays it before anything in
	 * attackQueue.
	 */
	private Skill queuedAttack;

	/**
	 * One evaluator serves every label, so any state it keeps carries from frame to frame.
	 */
	protected ExpressionEvaluator scriptEvaluator;

	/**
	 * Creates a fighter whose animations come from the given stage.
	 */
	public FighterModel(Stage resourceLoader, int moveSpeed,
						int anchorX, int width, FightCanvas fight) {
		// Starts on the stage's stand animation; resetState below replaces it with a copy and sets
		// state 0.
		super(resourceLoader.findAnimation("stand"), 0, 0);
		this.useAltDelay = false;
		// offsetStep counts as already applied, so the first normal attack shifts offsetX back by
		// it.
		this.offsetApplied = true;
		this.battle = fight;
		this.resourceLoader = resourceLoader;
		this.moveSpeed = moveSpeed;
		this.anchorX = anchorX;
		this.width = width;
		this.hitEffects = new Vector();
		this.attackQueue = new Vector();
		this.attackLog = new Vector();
		this.arcCoords = new int[8];
		this.scriptEvaluator = new ExpressionEvaluator();

		resourceLoader.findAnimation("shadow");
		resetState();
	}

	public final boolean usesImage(int slot) {
		return resourceLoader.hasZone(slot);
	}

	private void setSequence(String label) {

		Inventory.debugLog(100, "动画序列名称：" + label);
		// Plays a copy of the named stage animation, so the frame index and listener set here
		// belong to this fighter's own instance.
		Animation sprite = resourceLoader.findAnimation(label).copy();
		setSprite(sprite);
	}

	/**
	 * Sets the base (x, y) location of this fighter.
	 */
	public final void setPosition(int x, int y) {
		Inventory.debugLog(34,
				"=x=" + x + "=y=" + y);
		absX = x;
		absY = y;
	}

	public final int getAbsX() {
		return absX;
	}

	public final int getDrawX() {
		return absX + offsetX;
	}

	public final int getDrawY() {
		return absY + offsetY;
	}

	public final String getName() {
		return modelName;
	}

	public int getAttack() {
		return baseAttack + attributes.getSumAtkAdj();
	}

	private int getDefense() {
		// Defence is attribute-adjusted and floored at 0, so a large negative bonus cannot raise
		// damage beyond atk.
		int defense = baseDefense + attributes.getSumFanji();
		return Math.max(defense, 0);
	}

	/**
	 * Critical chance in percent: base, plus the current skill's huiXinText read as an integer,
	 * plus the attribute sum, capped at 100; for example, 10 + "5" + 3 = 18. The text must parse,
	 * or parseInt throws.
	 */
	private int getHuiXin() {
		String extra = "0";
		if (currentAttack != null) {
			extra = currentAttack.huiXinText;
		}
		int huixin = baseHuiXin + Integer.parseInt(extra) + attributes.getSumJiliMax();
		return Math.min(huixin, 100);
	}

	/**
	 * Same scheme as getHuiXin, using hitRateText; for example, 90 + "20" + 0 gives 110, capped to
	 * 100.
	 */
	public int getHitRate() {
		String extra = "0";
		if (currentAttack != null) {
			extra = currentAttack.hitRateText;
		}
		int hitRate = baseHitRate + Integer.parseInt(extra) + attributes.getSumJiliSpeed();
		return Math.min(hitRate, 100);
	}

	public final void setHp(int hp) {
		// With a max of 200, setHp(-30) stores 0 and setHp(250) stores 200.
		this.hp = Math.min(Math.max(hp, 0), getMaxHp());
	}

	public final int getHp() {
		return hp;
	}

	public final int getDisplayHp() {
		return hp + damageAccum;
	}

	public final int getMaxHp() {
		return baseHp + attributes.getSumAtk();
	}

	public void setJiLi(int jiLi) {
		this.jiLi = Math.min(Math.max(jiLi, 0), getMaxJiLi());
	}

	public final int getJiLi() {
		return jiLi;
	}

	public final int getMaxJiLi() {
		return baseMaxJiLi + attributes.getSumDef();
	}

	public void setZhanYi(int zhanYi) {
		this.zhanYi = Math.min(Math.max(zhanYi, 0), maxZhanYi);
	}

	/**
	 * Lowers zhanYi by step, clamped into 0..maxZhanYi; a negative step raises it up to the
	 * maximum.
	 */
	public final void reduceZhanYi(int step) {
		zhanYi = Math.max(zhanYi - step, 0);
		zhanYi = Math.min(zhanYi, maxZhanYi);
	}

	public final int getZhanYi() {
		return zhanYi;
	}

	public final int getMaxZhanYi() {
		return maxZhanYi;
	}

	public final Vector getAttackQueue() {
		return attackQueue;
	}

	public final void paint(Graphics g, int x, int y, int left, int top,
							int width, int height) {
		super.paint(g, x, y, left, top, width, height);
		// The arcs are drawn under a clip to the visible region, and the flag is cleared so the
		// flash lasts one frame.
		if (flashing) {
			flashing = false;
			g.setColor(0xFFFFFF);
			g.setClip(left, top, width, height);
			g.drawArc(x + arcCoords[0], y + arcCoords[1], arcCoords[2], arcCoords[3], 0, 360);
			g.drawArc(x + arcCoords[4], y + arcCoords[5], arcCoords[6], arcCoords[7], 0, 360);
		}
		if (magicEffect != null && !magicEffect.isFinished()) {
			Inventory.debugLog(
					44,
					"-----magic---------------------x=" + x + " y=" + y);

			magicEffect.paint(g, getFrames(), x, y, left, top, width, height, null);
		}
	}

	/**
	 * Each label is placed by its spawn x (fighterX) minus the current draw x, so it stays where
	 * the hit happened while the fighter moves.
	 */
	public final void paintHitEffects(Graphics graphics, int startX,
									  int startY, BattleUI ui) {
		for (int i = 0; i < hitEffects.size(); i++) {
			FloatingLabel effect = (FloatingLabel) hitEffects.elementAt(i);
			effect.draw(graphics, startX - getDrawX() + effect.fighterX,
					startY, ui);
		}
	}

	public boolean update() {
		attributes.removeExpired();
		Inventory.debugLog(
				61, "11111");
		Combo recentFrame = getSprite().getFrame();
		// Drains about enemyDrainSpeed bar pixels of HP per update; with speed 2, max HP 300 and
		// bar width 60, that is 10 HP.
		if (damageAccum > 0) {
			damageAccum = Math.max(damageAccum
					- Share.enemyDrainSpeed * getMaxHp()
					/ battle.getActionMenu().getBarWidth(), 0);
		}
		// A frame label runs once and is then nulled, so a frame that stays on screen for several
		// updates does not repeat its script.
		if (recentFrame != null && recentFrame.label != null) {
			onValueChanged(recentFrame.label, null);
			recentFrame.label = null;
		}
		Inventory.debugLog(61, "222222");
		Inventory.debugLog(40,
				battle.isBetweenTurns() + "=======" + battle.canOpenMenu()
						+ "-------------------");
		// JiLi refills only while the battle waits between turns with the menu available; at other
		// times the attribute effects tick instead.
		if (battle.isBetweenTurns() && battle.canOpenMenu()) {
			Inventory.debugLog(68,
					">>>>>>>fight.actionEnabled()&&fight.isFighting()-------------------");
			setJiLi(Math.min(getMaxJiLi(), jiLi + jiLiSpeed + attributes.getSumHuixin()));
		} else {
			attributes.tickAll();
		}
		// While moving, the goal is beside the target (its right edge against anchorX) when the
		// target lives, skills are queued and no talent fired; otherwise the goal is home.
		if (state == 1) {
			offsetApplied = true;
			cameraFocus = false;
			Inventory.debugLog(42,
					attackQueue.size() + "-----move-------------------------");
			int i = 0;
			int dy = 0;
			if (target.isAlive() && attackQueue.size() > 0 && !talentFailed) {
				i = target.getDrawX() + target.width
						- (getDrawX() + anchorX);
				dy += target.getDrawY() - getDrawY();
			} else {
				i = absX - getDrawX();
				dy = absY - getDrawY();
			}

			int distanceX = Math.abs(i);
			int distanceY = Math.abs(dy);

			// Steps up to moveSpeed along the longer axis and a proportional amount, in <<10 fixed
			// point, along the shorter. For dx=100, dy=20 and speed 8: (20<<10)*8/100>>10 = 1.
			if (distanceX > distanceY) {
				int speed = Math.min(moveSpeed, distanceX);
				int length = (distanceY << 10) * speed / (distanceX <= 0 ? 1 : distanceX) >> 10;
				if (i > 0) {
					offsetX += speed;
					i -= speed;
				} else if (i < 0) {
					offsetX -= speed;
					i += speed;
				}
				Inventory.debugLog(60,
						"=====move===distanceX=" + i + "   displacementX=" + distanceX + "  offsetX="
								+ offsetX + "   velocityX=" + speed);
				// Once the longer axis reaches zero, the shorter axis snaps to the goal and
				// updateState handles arrival.
				if (i == 0) {
					offsetY += dy;
					updateState(false);
				} else if (dy > 0) {
					offsetY += length;
				} else if (dy < 0) {
					offsetY -= length;
				}
			} else {
				int v = Math.min(moveSpeed, distanceY);
				int l = (distanceX << 10) * v / (distanceY <= 0 ? 1 : distanceY) >> 10;
				if (dy > 0) {
					offsetY += v;
					dy -= v;
				} else if (dy < 0) {
					offsetY -= v;
					dy += v;
				}
				// If both distances start at 0, this branch is taken at once, so arrival still
				// triggers updateState.
				if (dy == 0) {
					offsetX += i;
					updateState(false);
				} else if (i > 0) {
					offsetX += l;
				} else if (i < 0) {
					offsetX -= l;
				}
			}
		}
		Inventory.debugLog(
				61, "3333333");
		// While this fighter is the current actor, the turn ends once it is idle, the camera sits
		// on moveTarget and no skill is queued. A dead Player2 ends it when moveCamera(moveTarget,
		// 1) returns true.
		if (battle.getCurrentActor() == this) {
			if (isAlive()) {
				int i = battle.getCameraX();
				if (!cameraFocus) {
					battle.moveCamera(moveTarget, useAltDelay ? 120 : moveSpeed);
					Inventory.debugLog(37,
							moveTarget
									+ "==*updateupdateupdateupdateupdate**====");
				}
				if (state == 0 && moveTarget == i && attackQueue.size() == 0) {
					Inventory.debugLog(14,
							"===update11====");
					battle.setBetweenTurns(true);
				}
			} else if (this instanceof Player2
					&& battle.moveCamera(moveTarget, 1) && isDead()) {
				Inventory.debugLog(14,
						"===update222====");
				battle.setBetweenTurns(true);
			}
		}
		Inventory.debugLog(
				71, "44444444");
		if (pendingIdle) {
			pendingIdle = false;
			updateState(true);
		}
		int i = 0;
		// i only advances past labels that are kept, so removing one does not skip the next.
		while (i < hitEffects.size()) {
			FloatingLabel effect = (FloatingLabel) hitEffects.elementAt(i);
			if (effect.advance()) {
				++i;
			} else {
				hitEffects.removeElementAt(i);
			}
		}
		Inventory.debugLog(
				61, "5555555555");
		if (magicEffect != null) {
			magicEffect.advance();
		}
		return super.update();
	}

	public final void setTarget(FighterModel fm) {
		this.target = fm;
	}

	public final FighterModel getTarget() {
		return target;
	}

	/**
	 * Queues an attack against the current target.
	 */
	public final boolean addAttack(Skill command) {
		// Returns false when no live target exists, jiLi is short, the turn cannot start, or the
		// fighter is running back.
		FighterModel fm = target;
		if (fm == null || !fm.isAlive()) {
			return false;
		}
		Inventory.debugLog(37,
				"-----------addAttackCommand---------------");

		// During a turn, the new cost plus all queued costs must fit in jiLi unless in burst mode;
		// for example, jiLi 30 with queued 10+15 rejects a cost-10 skill. Starting from idle needs
		// full jiLi.
		if (this.state != 0) {
			int enCost = command.cost;
			for (int i = 0; i < attackQueue.size(); i++) {
				enCost += ((Skill) attackQueue.elementAt(i)).cost;
			}

			if (getJiLi() < enCost && !battle.isBurstMode()) {
				Inventory.debugLog(37,
						"-----------getJiLi()<enCost---------------");
				return false;
			}
		} else if (getJiLi() < getMaxJiLi()) {
			return false;
		}
		Inventory.debugLog(37,
				"-----------addAttackCommand-------------state--" + this.state);
		switch (this.state) {
			case 0: {
				// Starting a turn claims it for this fighter, so it is only allowed while the
				// battle is between turns.
				if (!battle.isBetweenTurns()) {
					return false;
				}

				Inventory.debugLog(14,
						"===addAttackCommand====");
				battle.setBetweenTurns(false);
				battle.setCameraX(getDrawX());
				battle.setCurrentActor(this);
				attackQueue.addElement(command);
				attackLog.addElement(command);
				// Skills that start at once attack from where the fighter stands, and the camera
				// is sent to the target.
				if (command.immediate) {
					nextAttack();
					useAltDelay = true;
					moveTarget = fm.getDrawX();
					Inventory.debugLog(37, moveTarget
							+ "==************************====");
				} else {
					useAltDelay = false;
					state = 1;
					setSequence("run");
					// Shifts bind looser than + and -, so this is fm.absX + (fm.width - anchorX) /
					// 2; with absX 200, width 40 and anchorX 10 it gives 215.
					moveTarget = (fm.absX << 1) + fm.width - this.anchorX >> 1;
					if (this instanceof Player2) {
						moveTarget -= 40;
					}
					Math.abs(moveTarget - this.absX);
				}

				return true;
			}

			// Case 1 falls through to the queueing cases unless the fighter is running home. Past
			// Share.skillQueueLength the skill is not added, but true is still returned.
			case 1: {
				if (getSprite().name.equals("runback")) {
					Inventory.debugLog(37,
							"-----------getSequence().label.equals('moveback')---------------");
					return false;
				}
			}
			case 2:
			case 6:
			case 7: {
				if (attackQueue.size() < Share.skillQueueLength) {
					attackQueue.addElement(command);
					attackLog.addElement(command);
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * The fighter lower on screen is in front; on equal y, this fighter wins only while it is
	 * attacking.
	 */
	public final boolean isInFrontOf(FighterModel enemy) {
		if (enemy != null) {
			final int y1 = getDrawY();
			final int y2 = enemy.getDrawY();

			if (y1 > y2) {
				return true;
			} else if (y1 == y2) {
				if (this.state == 2) {
					return true;
				}
			}
		}

		return false;
	}

	public final void finishTarget(FighterModel fm) {
		if (fm.isAlive() && !fm.dodging && !fm.countering) {
			// The huge amount is clamped to 0 HP by setHp, so it always kills the target unless it
			// is dodging or countering.
			fm.applyDamage(!battle.isBurstMode() ? 999999 : 1999998, false);
		}
	}

	/**
	 * The label and damageAccum use HP actually lost after clamping: with 50 HP, an 80-point hit
	 * shows 50. Label direction is 1 when this fighter stands left of its own target, else 2.
	 */
	private void applyDamage(int amount, boolean critical) {
		if (isAlive()) {
			int old = hp;
			setHp(hp - amount);
			int damage = old - hp;
			if (damage > 0) {
				damageAccum += damage;
				hitEffects.addElement(new FloatingLabel(critical ? 1 : 0,
						absX < target.absX ? 1 : 2, damage, getDrawX(),
						labelOffsetX, labelOffsetY));
			}
		}
	}

	/**
	 * 判断反击或闪避是否触发
	 */
	public boolean tryCounterOrDodge(boolean canCounter) {
		// A counter is tried first, and only when canCounter; it arms the target's first skill as
		// queuedAttack. Otherwise the dodge chance is |100 - hitRate|, so hitRate 85 gives 15%.
		Inventory.debugLog(57,  "--"
				+ battle.getCurrentActor().modelName + "--------"
				+ modelName);
		Inventory.debugLog(100, "---目标反击："
				+ target.counterRate + "  -->命中：" + getHitRate());

		if (StringUtil.chance(target.counterRate, 100) && canCounter) {
			Inventory.debugLog(100, "------反击---");
			target.countering = true;
			target.queuedAttack = target.attackSkills[0];
			battle.showNameBanner("反击");
			return true;
		}

		int r = getHitRate();
		int result = Math.abs(100 - r);

		if (StringUtil.chance(result, 100)) {
			Inventory.debugLog(100,
					"------闪避---" + result);
			battle.showNameBanner("闪避");
			target.dodging = true;
			return true;
		}

		return false;
	}

	/**
	 * Whether this fighter has a counterattack waiting while another fighter acts.
	 */
	private boolean hasPendingCounter() {
		if (battle.getCurrentActor() != this
				&& this.queuedAttack != null) {
			return true;
		}
		return false;
	}

	public final void setFightSpirit(boolean fightSpirit) {
		this.fightSpirit = fightSpirit;
	}

	public final boolean isFightSpirit() {
		return fightSpirit;
	}

	public final boolean isAlive() {
		return state != 4 && state != 5;
	}

	public final boolean isDead() {
		return state == 5;
	}

	public final boolean isHitting() {
		return state == 2;
	}

	/**
	 * Uses the given item on this fighter.
	 */
	public final void useItem(Item item) {
		// Claims the turn like an idle addAttack but does not move. The item is added to
		// attributes so its bonuses count in the stat sums, and it costs 10 jiLi, clamped at 0.
		moveTarget = getDrawX();
		Inventory.debugLog(14,
				"===useItem====");
		battle.setBetweenTurns(false);
		battle.setCameraX(getDrawX());
		battle.setCurrentActor(this);
		battle.showInfo("使用" + item.name);
		hitEffects.addElement(new FloatingLabel(3, 0, item.getDescription(), getDrawX(), labelOffsetX, labelOffsetY));
		item.use(this);
		attributes.addItem(item);
		setJiLi(jiLi - 10);
	}

	public final void reset() {
		// Clears per-turn flags on this fighter and the defender flags on target, so target must
		// be set.
		damageAccum = 0;
		Inventory.debugLog(100, "reset!!!");
		setZhanYi(0);
		talentFailed = false;
		queuedAttack = null;
		pendingTarget = null;
		target.countering = false;
		target.dodging = false;
		target.fightSpirit = false;
	}

	/**
	 * 设置超生波合部件的坐标位置信息
	 */
	private void setArcs(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// The flag makes the next paint draw both boxes once.
		arcCoords[0] = x1;
		arcCoords[1] = y1;
		arcCoords[2] = w1;
		arcCoords[3] = h1;
		arcCoords[4] = x2;
		arcCoords[5] = y2;
		arcCoords[6] = w2;
		arcCoords[7] = h2;
		flashing = true;
	}

	private boolean nextAttack() {

		// Order matters: a counter waiting on the target runs first while this fighter stands in
		// state 8, then this fighter's own queued counter, then the queue.
		do {
			if (target.hasPendingCounter()) {
				state = 8;
				setSequence("stand");
				target.nextAttack();
				return true;
			}

			if (queuedAttack != null) {
				state = 2;
				battle.showInfo(null);
				setSequence(queuedAttack.animation);
				getSprite().setListener(this);
				currentAttack = queuedAttack;
				queuedAttack = null;
				return true;
			}

			if (attackQueue.size() == 0 || talentFailed) {
				return false;
			}

			Skill skill = ((Skill) attackQueue.firstElement());
			// A Player2 must spend the skill's required item; if that fails, the whole queue is
			// dropped.
			if (this instanceof Player2
					&& !battle.removeItem(skill.requiredItem)) {
				Inventory.debugLog(73, "remove lost!!");
				currentAttack = null;
				attackQueue.removeAllElements();
				return false;
			}
			currentAttack = skill;
			if (currentAttack == battle.getNormalAttack()) {
				if (offsetApplied) {
					offsetApplied = false;
					offsetX -= offsetStep;
				}
			} else {
				if (!offsetApplied) {
					offsetApplied = true;
					offsetX += offsetStep;
				}
			}
			attackQueue.removeElementAt(0);
			Inventory.debugLog(73,
					"---------------------->>>>");
		} while (!battle.isBurstMode()
				&& this.jiLi < this.currentAttack.cost);
		if (!battle.isBurstMode()) {
			setJiLi(jiLi - currentAttack.cost);
		}
		state = 2;
		Inventory.debugLog(30,
				"---------攻击名字" + currentAttack.name);
		// The regular attack shows no name banner.
		if (currentAttack != attackSkills[0]) {
			battle.showNameBanner(currentAttack.name);
		}
		setSequence(currentAttack.animation);
		getSprite().setListener(this);
		return true;
	}

	protected void die() {
		state = 4;
		// After a hit3 reaction the fighter goes straight to dead, else it plays die. The listener
		// makes the end of the animation run updateState case 4.
		if (getSprite().name.equals("hit3")) {
			setSequence("dead");
		} else {
			setSequence("die");
		}

		getSprite().setListener(this);
	}

	private void resetState() {
		state = 0;
		setSequence("stand");
		attackQueue.removeAllElements();
		attackLog.removeAllElements();
	}

	/**
	 * Moves this fighter to its next state when an animation or a movement has ended.
	 */
	protected void updateState(boolean now) {
		// A dead Enemy2 target that was the current actor means this fighter was defending, so it
		// idles and ends the turn. Otherwise burst mode ends and the fighter runs home or idles; a
		// dead target of another type leaves the state unchanged.
		if (target.isDead()) {
			if (target instanceof Enemy2) {
				if (battle.getCurrentActor() == target) {
					resetState();
					Inventory.debugLog(14,
							"===missionCompleted====");
					battle.setBetweenTurns(true);
					return;
				}

				battle.setBurstMode(false);
				if (getDrawX() != absX || getDrawY() != absY) {
					Inventory.debugLog(
							37,
							moveTarget
									+ "=====getAbsoluteX()!=getFixedX()||getAbsoluteY()!=getFixedY()=");
					state = 1;
					moveTarget = absX;
					setSequence("runback");
					return;
				}

				resetState();
			}
		} else if (isHitting() && target.state != 0 && target.state != 8) {
			if (!getSprite().name.equals("stand")) {
				setSequence("stand");
			}

			pendingIdle = true;
		} else {
			switch (state) {
				case 1:
				case 7:
				case 8:
					break;
				// After a hit reaction: die at 0 HP; launch a pending counter if the attacker has
				// stopped hitting, or else reset; an attacker being countered waits in state 8.
				// Falls into case 2 with state still 3.
				case 3: {
					if (this.hp == 0) {
						die();
						return;
					}

					if (hasPendingCounter()) {
						if (!this.target.isHitting()) {
							target = battle.getCurrentActor();
							nextAttack();
						} else {
							resetState();
						}

						return;
					}

					if (battle.getCurrentActor() == this
							&& this.target.isHitting()) {
						state = 8;
						setSequence("stand");
						return;
					}
				}
				case 2: {
					if (queuedAttack == null) {
						pendingTarget = null;
					}

					// A fighter that was not the current actor has just finished a counter, so it
					// idles and lets the target carry on.
					if (state == 2 && battle.getCurrentActor() != this) {
						resetState();
						target.updateState(false);
						return;
					}
					break;
				}
				case 4: {
					state = 5;
					setSequence("dead");
					return;
				}
				case 6: {
					// Places the fighter beside the target, its right edge against anchorX, before
					// the comeout animation runs.
					offsetX = target.getDrawX() + target.width
							- (this.absX + anchorX);
					offsetY = target.getDrawY() - getDrawY();
					Inventory.debugLog(5, "==offsetX="
							+ offsetX + "========offsetY=" + offsetY
							+ "===");
					state = 7;
					setSequence("comeout");
					getSprite().setListener(this);
					return;
				}
				default:
					return;
			}

			// With no further attack, the fighter runs home if displaced, or else idles.
			if (!nextAttack()) {
				if (getDrawX() != absX || getDrawY() != absY) {
					state = 1;
					moveTarget = absX;
					setSequence("runback");
					return;
				}

				resetState();
				return;
			}
		}
	}

	public final void onFrame(Animation sprite) {
		// The sprite calls this through setListener, so each animation that reports here advances
		// the state machine.
		updateState(false);
	}

	public final void onFinished() {
		;
	}

	public final void drawRegion(Graphics g, Image image, int tileIndex,
								 int frameX, int frameY, int width, int height, int transform,
								 int x, int y) {
		// Forwards to Display.drawRegion with the image height and frameY, ignoring the frameX,
		// width and height passed in.
		int offsetY = image.getHeight();
		Display.drawRegion(g, image, tileIndex, 0, frameY, offsetY, 1,
				-offsetY, 0, transform, x, y);
	}

	/**
	 * 解析每一个帧标签里的脚本处理方法
	 */
	public final void onValueChanged(String label, Object other) {
		// Statements are split by Share, and the subject prefix (attacker, target, user, camera or
		// item) is matched with startsWith on the whole statement.
		String stmt = label.trim();
		if (stmt.length() > 0) {
			if (stmt.endsWith(";")) {
				stmt = stmt.substring(0, stmt.length() - 1);
			}

			String methods[] = Share.splitStatements(stmt);
			ExpressionEvaluator evaluator = scriptEvaluator;
			for (int i = 0; i < methods.length; i++) {
				methods[i] = methods[i].trim();
				String method = Share.parseItemName(methods[i]);
				String params[] = Share.parseArguments(methods[i]);
				System.out.println("fighterModel-->" + methods[i]);
				if (methods[i].startsWith("attacker")) {
					if (method.equals("eval")) {
						evaluator.evaluate(params[0]);
					} else if (method.equals("attack")) {
						// The hit value is evaluated before the checks; a dead, dodging or
						// countering target makes continue skip to the next statement.
						onAttacked();
						final int hit = (int) evaluator.evaluate(params[0]);

						FighterModel fm = target;
						Inventory.debugLog(57,
								"target==" + fm.dodging + "    "
										+ fm.countering);
						if (!fm.isAlive() || fm.dodging || fm.countering) {
							continue;
						}
						Inventory.debugLog(53, "战意=" + fightSpirit);
						if (fightSpirit) {
							Inventory.debugLog(53,
									"增加战意值!!==" + hit);
							battle.tickTurnTimer();
							if (!battle.isBurstMode()) {
								setZhanYi(zhanYi + hit);
							}
						}
						Inventory.debugLog(100,
								"atk=" + getAttack());
						Inventory.debugLog(100,
								"skillAtk=" + currentAttack.attackText);
						Inventory.debugLog(100,
								"DEF=" + fm.getDefense());
						// Damage is (skillAtk + 100) * (atk - def) / 100 plus a random bonus, at
						// least 1; skillAtk "20", atk 50 and def 30 give 24 plus the bonus.
						int damage = (Integer.parseInt(currentAttack.attackText) + 100)
								* (getAttack() - fm.getDefense()) / 100;
						int diff = StringUtil.randomInt(
								currentAttack.hitBonusMin, currentAttack.hitBonusMax);
						damage += diff;
						damage = Math.max(damage, 1);
						Inventory.debugLog(100,
								"hit=" + damage);
						Inventory.debugLog(100,
								"huixin=" + (getHuiXin() + battle.weaponCritBonus));
						// A critical hit doubles damage, or quadruples it in burst mode; a normal
						// hit is doubled only in burst mode.
						if (StringUtil.chance(getHuiXin()
								+ battle.weaponCritBonus, 100)) {
							int k = !battle.isBurstMode() ? damage << 1
									: damage << 2;
							fm.applyDamage(k, true);
							battle.showNameBanner("会心一击");
						}

						else {
							if (battle.isBurstMode()) {
								damage <<= 1;
							}

							fm.applyDamage(damage, false);
						}
					} else if (method.equals("attackALL")) {
						battle.linkEnemies((int) evaluator.evaluate(params[0]));
					} else if (method.equals("drawUltrasonic")) {
						setArcs((int) evaluator.evaluate(params[0]),
								(int) evaluator.evaluate(params[1]),
								(int) evaluator.evaluate(params[2]),
								(int) evaluator.evaluate(params[3]),
								(int) evaluator.evaluate(params[4]),
								(int) evaluator.evaluate(params[5]),
								(int) evaluator.evaluate(params[6]),
								(int) evaluator.evaluate(params[7]));
					}
				} else if (methods[i].startsWith("target")) {
					if (method.equals("beAttacked")) {
						FighterModel fm = target;
						String next = params[0];
						// A dodging target plays duck instead. The reaction restarts unless the
						// target is already in state 3 on the same animation.
						if (fm.isAlive()) {
							if (fm.dodging) {
								next = "duck";
							}
							if (fm.state != 3
									|| !fm.getSprite().name.equals(next)) {
								fm.state = 3;
								fm.setSequence(next);
								fm.getSprite().setListener(fm);
							}
						}
					} else if (method.equals("checkTalent")) {
						String talentName = null;
						Inventory
								.debugLog(
										57,
										"------checkTalent---talentName="
												+ talentName);
						// Skills that start without walking cannot be countered. A counter or
						// dodge sets talentFailed, ending this fighter's attack chain.
						if (tryCounterOrDodge(!currentAttack.immediate)) {
							talentFailed = true;
						}
					} else if (method.equals("drawUltrasonic")) {
						target.setArcs((int) evaluator.evaluate(params[0]),
								(int) evaluator.evaluate(params[1]),
								(int) evaluator.evaluate(params[2]),
								(int) evaluator.evaluate(params[3]),
								(int) evaluator.evaluate(params[4]),
								(int) evaluator.evaluate(params[5]),
								(int) evaluator.evaluate(params[6]),
								(int) evaluator.evaluate(params[7]));
					} else if (method.equals("playMagic")) {
						Inventory.debugLog(43,
								"==========playMagic==============");
						// Magic comes from the battle and movies from this fighter's stage; both
						// play once from frame 0 on the target, and a missing name clears its
						// effect.
						Animation magic = battle.findSprite(params[0]);
						FighterModel fm = target;
						fm.magicEffect = magic;
						if (magic != null) {
							magic.setFrameIndex(0);
							magic.setRepeatCount(1);
							magic.play();
						}
					} else if (method.equals("playMovies")) {
						Animation movie = resourceLoader.findAnimation(params[0]);
						FighterModel fm = target;
						fm.magicEffect = movie;
						if (movie != null) {
							movie.setFrameIndex(0);
							movie.setRepeatCount(1);
							movie.play();
						}
					}
				} else if (methods[i].startsWith("user")) {
					if (method.equals("addHP")) {
						// Setters clamp the results, so large or negative script values stay
						// within range.
						setHp(hp + (int) evaluator.evaluate(params[0]));
					} else if (method.equals("addJiLi")) {
						setJiLi(Math.min(jiLi
								+ (int) evaluator.evaluate(params[0]), getMaxJiLi()));
					} else if (method.equals("addZhanYi")) {
						Inventory.debugLog(45,
								"addZhanYi!!!");
						setZhanYi(Math.min(zhanYi
								+ (int) evaluator.evaluate(params[0]), maxZhanYi));
					}
				} else if (methods[i].startsWith("camera")) {
					if (method.equals("moveCameraToTarget")) {
						Inventory.debugLog(43,
								"==========moveCameraToTarget==============");
						// cameraFocus stops update from pulling the camera back toward moveTarget.
						cameraFocus = true;
						battle.setCameraTarget(target.absX);
					} else if (method.equals("moveCameraToAttacker")) {
						// With no argument, focus is held; otherwise it is held only for the text
						// true.
						cameraFocus = params.length > 0 ? params[0]
								.equals("true") : true;
						battle.setCameraTarget(getDrawX());
					} else if (method.equals("ZhengDong")) {
						battle.startShake(params[0].equals("true"));
					} else if (method.equals("ShanPing")) {
						if (params.length > 0) {
							battle.startEffect(false,
									Integer.parseInt(params[0]));
						} else {
							// Without an argument the effect lasts 200.
							battle.startEffect(false, 200L);
						}
					}
				} else if (methods[i].startsWith("item")
						&& other instanceof Item) {
					if (method.equals("remove")) {

						// A stacked item loses one level; at level 1 a single unit leaves the
						// inventory.
						final Item item = (Item) other;
						if (item.getLevel() > 1) {
							item.setLevel(item.getLevel() - 1);
						} else {
							inventory.removeItem(item, 1);
						}
					} else if (method.equals("setHpAdj")) {
						((Item) other)
								.setAtk((int) evaluator.evaluate(params[0]));
					} else if (method.equals("setJiLiAdj")) {
						((Item) other)
								.setDef((int) evaluator.evaluate(params[0]));
					} else if (method.equals("setJiLiSpeedAdj")) {
						((Item) other).setHuixin((int) evaluator
								.evaluate(params[0]));
					} else if (method.equals("setAtkAdj")) {
						((Item) other).setAtkAdj((int) evaluator
								.evaluate(params[0]));
					} else if (method.equals("setDefAdj")) {
						((Item) other).setFanji((int) evaluator
								.evaluate(params[0]));
					} else if (method.equals("setFanJiAdj")) {
						((Item) other).setMingzhong((int) evaluator
								.evaluate(params[0]));
					} else if (method.equals("setZhanYiAdj")) {
						((Item) other).setHpMax((int) evaluator
								.evaluate(params[0]));
					} else if (method.equals("setHuiXinAdj")) {
						((Item) other).setJiliMax((int) evaluator
								.evaluate(params[0]));
					} else if (method.equals("setMingZhongAdj")) {
						((Item) other).setJiliSpeed((int) evaluator
								.evaluate(params[0]));
					} else if (method.equals("setJinkRateAdj")) {
						((Item) other)
								.setDef((int) evaluator.evaluate(params[0]));
					} else if (method.equals("setJinkRateAdj")) {
						((Item) other)
								.setDef((int) evaluator.evaluate(params[0]));
					} else if (method.equals("setValorRateAdj")) {
					} else if (method.equals("setCounterattackRateAdj")) {
					} else if (method.equals("setImpertinenceRateAdj")) {
					} else if (method.equals("setWeakenArmorRateAdj")) {
					} else if (method.equals("setTelesportRateAdj")) {
					} else if (method.equals("setHitAgainRateAdj")) {
					} else if (method.equals("setVengeanceRateAdj")) {
					}
				}
			}

			return;
		}
	}

	/**
	 * Called at the start of each attack statement; here it only logs, and it is not final.
	 */
	public void onAttacked() {
		if (this instanceof Player2) {
			Inventory.debugLog(48,
					"==========PlayerModel=attacked()==========");
		} else {
			Inventory.debugLog(48,
					"===========attacked()==========");
		}
	}

	public final Skill getCurrentAttack() {
		return currentAttack;
	}

}
