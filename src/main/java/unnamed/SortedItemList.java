/*
 * Keeps TextItems in case-insensitive order of their text and can expose a filtered view.
 * applyFilter copies the matching items into filteredItems and switches size and getItemOrNull to
 * that view until clearFilter. count and getItem always use the full list.
 */
package unnamed;

import java.util.Vector;

public final class SortedItemList extends ItemSource
{
  private Vector items = new Vector();
  private Vector filteredItems = new Vector();
  private boolean filtered = false;
  private boolean unused = false;

  public final int count()
  {
    return items.size();
  }

  public final int size()
  {
    if (filtered) {
      return filteredItems.size();
    }
    return items.size();
  }

  public final synchronized Item getItem(int index)
  {
    if ((index >= 0) && (index < items.size())) {
      return (Item)items.elementAt(index);
    }
    return null;
  }

  public final synchronized Item getItemOrNull(int index)
  {
    if (filtered) {
      if ((index >= 0) && (index < filteredItems.size())) {
        return (Item)filteredItems.elementAt(index);
      }
    }
    else if ((index >= 0) && (index < items.size())) {
      return (Item)items.elementAt(index);
    }

    return null;
  }

  public final synchronized void add(TextItem item)
  {
    items.addElement(item);
    // pos counts the earlier items whose text sorts strictly before the new one, so a new item
    // with equal text goes ahead of the existing equal ones.
    int pos = 0;
    for (int n = 0; n < items.size() - 1; n++)
    {
      TextItem ti = (TextItem)items.elementAt(n);
      if (TextUtils.compareIgnoreCase(ti.text, item.text) < 0) {
        pos++;
      }
    }

    // Nothing moves when the list was empty or the item belongs last; otherwise the elements from
    // pos up shift one place right. For texts [a, c] plus b, pos is 1, c moves to index 2 and b
    // lands at 1.
    if ((items.size() != 1) && (pos != items.size() - 1))
    {
      for (int i = items.size() - 2; i >= pos; i--) {
        items.setElementAt(items.elementAt(i), i + 1);
      }
      items.setElementAt(item, pos);
    }
  }

  public final synchronized void applyFilter(Matcher matcher, Object parm, boolean flag1, boolean flag2)
  {
    Vector vector = items;
    filteredItems.removeAllElements();
    // Walking forwards keeps filteredItems in the list's sorted order.
    for (int n = 0; n < vector.size(); n++) {
      if (matcher.matches(vector.elementAt(n), parm, false)) {
        filteredItems.addElement(vector.elementAt(n));
      }
    }
    filtered = true;
  }

  public final synchronized void clearFilter()
  {
    filtered = false;
    filteredItems.removeAllElements();
  }
}
