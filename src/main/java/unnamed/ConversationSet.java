/*
 * Keeps a list of ElementNode entries, newest first, and mirrors every add and remove into the
 * ChoiceList held in listener. The constructor leaves listener unset, so it must be assigned
 * before add, remove or clear. A separate pending list holds nodes that are tracked but never
 * passed to the listener. add makes this set the node's container, so a later raiseLevel on the
 * node calls notifyChange, which asks the listener to reposition it. Lookups are linear scans by
 * index, slot, group id or pending index.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class ConversationSet extends ItemSource
{
    /**
     * Shown entries; index 0 is the node added most recently.
     */
    public Vector items;
    private Vector pending;
    public ChoiceList listener;

    public final int count()
    {
        return items.size();
    }

    public final synchronized Item getItem(int index)
    {
        if(index < 0 || index >= items.size())
            return null;
        else
            return (ElementNode)items.elementAt(index);
    }

    public final synchronized void add(ElementNode elementNode)
    {
        // A node with index -1 is always added; any other index is added only if no shown node has
        // it already, so a repeated add does nothing.
        if(elementNode.getIndex() != -1 && findById(elementNode.getIndex()) != null)
            return;
        elementNode.setContainer(this);
        items.insertElementAt(elementNode, 0);
        listener.addItem(elementNode);
        notifyChange(elementNode);
    }

    public final synchronized void addPending(ElementNode data)
    {
        pending.addElement(data);
    }

    public final synchronized void clear()
    {
        // The listener receives the list before it is emptied so it can drop each entry; the
        // pending list is left unchanged.
        listener.removeAll(items);
        items.removeAllElements();
    }

    public final synchronized ElementNode findById(int id)
    {
        for(int i = 0; i < items.size(); i++)
            if(((ElementNode)items.elementAt(i)).getIndex() == id)
                return (ElementNode)items.elementAt(i);

        return null;
    }

    public final ElementNode findByPosition(int position)
    {
        for(int i = 0; i < items.size(); i++)
            if(((ElementNode)items.elementAt(i)).getSlot() == position)
                return (ElementNode)items.elementAt(i);

        return null;
    }

    public final synchronized ElementNode findPending(int id)
    {
        for(int i = 0; i < pending.size(); i++)
            if(((ElementNode)pending.elementAt(i)).getIndex() == id)
                return (ElementNode)pending.elementAt(i);

        return null;
    }

    public final synchronized ElementNode findByKey(int key)
    {
        for(int i = 0; i < items.size(); i++)
            if(((ElementNode)items.elementAt(i)).getGroupId() == key)
                return (ElementNode)items.elementAt(i);

        return null;
    }

    public final synchronized void remove(ElementNode e)
    {
        items.removeElement(e);
        listener.removeItem(e);
    }

    public final synchronized void removePending(ElementNode data)
    {
        pending.removeElement(data);
    }

    public final synchronized boolean hasPositiveCount()
    {
        for(int i = 0; i < items.size(); i++)
            if(((ElementNode)items.elementAt(i)).getCount() > 0)
                return true;

        return false;
    }

    public final Item getItemOrNull(int index)
    {
        return getItem(index);
    }

    public final int size()
    {
        return items.size();
    }

    public final void resetCounts()
    {
        ElementNode element;
        // The update clause runs after each fetch, so every shown node ends with count 0 and
        // hasPositiveCount then returns false.
        for(Enumeration e = items.elements(); e.hasMoreElements(); element.setCount(0))
            element = (ElementNode)e.nextElement();

    }

    public final void notifyChange(Choice choice)
    {
        listener.reposition(choice);
    }

    public ConversationSet()
    {
        items = new Vector();
        pending = new Vector(5, 5);
    }
}
