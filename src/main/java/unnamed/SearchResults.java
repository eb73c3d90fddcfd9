package unnamed;

import java.util.Vector;

/**
 * Item list implementation.
 * Stores the result rows with the search id and phase.
 * Extends ItemSource base class.
 */
public final class SearchResults extends ItemSource {
    public int phase;
    public int searchId;
    private Vector items;
    public String query;

    public SearchResults() {
        phase = -1;
        searchId = -1;
        items = new Vector();
        query = null;
    }

    public final int count() {
        return items.size();
    }

    /**
     * Returns null for any index outside 0..size-1 instead of throwing.
     */
    public final synchronized Item getItem(int index) {
        if (index >= 0 && index < items.size()) {
            return (SearchResult) (SearchResult) items.elementAt(index);
        }
        return null;
    }

    /**
     * Only SearchResult instances can be added, which is what lets getItem cast each element back to
     * SearchResult.
     */
    public final synchronized void addItem(SearchResult item) {
        items.addElement(item);
    }

    /**
     * Resets selectedIndex to -1, since no index remains valid. lastIndex is left unchanged.
     */
    public final synchronized void clearItems() {
        items.removeAllElements();
        phase = -1;
    }

    public final int size() {
        SearchResults list = this;
        return items.size();
    }

    public final Item getItemOrNull(int index) {
        return getItem(index);
    }
}
