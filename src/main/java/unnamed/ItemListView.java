/*
 * Shows a scrolling chat history built from the MessageRecord children of an ElementNode, normally
 * anchored so the last record ends at the bottom edge. layout() turns records into pixel heights
 * that are cached on each record, insertItem() updates those heights and the anchor as records
 * arrive, handleAction() scrolls 20 pixels per key, and paint() draws from the first visible
 * record downwards. The position is held in three linked values: selectedIndex, the top visible
 * record; offsetInItem, the non-positive offset of that record's top from the view's top; and
 * scrollOffset, the non-positive offset of the whole content. bind() comes first, and layout()
 * blocks until layout(int, int) supplies a size.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ItemListView extends Widget
{
  private ElementNode items;
  /**
   * selectedIndex stays -1 until a layout measures a record, and paint() draws no records while it
   * is -1; totalHeight is the sum of the measured record heights (partCount).
   */
  private int selectedIndex = -1, totalHeight = 0, offsetInItem = 0;
  /**
   * Equals 0 at the top of the content and height - totalHeight when the last record ends at the
   * view's bottom edge; updateScrollBar() turns its magnitude into a position in 20-pixel steps.
   */
  private int scrollOffset = 0;
  /**
   * Background colors for runs of messages, indexed by a record's flags; nextIndex() cycles
   * through them so that consecutive senders alternate.
   */
  private static int[] colors = { 0xB5D5FF, 0xE1E1E1, 0xDAEAFF };
  private ScrollBar scrollBar;
  /**
   * Width available to text: width, minus the scrollbar's width once the list overflows; each
   * record keeps in partIndex the clipWidth it was measured at.
   */
  private int clipWidth;
  private boolean overflowing;
  private boolean stopped;
  /**
   * Monitor shared by the two layout methods: layout() waits on it while width is still -1, and
   * layout(int, int) notifies it after setting the size. Using this object rather than this lets
   * sizing go ahead while layout() holds the view's own monitor.
   */
  private Boolean lock = new Boolean(true);
  /**
   * True while layout() runs; paint() then draws only the scrollbar, so records are not drawn
   * between measuring passes.
   */
  private boolean busy;

  /**
   * Clears the scroll state and sets width to -1, so the next layout() waits for layout(int, int)
   * before it measures anything.
   */
  synchronized public void bind(ElementNode newItems, ScrollBar newScrollBar)
  {
    stopped = false;

    this.selectedIndex = -1;
    this.totalHeight = 0;
    this.offsetInItem = 0;
    this.scrollOffset = 0;
    this.overflowing = false;

    items = newItems;
    items.setObserver(this);
    scrollBar = newScrollBar;
    width = -1;
  }

  /**
   * Computes the content box by subtracting the inherited padding from the offered size, then lets
   * the scrollbar lay itself out in that box. It synchronizes only on lock, so it can run while
   * layout() holds this object's monitor and waits.
   */
  public void layout(int availableWidth, int availableHeight)
  {
    synchronized (lock)
    {
      width = availableWidth - this.left - this.right;
      height = availableHeight - this.top - this.bottom;
      if (scrollBar != null)
        scrollBar.layout(width, height);
      clipWidth = width;

      if (overflowing && (scrollBar != null))
      {
        // When the list already overflows, text must leave room for the scrollbar drawn at the
        // right edge.
        clipWidth -= scrollBar.getRight();
      }

      // Wakes a layout() that is blocked waiting for the first size.
      lock.notify();
    }
  }

  /**
   * Measures every item and anchors the view at the bottom of the list. Returns true if stopLayout()
   * cut it short.
   */
  synchronized public boolean layout()
  {
    // Set before measuring so that paint() skips the records until both passes are done.
    busy = true;

    synchronized (lock)
    {
      // -1 means bind() ran but no size has arrived yet, and measuring needs the clipWidth that
      // layout(int, int) sets.
      if (width == -1)
      {
        try
        {
          lock.wait();
        }
        catch (Exception ignored)
        {
        }
      }
    }

    // Paired with the unlockUpdates() that follows the scrollbar update; each path through this
    // method reaches it.
    items.lockUpdates();
    MessageRecord m, lastMessage = null;
    selectedIndex = -1;
    totalHeight = 0;
    offsetInItem = 0;
    scrollOffset = 0;
    overflowing = false;

    // The first pass only has to learn whether the content exceeds the view, so it stops at the
    // first record that pushes totalHeight past height; stopLayout() also ends it early.
    for (int i = 0; ((i < items.childCount()) && (!stopped)); ++i)
    {
      m = items.getChild(i);
      totalHeight += measureItem(m, lastMessage, false);
      lastMessage = m;

      // Once any record is measured, a list that fits starts at index 0 with zero offsets; an
      // empty list keeps -1.
      selectedIndex = 0;
      if (totalHeight > height)
      {
        overflowing = true;
        break;
      }
    }

    // Overflow narrows clipWidth, which then differs from each record's cached partIndex, so the
    // second pass rewraps and remeasures every record at the new width.
    if (overflowing)
    {
      // if we are overflowing, we need to take the scrollbar's width into consideration for all elements
      if (scrollBar != null)
        clipWidth -= scrollBar.getRight();
      lastMessage = null;
      totalHeight = 0;
      for (int i = 0; ((i < items.childCount()) && (!stopped)); ++i)
      {
        try
        {
          // Sleeping a millisecond between records gives other threads time to run during a long
          // pass.
          Thread.sleep(1);
        }
        catch (InterruptedException e)
        {
        }
        m = items.getChild(i);
        totalHeight += measureItem(m, lastMessage, false);
        lastMessage = m;
      }

      // we scoot from the end, to find the offset from the bottom
      int runningHeight = 0;
      // Walks back from the last record until the summed heights reach the view height. Example:
      // height 100 and last three records 40, 50 and 30 tall give sums 40, 90 and 120, so the
      // third-last record becomes the top one with offsetInItem -20, hiding its first 20 pixels.
      for (int i = items.childCount() - 1; i >= 0; --i)
      {
        runningHeight += items.getChild(i).partCount;
        if (runningHeight >= height)
        {
          selectedIndex = i;
          offsetInItem = height - runningHeight;
          break;
        }
      }

      // now find scrollOffset
      scrollOffset = height - totalHeight;
    }

    updateScrollBar();

    items.unlockUpdates();

    // Records the styles this layout measured with; measureItem() compares them with TextUtils'
    // current ones and remeasures a record whenever they differ.
    items.mode = TextUtils.dateStyle;
    items.style = TextUtils.timeStyle;
    busy = false;
    return stopped;
  }

  public boolean isBusy()
  {
    return busy;
  }

  public void setBusy(boolean value)
  {
    busy = value;
  }

  /**
   * Only sets a flag: the measuring loops in layout() check it between records, and bind() clears
   * it.
   */
  public void stopLayout()
  {
    stopped = true;
  }

  /**
   * Scrolls by at most 20 pixels per accepted key, changing selectedIndex, offsetInItem and
   * scrollOffset together, and returns true only when it scrolled. direct false marks a repeated
   * key, which is ignored until defaultDuration ms have passed since lastUpdate.
   */
  synchronized public boolean handleAction(int key, boolean direct)
  {
    if (items.getChild(selectedIndex) != null)
    {
      if (!direct)
      {
        if ((System.currentTimeMillis() - lastUpdate) < defaultDuration)
        { // repeated input shortens the required delay
          // Each ignored repeat trims 10 ms from the inherited delay while that delay is above 10,
          // so a key that keeps repeating is accepted more and more often.
          if (defaultDuration > 10)
            defaultDuration -= 10;
          return false;
        }
      }

      lastUpdate = System.currentTimeMillis();
      // Each branch below releases this with unlockUpdates() before it returns.
      items.lockUpdates();

      if (totalHeight > height)
      { // this is an overflowing list
        if ((key == Canvas.UP) && (scrollOffset < 0))
        { // we are at the bottom of the list and want to go up
          // Moves 20 pixels towards the top, crossing into earlier records when the current top
          // record has too little hidden above. Example: offsetInItem -5 and a previous record 30
          // tall: 15 pixels remain, so that record becomes the top one at -30, then moves to -15,
          // and scrollOffset grows by 20 in total.
          int scroll = 20;
          while (scroll > 0)
          {
            if ((offsetInItem + scroll) <= 0)
            { // enough to offset the one we are showing
              offsetInItem += scroll;
              scrollOffset += scroll;
              scroll = 0;
            }
            else if (selectedIndex == 0)
            { // we are at the top of the list
              // Fewer than 20 pixels were left above, so the view stops flush with the top.
              offsetInItem = 0;
              scrollOffset = 0;
              scroll = 0;
            }
            else
            { // get another item and keep going
              selectedIndex--;
              scroll += offsetInItem;
              scrollOffset -= offsetInItem;
              // The previous record starts fully hidden, its top a whole record height above the
              // view.
              offsetInItem = -items.getChild(selectedIndex).partCount;
            }
          }
          items.unlockUpdates();
          updateScrollBar();
          return true;
        }
        else if ((key == Canvas.DOWN) && ((totalHeight + scrollOffset) > height))
        { // we are at the top of the list and we want to go down
          // Scrolls down by the smaller of 20 pixels and what is still hidden below the view, so
          // the last record never rises above the bottom edge.
          int scroll = totalHeight + scrollOffset - height;
          if (scroll > 20)
            scroll = 20;
          while (scroll > 0)
          {
            MessageRecord current = items.getChild(selectedIndex);
            // Visible height left in the current top record. Example: a 30-pixel record at -15 and
            // a scroll of 20: 15 is not more than 20, so the next record becomes the top one at 0
            // with 5 pixels still to move, which then go into its offsetInItem.
            int remaining = current.partCount + offsetInItem;
            if (remaining > scroll)
            { // we don't scroll past the current item
              offsetInItem -= scroll;
              scrollOffset -= scroll;
              scroll = 0;
            }
            else
            {
              scroll -= remaining;
              scrollOffset -= remaining;
              offsetInItem = 0;
              selectedIndex++;
            }
          }

          items.unlockUpdates();
          updateScrollBar();
          return true;
        }
      }

      // Other keys, a list that fits, and a scroll already at its limit all end here and return
      // false.
      items.unlockUpdates();
    }

    return false;
  }

  /**
   * Draws records from selectedIndex downwards, starting offsetInItem pixels above y and advancing
   * by each record's partCount until past the bottom; the scrollbar is drawn whenever the list
   * overflows, even during layout.
   */
  protected void paint(Graphics g, int x, int y)
  {
    if ((selectedIndex != -1) && !busy)
    {
    synchronized (this) {
      int yPosition = y + offsetInItem;
      g.setFont(LocalizedText.subtitleFont);
      for (int i = selectedIndex; i < items.childCount(); ++i)
      {
        MessageRecord msg = items.getChild(i);

        // Types 1, 4, 5 and 9 are boxed notices as wide as their measured width (partIndex); types
        // 3 and 7 are messages with a header line over their body text; any other type only takes
        // up its height.
        switch (msg.type)
        {
        case 1:
        case 4:
        case 5:
        {
          g.setColor(0xf8f5cf);
          g.fillRoundRect(x, yPosition, msg.partIndex - 1, msg.partCount - 1, 7, 7);

          g.setColor(0x0);
          if ((msg.partIds != null) && (msg.label != null))
          {
            // Each wrapped label line is centered in the box, one font height below the line
            // before it.
            for (int lineNum = 0; lineNum < msg.partIds.length; ++lineNum)
              TextUtils.drawWrappedLine(msg.label,
                                        g,
                                        x + (msg.partIndex / 2),
                                        yPosition + (lineNum * LocalizedText.getFontHeight(LocalizedText.subtitleFont)),
                                        Graphics.HCENTER | Graphics.TOP,
                                        msg.partIds,
                                        lineNum);
          }

          break;
        }
        case 3:
        case 7:
        {

          // flags is the run color that measureItem() chose from the previous record.
          g.setColor(colors[msg.flags]);
          // read false marks the first record of a sender's run, which gets a full colored header
          // bar; later records in the run get a thin rule through the header line and a small box
          // behind the timestamp.
          if (!msg.read)
          {
            g.fillRoundRect(x,
                            yPosition,
                            msg.partIndex - 1,
                            (LocalizedText.getFontHeight(LocalizedText.subtitleFont)) - 1,
                            7,
                            7);
          }
          else
          {
            g.drawLine(x,
                       yPosition
                       + ((LocalizedText.getFontHeight(LocalizedText.subtitleFont)) / 2),
                       x
                       + clipWidth,
                       yPosition
                       + ((LocalizedText.getFontHeight(LocalizedText.subtitleFont)) / 2));

            if (msg.tag != null)
            {
              g.fillRoundRect(x + clipWidth - LocalizedText.subtitleFont.stringWidth(msg.tag) - 2,
                              yPosition,
                              LocalizedText.subtitleFont.stringWidth(msg.tag) + 1,
                              (LocalizedText.getFontHeight(LocalizedText.subtitleFont)) - 1,
                              7,
                              7);
            }

          }

          g.setColor(0x0);
          // The sender's name appears only on the first record of a run and only when a timestamp
          // exists, shortened with an ellipsis to leave room for the timestamp on the right.
          if ((!msg.read) && (msg.getDisplayName() != null))
          {
            if (msg.tag != null)
              TextUtils.drawEllipsized(msg.getDisplayName(),
                                       g,
                                       x + 1,
                                       yPosition,
                                       Graphics.LEFT | Graphics.TOP,
                                       LocalizedText.subtitleFont,
                                       (clipWidth - LocalizedText.subtitleFont.stringWidth(msg.tag)) - 2);
          }

          if (msg.tag != null)
          {
            // The timestamp is right-aligned against the clip edge on the header line.
            LocalizedText.drawTextString(msg.tag, g, x + clipWidth - 1, yPosition, Graphics.RIGHT | Graphics.TOP);
          }

          g.setColor(0x0);

          int[] wrap = msg.partIds;
          String sender = msg.text;
          if (wrap != null)
          {
            int lineStart = 0;
            // Skips body lines scrolled above the top. Example: font height 10 and a record
            // starting 35 pixels above y give 3, decremented to 2, so the partly visible line at y
            // - 5 is still drawn.
            if ((yPosition < y))
            {
              if ((y - yPosition) > (LocalizedText.getFontHeight(LocalizedText.subtitleFont)))
              {
                lineStart = (y - yPosition) / (LocalizedText.getFontHeight(LocalizedText.subtitleFont));
                if (lineStart > 0)
                  lineStart--;
              }
            }

            if (sender != null)
            {
              for (int lineNum = lineStart; lineNum < wrap.length; ++lineNum)
              {
                // Line n is drawn one font height lower than its place in the wrap because the
                // record's first line is the header; drawing stops at the first line whose top
                // reaches the bottom edge.
                if ((yPosition + ((lineNum + 1) * (LocalizedText.getFontHeight(LocalizedText.subtitleFont)))) >= (y + height))
                  break;
                TextUtils.drawWrappedLine(sender,
                                          g,
                                          x,
                                          yPosition + ((lineNum + 1) * (LocalizedText.getFontHeight(LocalizedText.subtitleFont))),
                                          Graphics.LEFT | Graphics.TOP,
                                          wrap,
                                          lineNum);
              }
            }
          }
        }
          break;
        case 9:
        {
          g.setColor(0xf8f5cf);
          g.fillRoundRect(x, yPosition, msg.partIndex - 1, msg.partCount - 1, 7, 7);
        }
          break;
        default:
          break;
        }
        yPosition += msg.partCount;

        // Stops once the next record would start below the visible area.
        if (yPosition - y > height)
          break;
      }

    }
    }

    // The scrollbar sits at the right edge of the content box, where clipWidth left room for it.
    if ((scrollBar != null) && overflowing)
      scrollBar.drawAt(g, x + width - scrollBar.getRight(), y, false);
  }

  /**
   * Cycles a color index, wrapping to 0 at whichever limit comes first: the last index of colors
   * or one less than the node's attribute count. With all three colors usable, 0 gives 1, 1 gives
   * 2 and 2 gives 0.
   */
  private byte nextIndex(byte top)
  {
    if (top >= ((items.attributeCount() - 1)) || (top >= (colors.length - 1)))
    {
      return 0;
    }
    else
    {
      return ++top;
    }
  }

  /**
   * Returns a record's height in pixels. It recomputes the wrap, label, timestamp, color and run
   * flag only when the record was measured at another clipWidth, the node's styles differ from
   * TextUtils' current ones, or recurse forces it; otherwise it returns the cached partCount.
   */
  private int measureItem(MessageRecord msg, MessageRecord before, boolean recurse)
  {
    if ((msg.partIndex != clipWidth) || (items.mode != TextUtils.dateStyle) || (items.style != TextUtils.timeStyle) || recurse == true)
    {
      switch (msg.type)
      {
      case 3:
      {
        // Messages reserve one extra font line for the header with name and timestamp, so 3
        // wrapped lines at font height 12 give 48 pixels.
        msg.tag = TextUtils.formatTimestamp(msg.time);
        if (msg.text != null)
        {
          int[] lineWidth = TextUtils.wrapText(msg.text,
                                               clipWidth,
                                               clipWidth,
                                               LocalizedText.subtitleFont);

          msg.partCount = (lineWidth.length + 1)
            * (LocalizedText.getFontHeight(LocalizedText.subtitleFont));
          msg.partIds = lineWidth;
        }

        // Consecutive messages with the same address and type form a run. A new sender or type
        // takes the next color and starts a new header, while a repeat shares the color and is
        // marked read, so no header bar is drawn for it. A record with no predecessor keeps its
        // current flags and read.
        if (before != null)
        {
          if (!msg.address.equals(before.address) || msg.type != before.type)
          {
            msg.flags = nextIndex(before.flags);
            msg.read = false;
          }
          else
          {
            msg.flags = before.flags;
            msg.read = true;
          }
        }
      }
        break;
      case 4:
        // A notice's formatted label is its whole content, so its height is just its wrapped
        // lines, with no header line.
        msg.label = LocalizedText.formatString((short) 139,
                                               msg.getDisplayName(),
                                               null,
                                               null);
        if (msg.label != null)
        {
          int[] lineWidth = TextUtils.wrapText(msg.label,
                                               clipWidth,
                                               clipWidth,
                                               LocalizedText.subtitleFont);

          msg.partCount = (lineWidth.length)
            * (LocalizedText.getFontHeight(LocalizedText.subtitleFont));
          msg.partIds = lineWidth;
        }
        break;
      case 5:
        msg.label = LocalizedText.formatString((short) 140,
                                               msg.getDisplayName(),
                                               msg.text,
                                               null);
        if (msg.label != null)
        {
          int[] lineWidth = TextUtils.wrapText(msg.label,
                                               clipWidth,
                                               clipWidth,
                                               LocalizedText.subtitleFont);

          msg.partCount = (lineWidth.length)
            * (LocalizedText.getFontHeight(LocalizedText.subtitleFont));
          msg.partIds = lineWidth;
        }

        break;
      case 7:
      {
        msg.tag = TextUtils.formatTimestamp(msg.time);
        if (msg.text != null)
        {
          int[] lineWidth = TextUtils.wrapText(msg.text,
                                               clipWidth,
                                               clipWidth,
                                               LocalizedText.subtitleFont);

          msg.partCount = (lineWidth.length + 1)
            * (LocalizedText.getFontHeight(LocalizedText.subtitleFont));
          msg.partIds = lineWidth;

        }

        if (before != null)
        {
          if (!msg.address.equals(before.address) || msg.type != before.type)
          {

            msg.flags = nextIndex(before.flags);
            msg.read = false;
          }
          else
          {
            msg.flags = before.flags;
            msg.read = true;
          }
        }
      }
        break;
      case 1:
      {

        StringBuffer nameList = new StringBuffer();
        // Space-separated members are joined with a comma and a space, so "a b c" becomes "a, b,
        // c".
        for (Tokenizer nameTok = new Tokenizer(" ", msg.members); nameTok.hasMore(); )
        {
          nameList.append(nameTok.next());
          if (nameTok.hasMore())
            nameList.append(",").append(" ");
        }

        msg.label = LocalizedText.formatString((short) 138,
                                               msg.getDisplayName(),
                                               nameList.toString(),
                                               null);
        if (msg.label != null)
        {
          int[] lineWidth = TextUtils.wrapText(msg.label,
                                               clipWidth,
                                               clipWidth,
                                               LocalizedText.subtitleFont);
          msg.partCount = (lineWidth.length)
            * (LocalizedText.getFontHeight(LocalizedText.subtitleFont));
          msg.partIds = lineWidth;
        }
      }
        break;
      default:
        // Any other type takes one font line.
        msg.partCount = LocalizedText.getFontHeight(LocalizedText.subtitleFont);
      }

      // Stores the width this measurement used; the cache check above compares it with clipWidth.
      msg.partIndex = clipWidth;
    }

    return msg.partCount;
  }

  /**
   * Detaches from the node and drops both references while holding the view's monitor, so no
   * synchronized method is partway through using them when they are cleared.
   */
  public void onReset()
  {
    synchronized (this) {
      items.setObserver(null);
      items = null;
      scrollBar = null;
    }
  }

  public short getOpacity()
  {
    return 100;
  }

  public boolean isFocusable()
  {
    return true;
  }

  /**
   * Accounts for a record just placed in the node at index. If the view was showing the bottom, or
   * the whole list fit, it stays anchored to the bottom; otherwise the records on screen keep
   * their place.
   */
  synchronized public void insertItem(MessageRecord container, int index)
  {
    if (((scrollOffset + totalHeight) == height) || ((scrollOffset == 0) && (totalHeight <= height)))
    {
      totalHeight += measureItem(container,
                                 items.getChild(index - 1),
                                 false);

      // The records after the new one are remeasured with recurse set, because each one's color
      // and header depend on the record before it.
      if (index != items.childCount() - 1)
      {
        MessageRecord previous = items.getChild(index);
        for (int j = index + 1; j < items.childCount(); ++j)
        {
          measureItem(items.getChild(j), previous, true);
          previous = items.getChild(j);
        }
      }

      // Same bottom anchoring as in layout(): the record whose cumulative height, counted from the
      // end, reaches height becomes the top one.
      int runningHeight = 0;
      for (int i = items.childCount() - 1; i >= 0; --i)
      {
        runningHeight += items.getChild(i).partCount;
        if (runningHeight >= height)
        {
          selectedIndex = i;
          offsetInItem = height - runningHeight;
          break;
        }
      }

      if (height < totalHeight)
        scrollOffset = height - totalHeight;

      // A list that still fits is shown from its first record.
      if (selectedIndex == -1)
        selectedIndex = 0;

      // The first overflow narrows the text to make room for the scrollbar, so every record is
      // remeasured at the new clipWidth, and the anchor and totalHeight are rebuilt from the end.
      if (!overflowing && (totalHeight > height) && (scrollBar != null))
      {
        clipWidth -= scrollBar.getRight();
        int bestHeight = 0;
        selectedIndex = -1;
        totalHeight = 0;
        for (int i = items.childCount() - 1; i >= 0; --i)
        {
          int tempHeight = measureItem(items.getChild(i),
                                       items.getChild(i - 1),
                                       false);

          bestHeight += tempHeight;
          totalHeight += tempHeight;
          if (bestHeight >= height && selectedIndex == -1)
          {
            selectedIndex = i;
            offsetInItem = height - bestHeight;
          }
        }

        scrollOffset = height - totalHeight;
        overflowing = true;
      }
    }
    else
    {
      totalHeight += measureItem(container,
                                 items.getChild(index - 1),
                                 false);

      // A record inserted at or above the top visible one moves that record down an index, and
      // scrollOffset shifts by the new record's height, so the records on screen do not move.
      if (index <= selectedIndex)
      {
        selectedIndex++;
        scrollOffset -= container.partCount;
      }
    }

    updateScrollBar();
  }

  /**
   * Expresses the scroll range and position in 20-pixel steps, the same step handleAction() uses,
   * rounding up. Example: totalHeight 250 and height 100 give 150 / 20 = 7 remainder 10, so 8
   * steps; scrollOffset -150 gives position 8.
   */
  private void updateScrollBar()
  {
    if (scrollBar != null)
    {
      if (((totalHeight - height) % 20) == 0)
        scrollBar.setItemCount((totalHeight - height) / 20);
      else
        scrollBar.setItemCount(((totalHeight - height) / 20) + 1);

      if ((Math.abs(scrollOffset) % 20) == 0)
        scrollBar.setPosition(Math.abs(scrollOffset) / 20);
      else
        scrollBar.setPosition((Math.abs(scrollOffset) / 20) + 1);
    }
  }

  /**
   * Re-anchors to the bottom using the cached heights without remeasuring, unless the view already
   * shows the bottom or the list fits from the top.
   */
  synchronized public void snapToBottom()
  {
    if (!((scrollOffset + totalHeight) == height) && !((scrollOffset == 0) && (totalHeight <= height)))
    {
      int bestHeight = 0;
      selectedIndex = -1;
      for (int i = items.childCount() - 1; i >= 0; --i)
      {
        bestHeight += items.getChild(i).partCount;
        if (bestHeight >= height && selectedIndex == -1)
        {
          selectedIndex = i;
          offsetInItem = height - bestHeight;
        }
      }

      scrollOffset = height - totalHeight;
    }
  }
}
