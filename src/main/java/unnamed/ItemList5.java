package unnamed;

import java.util.Vector;

/**
 * Item list implementation.
 * Stores items with selection tracking.
 * Extends ItemSource base class.
 */
public final class ItemList5 extends ItemSource {
    public int selectedIndex;
    public int lastIndex;
    private Vector items;
    public String title;

    public ItemList5() {
        selectedIndex = -1;
        lastIndex = -1;
        items = new Vector();
        title = null;
    }

    public final int count() {
        return items.size();
    }

    /**
     * Returns null for any index outside 0..size-1 instead of throwing.
     */
    public final synchronized Item getItem(int index) {
        if (index >= 0 && index < items.size()) {
            return (Item2) (Item2) items.elementAt(index);
        }
        return null;
    }

    /**
     * Only Item2 instances can be added, which is what lets getItem cast each element back to
     * Item2.
     */
    public final synchronized void addItem(Item2 item) {
        items.addElement(item);
    }

    /**
     * Resets selectedIndex to -1, since no index remains valid. lastIndex is left unchanged.
     */
    public final synchronized void clearItems() {
        items.removeAllElements();
        selectedIndex = -1;
    }

    public final int size() {
        ItemList5 list = this;
        return items.size();
    }

    public final Item getItemOrNull(int index) {
        return getItem(index);
    }
}
