/*
 * Draws a vertically scrolling list of up to twelve widgets under an optional header, with a
 * scroll bar side panel, a layered stack of overlay windows and a 30-pixel soft-key bar at the
 * bottom, and turns key actions into selection moves or 15-pixel scroll steps. Mutators only clear
 * layoutValid or set dirty flags; the next layoutItems call, made from paint, handleAction or
 * selectItem, rebuilds item positions and the visible range. paint then redraws only the dirty
 * parts unless a full repaint is needed. updateAnimations is polled from outside: it advances
 * horizontal slide transitions, which are pre-rendered into a double-width offscreen image, and
 * marks widgets that report needsRedraw. Most state changes hold the canvas monitor, and soft-key
 * state uses its own lock.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollListCanvas extends Canvas implements Runnable
{    
    /**
     * Receives menu refreshes, error reports, key events and slide-end notices; every use except
     * the end of a LEFT slide and the key hand-off in updateAnimations checks it for null first.
     */
    private MainController controller;
    
    /**
     * Parallel arrays with a fixed capacity of 12: items, dirty, itemHeights and itemTops share
     * one index, and addItem does not grow them. Live entries fill slots 0 to itemCount-1.
     */
    private Widget[] items = new Widget[12];
    /**
     * Per-item flag meaning "redraw on the next partial paint"; paint clears each flag after
     * drawing that item.
     */
    private boolean[] dirty = new boolean[12];
    /**
     * Count of list items, not counting the header; removeItem keeps the live entries packed below
     * this index.
     */
    private int itemCount = 0;
    /**
     * Sorted by layer. activeWindow indexes into it, and higher indexes are drawn on top.
     */
    private Vector windows = new Vector(3);
    /**
     * Set when window content or visibility changes so paint redraws the window stack even if no
     * list item was dirty.
     */
    private boolean windowsDirty = false;
    
    /**
     * Vertical shift applied to all items, always 0 or negative: -40 means the list is drawn 40
     * pixels higher than its natural position.
     */
    private int scrollOffset = 0;
    /**
     * Index into items of the widget that was started as the selection, or -1 when nothing is
     * selected.
     */
    private int selectedIndex = -1;
    /**
     * Sum of all item heights from the last layout; scrolling is possible only when it exceeds
     * getHeight().
     */
    private int contentHeight = 0;
    /**
     * False after any structural change; layoutItems recomputes positions only while it is false,
     * and updateAnimations does nothing until it is true.
     */
    private boolean layoutValid = false;
    /**
     * Inclusive index range of items at least partly on screen; both are -1 after clearItems.
     * Selection moves and partial redraws stay inside this range.
     */
    private int firstVisible = -1;
    private int lastVisible = -1;   
    /**
     * Heights (each item's getBottom) and cumulative tops from the last layout. An item is drawn
     * at scrollOffset + itemTops[i].
     */
    private int[] itemHeights = new int[12];
    private int[] itemTops = new int[12];
    
    /**
     * Painted first on a full repaint, behind all items.
     */
    private AnchoredView background;
    /**
     * Holds a ScrollBar (its content is cast to one); layoutItems shows it only when the list
     * needs more than one screen, and its width then narrows the items.
     */
    private AnchoredView sidePanel;
    
    /**
     * Forces paint to clear the screen and draw every visible item, the header and the side panel,
     * instead of only dirty ones.
     */
    private boolean fullRepaint = false;
    /**
     * Chooses between the whole canvas height and the height left after the soft-key bar and
     * header; see getHeight.
     */
    private boolean fullHeight = true;
    /**
     * Twice the canvas width: the two halves hold the two pictures that a slide moves between. It
     * is created once, on the first prepareSlide call.
     */
    private Image offscreen = null;
    
    /**
     * True once the translucent wash under the active window has been drawn; while it is set,
     * redrawn items get the wash again so the dimming stays even.
     */
    private boolean overlayShown = false;
    /**
     * Set by paint each time it draws a slide frame, so updateAnimations advances slideOffset only
     * once per frame actually drawn.
     */
    private boolean slidePending = false;
    /**
     * Remembers that showWindow released the selected item, so closing the last window presses it
     * again.
     */
    private boolean focusActive = false;
    /**
     * Static, so every instance shares the same soft-key commands; setSoftKeys and paint access
     * them under softKeyLock.
     */
    private static Command leftCommand = null;
    private static Command rightCommand = null;
    
    /**
     * A ListRow passed to addItem is kept here instead of in items; it is painted in a strip at
     * the top, and the list is shifted down by its height.
     */
    private Widget headerItem;
    
    // set while selectItem lays out, so layoutItems leaves the selection alone
    private boolean relayouting = false;
    
    // key repeat state
    private static int lastKey = Integer.MIN_VALUE;
    /**
     * When the last accepted non-held action happened; handleAction ignores a non-held action that
     * arrives less than repeatDelay milliseconds after it.
     */
    private static long lastRepeatTime = 0;
    /**
     * Milliseconds; it serves both as the minimum gap between non-held actions and as the hold
     * time after which updateAnimations hands a held key to the controller.
     */
    private static int repeatDelay = 300;
    
    /**
     * Index into windows of the topmost visible window that receives focus, or -1 when no window
     * is shown.
     */
    private int activeWindow = -1;
    /**
     * While true, paint only blits the offscreen image at slideOffset; slideDirection decides
     * whether the offset grows toward 0 (LEFT) or shrinks toward -getWidth().
     */
    private boolean sliding = false;
    private int slideDirection = 0;
    
    /**
     * Horizontal position of the offscreen image: 0 shows its left half, -getWidth() shows its
     * right half.
     */
    private int slideOffset = 0;
    /**
     * A quarter of the width, so a slide takes four steps. For a 240-pixel canvas it is 60, and
     * LEFT goes -240, -180, -120, -60, 0.
     */
    private final int slideSpeed = getWidth() / 4;
    
    /**
     * Set before every repaint this class asks for. If paint finds it false, the repaint came from
     * the system, so paint forces a full redraw because no dirty flag describes what was lost.
     */
    private volatile boolean repaintPending = false;
    /**
     * Set in keyPressed and cleared in keyReleased; updateAnimations compares it with repeatDelay
     * to detect a held key.
     */
    private long keyDownTime;
    
    /**
     * Requests a redraw of the bottom soft-key bar; it is also set when a slide starts so the
     * header strip is drawn for that slide.
     */
    private boolean softKeysDirty = false;
    /**
     * True only while prepareSlideIn or prepareSlideOut calls paint on the offscreen image; paint
     * then skips the header strip, windows and soft keys.
     */
    private boolean renderingSlide = false;
    /**
     * Used only as a monitor that guards the static soft-key commands and softKeysDirty.
     */
    private Boolean softKeyLock = new Boolean(true);
    /**
     * Set by updateAnimations when the header asks for a redraw; paint then repaints the header
     * strip without a full repaint.
     */
    private boolean headerDirty = false;
    
    public ScrollListCanvas()
    {
        // lastKey is static, so a new canvas starts with no key marked as held.
        lastKey = Integer.MIN_VALUE;
    }
    
    public final synchronized void setBackground(AnchoredView background)
    {
        // Used on the next layout and full repaint; setting it alone does not invalidate the
        // layout.
        this.background = background;
    }
    
    public final void setSidePanel(AnchoredView sidePanel)
    {
        this.sidePanel = sidePanel;
        
        if(sidePanel != null)
        {
            // The panel content is laid out against the full canvas size at once; layoutItems then
            // decides whether the panel is visible.
            this.sidePanel.content.layout(getWidth(), getHeight());
        }
    }    
    
    public final void setController(MainController controller)
    {
        this.controller = controller;
    }
    
    public final Widget getSelectedItem()
    {
        // selectedIndex is -1 or a slot that was filled when it was set; removeItem and clearItems
        // reset it.
        if(this.selectedIndex != -1)
        {
            return this.items[this.selectedIndex];
        }
        
        return null;
    }
    
    public final void selectItem(Widget item)
    {
        if(item == null)
        {
            return;
        }
        
        // Keeps layoutItems from changing lastVisible or auto-selecting while this method picks
        // its own selection and visible range.
        this.relayouting = true;
        int oldSelectionIndex = -1;
        
        if(this.getSelectedItem() != null)
        {
            // The current selection is stopped before the search so that at most one item is ever
            // started.
            this.getSelectedItem().stop();
            oldSelectionIndex = this.selectedIndex;
            this.selectedIndex = -1;
        }
        
        for(int i = 0; i < this.items.length; i++)
        {
            if(this.items[i] == item)
            {
                this.items[i].start(DOWN);
                this.selectedIndex = i;
                break;
            }
        }
        
        // The item is not in the list: the previous selection is started again and the method
        // returns without relayout or repaint.
        if(this.selectedIndex == -1)
        {
            if(oldSelectionIndex != -1)
            {
                this.items[oldSelectionIndex].start(DOWN);
            }
            
            this.relayouting = false;
            return;
        }
        
        this.layoutItems();  
        
        // Scrolls just far enough to put the new selection's bottom edge on the screen's bottom
        // edge. Example: top 280, height 60, screen 300 gives scrollOffset -(340 - 300) = -40.
        if((itemTops[this.selectedIndex] + itemHeights[this.selectedIndex]) > this.getHeight())
        {
            this.scrollOffset = -(itemTops[this.selectedIndex] + itemHeights[this.selectedIndex] - this.getHeight());
        
            if(this.scrollOffset > 0)
            {
                this.scrollOffset = 0;
            }               
            
            this.syncScrollPosition();
        }
        
        // Recomputes the visible range from scratch for the new offset. firstVisible becomes the
        // first item whose bottom is not above the screen; with offset -40 and 50-pixel rows, row
        // 0 (bottom 10) stays first.
        this.firstVisible = 0;      
        
        for(int i = 0; i < this.items.length && (this.scrollOffset + this.itemTops[i] + this.itemHeights[i]) < 0; i++)
        {
            this.firstVisible = i + 1;
        }
        
        this.lastVisible = firstVisible;
        
        // lastVisible becomes the last filled slot whose top is above the screen's bottom edge.
        for(int i = firstVisible; i < this.items.length && (this.scrollOffset + this.itemTops[i]) < this.getHeight(); i++)
        {
            if(this.items[i] != null)
            {
                this.lastVisible = i;
            }
        }
        
        // A full repaint is needed because scrollOffset may have changed, which moves every item.
        this.requestFullRepaint();
        
        if(this.controller != null)
        {
            MainController.refreshMenu();
        }
        
        this.relayouting = false;
    }    
    
    public final synchronized void addItem(Widget item)
    {
        // A ListRow becomes the header instead of a list entry; window and side-panel layouts are
        // redone because a header changes the height they get.
        if(item instanceof ListRow)
        {
            this.headerItem = item;
            this.setSidePanel(this.sidePanel);
            this.updateWindowLayouts();
            this.layoutValid = false;
            return;
        }
        
        // New items start unselected and the list jumps back to the top; the next layout may
        // auto-select one.
        item.stop();
        
        this.scrollOffset = 0;     
        // Appends at itemCount; the arrays hold 12 entries, so a 13th item has no slot.
        this.items[this.itemCount++] = item;        
        this.layoutValid = false;
    }
    
    public final void removeItem(Widget item)
    {
        if(item instanceof ListRow)
        {
            this.headerItem = null;
            this.layoutValid = false;       
            return;
        }
        
        // Matching is by reference, and only the first occurrence is removed; an item not in the
        // list leaves everything unchanged.
        for(int i = 0; i < this.items.length; i++)
        {
            if(this.items[i] != item)
            {
                continue;
            }
            
            // Shifts later items down one slot. The break stops at the last live entry, so when
            // the list is not full the slot at itemCount (already null) is copied into itemCount-1
            // and clears it.
            for(int j = i; j < this.items.length - 1; j++)
            {
                if(j >= this.itemCount)
                {
                    break;
                }
                
                this.items[j] = this.items[j + 1];
            }
            
            // A full list has no null beyond its end to shift in, so its last slot is cleared here
            // instead.
            if(this.itemCount == this.items.length)
            {
                this.items[this.items.length - 1] = null;
            }
            
            // The selection follows its item; a removed selection is stopped, and the next layout
            // selects the first highlightable item on screen.
            if(this.selectedIndex == i)
            {
                item.stop();
                this.selectedIndex = -1;
            }
            else if(this.selectedIndex > i)
            {
                this.selectedIndex--;
            }
            
            this.itemCount--;
            
            // Keeps lastVisible a valid index after the count drops; with no items left it becomes
            // -1.
            if(this.lastVisible >= this.itemCount)
            {
                this.lastVisible = this.itemCount - 1;
            }
            
            // dirty, itemTops and itemHeights are not shifted here; the next layout rebuilds
            // positions for the new order.
            this.layoutValid = false;       
            return;
        }
    }
    
    public final synchronized boolean containsItem(Widget item)
    {
        // Scans only live entries and compares by reference; the header is never found here.
        for(int i = 0; i < this.itemCount; i++)
        {
            if(this.items[i] == item)
            {
                return true;
            }
        }
        
        return false;
    }
        
    /**
     * Keeps windows sorted by ascending layer. A new window goes before the first one of
     * equal or higher type, so types [1,2,3] plus another 3 give [1,2,3 new,3 old].
     */
    public final void pushWindow(AnchoredView window)
    {
        // Walks in layer order and inserts before the first window whose layer is equal or higher.
        // If every window has a lower layer, the last iteration appends. An empty vector skips the
        // loop and falls through to the append below.
        for(int i = 0; i < windows.size(); i++)
        {
            AnchoredView existing = (AnchoredView)windows.elementAt(i);
            
            if(existing.layer < window.layer)
            {
                if(i == windows.size() - 1)
                {
                    windows.addElement(window);
                    this.layoutValid = false;  
                    return;
                }
                
                continue;
            }
            
            windows.insertElementAt(window, i);
            this.layoutValid = false;
            return;
        }
        
        windows.addElement(window);
        this.layoutValid = false;
        return;
    }
    
    public final void showWindow(AnchoredView window)
    {
        synchronized(this)
        {
            // Only windows already added with pushWindow can be shown; an unknown window is
            // ignored.
            int index = windows.indexOf(window);
            
            if(index == -1)
            {
                return;
            }

            // A ListPopup closes every other window first.
            if(window.content instanceof ListPopup)
            {            
                // closeWindow only hides windows and never removes them from the vector, so
                // indexes stay stable while this loop runs. closeWindow re-enters the same
                // monitor, which Java allows.
                for(int i = 0; i < windows.size(); i++)
                {
                    if(i == index)
                    {
                        continue;
                    }

                    AnchoredView other = (AnchoredView)windows.elementAt(i);
                    this.closeWindow(other, true);
                }
            }

            // Windows are laid out against the physical height less the 30-pixel soft-key bar,
            // regardless of fullHeight.
            window.content.layout(getWidth(), super.getHeight() - 30);
            window.visible = true;
            
            // The controller is told only when the first window opens, that is, when no window was
            // active yet.
            if(this.activeWindow == -1 && this.controller != null)
            {
                this.controller.updateState();
            }

            // activeWindow only moves up here: showing a lower-layer window under a higher visible
            // one leaves focus on the higher one.
            if(activeWindow < index) 
            {
                activeWindow = index;
            }

            Widget item = this.getSelectedItem();

            // A highlighted selection is released while a window covers it, and focusActive
            // records this so closeWindow can press it again.
            if(item != null && item.isHighlighted())
            {
                this.focusActive = true;
                item.release();
            }

            // windowsDirty makes paint draw the window stack even though no list item changed.
            this.windowsDirty = true;   
            this.repaintPending = true;
            this.repaint();
        }
        
        // The menu refresh happens outside the monitor, after the window state is final.
        if(this.controller != null)
        {
            MainController.refreshMenu();
        }
    }    
    
    public final void dismissWindow(AnchoredView window)
    {
        // Shorthand for closeWindow with a menu refresh.
        this.closeWindow(window, true);
    }
    
    public final void closeWindow(AnchoredView window, boolean updateMenu)
    {
        synchronized(this)
        {
            // Closing an already hidden window does nothing, so calling this twice is harmless.
            if(window.visible)
            {
                window.content.onReset(); 
                window.visible = false;
                int index = windows.indexOf(window);

                // Closing a window that is not the active one leaves focus where it is.
                if(index != -1 && activeWindow == index) 
                {        
                    // look for another visible window below this one
                    boolean next = false;

                    // Focus falls to the nearest visible window with a lower index, which with the
                    // layer ordering means the next lower layer.
                    for(int i = index - 1; i >= 0; i--)
                    {
                        AnchoredView other = (AnchoredView)windows.elementAt(i);

                        if(other.visible)
                        {
                            next = true;
                            activeWindow = i;
                            break;
                        }
                    }

                    // Closing the last visible window ends overlay mode; paint then clears
                    // overlayShown once activeWindow is -1.
                    if(!next)
                    {
                        // none left, press the item released when the window was shown
                        Widget item = this.getSelectedItem();

                        if(item != null && focusActive)
                        {
                            item.press();
                            focusActive = false;
                        }

                        activeWindow = -1;
                    }               
                }

                this.windowsDirty = true;
                this.requestFullRepaint();
            }
        }
        
        if(updateMenu && this.controller != null)
        {
            MainController.refreshMenu();
        }
    }
    
    public final AnchoredView getActiveWindow()
    {
        if(activeWindow != -1)
        {
            // activeWindow is kept within the vector by showWindow and closeWindow, which never
            // remove elements.
            return (AnchoredView)windows.elementAt(activeWindow);
        }
        
        return null;
    }
    
    private int computeContentHeight()
    {
        // Brings the layout up to date first, so the height reflects any pending adds or removals.
        this.layoutItems();
        return this.contentHeight;
    }
    
    public final void clearItems()
    {
        // Each item gets onReset before its slot is cleared. Windows, background and side panel
        // are left as they are; only list and header state is reset.
        synchronized(this)
        {
            this.layoutValid = false;
        
            for(int i = 0; i < this.itemCount; i++)
            {
                this.items[i].onReset();
                this.items[i] = null;
            }

            this.itemCount = 0;       
            this.firstVisible = -1;
            this.lastVisible = -1;
            this.selectedIndex = -1;
            this.contentHeight = 0;
            this.scrollOffset = 0;
            this.headerItem = null;
        }
    }
    
    public final synchronized void handleAction(int direction, boolean held)
    {        
        try
        {           
            // The selected item gets the action first; if its handleAction returns true, the
            // action is consumed and only that item is redrawn.
            if(this.selectedIndex != -1)
            {
                Widget item = this.items[this.selectedIndex];

                if(item != null && item.handleAction(direction, held))
                {
                    this.syncScrollPosition();
                    MainController.refreshMenu();
                    dirty[this.selectedIndex] = true;
                    repaintPending = true;                  
                    repaint();
                    return;
                }
            }
            
            // Debounce for non-held actions. With repeatDelay 300, presses 200 ms apart mean the
            // second is dropped; held actions always pass.
            if(!held && System.currentTimeMillis() - lastRepeatTime < repeatDelay)
            {
                return;
            }
            
            lastRepeatTime = System.currentTimeMillis();
            
            // Moving the selection comes before scrolling; scrolling happens only when no
            // highlightable item is left in the visible range in that direction.
            if(direction == UP)
            {
                boolean moved = this.selectPrevious(direction);
                
                if(moved)
                {
                    this.syncScrollPosition();
                    repaintPending = true;
                    repaint();                  
                
                    if(this.controller != null)
                    {
                        MainController.refreshMenu();
                    }
                    
                    return;
                }
            }
            
            if(direction == DOWN)
            {
                boolean moved = this.selectNext(direction);
                
                if(moved)
                {
                    this.syncScrollPosition();
                    repaintPending = true;
                    repaint();                  
                
                    if(this.controller != null)
                    {
                        MainController.refreshMenu();
                    }
                    
                    return;
                }
            }
            
            // Scrolling is skipped entirely when all content fits on one screen.
            int contentHeight = this.computeContentHeight();
            
            if(contentHeight <= this.getHeight())
            {
                return;
            }      

            switch(direction)
            {                    
                case UP:
                {                       
                    if(this.scrollOffset == 0)
                    {
                        return;
                    }

                    // Scrolls up 15 pixels but stops at the top. Example: offset -10 plus 15 would
                    // be 5, so it becomes 0 instead.
                    if((this.scrollOffset + 15) < 0)
                    {
                        this.scrollOffset += 15;
                    }
                    else
                    {
                        this.scrollOffset = 0;
                    }

                    // Widens or narrows firstVisible and lastVisible for the new offset, and drops
                    // a selection that scrolled out of range.
                    this.updateVisibleRange(direction);
                    this.syncScrollPosition();
                    this.requestFullRepaint();
                    
                    if(this.controller != null)
                    {
                        MainController.refreshMenu();
                    }
                    
                    break;
                }
                
                case DOWN:
                {
                    // Already at the bottom when the screen's bottom edge, measured in content
                    // coordinates, reaches contentHeight.
                    if(((-this.scrollOffset + this.getHeight()) >= this.computeContentHeight()))
                    {
                        return;
                    }

                    // Scrolls down 15 pixels but clamps to the last full screen. Example: screen
                    // 300, content 400, offset -90: 300 + 90 + 15 = 405 is not below 400, so
                    // offset becomes 300 - 400 = -100.
                    if(((this.getHeight() - this.scrollOffset + 15) < this.computeContentHeight()))
                    {
                        this.scrollOffset -= 15;
                    }
                    else
                    {
                        this.scrollOffset = this.getHeight() - this.computeContentHeight();
                    }

                    this.updateVisibleRange(direction);
                    this.syncScrollPosition();
                    this.requestFullRepaint();
                    
                    if(this.controller != null)
                    {
                        MainController.refreshMenu();
                    }
                    
                    break;
                }
            }
        }
        catch(Throwable t)
        {
            // Any throwable, including errors from item code, is handed to the controller rather
            // than propagated to the key handler.
            if(this.controller != null)
            {
                this.controller.handleError(t);
            }
        }
    }
    
    // moves the selection to the previous highlightable visible item
    private boolean selectPrevious(int direction)
    {
        // Searches back only as far as firstVisible, so the selection never jumps to an item that
        // is off screen; scrolling reveals further items. The old and new items are flipped and
        // marked dirty so both redraw with their new state.
        if(this.selectedIndex != -1 && this.items[this.selectedIndex] != null)
        {
            for(int i = this.selectedIndex - 1; i >= this.firstVisible; i--)
            {
                if(this.items[i].isHighlighted())
                {
                    this.items[this.selectedIndex].stop();
                    this.items[this.selectedIndex].flipped = true;
                    this.dirty[this.selectedIndex] = true;
                    this.items[i].start(UP);
                    this.items[i].flipped = true;
                    this.dirty[i] = true;
                    this.selectedIndex = i;
                    // The newly selected item may be only partly visible; this scrolls it fully
                    // into view.
                    this.keepSelectionVisible(direction);
                    return true;
                }
            }
            
            return false;
        }
        else if(this.firstVisible > -1 && this.items[this.firstVisible] != null && this.items[this.firstVisible].isHighlighted())
        {
            this.items[this.firstVisible].start(UP);
            this.items[this.firstVisible].flipped = true;
            this.dirty[this.firstVisible] = true;
            this.selectedIndex = this.firstVisible;
            this.keepSelectionVisible(direction);
            return true;
        }
        
        return false;
    }
    
    // moves the selection to the next highlightable visible item
    private boolean selectNext(int direction)
    {
        // Mirrors selectPrevious, searching forward up to lastVisible and starting the new item
        // with DOWN.
        if(this.selectedIndex != -1 && this.items[this.selectedIndex] != null)
        {
            for(int i = this.selectedIndex + 1; i <= this.lastVisible; i++)
            {
                if(this.items[i].isHighlighted())
                {
                    this.items[this.selectedIndex].stop();
                    this.items[this.selectedIndex].flipped = true;
                    this.dirty[this.selectedIndex] = true;
                    this.items[i].start(DOWN);
                    this.items[i].flipped = true;
                    this.dirty[i] = true;
                    this.selectedIndex = i;
                    this.keepSelectionVisible(direction);
                    return true;
                }
            }
            
            return false;
        }
        else if(this.lastVisible > -1 && this.items[this.lastVisible].isHighlighted())
        {
            this.items[this.lastVisible].start(DOWN);
            this.items[this.lastVisible].flipped = true;
            this.dirty[this.lastVisible] = true;
            this.selectedIndex = this.lastVisible;
            this.keepSelectionVisible(direction);
            return true;
        }
        
        return false;
    }
    
    private void layoutItems()
    {
        synchronized(this)
        {
            // Recomputes only when invalidated, so repeated calls from paint and handleAction cost
            // little. focusActive is cleared on each rebuild.
            if(!layoutValid)
            {
                firstVisible = 0;
                this.focusActive = false;

                if(background != null)
                {   
                    this.background.content.layout(getWidth(), this.getHeight());
                }

                if(headerItem != null)
                {
                    headerItem.layout(getWidth(), super.getHeight());
                }
                
                this.updateWindowLayouts();
                int boxWidth, listHeight = 0;
                
                // Items with opacity 0 are laid out first and their total height is measured. If
                // that height exceeds the screen, the side panel is shown and those items are laid
                // out again in the width left beside it.
                if(this.sidePanel != null)
                {
                    boxWidth = getWidth();
                    listHeight = layoutFixedItems(getWidth(), getHeight());
                    
                    if(listHeight > this.getHeight())
                    {
                        boxWidth -= sidePanel.content.getRight();
                        listHeight = layoutFixedItems(boxWidth, getHeight());
                        sidePanel.visible = true;
                    }
                    else
                    {
                        this.sidePanel.visible = false;
                    }
                }
                else
                {
                    boxWidth = getWidth();
                    listHeight = layoutFixedItems(getWidth(), getHeight());
                }

                int y = 0;
                
                // Items with positive opacity get the width decided above and the height left
                // after the opacity-0 items. Every item then gets a cumulative top from its
                // getBottom.
                for(int i = 0; i < itemCount; i++)
                {
                    if(items[i].getOpacity() > 0)
                    {
                        items[i].layout(boxWidth, getHeight() - listHeight);
                    }
                    
                    this.itemTops[i] = y;
                    this.itemHeights[i] = items[i].getBottom();
                    
                    // Every item whose top is above the screen's bottom edge extends lastVisible,
                    // and the first such highlightable item is auto-selected when nothing is.
                    // relayouting turns both off so selectItem keeps control.
                    if(y < getHeight() && !this.relayouting)
                    {
                        lastVisible = i;

                        if(selectedIndex == -1 && items[i].isHighlighted())
                        {
                            selectedIndex = i;
                            items[i].start(DOWN);
                        }
                    }                
                    
                    y += this.itemHeights[i];
                }

                contentHeight = y;
                
                if(this.sidePanel != null && this.sidePanel.visible)
                {
                    // Scroll bar steps are the hidden height in 15-pixel units, rounded up:
                    // content 400 on a 300-pixel screen gives 100/15 = 6 rem 10, so 7 steps.
                    int count = (this.contentHeight - getHeight()) / 15;
                    
                    if(((this.contentHeight - getHeight()) % 15) != 0)
                    {
                        count++;
                    }
                    
                    ((ScrollBar)this.sidePanel.content).setItemCount(count);
                    ((ScrollBar)this.sidePanel.content).setPosition(0);
                }
                
                layoutValid = true;
            }
        }
        
        // Runs after every call, even when nothing was recomputed, and outside the monitor.
        if(this.controller != null)
        {
            MainController.refreshMenu();
        }
    }
    
    private void updateWindowLayouts()
    {
        // Only visible windows are relaid, each against the physical height less the soft-key bar.
        for(int i = windows.size() - 1; i > -1; i--)
        {
            if(!((AnchoredView)windows.elementAt(i)).visible)
            {
                continue;
            }

            ((AnchoredView)windows.elementAt(i)).content.layout(getWidth(), super.getHeight() - 30);
        }
    }
    
    private void updateVisibleRange(int direction)
    {
        if(direction == UP)
        {
            // UP: walks firstVisible back while the previous item's bottom edge (the next item's
            // top) is still below the screen's top edge, then pulls lastVisible back to the last
            // item whose top is above the bottom edge.
            for(int i = firstVisible - 1; i >= 0 && (scrollOffset + itemTops[i + 1]) > 0; i--)
            {
                firstVisible = i;
            }
            
            for(int i = lastVisible; i >= firstVisible; i--)
            {
                if((scrollOffset + itemTops[i]) < this.getHeight())
                {
                    lastVisible = i;
                    break;
                }
            }
        }
        else if(direction == DOWN)
        {
            // DOWN: moves firstVisible forward past items that start above the screen top, then
            // extends lastVisible while tops stay above the bottom edge.
            for(int i = firstVisible + 1; i < this.itemCount && (scrollOffset + this.itemTops[i]) < 0; i++)
            {
                firstVisible = i;
            }
            
            for(int i = lastVisible; i < this.itemCount && (scrollOffset + this.itemTops[i]) < this.getHeight(); i++)
            {
                lastVisible = i;
            }
        }
        
        // A selection that left the visible range is stopped and cleared, so selectNext and
        // selectPrevious later restart from a screen edge.
        if(this.selectedIndex != -1)
        {
            if(this.selectedIndex < this.firstVisible || this.selectedIndex > this.lastVisible)
            {
                this.items[this.selectedIndex].stop();
                this.selectedIndex = -1;
            }
        }
    }
    
    private void keepSelectionVisible(int direction)
    {
        // If the first or last visible item is the running highlighted one and sticks out past the
        // screen edge, it is scrolled fully into view. Example: lastVisible top 280, height 60,
        // offset 0, screen 300 gives offset -40.
        if(this.firstVisible > -1 && items[firstVisible].isHighlighted() && items[firstVisible].isRunning() && (this.itemTops[firstVisible] + this.scrollOffset) < 0)
        {
            this.scrollOffset = -this.itemTops[firstVisible];
            this.updateVisibleRange(direction);
            this.fullRepaint = true;
        }  
        
        if(this.lastVisible > -1 && items[lastVisible].isHighlighted() && items[lastVisible].isRunning() && (this.itemTops[lastVisible] + this.scrollOffset + this.itemHeights[lastVisible]) > this.getHeight())
        {
            this.scrollOffset -= (this.itemTops[lastVisible] + this.scrollOffset + this.itemHeights[lastVisible]) - this.getHeight();
            this.updateVisibleRange(direction);
            this.fullRepaint = true;
        }
    }
    
    /**
     * Lays out only items whose opacity is 0, giving each the height still left, and returns their
     * summed heights; items with other opacities are skipped.
     */
    private int layoutFixedItems(int width, int height)
    {
        int listHeight = 0;
        
        for(int i = 0; i < itemCount; i++)
        {
            if(items[i].getOpacity() != 0)
            {
                continue;
            }
            
            items[i].layout(width, height - listHeight);
            listHeight += items[i].getBottom();
        }
        
        return listHeight;
    }
    
    /**
     * Converts the pixel offset to scroll bar steps rounded up: offset -40 gives 40/15 = 2 with
     * remainder, so position 3.
     */
    private void syncScrollPosition()
    {
        if(this.sidePanel != null)
        {
            int position = -(this.scrollOffset / 15);
            
            if((this.scrollOffset % 15) != 0)
            {
                position++;
            }
        
            ((ScrollBar)this.sidePanel.content).setPosition(position);
        }
    }
    
    protected final void keyPressed(int keyCode)
    {
        // Recording the press time starts the hold timer that updateAnimations checks.
        this.keyDownTime = System.currentTimeMillis();
        
        if(this.controller != null)
        {
            this.controller.handleKeyPress(keyCode);
        }
        
        // lastKey is set after the controller has handled the press, marking the key as held until
        // keyReleased.
        lastKey = keyCode;
    }
    
    public final void prepareSlideIn(int direction)
    {
        synchronized(this)
        {
            fullRepaint = true;
         
            // The offscreen image is created once, at the size the canvas had then.
            if(offscreen == null)
            {
                offscreen = Image.createImage(getWidth() * 2, getHeight());
            }
            
            Graphics graphics = offscreen.getGraphics();
            
            // Picks which half of the offscreen image to paint into: a LEFT slide-in goes into the
            // right half when the translation starts at 0, any other direction into the left half.
            // prepareSlideOut uses the opposite halves.
            if(direction == LEFT)
            {
                graphics.translate(graphics.getTranslateX() == 0 ? getWidth() : 0, 0);
            }
            else
            {
                graphics.translate(-graphics.getTranslateX(), 0);
            }
            
            graphics.setClip(0, 0, getWidth(), getHeight());
            repaintPending = true;
            // renderingSlide makes paint draw only the list and background into the image, without
            // header strip, windows or soft keys.
            renderingSlide = true;
            this.paint(graphics);
            renderingSlide = false;
        }
    }
    
    public final void prepareSlideOut(int direction)
    {
        synchronized(this)
        {
            fullRepaint = true;
            
            if(offscreen == null)
            {
                offscreen = Image.createImage(getWidth() * 2, getHeight());
            }
            
            Graphics graphics = offscreen.getGraphics();
            
            if(direction == LEFT)
            {
                graphics.translate(-graphics.getTranslateX(), 0);
            }
            else
            {
                graphics.translate(graphics.getTranslateX() == 0 ? getWidth() : 0, 0);
            }

            graphics.setClip(0, 0, getWidth(), getHeight());
            repaintPending = true;   
            renderingSlide = true;
            this.paint(graphics);
            renderingSlide = false;
        }
    }
    
    public final void startSlide(int direction)
    {
        synchronized(this)
        {
            // LEFT starts showing the image's right half and moves toward offset 0; any other
            // direction starts at the left half and moves toward -getWidth(). Call after the
            // prepareSlide methods have filled both halves.
            if(direction == LEFT)
            {
                slideOffset = -getWidth();
            }
            else
            {
                slideOffset = 0;
            }
            
            slideDirection = direction;
            sliding = true;
            // Makes the first sliding paint draw the header strip above the slide.
            softKeysDirty = true;
        }
    }
    
    protected final void keyReleased(int keyCode)
    {
        // Clears the held-key state so updateAnimations no longer hands this key to the
        // controller.
        lastKey = Integer.MIN_VALUE;
        keyDownTime = 0;
        // Sets the widget-wide default duration back to 150 ms whenever a key is released.
        Widget.defaultDuration = 150L;
    }
    
    protected final void paint(Graphics graphics)
    {
        // A repaint this class did not request, such as one after the display was covered, has no
        // dirty flags, so everything is redrawn.
        if(!repaintPending)
        {
            this.fullRepaint = true;
        }
        
        try
        {
            // Layout is brought up to date before drawing, so paint never uses positions from an
            // older item list.
            this.layoutItems();
            
            synchronized(this)
            {
                if(layoutValid)
                {
                    boolean preDirty = false;
                    
                    // During a slide the header strip is drawn once, from the first sliding frame,
                    // dimmed if a window is open.
                    if(this.sliding && this.softKeysDirty && this.headerItem != null && !this.renderingSlide)
                    {
                        graphics.setClip(0, 0, getWidth(), this.headerItem.getHeight());
                        this.headerItem.drawAt(graphics, 0, 0, false);
                        
                        if(this.activeWindow > -1 && !this.overlayShown)
                        {
                           this.drawWash(graphics, 0, 0, this.getWidth(), this.headerItem.getHeight());
                        }
                    }
                    
                    int headerHeight = 0;
                    
                    // Shifts the origin down by the header height so items are drawn in list
                    // coordinates below the header strip; when rendering into the offscreen image
                    // no header is drawn and no shift is made.
                    if(this.headerItem != null && !this.renderingSlide)
                    {
                        headerHeight = this.headerItem.getHeight();
                        graphics.translate(0, headerHeight);
                        graphics.setClip(0, 0, getWidth(), getHeight());                    
                    }
                    
                    // While sliding, the pre-rendered image is drawn instead of the items, and
                    // slidePending lets updateAnimations advance one step.
                    if(this.sliding)
                    {
                        graphics.setClip(0, 0, getWidth(), getHeight());
                        graphics.drawImage(this.offscreen, this.slideOffset, 0, Graphics.TOP | Graphics.LEFT);
                        slidePending = true;
                    }
                    else
                    {
                        if(fullRepaint)
                        {
                            // setColor keeps the low 24 bits, so -1 is white.
                            graphics.setColor(-1);
                            graphics.fillRect(0, 0, getWidth(), getHeight());                    

                            if(background != null)
                            {     
                                // In the offscreen image the background is drawn from the image's
                                // top, undoing the header shift, and the shift is then applied
                                // again.
                                if(this.headerItem != null && this.renderingSlide)
                                {
                                    graphics.translate(0, -1 * graphics.getTranslateY());
                                    this.background.paintAnchored(graphics, getWidth(), getHeight());
                                    graphics.translate(0, headerHeight);
                                }
                                else
                                {
                                    this.background.paintAnchored(graphics, getWidth(), getHeight());
                                }
                            }
                        }

                        // Drawing starts at the first visible item's screen position, which may be
                        // negative when that item sticks out above the top.
                        int y = scrollOffset + itemTops[firstVisible];

                        for(int i = firstVisible; i <= lastVisible; i++)
                        {
                            if(dirty[i] || fullRepaint)
                            {
                                preDirty = true;
                                // The clip limits each item to its own strip, with the top clamped
                                // to 0, so a partial redraw does not touch neighbors.
                                graphics.setClip(0, Math.max(y, 0), items[i].getRight(), itemHeights[i]);

                                // On a partial redraw a focusable item's area is cleared and the
                                // background is repainted under the clip first.
                                if(!fullRepaint && items[i].isFocusable())
                                {
                                    graphics.setColor(-1);
                                    graphics.fillRect(0, y, getWidth(), getHeight());

                                    if(background != null)
                                    {
                                        background.paintAnchored(graphics, getWidth(), getHeight());
                                    }
                                }

                                // The last drawAt argument is true on full repaints, for flipped
                                // items, and while the overlay wash is shown; the wash is then
                                // laid over each redrawn item.
                                if(fullRepaint || items[i].flipped || (this.activeWindow != -1 && overlayShown))
                                {
                                    items[i].drawAt(graphics, 0, y, true);
                                    
                                    if(this.activeWindow != -1 && overlayShown)
                                    {
                                        this.drawWash(graphics, 0, y, items[i].getRight(), itemHeights[i]);
                                    }
                                }
                                else
                                {
                                    items[i].drawAt(graphics, 0, y, false);
                                }

                                dirty[i] = false;
                            }

                            y += itemHeights[i];
                        }                    
                  
                        if(this.headerItem != null)
                        {
                            // Resets the origin to the canvas top so the header is drawn at its
                            // real place.
                            graphics.translate(0, -1 * graphics.getTranslateY());
                            
                            if(headerDirty || fullRepaint)
                            {         
                                graphics.setClip(0, 0, getWidth(), headerHeight);
                                this.headerItem.paint(graphics, 0, 0);
                                preDirty = true;
                                headerDirty = false;
                                
                                if(this.activeWindow > -1)
                                {
                                    this.drawWash(graphics, 0, 0, this.getWidth(), headerHeight);
                                }
                            }
                        }
                        
                        // The side panel is redrawn only if something else was drawn this pass,
                        // since item or header redraws may have painted over it.
                        if(this.sidePanel != null && this.sidePanel.visible && preDirty)
                        {
                            graphics.translate(0, headerHeight);
                            graphics.setClip(0, 0, getWidth(), getHeight());
                            sidePanel.paintAnchored(graphics, getWidth(), getHeight());
                     
                            if(this.activeWindow != -1 && overlayShown)
                            {
                                this.drawWash(graphics, getWidth() - this.sidePanel.content.getRight(), 0, getWidth(), getHeight());
                            }
                            
                            graphics.translate(0, -headerHeight);
                        }
                        
                        if(!this.sliding && !this.renderingSlide)
                        {
                            // Visible windows are drawn in layer order up to the active one. The
                            // wash is drawn once, just before the active window, so every lower
                            // layer is dimmed; overlayShown stays set until activeWindow returns
                            // to -1.
                            if((windowsDirty || preDirty) && activeWindow > -1)
                            {
                                for(int i = 0; i <= activeWindow; i++)
                                {
                                    if(!((AnchoredView)windows.elementAt(i)).visible)
                                    {
                                        continue;
                                    }

                                    graphics.setClip(0, 0, getWidth(), super.getHeight() - 30);
                                    
                                    if(i == activeWindow && !overlayShown)
                                    {
                                        this.drawWash(graphics, 0, 0, this.getWidth(), super.getHeight() - 30);
                                        overlayShown = true;
                                    }
                                    
                                    ((AnchoredView)windows.elementAt(i)).paintAnchored(graphics, getWidth(), super.getHeight() - 30);
                                }

                                windowsDirty = false;
                            }
                            else if(overlayShown && this.activeWindow == -1)
                            {
                                overlayShown = false;
                            }
                        }
                    }
                }
            }
        }
        catch(Throwable t)
        {
            // On any failure the pending redraw flags are cleared, and only OutOfMemoryError is
            // reported to the controller.
            this.fullRepaint = false; 
            this.windowsDirty = false;
            
            for(int i = 0; i < dirty.length; i++)
            {
                dirty[i] = false;
            }
            
            if(t instanceof OutOfMemoryError && this.controller != null)
            {
                this.controller.handleError(t);
            }
        }
        
        // Soft keys are drawn under their own lock, which also guards the commands and
        // softKeysDirty that setSoftKeys changes.
        synchronized(this.softKeyLock)
        {
            if(softKeysDirty || fullRepaint)
            {
                // The bar is drawn only with a header, an open window or controller state 15, and
                // never into the offscreen slide image.
                if((this.headerItem != null || this.activeWindow > -1 || (this.controller != null && this.controller.getState() == 15)) && !this.renderingSlide)
                {
                    graphics.translate(0, -graphics.getTranslateY());
                    graphics.setClip(0, super.getHeight() - 30, getWidth(), 30);

                    // The bar fills the bottom 30 pixels of the physical screen, with two
                    // separator lines at its top and a 2-pixel divider at the center.
                    GfxUtil.fillGradientBox(graphics, 0, super.getHeight() - 30, getWidth(), 30, 0xF3F3F3, 0xE6E6E6, 0, 0, new int[0]);

                    graphics.setColor(0xD0D0D0);
                    graphics.drawLine(0, super.getHeight() - 30, getWidth(), super.getHeight() - 30);
                    graphics.setColor(0xF0F0F0);
                    graphics.drawLine(0, super.getHeight() - 30 + 1, getWidth(), super.getHeight() - 30 + 1);
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(getWidth() / 2 - 1, super.getHeight() - 30 + 2, 2, 28);
                    graphics.setColor(0);
                    graphics.setFont(LocalizedText.footerFont);

                    // Centers the label text in the 30-pixel bar: bar top + 15 - half the font
                    // height.
                    int labelY = super.getHeight() - 30 + 15 - LocalizedText.getFontHeight(LocalizedText.footerFont) / 2;

                    if(leftCommand != null)
                    {
                        // The left label starts at width/20 and the right label ends at
                        // width*19/20; each is cut to width/2 - width/20. For width 240: start 12,
                        // end 228, at most 108 pixels each.
                        TextUtils.drawEllipsized(leftCommand.getLabel(), graphics, getWidth() / 20, labelY, Graphics.TOP | Graphics.LEFT, LocalizedText.footerFont, getWidth() / 2 - getWidth() / 20);
                    }

                    if(rightCommand != null)
                    {
                        TextUtils.drawEllipsized(rightCommand.getLabel(), graphics, getWidth() * 1000 / 20 * 19 / 1000, labelY, Graphics.TOP | Graphics.RIGHT, LocalizedText.footerFont, getWidth() / 2 - getWidth() / 20);                  
                    }

                    softKeysDirty = false;
                }
            }
        }
        
        // Both flags are cleared after every paint, so the next system repaint is again treated as
        // needing a full redraw.
        this.fullRepaint = false;
        repaintPending = false;
    }
    
    public final void refreshWindows()
    {
        // Redraws the window stack without forcing the list to redraw.
        this.windowsDirty = true;
        repaintPending = true;
        this.repaint();
    }
    
    public final void requestFullRepaint()
    {
        // Sets every flag so the next paint redraws items, header, side panel and windows.
        this.fullRepaint = true;
        this.windowsDirty = true;
        repaintPending = true;
        this.repaint();
    }
    
    private static void drawWash(Graphics graphics, int x, int y, int width, int height)
    {
        // Builds a 20x20 tile whose pixels are 0x7FFFFFFF; createRGBImage with alpha reads that as
        // white at about half opacity, and the loops tile it across the area.
        int checkerBrush = 20;
        int checkerMask = Integer.MAX_VALUE;
        int[] fillData = new int[checkerBrush * checkerBrush];

        for(int i = 0; i < fillData.length; i++)
        {
            fillData[i] = checkerMask;
        }

        Image checker = Image.createRGBImage(fillData, checkerBrush, checkerBrush, true);

        // The loops use <=, so tiles reach up to one tile past the given width and height; the
        // current clip trims the extra. A 240-wide area gets 13 columns.
        for(int i = 0; i <= height; i += checkerBrush)
        {
            for(int j = 0; j <= width; j += checkerBrush)
            {
                graphics.drawImage(checker, x + j, y + i, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    public final boolean isSliding()
    {
        return this.sliding;
    }
    
    public final boolean updateAnimations()
    {
        boolean resetKey = false;
        int key = Integer.MIN_VALUE;
        
        synchronized(this)
        {
            // A key held longer than repeatDelay is passed to the controller's handleKeyRelease
            // once per poll, outside the monitor.
            key = this.lastKey;
            
            if(key != Integer.MIN_VALUE && this.controller != null && System.currentTimeMillis() - this.keyDownTime > this.repeatDelay)
            {
                resetKey = true;
            }
        }
        
        if(resetKey)
        {
            this.controller.handleKeyRelease(key);
        }
        
        synchronized(this)
        {
            // Nothing animates until a valid layout exists, since the visible range and item
            // positions may still be stale.
            if(!this.layoutValid)
            {
                return false;
            }

            try
            {                 
                boolean needsRepaint = false;
                
                if(this.sliding)
                {
                    // The offset advances only after paint has drawn the previous frame, so each
                    // step is actually shown.
                    if(this.slidePending)
                    {
                        if(this.slideDirection == LEFT)
                        {
                            // The slide ends on the poll after the offset reaches its target, so
                            // the final frame is painted before sliding is cleared.
                            if(this.slideOffset == 0)
                            {
                                sliding = false;
                                // The end of a LEFT slide hands over to the controller's
                                // onSlideEnd.
                                this.controller.onSlideEnd();
                            }
                            else
                            {
                                slideOffset += slideSpeed;
                                
                                if(slideOffset > 0)
                                {
                                    slideOffset = 0;
                                }
                            }
                        }
                        else
                        {
                            if(this.slideOffset == -getWidth())
                            {
                                sliding = false;
                            }
                            else
                            {
                                slideOffset -= slideSpeed;
                                
                                if(slideOffset <= -getWidth())
                                {
                                    slideOffset = -getWidth();
                                }
                            }
                        }

                        slidePending = false;
                    }
                        
                    // A repaint is requested on every poll while sliding, even one that did not
                    // move the offset.
                    repaintPending = true;
                    this.repaint();
                    return true;                    
                }

                AnchoredView window;
                
                // Any visible window whose content needs a redraw marks the whole window stack for
                // the next paint.
                for(int i = 0; i < this.windows.size(); i++)
                {
                    if((window = (AnchoredView)windows.elementAt(i)).visible)
                    {
                        if(window.content.needsRedraw())
                        {
                            this.windowsDirty = true;
                            needsRepaint = true;
                        }
                    }
                }

                // Only visible items are polled, so off-screen animations request no repaints.
                if(this.firstVisible > -1)
                {
                    for(int i = this.firstVisible; i <= this.lastVisible; i++)
                    {
                        if(items[i] != null)
                        {
                            if(items[i].needsRedraw())
                            {
                                this.dirty[i] = true;
                                needsRepaint = true;
                            }
                        }
                    }
                }

                if(this.headerItem != null)
                {
                    if(this.headerItem.needsRedraw())
                    {
                        this.headerDirty = true;
                        needsRepaint = true;
                    }
                }

                if(needsRepaint)
                {
                    this.repaintPending = true;
                    this.repaint();
                }
                
                // Returns whether a repaint was requested, so the caller can tell if anything is
                // animating.
                return needsRepaint;
            } 
            catch(Exception t)
            {
                t.printStackTrace();
                
                if(this.controller != null)
                {
                    this.controller.handleError(t);
                }
                
                return false;
            }
        }
    }
    
    protected final void showNotify()
    {
        try
        {
            // Timers 21 and 22 are reset to 0 when they hold a positive value.
            if(TimerTable.getTimer(21) > 0)
            {
                TimerTable.setTimer(21, 0);
            }
            
            if(TimerTable.getTimer(22) > 0)
            {
                TimerTable.setTimer(22, 0);
            }
            
            if(this.controller != null && this.controller.isConnected() && controller.getCount() == 1)
            {
                controller.setSilent(false);
                controller.showPage(0);
                controller.disconnect();
            }
            
            // Timer 23 is started only if it is still 0 while the controller is connected.
            if(this.controller != null && this.controller.isConnected() && TimerTable.getTimer(23) == 0)
            {
                TimerTable.setTimer(23, System.currentTimeMillis());
            }
            
            if(this.controller != null && this.controller.getState() == 4)
            {
                this.controller.setConnectOnStart(true);
            }

            this.requestFullRepaint();
            
            if(this.controller != null)
            {
                // Queues run() on the display thread, which asks for another full repaint after
                // the canvas is shown.
                this.controller.getDisplayService().callSerially(this);
            }
            
            // A running timer 18 is restarted at the current time with a 30000 ms period.
            if(TimerTable.getTimer(18) > 0)
            {
                TimerTable.setTimer(18, System.currentTimeMillis());    
                TimerTable.setPeriod(18, 30000);
            }            
        }
        catch(Exception e)
        {
        }
    }
    
    protected final void hideNotify()
    {
        // Each call starts a new AutoRepeatThread for this canvas.
        new AutoRepeatThread(this).start();
    }
    
    public final void markSelectedDirty()
    {
        // Marks only the selected item, so the next paint redraws just its strip.
        if(this.selectedIndex != -1)
        {
            this.dirty[this.selectedIndex] = true;
            this.repaintPending = true;
            this.repaint();
        }
    }
    
    public final void markItemDirty(Widget item)
    {
        // Only items inside the visible range are searched; an off-screen item is not marked and
        // triggers no repaint.
        for(int i = this.firstVisible; i <= this.lastVisible && this.firstVisible > -1; i++)
        {
            if(this.items[i] != item)
            {
                continue;
            }
            
            this.dirty[i] = true;
            this.repaintPending = true;
            this.repaint();
            return;
        }
    }
    
    public final int getHeight()
    {
        // Full height is the whole canvas. Otherwise the 30-pixel soft-key bar and the header
        // height are taken off: a 320-pixel canvas with a 40-pixel header gives 250.
        if(this.fullHeight)
        {
            return super.getHeight();
        }
        else
        {
            return super.getHeight() - 30 - (this.headerItem != null ? this.headerItem.getHeight() : 0);
        }
    }
    
    public final void setFullHeight(boolean fullHeight)
    {
        // Does not invalidate the layout; the new height takes effect at the next layout or paint.
        this.fullHeight = fullHeight;
    }
    
    public final void setSoftKeys(Command left, Command right)
    {
        synchronized(softKeyLock)
        {
            // Setting the same two command objects again neither marks the soft keys dirty nor
            // repaints.
            if(left == leftCommand && right == rightCommand)
            {
                return;
            }

            leftCommand = left;
            rightCommand = right;
            this.softKeysDirty = true;
            // This repaint does not set repaintPending, so paint treats it as a full redraw.
            this.repaint();                      
        }
    }

    public static Command getLeftCommand()
    {
        return leftCommand;
    }
    
    public static Command getRightCommand()
    {
        return rightCommand;
    }

    public final void run()
    {
        // Runs on the display thread after showNotify queues it.
        this.requestFullRepaint();
    }
    
    static MainController getController(ScrollListCanvas canvas)
    {
        // Static accessor for the private controller field.
        return canvas.controller;
    }
    
    static int getLastKey()
    {
        // Returns Integer.MIN_VALUE when no key is held.
        return lastKey;
    }
}
