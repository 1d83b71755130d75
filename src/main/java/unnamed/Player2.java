/*
 * Player2 is the fighter model for a player character, built from PlayerData. Most base stats add
 * the character's value to an equipment or bag sum. Its overrides link morale (zhanyi) and jili to
 * the FightCanvas: full morale resets the round, turns on burst mode and fires a script, and full
 * jili fires another. Burst mode lets skills ignore their jili cost and stops ordinary morale
 * changes.
 */
package unnamed;

public final class Player2 extends FighterModel {
    /**
     * Event script names by index: 0 for full jili and missing tutorial hotkeys, 1 for being
     * attacked, and 2 for reaching full morale; when null, setJiLi, onAttacked and setZhanYi fire
     * nothing.
     */
    private String[] skillNames;  //事件触发的脚本名
    private FightCanvas controller;
    private PlayerData stats;
    /**
     * Fixed at construction as battle will plus the bag's HP-max sum plus the equipment
     * battle-will sum, and used as the base numerator of the counter chance.
     */
    private int battleMorale;  //本身战意
    public Player2(Stage owner, FightCanvas controller, PlayerData stats,
                 String[] skillNames) {
        super(owner, stats.moveSpeed, stats.attackOffset, stats.defenseOffset,
              controller);
        this.controller = controller;
        this.modelName = stats.name;
        this.attackSkills = stats.skills;
        this.labelOffsetX = stats.battleOffsetX;
        this.labelOffsetY = stats.battleOffsetY;
        this.battleMorale = stats.getBattleWill()+stats.getBag().getSumHpMax()+stats.getEquipBattleWillSum();
        this.stats = stats;
        if(skillNames!=null){
        	this.skillNames = skillNames;
        }
        // Makes 100 the morale ceiling and the denominator of the chance roll in
        // tryCounterOrDodge.
        this.maxZhanYi = 100;
        this.inventory = stats.getInventory(); 
        this.attributes = stats.getBag();

        // Gives the script evaluator the current level as lv before any scripts run.
        scriptEvaluator.evaluate("lv=" + stats.getLevel());

        this.baseAttack = stats.getAtk()+stats.getEquipAtkAdj();
        this.baseDefense = stats.getDef()+stats.getEquipDefSum();
        this.baseHuiXin = stats.getCritRate()+stats.getEquipCritRateSum();
        this.counterRate = stats.getCounterRate()+stats.getEquipCounterSum();
        this.baseHitRate = stats.getHitRate()+stats.getEquipHitRateSum();
        // Unlike the other stats, HP takes no equipment bonus here, and current HP is set last,
        // after every base value.
        this.baseHp = stats.getMaxHp();
        this.baseMaxJiLi = stats.getMaxJili()+stats.getEquipMaxJiliSum();
        this.jiLiSpeed = stats.getJiliSpeed()+stats.getEquipJiliSpeedSum();
        Inventory.debugLog(45,"唐风：atk="+baseAttack+" def="+baseDefense+" huixin="+baseHuiXin);
        Inventory.debugLog(45,"唐风：fanji="+counterRate+" mingzhong="+baseHitRate+" hp_max="+baseHp);
        Inventory.debugLog(45,"唐风：jili_max="+baseMaxJiLi+" jilispeed="+jiLiSpeed);
        setHp(stats.getCurrentHp());
    }

    /**
     * The skill is queued only when jili covers its cost or burst mode is on. Otherwise a message
     * is shown and nothing is queued, and no jili is taken here.
     */
    public final void useSkill(int index) {
    	this.offsetStep = 40;
    	Inventory.debugLog(26,attackSkills.length+"  "+index);
    	Inventory.debugLog(60,"getJiLi()="+getJiLi()+"   "+attackSkills[index].cost);
        if (getJiLi() >= attackSkills[index].cost || controller.isBurstMode()) {
            addAttack(attackSkills[index]);
        }
        else{
        	Inventory.debugLog(60,"技力值不够！");
        	controller.showInfo("技力值不足！");
        }
    }

    public final Skill getNormalAttack() {
        return attackSkills[0];
    }

    public final Skill getSkill(int index) {
        return attackSkills[index];
    }

