/*
 * Models one conversation entry: MessageRecord children ordered by time, a queue of records still
 * to handle, a string-keyed attribute table whose values may be the shared marker objects, and
 * display fields such as title, counts and a formatted time. insertChild keeps children sorted,
 * raises level to the record's time and reports the insert position to the observer. lockUpdates
 * and unlockUpdates make insertChild wait while busy. When a ConversationSet owns the node, a
 * level change is pushed to it through notifyChange, and copyFrom merges another node's state into
 * this one.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ElementNode extends Choice {
    /**
     * Marker values are compared by identity: purgeMarked deletes attributes holding removedMarker
     * and getTaggedKeys lists those holding tagMarker.
     */
    public static final Object removedMarker = new Object();
    public static final Object hiddenMarker = new Object();
    public static final Object tagMarker = new Object();
    private Vector children;
    /**
     * FIFO of records filled by enqueue and drained by pollPending, kept apart from children.
     */
    private Vector queue;
    private Hashtable attributes;
    private int index2;
    private int groupId;
    private int slot;
    private String defaultTitle;
    private int weight;
    private int level;
    private int flags;
    private String title;
    private int count;
    private int state;
    private boolean enabled;
    private ItemListView observer;
    private ConversationSet container;
    private boolean busy;
    private String hint;
    private boolean selected;
    private String displayName;
    private String formattedValue;
    private boolean formatEnabled;
    public byte mode;
    public byte style;
    /**
     * Monitor shared by lockUpdates, unlockUpdates and insertChild for the busy handshake.
     */
    private Boolean waitLock;
    private boolean loaded;

    public ElementNode() {
        this(-1);
    }

    public ElementNode(int sid)
    {
        // Index -1 means none, and ConversationSet.add skips its duplicate check for it.
        index2 = -1;
        slot = -1;
        state = 0;
        enabled = false;
        busy = false;
        hint = null;
        selected = false;
        mode = 0;
        style = 0;
        waitLock = new Boolean(true);
        children = new Vector();
        attributes = new Hashtable();
        queue = new Vector();
        // The constructor argument becomes groupId, the key that ConversationSet.findByKey
        // searches; the no-argument form passes -1.
        groupId = sid;
        selected = false;
    }

    public final int getId()
    {
        return level;
    }

    public final void raiseLevel(int l, boolean force)
    {
        // level only moves up unless force is set, and force never sets it to 0; with level 50,
        // raiseLevel(40,false) keeps 50, raiseLevel(40,true) sets 40 and raiseLevel(0,true) keeps
        // 50.
        if(force && l != 0 || l > level)
        {
            level = l;
            // Without a container the new level is stored but nobody is asked to reposition the
            // node.
            if(container != null)
                container.notifyChange(this);
        }
    }

    public final void setDefaultTitle(String t)
    {
        defaultTitle = t;
        displayName = t;
    }

    public final int getIndex()
    {
        return index2;
    }

    public final void setIndex(int id)
    {
        index2 = id;
    }

    public final int getSlot()
    {
        return slot;
    }

    public final void setSlot(int slot)
    {
        this.slot = slot;
    }

    public final void putAttribute(String attrName, Object value)
    {
        attributes.put(attrName, value);
    }

    public final void purgeMarked()
    {
        Enumeration keys = attributes.keys();
        do
        {
            if(!keys.hasMoreElements())
                break;
            Object checkKey = keys.nextElement();
            if(attributes.get(checkKey) == removedMarker)
                attributes.remove(checkKey);
        } while(true);
    }

    public final MessageRecord getChild(int index)
    {
        if(index > -1 && index < children.size())
            return (MessageRecord)children.elementAt(index);
        else
            return null;
    }

    public final int childCount()
    {
        return children.size();
    }

    public final void lockUpdates()
    {
        synchronized(waitLock)
            {
                busy = true;
            }
    }

    public final void unlockUpdates()
    {
        synchronized(waitLock)
            {
                busy = false;
                waitLock.notify();
            }
    }

    public final synchronized boolean hasPending()
    {
        if(!queue.isEmpty())
            return true;
        else
            return false;
    }

    public final synchronized MessageRecord pollPending()
    {
        if(!queue.isEmpty())
        {
            MessageRecord rec = (MessageRecord)queue.firstElement();
            // The oldest record is taken first, so records leave in the order enqueue added them.
            queue.removeElement(rec);
            return rec;
        } else
        {
            return null;
        }
    }

    public final synchronized void enqueue(MessageRecord rec)
    {
        queue.addElement(rec);
    }

    public final synchronized void insertChild(MessageRecord rec)
    {
        switch(rec.type)
        {
            // Only types 1, 3, 4, 5 and 7 are stored; type 6 and every other type return without
            // any change.
            case 6:
            default:
                return;
            case 1:
            case 3:
            case 4:
            case 5:
            case 7:
                synchronized(waitLock)
                    {
                        // While lockUpdates is in force the call blocks until unlockUpdates
                        // notifies; this method's lock on the node stays held while it waits.
                        if(busy)
                            try
                            {
                                waitLock.wait();
                            }
                        catch(Exception exception) { }
                    }
                raiseLevel(rec.time, false);
                // A type 5 record replaces title directly, without updating displayName as
                // setTitle would.
                if(rec.type == 5)
                    title = rec.text;
                int childCount;
                if((childCount = children.size()) != 0)
                {
                    // keep the children ordered by time, scanning from the newest
                    for(int i = childCount - 1; i >= 0; i--)
                    {
                        Object check;
                        if((check = children.elementAt(i)) instanceof MessageRecord)
                        {
                            // The record goes right after the last child whose time is not later,
                            // so equal times keep arrival order; with times 1,3,5 and a new 4, i=2
                            // fails, i=1 matches and the insert at 2 gives 1,3,4,5.
                            if(((MessageRecord)check).time <= rec.time)
                            {
                                children.insertElementAt(rec, i + 1);
                                break;
                            }
                            // Reached only when every child is later, so the record becomes the
                            // first child.
                            if(i == 0)
                            {
                                children.insertElementAt(rec, 0);
                                break;
                            }
                        }
                    }

                } else
                {
                    children.addElement(rec);
                }
                try
                {
                    // The observer gets the record's final position; if no observer is set, the
                    // NullPointerException is caught and the child stays inserted.
                    observer.insertItem(rec, children.indexOf(rec));
                }
                catch(NullPointerException e) { }
                return;
        }
    }

    public final void clearChildren()
    {
        children.removeAllElements();
    }

    public final int getWeight()
    {
        return weight;
    }

    public final void setWeight(int w)
    {
        weight = w;
    }

    public final String getTitle()
    {
        return title;
    }

    public final void setTitle(String title)
    {
        // A null or empty title falls back to defaultTitle for display and stores title as an
        // empty string, never null.
        if(title != null && title.length() > 0)
        {
            displayName = title;
            this.title = title;
        } else
        {
            displayName = defaultTitle;
            this.title = "";
        }
    }

    public final void setHint(String hint)
    {
        this.hint = hint;
    }

    public final String getHint()
    {
        return hint;
    }

    public final void setFlags(int flags)
    {
        this.flags = flags;
    }

    /**
     * The flags of the conversation header (kind 62 field 24); 2 = multi-party.
     */
    public final int getFlags()
    {
        return flags;
    }

    /**
     * True while the node is not watched (see SessionCore.sendConversationState).
     */
    public final boolean isBackground()
    {
        return !enabled;
    }

    /**
     * Set once the conversation header (kind 62) has arrived.
     */
    public final void setLoaded(boolean loaded)
    {
        this.loaded = loaded;
    }

    public final int getCount()
    {
        return count;
    }

    public final void setCount(int count)
    {
        this.count = count;
    }

    public final boolean hasAttribute(String key)
    {
        return attributes.containsKey(key);
    }

    public final int getGroupId()
    {
        return groupId;
    }

    public final String getName()
    {
        return displayName;
    }

    public final String getDescription()
    {
        return formattedValue;
    }

    public final void formatValue()
    {
        if(formatEnabled)
        {
            int timestamp;
            // When level is 0 the weight is formatted instead; nothing happens unless setFormatted
            // turned formatting on.
            if(level == 0)
                timestamp = weight;
            else
                timestamp = level;
            formattedValue = TextUtils.formatTimestamp(timestamp);
        }
    }

    public final void setDisplayName(String name) {
        displayName = name;
    }

    public final void setFormatted(String value, boolean format) {
        formatEnabled = format;
        formattedValue = value;
    }

    public final void setObserver(ItemListView o)
    {
        observer = o;
    }

    public final void setContainer(ConversationSet container)
    {
        this.container = container;
    }

    public final void removeAttribute(String name)
    {
        attributes.remove(name);
    }

    public final boolean isEnabled()
    {
        return enabled;
    }

    public final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public final int getState()
    {
        return state;
    }

    public final synchronized void setState(int state)
    {
        this.state = state;
    }

    /**
     * Joins the keys whose value is tagMarker with single spaces, in Hashtable enumeration order,
     * and returns null rather than an empty string when none match.
     */
    public final String getTaggedKeys()
    {
        Enumeration en = attributes.keys();
        StringBuffer sb = null;
        do
        {
            if(!en.hasMoreElements())
                break;
            Object key = en.nextElement();
            if(attributes.get(key) == tagMarker)
            {
                if(sb == null)
                    sb = new StringBuffer();
                else
                    sb.append(' ');
                sb.append(key);
            }
        } while(true);
        return sb != null ? sb.toString() : null;
    }

    public final int attributeCount()
    {
        return attributes.size();
    }

    public final Enumeration attributeKeys()
    {
        return attributes.keys();
    }

    public final Hashtable getAttributes()
    {
        return attributes;
    }

    public final boolean sameAttributes(ElementNode e)
    {
        // Compares key sets only and ignores values: equal sizes plus every key of e present here
        // means the same set.
        if(attributes.size() != e.attributes.size())
            return false;
        Enumeration en = e.attributes.keys();
        do
        {
            if(!en.hasMoreElements())
                break;
            String str = (String)en.nextElement();
            if(!attributes.containsKey(str))
                return false;
        } while(true);
        return true;
    }

    public final void copyFrom(ElementNode source)
    {
        // setDefaultTitle resets displayName first, so the later setTitle either overrides it or,
        // for an empty source title, keeps the copied default.
        index2 = source.index2;
        setDefaultTitle(source.defaultTitle);
        weight = source.weight;
        // Level goes through raiseLevel, so it is only raised, and the container is notified when
        // it is.
        raiseLevel(source.level, false);
        flags = source.flags;
        count = source.count;
        setState(source.state);
        // Source children are merged through insertChild, so they keep time order, pass the type
        // filter and can block while this node is locked.
        for(int i = 0; i < source.children.size(); i++)
            insertChild(source.getChild(i));

        setTitle(source.title);
        setFormatted(source.formattedValue, source.formatEnabled);
        selected = source.selected;
        hint = source.hint;
    }

    public final boolean isSelected()
    {
        return selected;
    }

    public final void setSelected(boolean sel)
    {
        selected = sel;
    }
}
