/*
 * Keeps ContactEntry items newest first in a Vector and mirrors each insertion and removal to the
 * ChoiceList listener, which must be set before add, clear or remove is called. Lookups by an
 * index outside the list return null.
 */
package unnamed;

import java.util.Vector;

public final class ConversationList extends ItemSource
{
  public Vector items = new Vector();
  public ChoiceList listener;
  
  synchronized public final Item getItem(int index)
  {
    if((index < 0) || (index >= items.size()))
      return null;

    return (ContactEntry) items.elementAt(index);
  }
  
  public final int count()
  {
    return items.size();
  }
  
  public final Item getItemOrNull(int index)
  {
    return getItem(index);
  }
  
  public final int size()
  {
    return this.items.size();
  }
  
  /**
   * An entry with the same nickname is removed first, so the new entry takes its place at index 0
   * before the listener is told to add and reposition it.
   */
  synchronized public final void add(ContactEntry entry)
  {
    //prevent duplicates in the list
    for(int i = 0; i < items.size(); ++i)
    {
      ContactEntry storedEntry = (ContactEntry) items.elementAt(i);
      if(storedEntry.nickname.equals(entry.nickname))
        remove((ContactEntry) items.elementAt(i));
    }
    
    items.insertElementAt(entry, 0);
    listener.addItem(entry);
    listener.reposition(entry);
  }

  synchronized public final void clear()
  {
    listener.removeAll(items);
    items.removeAllElements();
  }

  public final void remove(ContactEntry entry)
  {
    if(entry == null)
      return;

    items.removeElement(entry);
    listener.removeItem(entry);
  }

  synchronized public final ContactEntry findSelected()
  {
    for(int i = 0; i < items.size(); ++i)
    {
      ContactEntry entry = (ContactEntry) items.elementAt(i);
      if(entry.enabled)
        return (ContactEntry) items.elementAt(i);
    }

    return null;
  }
}
