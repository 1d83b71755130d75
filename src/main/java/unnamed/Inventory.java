/*
 * Keeps a named list of items in which adding an item whose name is already present sums the
 * levels instead of storing it again, and hosts a static debug printer.
 */
package unnamed;

import java.util.Vector;

public class Inventory {

    // Variables
    public String name;
    public Vector items;

    public Inventory(String name, int reserve) {
        this.name = name;
        items = new Vector();
    }

    public final void addItem(Item item) {
        int totalItems = items.size();
        for (int i = 0; i < totalItems; ++i) {
            Item existing = (Item) items.elementAt(i);
            // Example: a held "potion" of level 2 plus a new one of level 3 becomes level 5; the
            // new object is discarded.
            if (existing.name.equals(item.name)) {
                existing.setLevel(existing.getLevel() + item.getLevel());

                return;
            }
        }

        items.addElement(item);
    }

    public Inventory() {
    }

    // Debug log; only levels 76 and 100 are printed
    public static void debugLog(int level, String str) {
        if (76 == level || level == 100) System.out.println("==Type=76=|=" + str);
    }
}
