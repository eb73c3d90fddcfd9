/*
 * Shows a framed popup with a message given either as a string id (code) or as raw text, with a
 * static or animated icon, scroll arrows and, in mode 1, a spinner. The show and setup methods
 * store the content, icons and commands; layout then sets the margins, wraps the message into
 * packed line entries and picks the visible window of lines. paint draws that window, handleAction
 * scrolls it, and needsRedraw tells the caller when animation or the auto-hide timeout needs a
 * repaint. The synchronized methods share this state, and layout has to run after each setup
 * before paint can draw any lines.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Generic popup for soft errors during local operations and progress display.

public final class ListPopup extends Widget {
	/**
	 * Mode 0 shows the icon above scrollable lines; any other mode puts the lines near the top
	 * third and, with mode 1, a spinner below them.
	 */
	public  int           mode;
	private boolean       overflow = false;
	private final Binding timeoutAction = new Binding(this, 5);
	
	private Sprite        animatedIcon;
	private Sprite        spinnerSprite;
	private Image         icon;
	public  int           flags = 0;
	public  Command       leftCommand;
	public  Command       rightCommand;
	public  Command	      centerCommand;
	/**
	 * String id of the message, or -1 when raw text is shown. While it is 119, setup and setupText
	 * return without changing anything.
	 */
	public  short         code = -1;
	private String        text = null;
	/**
	 * Wrapped lines from layout, each packed as start index << 16 | length.
	 */
	private int[]         lines;
	/**
	 * Time of the first paint after setup when autoHide is set; 0 means the timer is not running.
	 */
	private long          shownAt;
	
	private long          lastBlink;
	private int           blinkInterval = 50;
	
	/**
	 * firstLine to lastLine, inclusive, is the window of lines shown, at most visibleLines long;
	 * layout sets it and handleAction moves it.
	 */
	private int           firstLine = 0;
	private int           lastLine = 0;
	private int           visibleLines = 0;
	
	public  int           timeout = -1;
	private boolean       autoHide = false;
	
	private final Binding softKeyAction = new Binding(this, 0);
	
	public final synchronized void showCode
		   (short code, short icon, int mode, Command left, Command right,
		    Command center, int flags, int timeout) {
		this.setup(code, icon, mode, false, left, right, center, flags,
				   timeout, false);
	}
	
	public final synchronized void showText
	       (String text, short icon, int mode, Command left, Command right,
	        Command center, int flags, int timeout) {
		this.setupText(text, icon, mode, false, left, right, center, flags, timeout);
	}
	
	/**
	 * Ignores its icon, mode, right and center commands, timeout and doNotPin: it always shows the
	 * code in mode 0 with image 38 as an animated icon, the left command only and no timeout.
	 */
	public final synchronized void showCodeDefault
		   (short code, short icon, int mode, Command left, Command right,
		    Command center, int flags, int timeout, boolean doNotPin) {
		this.setup(code, (short) 38, 0, false, left, null, null, flags,
				   -1, true);
	}
	
	public final synchronized void setup
		   (short code, short icon, int mode, boolean autoHide, Command left,
		    Command right, Command center, int flags, int timeout,
		    boolean defaultAnimated) {
		if (this.code == 119) {
			return;
		}
		// Clearing shownAt makes the next paint restart the auto-hide timer.
		shownAt = 0;
		this.timeout = timeout;
		
		this.icon = null;
		this.text = null;
		
		this.code = code;
		
		this.mode = mode;
		
		if (this.mode == 1) {
			// The spinner image holds three frames stacked vertically, each a third of its height.
			Image buffer = LocalizedText.loadImage((short) 51);
			this.spinnerSprite = new Sprite(buffer, buffer.getWidth(),
											buffer.getHeight() / 3);
		}
		else {
			this.spinnerSprite = null;
		}
		
		this.autoHide = autoHide;
		
		this.leftCommand = left;
		this.rightCommand = right;
		this.centerCommand = center;
		this.flags = flags;
		
		if (defaultAnimated) {
			this.icon = null;
			Image buffer = LocalizedText.loadImage(icon);
			// Frames are squares as wide as the image, and the reference pixel is their center so
			// paint can center the icon on a point.
			this.animatedIcon = new Sprite(buffer, buffer.getWidth(),
										   buffer.getWidth());
			animatedIcon.defineReferencePixel(animatedIcon.getWidth() / 2,
											  animatedIcon.getHeight() / 2);
		}
		else {
			this.animatedIcon = null;
			this.icon = LocalizedText.loadImage(icon);
		}
	}
	
	public final synchronized void setupText
		   (String text, short icon, int mode, boolean autoHide, Command left,
		    Command right, Command center, int flags, int timeout) {
		if (code == 119) {
			return;
		}
		shownAt = 0;
		this.timeout = timeout;
		
		// Clears both sprites and the wrapped lines, so nothing is drawn in mode 0 until layout
		// wraps the new text.
		animatedIcon = null;
		spinnerSprite = null;
		
		code = -1;
		lines = null;
		this.text = text;
		
		this.icon = LocalizedText.loadImage(icon);
		this.mode = mode;
		this.autoHide = autoHide;
		
		leftCommand = left;
		rightCommand = right;
		centerCommand = center;
		this.flags = flags;
	}
	
	public final synchronized void paint(Graphics g, int x, int y) {
		// The auto-hide timer starts at the first paint, not at setup.
		if (autoHide && shownAt == 0) {
			shownAt = System.currentTimeMillis();
		}
		
		int centerX = x + width / 2;
		int centerY = y + height / 3;
		
		int bottomY = y + height / 4 * 3;
		
		// Draw a border on the dialog
		int iconZone = 0;
		
		g.setColor(0xFFFFFF);
		g.fillRect(x + 2, y + 2, getWidth() - 1 - 4, getHeight() - 1 - 4);
		
		g.setColor(0xE6E6E6);
		g.drawRoundRect(x + 1, y + 1, getWidth() - 1 - 2, getHeight() - 1 - 2, 4, 4);
		g.drawRoundRect(x    , y    , getWidth() - 1    , getHeight() - 1    , 6, 6);
		g.drawRect(x + 2, y + 2, getWidth() - 1 - 4, getHeight() - 1 - 4);
		g.setColor(0xCCCCCC);
		g.drawRoundRect(x + 2, y + 2, getWidth() - 1 - 4, getHeight() - 1 - 4, 4, 4);
		
		g.setColor(0x000000);
		g.setFont(LocalizedText.valueFont);
		
		int startY = 0;
		
		// With a spinner, the text starts near the top.
		if (spinnerSprite != null && mode != 0) {
			centerY = y + 10;
		}
		
		if (mode == 0) {
			// iconZone is the height of whichever of the static or animated icon is set, or 0.
			if (icon != null && animatedIcon == null) {
				iconZone = icon.getHeight();
			}
			if (animatedIcon != null && icon == null) {
				iconZone = animatedIcon.getHeight();
			}
			if (lines != null) {
				int pos;
				int iconY;
				int lineY;
				
				if (overflow) {
					// The slack left after margins, icon, visible lines and 6 px for arrows is
					// halved to place the icon's center near the top.
					pos = height - 2 * 3 - iconZone
						  - visibleLines * LocalizedText.getFontHeight(LocalizedText.valueFont);
					
					pos -= 6;
					iconY = y + pos / 2 + iconZone / 2;
					
					// Draw arrows
					g.setColor(0xCCCCCC);
					// The up arrow sits 4 px below the icon and appears only when lines above are
					// hidden; the down arrow sits under the last visible line when more lines
					// follow.
					int arrowIncrement = iconY + iconZone / 2 + 4;
					
					if (firstLine > 0) {
						g.fillTriangle(centerX + 8, arrowIncrement + 4,
									   centerX, arrowIncrement,
									   centerX - 8 + 1, arrowIncrement + 4);
					}
					
					arrowIncrement += 4 + visibleLines * LocalizedText.getFontHeight(LocalizedText.valueFont);
					
					if (lastLine < lines.length - 1) {
						g.fillTriangle(centerX + 8, arrowIncrement,
									   centerX, arrowIncrement + 4,
									   centerX - 8, arrowIncrement);
					}
					// Text begins 7 px below the icon's bottom edge.
					lineY = iconY + iconZone / 2 + 8 - 1;
				}
				else {
					// Free space is split in thirds; example: height 100, icon 20, three 12 px
					// lines give startY 38, pos 12, icon center y + 25, first line y + 47.
					startY = height - 2 * 3 - iconZone
							 - lines.length * LocalizedText.getFontHeight(LocalizedText.valueFont);
					pos = startY / 3;
					iconY = y + pos + iconZone / 2 + 3;
					lineY = y + pos * 2 + iconZone + 3;
				}
				g.setColor(0x000000);
				if (code != -1) {
					int li = 0;
					// Draws from firstLine for at most visibleLines rows, each one font height
					// lower.
					for (int i = firstLine; i < lastLine + 1 && li < visibleLines; i++) {
						LocalizedText.drawLineSegment(g, centerX, lineY + li * LocalizedText.getFontHeight(LocalizedText.valueFont),
													  Graphics.TOP | Graphics.HCENTER, lines, i);
						li++;
					}
				}
				else if (text != null) {
					int li = 0;
					for (int i = firstLine; i < lastLine + 1 && li < visibleLines; i++) {
						TextUtils.drawWrappedLine(text, g, centerX,
								 				 lineY + li * LocalizedText.getFontHeight(LocalizedText.valueFont),
								 				 Graphics.TOP | Graphics.HCENTER,
								 				 lines, i);
							li++;
					}
				}
				
				// setup and setupText leave at most one of icon and animatedIcon set, so at most
				// one of these draws; each paint advances the animation one frame.
				if (icon != null && animatedIcon == null) {
					g.drawImage(icon, centerX, iconY,
								Graphics.VCENTER | Graphics.HCENTER);
				}
				if (animatedIcon != null && icon == null) {
					animatedIcon.setRefPixelPosition(centerX, iconY);
					animatedIcon.paint(g);
					animatedIcon.nextFrame();
				}
			}
		}
		else {
			int ll = 0;
			int lineY = 0;
			
			// This branch reads lines without a null check, so layout must have wrapped the
			// message first.
			if (code != -1) {
				lineY = centerY;
				
				// When every line fits, the block is centered between centerY and bottomY;
				// example: centerY y + 40, bottomY y + 90 and two 12 px lines give lineY y + 53.
				if (visibleLines >= lines.length) {
					lineY += (bottomY - centerY
							  - lines.length * LocalizedText.getFontHeight(LocalizedText.valueFont)) / 2;
				}
				for (int i = firstLine; i < lastLine + 1; i++) {
					LocalizedText.drawLineSegment(g, centerX,
											lineY + ll * LocalizedText.getFontHeight(LocalizedText.valueFont),
										    Graphics.TOP | Graphics.HCENTER,
										    lines, i);
					ll++;
					if (ll == visibleLines) {
						break;
					}
				}
			}
			else if (text != null) {
				lineY = centerY;

				int li = 0;
				for (int i = firstLine; i < lastLine + 1 && li < visibleLines; i++) {
					TextUtils.drawWrappedLine(text, g, centerX,
							 				 lineY + li * LocalizedText.getFontHeight(LocalizedText.valueFont),
							 				 Graphics.TOP | Graphics.HCENTER,
							 				 lines, i);
						li++;
				}
			}
			
			g.setColor(0xCCCCCC);
			// The up arrow points up just above lineY; the down arrow sits 4 px below ll rows from
			// lineY.
			if (firstLine > 0) {
				g.fillTriangle(centerX + 8, lineY - 1, centerX,
						   	   lineY - 1 - 4, centerX - 8, lineY - 1);
			}
			if (lastLine < lines.length - 1) {
				g.fillTriangle(centerX + 8, lineY + ll * LocalizedText.getFontHeight(LocalizedText.valueFont) + 4, centerX,
						   	   lineY + ll * LocalizedText.getFontHeight(LocalizedText.valueFont) + 4 + 4,
						   	   centerX - 8, lineY + ll * LocalizedText.getFontHeight(LocalizedText.valueFont) + 4);
			}
			g.setColor(0x000000);
			if (spinnerSprite != null) {
				// The spinner's reference pixel is its top-left corner, so subtracting half its
				// size centers it on centerX and bottomY.
				spinnerSprite.setRefPixelPosition
					 (centerX - spinnerSprite.getWidth() / 2,
					  bottomY - spinnerSprite.getHeight() / 2);
				spinnerSprite.paint(g);
				spinnerSprite.nextFrame();
			}
		}
	}
	
	public final synchronized boolean needsRedraw() {
		synchronized (this) {
			// 5000 ms after the first paint, timeoutAction is dispatched and the timer cleared;
			// the next paint starts it again.
			if (autoHide && shownAt != 0
				&& System.currentTimeMillis() - shownAt > 5000) {
				dispatch(timeoutAction);
				shownAt = 0;
			}
		}
		
		// Mode 1 asks for a repaint every time for the spinner; an animated icon asks at most once
		// per blinkInterval, 50 ms.
		if (mode == 1) {
			return true;
		}
		else if (animatedIcon != null) {
			if ((System.currentTimeMillis() - lastBlink) > blinkInterval) {
				lastBlink = System.currentTimeMillis();
				return true;
			}
			return false;
		}
		return false;
	}
	
	public final boolean handleKey(int key) {
		switch (key) {
		case -5:
			// Key code -5 dispatches softKeyAction, binding id 0, and is consumed.
			dispatch(softKeyAction);
			return true;
		}
		return false;
	}
	
	public final boolean handleAction(int event, boolean virtualPress) {
		// Non-virtual presses within defaultDuration of the last accepted one are dropped; the
		// time is stored before the event is checked, even if it then scrolls nothing.
		if (!virtualPress && System.currentTimeMillis() - lastUpdate < defaultDuration) {
			return false;
		}
		lastUpdate = System.currentTimeMillis();
		
		switch (event) {
		// Event 1 moves the window up one line and event 6 down one; each returns false when
		// already at the end of the lines.
		case 1:
			if (firstLine == 0) {
				return false;
			}
			firstLine--;
			if (lastLine != 0) {
				lastLine--;
			}
			return true;
		case 6:
			if (lastLine + 1 <= lines.length - 1) {
				firstLine++;
				lastLine++;
				return true;
			}
			return false;
		}
		return false;
	}
	
	public final synchronized void layout(int newWidth, int newHeight) {
		// Mode 0 uses fixed margins; other modes take a quarter of the height above and below.
		if (mode == 0) {
			// Display mode
			top = 35;
			bottom = 35;
			left = 15;
			right = 15;
		}
		else {
			// Progress mode
			top = bottom = newHeight / 4;
			left = 15;
			right = 15;
		}
		
		width = newWidth - left - right;
		height = newHeight - top - bottom;
		
		if (code != -1) {
			// Text wraps to the width less 10 px padding on each side.
			lines = LocalizedText.wrapText(code,
					 				   	   width - 10 * 2, LocalizedText.valueFont,
					 				   	   false);
		}
		else if (text != null && code == -1) {
			int border = 10 * 2;
			
			lines = TextUtils.wrapText(text, width - border, width - border, LocalizedText.valueFont);
		}
		if (lines != null) {
			int iconZone = 0;
			
			if (icon != null && animatedIcon == null) {
				iconZone = icon.getHeight();
			}
			if (animatedIcon != null && icon == null) {
				iconZone = animatedIcon.getHeight();
			}			
			
			// Example: height 150, icon 20: height / 3 = 50 exceeds the icon, so the gap is 18,
			// lineY 31, and a 12 px font fits (150 - 31 - 3) / 12 = 9 lines.
			if (mode == 0) {
				// Shrink the gap above the icon when the icon is smaller than a third
				// of the height.
				int gapSegmentation = height / 3;
				
				if (gapSegmentation > iconZone) {
					gapSegmentation = 8 + iconZone / 2;
				}
				
				int lineY = gapSegmentation + iconZone / 2 + 3;
				
				// Calc the visibles lines.
				visibleLines = (height - lineY - 3) / LocalizedText.getFontHeight(LocalizedText.valueFont);
				
				firstLine = 0;
				if (visibleLines < lines.length) {
					// With overflow, 10 more px are kept for the scroll arrows; in the example
					// above (150 - 31 - 13) / 12 = 8 lines, so lastLine is 7.
					visibleLines = (height - lineY - 3 - 8 - 2)
								   / LocalizedText.getFontHeight(LocalizedText.valueFont);
					overflow = true;
					lastLine = visibleLines - 1;
				}
				else {
					lastLine = lines.length - 1;
					overflow = false;
				}
			}
			else {
				// Calc the visible lines.
				visibleLines = (height * 3 / 4 - 5 * 2 - 12)
							   / LocalizedText.getFontHeight(LocalizedText.valueFont);
				firstLine = 0;
				
				// lastLine is the smaller of the last line index and the last visible row.
				if (visibleLines > lines.length) {
					lastLine = lines.length - 1;
				}
				else {
					lastLine = visibleLines - 1;
				}
			}
		}
	}
	
	/**
	 * Drops the images and text; code, lines, commands and the scroll window are kept.
	 */
	public final synchronized void onReset() {
		animatedIcon = null;
		spinnerSprite = null;
		icon = null;
		text = null;
	}
}