    public final int getHitRate() {
    	int adj = Integer.parseInt(getCurrentAttack()!=null?getCurrentAttack().hitRateText:"0");
    	Inventory.debugLog(45,"================mingzhong===="+baseHitRate);
        // Example: a base of 80, a current attack's hitRateText of "15" and a bag jili-speed sum
        // of 10 add up to 105, which is capped to 100; with no current attack the adjustment text
        // is "0".
        return Math.min(baseHitRate+adj+attributes.getSumJiliSpeed(), 100);
    }

    public final boolean tryCounterOrDodge(boolean isCounter) {
    	Inventory.debugLog(100,"本身战意："+battleMorale);
    	Inventory.debugLog(100,"物品战意："+controller.weaponMoraleBonus);
    	Inventory.debugLog(100,"技能战意："+Integer.parseInt(getCurrentAttack()!=null?getCurrentAttack().moraleBonus:"0"));
    	Inventory.debugLog(100,"总战意概率："+(battleMorale+controller.weaponMoraleBonus+Integer.parseInt(getCurrentAttack()!=null?getCurrentAttack().moraleBonus:"0"))+"/"+getMaxZhanYi());
    	// The numerator is base morale plus the controller's weapon bonus plus the current skill's
    	// moraleBonus, out of getMaxZhanYi. A success sets fight spirit only outside burst mode,
    	// and the base counter or dodge roll runs in every case.
    	if (StringUtil.chance(battleMorale+controller.weaponMoraleBonus+Integer.parseInt(getCurrentAttack()!=null?getCurrentAttack().moraleBonus:"0"), this.getMaxZhanYi())&&
        !controller.isBurstMode()) {
        	Inventory.debugLog(53,"----"+">>setBreaked(true);");
        	setFightSpirit(true);
        }
        return super.tryCounterOrDodge(isCounter);
    }

    public final void setZhanYi(int zhanyi) {
    	Inventory.debugLog(45,"增加战意值!!=zhanyi="+battleMorale+"  "+zhanyi);
    	// Zero always reaches the base class, so morale can be reset even in burst mode.
    	if(zhanyi==0){
    		super.setZhanYi(zhanyi);
    		return;
    	}
        // In burst mode other values are dropped, but the full-morale check below still runs on
        // the current value.
        if (!controller.isBurstMode()) {
            super.setZhanYi(zhanyi);
        }
        if (getZhanYi() >= this.getMaxZhanYi()) {
            controller.resetRound();
            controller.setBurstMode(true);
            if(skillNames!=null){
            	Inventory.debugLog(47,"ZhanYi=====ZhanYi");
            	controller.onValueChanged(skillNames[2], null);
            }
        }
    }
    
    public final int getAttack() {
        // The spread is a tenth of baseAttack, rounded down: a baseAttack of 57 gives an offset
        // drawn by randomInt(-5, 5), added to the base attack.
        int range = baseAttack / 10; //计算攻击力波动百分比
        return super.getAttack() + StringUtil.randomInt(-range, range);
    }
    
    protected final void die(){
    	super.die();
    	// The move target is set to the current draw position before the controller is told that
    	// this actor is current.
    	moveTarget = getDrawX();
    	controller.setCurrentActor(this);
    }

    /**
     * Outside tutorial mode, or when the player cannot act yet, the result is true. Otherwise the
     * first hotkey slot that is zero or negative fires script 0 and makes the result false.
     */
    public final boolean shortKeysBound() {
    	if(controller.tutorial&&controller.canActNow()){
    		byte[] equip = stats.getSkillHotkeys();
    		for(int i=0;i<equip.length;i++){
    			if(equip[i]<=0){
    				Inventory.debugLog(57,"jili===========jili");
    				controller.onValueChanged(skillNames[0], null);
    				return false;
    			}
    		}
    		return true;
    	}
    	return true;
    }

    public final void setJiLi(int jiLi) {
    	super.setJiLi(jiLi);
    	if(skillNames!=null){
    		// Checked after the base setter, so script 0 fires on every set that leaves jili at
    		// its maximum, not only on the first.
    		if(this.getJiLi()==this.getMaxJiLi()){
    			Inventory.debugLog(48,"jili=====jili");
    			controller.onValueChanged(skillNames[0], null);
    		}
    	}
    }
    public final void onAttacked() {
    	if(skillNames!=null){
    		Inventory.debugLog(48,"attacked=====attacked");
			controller.onValueChanged(skillNames[1], null);
    	}
    }
}
