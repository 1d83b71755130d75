/*
 * Keeps the active timed items together with running totals of their stat bonuses, so the getters
 * return sums without walking the list. addItem, removeExpired and clear are the only places the
 * totals change, and each adjusts them in step with the Vector. tickAll updates every item and
 * then drops those whose timer has run out.
 */
package unnamed;

import java.util.Vector;

public final class ItemList
{
	// items = Vector(Item, ...), an item is dropped once its Item.timer has run out
	public final Vector items = new Vector();
	
	private int sumAtk;//attack
	private int sumDef;//defence
	private int sumHuixin;//huixin
	private int sumAtkAdj;//atk
	private int sumFanji;//fanji
	private int sumMingzhong;//mingzhong
	private int sumHpMax;//HP
	private int sumJiliMax;//huixin_adj
	private int sumJiliSpeed;
							
	/**
	 * Items whose timer is not positive are ignored. An item replaces the first entry with the
	 * same name; for example, adding atk 5 and then another item of that name with atk 8 moves the
	 * total from 5 to 0 to 8.
	 */
	public void addItem(Item item)
	{
		Inventory.debugLog(73,"ItemList->>add timer="+item.getTimer());
		if (item.getTimer() > 0)
		{
			Inventory.debugLog(73,"ItemList->>huixin="+item.getJiliMax());
			for (int i = 0; i < items.size(); ++i)
			{
				Item old = (Item)items.elementAt(i);
				if (old.name.equals(item.name))
				{
					sumAtk -= old.getAtk();
					sumDef -= old.getDef();
					sumHuixin -= old.getHuixin();
					sumAtkAdj -= old.getAtkAdj();
					sumFanji -= old.getFanji();
					sumMingzhong -= old.getMingzhong();
					sumHpMax -= old.getHpMax();
					sumJiliMax -= old.getJiliMax();
					sumJiliSpeed -= old.getJiliSpeed();
					items.removeElementAt(i);
					break;
				}
			}
			sumAtk += item.getAtk();
			sumDef += item.getDef();
			sumHuixin += item.getHuixin();
			sumAtkAdj += item.getAtkAdj();
			sumFanji += item.getFanji();
			sumMingzhong += item.getMingzhong();
			sumHpMax += item.getHpMax();
			sumJiliMax += item.getJiliMax();
			sumJiliSpeed += item.getJiliSpeed();
			
			Inventory.debugLog(73,"ItemList-->huixin_adj="+sumJiliMax);
			items.addElement(item);
		}
	}
					
	public void removeExpired()
	{
		// The index advances only past kept items, since removeElementAt shifts the next item into
		// the current slot.
		for (int i = 0; i < items.size(); )
		{
			Item item = (Item)items.elementAt(i);
			if (item.getTimer() > 0)
			{
				++i;
			}
			else
			{
				sumAtk -= item.getAtk();
				sumDef -= item.getDef();
				sumHuixin -= item.getHuixin();
				sumAtkAdj -= item.getAtkAdj();
				sumFanji -= item.getFanji();
				sumMingzhong -= item.getMingzhong();
				sumHpMax -= item.getHpMax();
				sumJiliMax -= item.getJiliMax();
				sumJiliSpeed -= item.getJiliSpeed();
				items.removeElementAt(i);
			}
		}
	}
					
	public void clear()
	{
		sumAtk = 0;
		sumDef = 0;
 		sumHuixin = 0;
		sumAtkAdj = 0;
		sumFanji = 0;
		sumMingzhong = 0;
		sumHpMax = 0;
		sumJiliMax = 0;
		sumJiliSpeed = 0;
		items.removeAllElements();
	}
						
	public int getSumAtk()
	{
		return sumAtk;
	}
	public int getSumDef()
	{
		return sumDef;
	}
	public int getSumHuixin()
	{
		return sumHuixin;
	}
	public int getSumAtkAdj()
	{
		return sumAtkAdj;
	}
		
	public int getSumFanji()
	{
		return sumFanji;
	}
	public int getSumMingzhong()
	{
		return sumMingzhong;
	}
	public int getSumHpMax()
	{
		return sumHpMax;
	}
	public int getSumJiliMax()
	{
		return sumJiliMax;
	}
	public int getSumJiliSpeed()
	{
		return sumJiliSpeed;
	}

	/**
	 * Stops each item without removing any or changing the totals.
	 */
	public void stopAll()
	{
		for (int  i = 0; i < items.size(); ++i) {
			Item item = (Item)items.elementAt(i);
			item.stop();
		}
	}

	/**
	 * Updating first lets an item whose timer reaches zero on this tick be removed, with its
	 * bonuses subtracted, in the same call.
	 */
	public void tickAll()
	{
		for (int  i = 0; i < items.size(); ++i) {
			Item item = (Item)items.elementAt(i);
			item.update();
		}
		removeExpired();
	}
}
