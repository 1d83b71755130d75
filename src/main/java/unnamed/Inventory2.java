/*
 * Keeps items in four category buckets indexed by Item.getCategory. Entries that share a name are
 * merged by summing their levels, so each name appears at most once per bucket. Adding, removing
 * and counting find an item by linear name search within its category's bucket, while findItem
 * scans every bucket. The slot getters build new lists from bucket 1 on each call, whereas
 * getItems hands out the live bucket itself.
 */
package unnamed;

import java.util.Vector;

public final class Inventory2 {


  /**
   * Categories must be 0 to 3; any other value makes the array lookup throw.
   */
  private Vector[] buckets = { new Vector(), new Vector(), new Vector(), new Vector() };
  

  public final void addItem(Item item) {
    
    final int     type = item.getCategory();
    final Vector items = buckets[type];
    
    Inventory.debugLog(75,
        " add(Item)  type="+type+"  item.name="+item.name+"    item="+item
        );
    for (int i=0; i<items.size(); i++) {
      Item inventoryItem = ((Item)(items.elementAt(i)));
      // The stored entry keeps its identity: holding level 2 and adding level 3 leaves it at level
      // 5, and the passed item is not stored.
      if (inventoryItem.name.equals(item.name)) {

        inventoryItem.setLevel(inventoryItem.getLevel() + item.getLevel());
        return;
      }
    }
    
    items.addElement(item);
    
  }
  
  
  public final void addItems(Vector items) {
    
    final int s = items.size();
    
    for (int i=0; i<s; i++) {
      Item item = (Item)(items.elementAt(i));
      Inventory.debugLog(63, "addItems--->>"+item.name+"  "+item.getLevel());
      addItem(item);
    }
    Inventory.debugLog(63, "addItems--->>end");
    
  }
  
  
  public final void removeItem(Item item, int count) {
    
    final Vector items = buckets[item.getCategory()];
    
    for (int i=0;  i<items.size();  i++) {
      Item inventoryItem = ((Item)(items.elementAt(i)));
      if (inventoryItem.name.equals(item.name)) {
        // With level 5, removing 3 leaves 2, while removing 5 or more drops the entry. An unknown
        // name changes nothing.
        if (inventoryItem.getLevel() > count)
          inventoryItem.setLevel(inventoryItem.getLevel() - count);
        else
          items.removeElementAt(i);
        return;
      }
    }
        
  }
  
  
  public final Item findItem(String itemName) {
    
    for (int i=0; i<buckets.length; i++) {
      
      Vector items = buckets[i];
      
      for (int j=0; j<items.size(); j++) {
        Item item = (Item)(items.elementAt(j));
        if (item.name.equals(itemName))
          return item;
      }
      
    }
    return null;
    
  }
  
  
  /**
   * Returns the bucket itself, so changes the caller makes alter the inventory.
   */
  public final Vector getItems(int type) {
    return buckets[type];
  }
  
  
  public final int getCount(Item item) {
    final Vector items = buckets[item.getCategory()];
    for (int i=0; i<items.size(); i++) {
      Item inventoryItem = ((Item)(items.elementAt(i)));
      if (inventoryItem.name.equals(item.name))
          return inventoryItem.getLevel();
    }
    return 0;
  }
  
  
  //  Always picks from the fourth bucket; the argument is not used.
  public final Item pickRandomItem(int type) {
    
    final Vector items = buckets[3];
    
    // The first pass counts items with use type 1, so the second pass can stop at the randomly
    // chosen one-based position among them.
    int count = 0;
    
    for (int i=0; i<items.size(); i++) {
      if (((Item)(items.elementAt(i))).getUseType() == 1)
        count++;
    }
  
    if (count > 0) {

      int searchFor = StringUtil.randomInt(1, count);
      count = 0;

      for (int i=0; i<items.size(); i++) {
        Item item = ((Item)(items.elementAt(i)));
        if (item.getUseType() == 1)
          if (++count == searchFor)
            return item;
      }
      
    }

    // Reached when the bucket holds no item of use type 1.
    return null;
    
  }
  
  
  public final void clear() {
    for (int i=0; i<buckets.length; i++)
      buckets[i].removeAllElements();
  }

    /**
     * Builds a fresh list of bucket-1 items whose equip slot equals slot; the list is empty when
     * none match.
     */
    private Vector equipList(int slot) {
        Vector list = new Vector();
        for (int i = 0; i < buckets[1].size(); i++) {
            if (((Item) buckets[1].elementAt(i)).getEquipSlot() == slot)
                list.addElement(buckets[1].elementAt(i));
        }
        return list;
    }

    public final Vector getTypeTwoItems() {
        return equipList(2);
    }

    public final Vector getTypeFourItems() {
        return equipList(4);
    }

    public final Vector getTypeThreeItems() {
        return equipList(3);
    }

    public final Vector getTypeOneItems() {
        return equipList(1);
    }
  
  
}
