package unnamed;

/** A fighting move: one `技能n` entry of the hero's configuration or one `普通技能` entry of an enemy's. */
public final class Skill
{
	public String name;
	public String animation;
	public int cost;
	public int zhanyiCost;
	public String attackText;
	public String huiXinText;
	public String hitRateText;
	public String moraleBonus;
	public boolean enabled;
	public int hitBonusMin;
	public int hitBonusMax;
	public String requiredItem;
	/** A move with a hidden weapon is thrown from where the fighter stands and cannot be countered. */
	public boolean immediate;
	/**
	 * Defaults to true; the constructor leaves it unchanged.
	 */
	public boolean bindable = true;

	public Skill(String name, String animation, int cost, int zhanyiCost, String attackText, String huiXinText, String hitRateText,
			String moraleBonus, boolean enabled, int hitBonusMin, int hitBonusMax, String requiredItem)
	{
		this.name = name;
		this.animation = animation;
		this.cost = cost;
		this.zhanyiCost = zhanyiCost;
		this.attackText = attackText;
		this.huiXinText = huiXinText;
		this.hitRateText = hitRateText;
		this.moraleBonus = moraleBonus;
		this.enabled = enabled;
		this.hitBonusMin = hitBonusMin;
		this.hitBonusMax = hitBonusMax;
		this.requiredItem = requiredItem;
		// True unless requiredItem is the literal string "null"; an actual null also gives true.
		immediate = !"null".equals(requiredItem);
	}
}
