/*
 * Base for screen elements with margins, a size set by layout, alignment, opacity and running and
 * highlighted flags. Owners call layout to fix width and height, then drawAt, which offsets by the
 * left and top margins before calling the subclass paint; start and stop flip running and call the
 * onStart and onStop hooks. Key handlers default to not consuming the key, and dispatch sends
 * bindings to one static event sink shared by all widgets, doing nothing until setEventSink is
 * called.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public int alignment = Graphics.LEFT;

    public int top = 0;
    public int bottom = 0;
    public int left = 0;
    public int right = 0;

    public int height = -1;
    public int width = -1;

    public short opacity = 0;
    public short targetOpacity = 0;
    public boolean running = false;
    public boolean highlighted = false;

    private static CommandMenu eventSink;
    public boolean flipped;
    public long lastUpdate = 0;
    public static long defaultDuration = 150L;

    /**
     * Clears margins, alignment and flags, but leaves size and opacity unchanged.
     */
    public final void reset() {
        alignment = Graphics.LEFT;
        right = 0;
        left = 0;
        bottom = 0;
        top = 0;
        highlighted = false;
        running = false;
    }

    public abstract void layout(int i, int j);

    public final void setBounds(int i, int j, int k, int l) {
        left = i;
        right = j;
        top = k;
        bottom = l;
    }

    public final void setAlignment(int anchor) {
        alignment = anchor;
    }

    public final int getHeight() {
        return height;
    }

    public final int getWidth() {
        return width;
    }

    public final void press() {
        highlighted = true;
    }
    public final void release() {
        highlighted = false;
    }

    /**
     * Outer extent including margins: top margin plus height plus bottom margin, and likewise for
     * the width in getRight.
     */
    public final int getBottom() {
        return top + height + bottom;
    }

    public final int getRight() {
        return left + width + right;
    }

    public boolean handleKey(int i) {
        return false;
    }

    public boolean handleKeyRelease(int i) {
        return false;
    }

    public boolean handleAction(int direction, boolean held) {
        return false;
    }

    public final void start(int i) {
        running = true;
        onStart(i);
    }

    protected void onStart(int i) {

    }

    public final void stop() {
        running = false;
        onStop();
    }

    protected void onStop() {

    }

    public static void setEventSink(CommandMenu commandmenu) {
        eventSink = commandmenu;
    }

    protected abstract void paint(Graphics g, int i, int j);

    public final void drawAt(Graphics g, int i, int j, boolean flag) {
        flipped = flag;
        paint(g, i + left, j + top);
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * Static, so events from any widget reach the same menu; with no sink set, the binding is
     * dropped.
     */
    public static void dispatch(Binding command) {
        if (eventSink != null) {
            eventSink.handleEvent(command);
        }
    }

    public boolean needsRedraw() {
        return false;
    }

    public short getOpacity() {
        return opacity;
    }

    /**
     * Clamps the value to 0..100, e.g. 130 is stored as 100 and -5 as 0.
     */
    public void setOpacity(short opacity) {
        if (opacity > 100) {
            this.opacity = 100;
        } else if (opacity < 0) {
            this.opacity = 0;
        } else {
            this.opacity = opacity;
        }
    }

    public final void resetTarget(short s) {
        targetOpacity = 100;
    }

    public final boolean isRunning() {
        return running;
    }

    public boolean isFocusable() {
        return false;
    }

    public static int percentOf(int i, int j) {
        // Computes i percent of j by splitting i into whole hundreds and a remainder, so the
        // products stay smaller; e.g. percentOf(250, 40) = 50 * 40 / 100 + 2 * 40 = 100.
        return ((i % 100) * j) / 100 + (i / 100) * j;
    }

    public void onReset() {
    }
}
