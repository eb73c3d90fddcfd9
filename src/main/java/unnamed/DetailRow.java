/*
 * Draws one focusable list row in one of two looks chosen by kind: with kind 0, an icon beside a
 * title line and a detail line, over a gradient while the row is running; with kind 1, a centered
 * title over a strip made of a border sprite, its mirror and a tiled center image. setData stores
 * the string ids and the row icon. layout sizes the row and then calls onStart or onStop, which
 * for kind 1 load the sprite and tile images that paint relies on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Widget covering simple text + text + icon elements, or a bordered title.

public final class DetailRow extends Widget {
	/**
	 * Binding with id 0 that handleKey dispatches when key code -5 arrives.
	 */
	private final Binding fireAction = new Binding(this, 0);
	
	private short         title;
	private short		  detail;
	private Image		  icon;
	private byte          kind;
	private Sprite		  sprite = null;
	
	/**
	 * An icon id of -1 clears the icon. For kind 1 the icon field is replaced by a tile image the
	 * next time layout, onStart or onStop runs.
	 */
	public final void setData(short icon, short title, short detailStringId, byte kind) {
		this.kind = kind;
		this.title = title;
		this.detail = detailStringId;
		
		// Set widget selected
		this.highlighted = true;
		
		if (icon != -1) {
			this.icon = LocalizedText.loadImage(icon);
		}
		else {
			this.icon = null;
		}
	}
	
	public final boolean handleKey(int key) {
		switch (key) {
		case -5:
			dispatch(fireAction);
			return true;
		}
		return false;
	}
	
	public final void paint(Graphics g, int x, int y) {
		if (this.kind == 0) {
			if (this.isRunning()) {
				GfxUtil.fillGradientBox(g, x, y, width - 1, height - 1, 0xB0E6FA, 0x00AFF0,
										1, 0x00AFF0, LocalizedText.levelOrder);
			}
			// Kind 0 draws no text at all when no icon was set, only the gradient while running.
			if (icon != null) {
				g.drawImage(icon, x + 3, y + 3, Graphics.LEFT | Graphics.TOP);
			
				g.setColor(0x000000);
				g.setFont(LocalizedText.tinyFont);
			
				// Text starts 7 px right of the icon, and both lines are truncated to what remains
				// of the width less a 2 px margin.
				int zoneX = x + (5 + 2 + icon.getWidth());
			
				// The title is centered on the first quarter of the height and the detail on the
				// third quarter.
				LocalizedText.drawTruncated(title, g, zoneX,
									  		y + height / 4 - LocalizedText.getFontHeight(LocalizedText.tinyFont) / 2,
									  		Graphics.TOP | Graphics.LEFT,
									  		LocalizedText.tinyFont,
									  		width - zoneX - 2);
			
				g.setFont(LocalizedText.captionFont);
				LocalizedText.drawTruncated(detail, g, zoneX,
						  					y + height / 4 * 3 - LocalizedText.getFontHeight(LocalizedText.tinyFont) / 2,
						  					Graphics.TOP | Graphics.LEFT,
						  					LocalizedText.captionFont,
						  					width - zoneX - 2);
			}
		}
		else if (this.kind == 1) {
			// The left border is inset 6 px. The mirrored copy of the same sprite forms the right
			// border, at the row's right edge.
			int right = x + width;
			x += 6;
			
			// sprite and icon must already be loaded by onStart or onStop, which layout calls;
			// after onReset both are null until the next layout.
			int spriteWidth = sprite.getWidth();
			sprite.setPosition(x, y);
			sprite.paint(g);
			sprite.setTransform(Sprite.TRANS_MIRROR);
			sprite.setPosition(right - spriteWidth, y);
			sprite.paint(g);
			// Resetting the transform lets the next paint draw the left border unmirrored again.
			sprite.setTransform(Sprite.TRANS_NONE);
			
			int curClipX = g.getClipX();
			int curClipW = g.getClipWidth();
			
			// Tile the center image between the borders
			g.setClip(x, g.getClipY(), right - spriteWidth - x, g.getClipHeight());
			
			// Tiles start after the left border and step by the tile width; the clip cuts the last
			// tile at the right border.
			for (int i = x + spriteWidth; i < right - spriteWidth; i += icon.getWidth()) {
				g.drawImage(icon, i, y, Graphics.TOP | Graphics.LEFT);
			}
			// Only the horizontal clip was changed, so only X and width are restored.
			g.setClip(curClipX, g.getClipY(), curClipW, g.getClipHeight());
			
			g.setColor(0x000000);
			g.setFont(LocalizedText.errorFont);
			
			LocalizedText.drawTruncated(title, g, (x + right) / 2,
										y + sprite.getHeight() / 2 - LocalizedText.getFontHeight(LocalizedText.errorFont) / 2, Graphics.TOP
										| Graphics.HCENTER, LocalizedText.errorFont,
										width);
		}
	}
	
	public final void layout(int newWidth, int newHeight) {
		// Height depends only on the title font height h: 6 + (11 - h/2) + 2h, so h = 12 gives 6 +
		// 5 + 24 = 35.
		this.height = 2 * 3 + (11 - LocalizedText.getFontHeight(LocalizedText.titleFont) / 2)
					  + (LocalizedText.getFontHeight(LocalizedText.titleFont) << 1);
		
		this.width = newWidth - this.left - this.right;
		
		// The running state decides which image pair is loaded for kind 1.
		if (this.isRunning()) {
			this.onStart(0);
		}
		else {
			this.onStop();
		}
	}
	
	public final void onReset() {
		sprite = null;
		icon = null;
	}
	
	public final boolean isFocusable() {
		return true;
	}
	
	/**
	 * For kind 1, loads the image pair used while running; onStop loads the other pair. Other
	 * kinds keep their images.
	 */
	protected final void onStart(int offset) {
		if (kind == 1) {
			this.sprite = new Sprite(LocalizedText.loadImage((short) 73));
			this.icon = LocalizedText.loadImage((short) 72);
		}
	}
	
	protected final void onStop() {
		if (kind == 1) {
			this.sprite = new Sprite(LocalizedText.loadImage((short) 71));
			this.icon = LocalizedText.loadImage((short) 70);
		}
	}
}
