package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scroll bar widget implementation.
 * Displays scrollable position indicator.
 */
public final class ScrollBar extends Widget {
    private int scrollPosition;
    private int maxPosition;
    private int thumbHeight;
    private static Image trackImage = LocalizedText.loadImage((short) 55);
    /**
     * Horizontal offset that centres the 6-pixel thumb within the track image's width.
     */
    private static final int thumbX = (trackImage.getWidth() - 6) / 2;

    public ScrollBar() {
        scrollPosition = 0;
        maxPosition = 0;
    }

    // Set total item count for scrollbar sizing
    public final synchronized void setItemCount(int count) {
        if (count < 0) {
            maxPosition = 0;
        } else {
            maxPosition = count;
        }
        thumbHeight = height / (maxPosition + 1);
        if (thumbHeight < height / 4) {
            thumbHeight = height / 4;
        }
    }

    // Set current scroll position
    public final synchronized void setPosition(int position) {
        if (position > maxPosition) {
            scrollPosition = maxPosition;
            return;
        } else if (position < 0) {
            scrollPosition = 0;
            return;
        } else {
            scrollPosition = position;
        }
    }

    // Render the tiled track and the thumb indicator
    public final synchronized void paint(Graphics graphics, int x, int y) {
        for (int offset = 0; offset <= height; offset += trackImage.getHeight()) {
            graphics.drawImage(trackImage, x, y + offset, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(0x0eb4f1);
        if (maxPosition == 0) {
            // No scrollable content - thumb fills entire scrollbar
            graphics.fillRect(x + thumbX, y + 1, 6, height - 2);
            return;
        }
        if (scrollPosition != maxPosition) {
            // The travel is scaled with 10000 as a fixed-point factor to keep the fraction in
            // integer math. For example, height 100, thumb 25, max 3 and position 1 give
            // 75*10000/3 = 250000, then 1*250000/10000 = 25.
            graphics.fillRect(x + thumbX, y + scrollPosition * ((height - thumbHeight) * 10000 / maxPosition) / 10000, 6,
                              thumbHeight - 1);
            return;
        }
        // Thumb is at the bottom (last position)
        graphics.fillRect(x + thumbX, y + height - thumbHeight, 6, thumbHeight - 1);
    }

    // Calculate scrollbar dimensions
    public final void layout(int maxWidth, int maxHeight) {
        width = trackImage.getWidth();
        height = maxHeight - top - bottom;
    }
}
