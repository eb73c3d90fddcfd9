/*
 * Widget that shows one image loaded by id through LocalizedText, optionally over a filled
 * background and with a coloured highlight rectangle drawn on top. configure is the one method
 * that changes image, offset, background and highlight. layout sizes the widget from the image and
 * the parent space, and paint draws the image vertically centred.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageWidget extends Widget
{
    private Image image;
    private short imageId;
    private int yOffset;
    private int backColor;
    private int highlight[];

    public ImageWidget(short imageId)
    {
        image = null;
        // Starting from -1 makes the first setImageId load any real id.
        this.imageId = -1;
        yOffset = 0;
        backColor = -1;
        setImageId(imageId);
    }

    public final void setImageId(short imageId)
    {
        configure(imageId, 0, -1, null);
    }

    public final void configure(short imageId, int yOffset, int backColor, int highlight[])
    {
        // Id -1 or the current id keeps the image already loaded, so repeat calls do not reload
        // it.
        if(imageId != -1 && imageId != this.imageId)
        {
            this.imageId = imageId;
            image = LocalizedText.loadImage(imageId);
        }
        this.yOffset = yOffset;
        this.backColor = backColor;
        this.highlight = highlight;
    }

    public final void paint(Graphics g, int x, int y)
    {
        if(image != null)
        {
            // alignment serves as the Graphics horizontal anchor: HCENTER (1) moves x to the middle
            // and RIGHT (8) to the right edge. Adding 2 (VCENTER) below matches y being moved to
            // mid-height.
            if(alignment == Graphics.HCENTER)
                x += width / 2;
            else
            if(alignment == Graphics.RIGHT)
                x += width;
            y += height >> 1;
            y += yOffset;
            if(backColor != -1)
            {
                g.setColor(backColor);
                // The background is filled from the clip origin, not from x and y.
                g.fillRect(g.getClipX(), g.getClipY(), width, height);
            }
            g.drawImage(image, x, y, Graphics.VCENTER | alignment);
            if(highlight != null)
            {
                // highlight holds the x and y offsets from the anchor point plus width and height
                // in slots 0 to 3, and the colour in slot 4.
                g.setColor(highlight[4]);
                g.fillRect(x + highlight[0], y + highlight[1], highlight[2], highlight[3]);
            }
        }
    }

    public final void layout(int parentWidth, int parentHeight)
    {
        if(image != null)
        {
            height = image.getHeight();
            if(opacity > 0)
            {
                // With opacity above 0 the height comes from percentOf over the space inside top
                // and bottom, but never below the image height; width uses targetOpacity the same
                // way.
                height = percentOf(parentHeight - top - bottom, opacity);
                if(height < image.getHeight())
                    height = image.getHeight();
            } else
            {
                height = image.getHeight();
            }
            if(targetOpacity > 0 && (parentWidth = percentOf(parentWidth - left - right, targetOpacity)) > image.getWidth())
                width = parentWidth;
            else
                width = image.getWidth();
        }
    }

    public final void onReset()
    {
        highlight = null;
    }
}
