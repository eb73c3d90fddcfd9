/*
 * Holds menu entries in a Vector and serves them by index to whatever reads this item source.
 * addItem is the only way in, so getItem can cast each element back to MenuItem. Adding, clearing
 * and indexed reads lock the list; count and size read the Vector's size directly.
 */
package unnamed;

import java.util.Vector;

public final class MenuItemList extends ItemSource {
    private Vector items;

    public MenuItemList() {
        items = new Vector<>();
    }

    public final int count() {
        return items.size();
    }

    /**
     * Returns null out of range. Only addItem stores elements, so the cast always holds.
     */
    public final synchronized Item getItem(int i) {
        if (i < 0 || i >= items.size()) {
            return null;
        }
        MenuItem item = (MenuItem) items.elementAt(i);
        return item;
    }

    public final synchronized void addItem(MenuItem item) {
        items.addElement(item);
    }

    public final synchronized void clearItems() {
        items.removeAllElements();
    }

    public final int size() {
        return items.size();
    }

    /**
     * Same as getItem.
     */
    public final Item getItemOrNull(int i) {
        return getItem(i);
    }
}
