package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing helpers for row highlights, bands and input-box frames.
 */
public final class GfxUtil
{
    /**
     * Fills the box from x to x + w and from y to y + h inclusive, as drawRect does, so callers
     * pass width - 1 and height - 1. The colour runs from topRGB on the first scanline to
     * bottomRGB on the last. cornerInsets[i] is how far scanline i from the top and from the bottom
     * is cut in on both sides (for example {2, 1, 0} rounds the corners by 2 px); an empty array
     * gives square corners. border 1 adds a 1-px outline in borderRGB that follows the cut corners.
     */
    public static void fillGradientBox(Graphics g, int x, int y, int w, int h, int topRGB, int bottomRGB, int border, int borderRGB, int[] cornerInsets)
    {
        for (int row = 0; row <= h; row++)
        {
            // Scanlines are numbered from the nearer of the top and bottom edges.
            int edge = Math.min(row, h - row);
            int inset = edge < cornerInsets.length ? cornerInsets[edge] : 0;
            g.setColor(blend(topRGB, bottomRGB, row, h));
            g.drawLine(x + inset, y + row, x + w - inset, y + row);
            if (border == 1)
            {
                g.setColor(borderRGB);
                if (edge == 0)
                {
                    g.drawLine(x + inset, y + row, x + w - inset, y + row);
                }
                else
                {
                    // The outline runs in from the inset of the scanline nearer the edge, so a
                    // corner that steps by more than 1 px stays closed. For example insets 5 then
                    // 3 give a 2-px run.
                    int outer = edge - 1 < cornerInsets.length ? cornerInsets[edge - 1] : 0;
                    int run = Math.max(outer - inset - 1, 0);
                    g.drawLine(x + inset, y + row, x + inset + run, y + row);
                    g.drawLine(x + w - inset - run, y + row, x + w - inset, y + row);
                }
            }
        }
    }

    /**
     * Colour num/den of the way from a to b, per 8-bit channel; the top byte is ignored.
     */
    private static int blend(int a, int b, int num, int den)
    {
        int c = 0;
        for (int shift = 0; shift <= 16; shift += 8)
        {
            int ca = (a >> shift) & 0xFF;
            int cb = (b >> shift) & 0xFF;
            c |= (ca + (cb - ca) * num / den) << shift;
        }
        return c;
    }

    /**
     * Draws a frame exactly w by h px at x, y from a small frame image: its four corners
     * ((width - 1) / 2 by (height - 1) / 2 each) go to the corners, and the middle column and row
     * are repeated along the edges. The inside is left as it is. For example a 9x9 image has 4-px
     * corners and 1-px edge strips. The image must be at least 3x3. Transparent pixels draw
     * nothing.
     */
    public static void drawTiledFrame(Graphics g, Image frame, int x, int y, int w, int h)
    {
        int cw = (frame.getWidth() - 1) / 2;
        int ch = (frame.getHeight() - 1) / 2;
        int tw = frame.getWidth() - 2 * cw;
        int th = frame.getHeight() - 2 * ch;
        int right = x + w - cw;
        int bottom = y + h - ch;
        int anchor = Graphics.TOP | Graphics.LEFT;
        // Edges first, each piece cut to the room left, then the corners over their ends.
        for (int i = x + cw; i < right; i += tw)
        {
            int pw = Math.min(tw, right - i);
            g.drawRegion(frame, cw, 0, pw, ch, Sprite.TRANS_NONE, i, y, anchor);
            g.drawRegion(frame, cw, frame.getHeight() - ch, pw, ch, Sprite.TRANS_NONE, i, bottom, anchor);
        }
        for (int j = y + ch; j < bottom; j += th)
        {
            int ph = Math.min(th, bottom - j);
            g.drawRegion(frame, 0, ch, cw, ph, Sprite.TRANS_NONE, x, j, anchor);
            g.drawRegion(frame, frame.getWidth() - cw, ch, cw, ph, Sprite.TRANS_NONE, right, j, anchor);
        }
        g.drawRegion(frame, 0, 0, cw, ch, Sprite.TRANS_NONE, x, y, anchor);
        g.drawRegion(frame, frame.getWidth() - cw, 0, cw, ch, Sprite.TRANS_NONE, right, y, anchor);
        g.drawRegion(frame, 0, frame.getHeight() - ch, cw, ch, Sprite.TRANS_NONE, x, bottom, anchor);
        g.drawRegion(frame, frame.getWidth() - cw, frame.getHeight() - ch, cw, ch, Sprite.TRANS_NONE, right, bottom, anchor);
    }
}
