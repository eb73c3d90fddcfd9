/*
 * Single-line text entry field for keypad phones. It either hands editing to a native MIDP TextBox
 * on the first key press, or it edits in place with multi-tap input. In place, handleKey inserts
 * or cycles characters, handleKeyRelease turns held keys into digits or a star, handleAction moves
 * the cursor and backspace deletes; each keeps buffer, its display copy chars and the visible
 * window viewStart..viewEnd in step. needsRedraw is polled to blink the cursor, mask password text
 * and fire the idle and clear bindings after a second of quiet, and paint draws the result.
 * configure resets all of this and must come before use; display, textBox and handler are static,
 * so all instances share them.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class TextInputScreen extends Widget implements CommandListener {
   private Image icon;
   private Image modeIcon;
   /**
    * Holds the real text; every edit rebuilds chars from it, so the two always have the same
    * length.
    */
   private StringBuffer buffer;
   /**
    * Display copy of buffer used by paint and the width measurements; in password input (65536) it
    * holds '*' in place of hidden characters.
    */
   private char[] chars;
   /**
    * viewStart (inclusive) and viewEnd (exclusive) index the slice of chars that fits maxWidth and
    * is drawn.
    */
   private int viewStart;
   private int viewEnd;
   private static final Font inputFont;
   private final Binding idleAction;
   private final Binding clearAction;
   private final Binding upAction;
   private final Binding downAction;
   private final Binding exitAction;
   /**
    * MIDP TextField constraint value given to the native box; 3 (phone number) and 65536
    * (password) also change in-place editing, and Integer.MIN_VALUE is reported as 0.
    */
   private int inputMode;
   private int lastKey;
   /**
    * Time of the last accepted key; within a second of it the previous multi-tap character is
    * still pending, and 0 means nothing is pending.
    */
   private long lastKeyTime;
   /**
    * When nonzero, the time of the last backspace; clearAction fires once a second has passed or
    * on the next key press.
    */
   private long clearDeadline;
   private long keyTime;
   private long blinkDeadline;
   /**
    * Position within the current key's multi-tap characters; it wraps to 0 after the last one.
    */
   private int cycleIndex;
   private int cursor;
   private char currentChar;
   /**
    * Case or entry mode cycled by '*': 0 keeps the table's characters, 1 capitalizes at the start
    * and after a space, 2 upper-cases everything, 3 takes digits only; the icons are resources 33
    * to 36.
    */
   private int mode;
   private boolean cursorHidden;
   private boolean dirty;
   private byte style;
   private int maxWidth;
   private short titleId;
   private short hintId;
   private boolean editable;
   private int[] lines;
   private static final Image activeBackground;
   private static final Image inactiveBackground;
   private int rowHeight;
   /**
    * Time of the last key press; handleKeyRelease treats a key held 500 ms or longer as a long
    * press.
    */
   private long lastRepeatTime;
   private boolean plainFont;
   private int maxSize;
   private boolean useNativeBox;
   /**
    * Shared by all instances: the last configure call sets display and handler, and the last
    * native edit sets textBox.
    */
   private static Display display;
   private static TextBox textBox;
   private static CommandMenu handler;
   private Command okCommand;
   private Command cancelCommand;
   private short titleResId;

   /**
    * Leaves the hint off (-1) and uses the native box; the last argument becomes the title
    * resource that getTitle prefers.
    */
   public final void open(short titleId, int inputMode, boolean flag, Display display, CommandMenu handler, Command okCommand, Command cancelCommand, int titleResId) {
      this.configure(titleId, null, inputMode, (short)-1, false, 0, true, display, handler, okCommand, cancelCommand, (short)titleResId);
   }

   /**
    * Same as open, but with hint resource 128 and no separate title resource.
    */
   public final void openDefault(short titleId, int inputMode, short hintId, boolean flag, Display display, CommandMenu handler, Command okCommand, Command cancelCommand) {
      this.configure(titleId, null, inputMode, (short)128, false, 0, true, display, handler, okCommand, cancelCommand, (short)-1);
   }

   /**
    * Fixed phone-number setup: title 16, input mode 3, hint 128, plain title font, title resource
    * 228 and the native box.
    */
   public final void openForced(short titleId, int inputMode, short hintId, boolean flag, boolean otherFlag, Display display, CommandMenu handler, Command okCommand, Command cancelCommand, short titleResId) {
      this.configure((short)16, null, 3, (short)128, true, 0, true, display, handler, okCommand, cancelCommand, (short)228);
   }

   /**
    * In-place editor with an icon to the left of the box, input mode 0, no title and no commands.
    */
   public final void openWithImage(Image icon, int inputMode, boolean flag, Display display, CommandMenu handler, Command okCommand, Command cancelCommand) {
      this.configure((short)-1, icon, 0, (short)-1, false, 0, false, display, handler, null, null, (short)-1);
   }

   /**
    * Clears the text, cursor and view window, and stores the display objects; phone input (3)
    * starts in digit mode 3 with its icon, everything else in mode 0. maxSize 0 means no length
    * limit.
    */
   public final void configure(short titleId, Image icon, int inputMode, short hintId, boolean plainFont, int maxSize, boolean useNativeBox, Display display, CommandMenu handler, Command okCommand, Command cancelCommand, short titleResId) {
      super.reset();
      this.useNativeBox = useNativeBox;
      this.titleResId = titleResId;
      TextInputScreen.display = display;
      TextInputScreen.handler = handler;
      this.okCommand = okCommand;
      this.cancelCommand = cancelCommand;
      this.editable = true;
      this.buffer.delete(0, this.buffer.length());
      this.chars = new char[0];
      this.viewStart = 0;
      this.viewEnd = 0;
      this.mode = 0;
      this.modeIcon = LocalizedText.loadImage((short)33);
      this.titleId = titleId;
      this.icon = icon;
      this.inputMode = inputMode;
      // flipped makes the next paint draw the icon and title lines; paint clears it again.
      this.flipped = true;
      if (this.inputMode == 3) {
         this.mode = 3;
         this.modeIcon = LocalizedText.loadImage((short)36);
      }

      this.highlighted = true;
      this.cursor = 0;
      this.style = 0;
      this.hintId = hintId;
      this.lines = null;
      this.plainFont = plainFont;
      this.maxSize = maxSize;
      // Unless style is 1, handleAction ignores left and right and the cursor starts hidden.
      if (this.style != 1) {
         this.editable = false;
         this.cursorHidden = true;
      }

   }

   /**
    * Integer.MIN_VALUE is reported as 0; handleKey then sets constraint 2097152 on the box
    * instead.
    */
   public final int getInputMode() {
      return this.inputMode == Integer.MIN_VALUE ? 0 : this.inputMode;
   }

   /**
    * Returns true when the key is consumed. With the native box, any printable key, -8 or -5 opens
    * a TextBox preloaded with the text and commands; otherwise only a running widget edits, and -5
    * is left to the caller.
    */
   public final synchronized boolean handleKey(int keyCode) {
      if (this.useNativeBox) {
         if (keyCode >= 32 || keyCode == -8 || keyCode == -5) {
            textBox = new TextBox(this.getTitle(), null, 255, this.getInputMode());
            textBox.setCommandListener(this);
            if (this.inputMode == 0) {
               textBox.setInitialInputMode("MIDP_LOWERCASE_LATIN");
            }

            if (this.inputMode == Integer.MIN_VALUE) {
               textBox.setConstraints(2097152);
            }

            // maxSize 0 keeps the box's own limit; the limit is then raised when needed so
            // setString is never given more than the box allows.
            textBox.setMaxSize(this.maxSize == 0 ? textBox.getMaxSize() : this.maxSize);
            // Phone numbers are edited without their leading '+'
            if (this.mode == 3 && this.inputMode == 3 && this.buffer.toString().length() > 0 && this.buffer.toString().startsWith("+")) {
               // The dropped '+' means the limit only has to cover length - 1 characters.
               if (textBox.getMaxSize() < this.buffer.length() - 1) {
                  textBox.setMaxSize(this.buffer.length() - 1);
               }

               textBox.setString(this.buffer.toString().substring(1));
            } else {
               if (textBox.getMaxSize() < this.buffer.length()) {
                  textBox.setMaxSize(this.buffer.length());
               }

               textBox.setString(this.buffer.toString());
            }

            if (this.okCommand != null) {
               textBox.addCommand(this.okCommand);
            }

            if (this.cancelCommand != null) {
               textBox.addCommand(this.cancelCommand);
            }

            textBox.setTitle(this.getTitle());
            display.setCurrent(textBox);
            return true;
         }

         return false;
      } else if (this.running && keyCode != -5) {
         this.keyTime = System.currentTimeMillis();
         this.lastRepeatTime = this.keyTime;
         // '*' switches the case mode instead of typing, except in phone input (3).
         if (keyCode == 42 && this.inputMode != 3) {
            this.changeMode(1);
         } else {
            // Keys below 32 other than -8, which deletes, are not consumed.
            if (keyCode < 32) {
               if (keyCode == -8) {
                  this.backspace();
                  this.dirty = true;
                  this.lastKey = keyCode;
                  this.lastKeyTime = System.currentTimeMillis();
                  return true;
               }

               return false;
            }

            boolean repeat = false;
            // Keeps the cursor visible for one second after typing.
            this.blinkDeadline = this.keyTime + 1000L;
            this.cursorHidden = false;
            char[] keyChars;
            // Digits use their own multi-tap row; '*' uses row 10 and every other key row 11.
            if (keyCode >= 48 && keyCode <= 57) {
               keyChars = LocalizedText.multiTapChars[keyCode - 48];
            } else if (keyCode == 42) {
               keyChars = LocalizedText.multiTapChars[10];
            } else {
               keyChars = LocalizedText.multiTapChars[11];
            }

            // Pressing the same key again within a second cycles through its characters
            if (this.keyTime - this.lastKeyTime <= 1000L && keyCode == this.lastKey && this.mode != 3) {
               // With three characters, successive presses pick indexes 0, 1, 2, 0; a repeat
               // overwrites the previous character instead of inserting.
               repeat = true;
               if (this.cycleIndex < keyChars.length - 1) {
                  ++this.cycleIndex;
               } else {
                  this.cycleIndex = 0;
               }
            } else {
               this.cycleIndex = 0;
            }

            // A key press sends a pending clear notification at once.
            if (this.clearDeadline != 0L) {
               this.dispatch(this.clearAction);
               this.clearDeadline = 0L;
            }

            if (this.mode == 2) {
               if (keyChars.length == 0) {
                  if (keyCode == 42) {
                     this.currentChar = '*';
                  } else if (keyCode == 35) {
                     this.currentChar = '#';
                  }
               } else {
                  this.currentChar = Character.toUpperCase(keyChars[this.cycleIndex]);
               }
            } else if (this.mode == 1) {
               // A repeat replaces the character at cursor-1, so the one before it (cursor-2)
               // decides; a fresh press looks at cursor-1. Example: text "ok " with cursor 3 and a
               // fresh press gives an upper-case letter.
               boolean capitalize;
               if (repeat) {
                  if (this.cursor > 1) {
                     if (this.buffer.charAt(this.cursor - 2) == ' ') {
                        capitalize = true;
                     } else {
                        capitalize = false;
                     }
                  } else {
                     capitalize = true;
                  }
               } else if (this.cursor > 0) {
                  if (this.buffer.charAt(this.cursor - 1) == ' ') {
                     capitalize = true;
                  } else {
                     capitalize = false;
                  }
               } else {
                  capitalize = true;
               }

               if (capitalize) {
                  if (keyChars.length == 0) {
                     if (keyCode == 42) {
                        this.currentChar = '*';
                     } else if (keyCode == 35) {
                        this.currentChar = '#';
                     }
                  } else {
                     this.currentChar = Character.toUpperCase(keyChars[this.cycleIndex]);
                  }
               } else if (keyChars.length == 0) {
                  if (keyCode == 42) {
                     this.currentChar = '*';
                  } else if (keyCode == 35) {
                     this.currentChar = '#';
                  }
               } else {
                  this.currentChar = keyChars[this.cycleIndex];
               }
            } else if (this.mode == 3) {
               // Digit mode types only digits; currentChar 0 means nothing is inserted.
               if (keyCode < 48 || keyCode > 57) {
                  this.currentChar = 0;
               } else {
                  this.currentChar = (char)(48 + (keyCode - 48));
               }

               // When the cursor is at the start of phone input, a '+' goes in first; a non-digit
               // key inserts nothing after it, so chars is rebuilt here.
               if (this.inputMode == 3 && this.cursor == 0) {
                  this.buffer.insert(this.cursor, "+");
                  ++this.viewEnd;
                  ++this.cursor;
                  if (keyCode < 48 || keyCode > 57) {
                     this.chars = new char[this.buffer.length()];
                     this.buffer.getChars(0, this.buffer.length(), this.chars, 0);
                     this.computeStart();
                  }
               }
            } else if (keyChars.length == 0) {
               if (keyCode == 42) {
                  this.currentChar = '*';
               } else if (keyCode == 35) {
                  this.currentChar = '#';
               }
            } else {
               this.currentChar = keyChars[this.cycleIndex];
            }

            if (this.currentChar != 0) {
               if (!repeat) {
                  // maxSize 0 means no limit; at the limit the key is ignored.
                  if (this.buffer.length() < this.maxSize || this.maxSize == 0) {
                     this.buffer.insert(this.cursor, this.currentChar);
                     this.chars = new char[this.buffer.length()];
                     this.buffer.getChars(0, this.buffer.length(), this.chars, 0);
                     ++this.cursor;
                     // Password input keeps the new character visible and masks the rest.
                     if (this.inputMode == 65536) {
                        this.maskText(false);
                     }

                     // Within three characters of the window's right edge the window slides right
                     // by one; otherwise only its end is recomputed.
                     if (this.viewEnd - this.cursor < 3) {
                        ++this.viewEnd;
                        this.computeStart();
                     } else {
                        this.computeEnd();
                     }
                  }
               } else if (this.cursor > 0) {
                  this.buffer.setCharAt(this.cursor - 1, this.currentChar);
                  this.chars[this.cursor - 1] = this.currentChar;
                  if (this.inputMode == 65536) {
                     this.maskText(false);
                  }
               }
            }
         }

         // Every handled key, including a '*' mode change, requests a redraw and becomes the
         // reference for the next repeat check.
         this.dirty = true;
         this.lastKey = keyCode;
         this.lastKeyTime = System.currentTimeMillis();
         return true;
      } else {
         return false;
      }
   }

   public final synchronized boolean handleKeyRelease(int keyCode) {
      // Held keys: '*' inserts a literal star, digits replace the last character with the digit itself
      if (this.lastRepeatTime != 0L && System.currentTimeMillis() - this.lastRepeatTime >= 500L) {
         // Backspace restarts the timer, so another deletion needs another 500 ms; any other key
         // acts once.
         if (keyCode == -8) {
            this.lastRepeatTime = System.currentTimeMillis();
         } else {
            this.lastRepeatTime = 0L;
         }

         if (this.isRunning()) {
            if (keyCode == -8) {
               this.backspace();
            } else {
               if (keyCode < 32) {
                  return false;
               }

               // Digit mode already typed the digit on press, so only '*' is handled.
               if (this.mode == 3 && keyCode != 42) {
                  return false;
               }

               // The key code itself becomes the character, e.g. 50 gives '2' and 42 gives '*'.
               this.currentChar = (char)(48 + (keyCode - 48));
               // A long '*' types a star and calls changeMode(-1) to undo the mode step its press
               // made.
               if (keyCode == 42 && this.inputMode != 3) {
                  if (this.buffer.length() < this.maxSize || this.maxSize == 0) {
                     this.buffer.insert(this.cursor, this.currentChar);
                     this.chars = new char[this.buffer.length()];
                     this.buffer.getChars(0, this.buffer.length(), this.chars, 0);
                     ++this.cursor;
                     ++this.viewEnd;
                     if (this.inputMode == 65536) {
                        this.maskText(false);
                     }

                     this.changeMode(-1);
                  }
               } else if (this.cursor > 0) {
                  this.buffer.setCharAt(this.cursor - 1, this.currentChar);
                  this.chars[this.cursor - 1] = this.currentChar;
                  if (this.inputMode == 65536) {
                     this.maskText(false);
                  }
               }

               if (this.viewEnd - this.cursor < 3) {
                  this.computeStart();
               } else {
                  this.computeEnd();
               }

               // Clearing lastKey stops the next press from cycling the character just replaced.
               this.lastKey = 0;
               if (this.inputMode == 65536) {
                  this.lastKeyTime = System.currentTimeMillis();
               }

               this.dispatch(this.idleAction);
            }

            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Steps mode through 0, 1, 2, 3 and wraps at both ends (3 + 1 gives 0, 0 - 1 gives 3), then
    * loads the matching icon; the callers here pass only 1 and -1.
    */
   private void changeMode(int step) {
      if (step > 0) {
         if (this.mode != 3) {
            this.mode += step;
         } else {
            this.mode = 0;
         }
      } else if (this.mode != 0) {
         this.mode += step;
      } else {
         this.mode = 3;
      }

      switch(this.mode) {
      case 0:
         this.modeIcon = LocalizedText.loadImage((short)33);
         break;
      case 1:
         this.modeIcon = LocalizedText.loadImage((short)34);
         break;
      case 2:
         this.modeIcon = LocalizedText.loadImage((short)35);
         break;
      case 3:
         this.modeIcon = LocalizedText.loadImage((short)36);
      }

   }

   /**
    * Deletes the character before the cursor; with an empty buffer or the cursor at 0 nothing is
    * removed, but an empty buffer still fires clearAction.
    */
   public final synchronized void backspace() {
      if (this.buffer.length() > 0 && this.cursor > 0) {
         this.buffer.delete(this.cursor - 1, this.cursor);
         this.chars = new char[this.buffer.length()];
         this.buffer.getChars(0, this.buffer.length(), this.chars, 0);
         --this.cursor;
         if (this.inputMode == 65536) {
            this.maskText(true);
         }

         // When the window is scrolled, it shrinks from the right and the start is recomputed, so
         // earlier characters scroll back in.
         if (this.viewEnd > 0 && this.viewStart > 0) {
            --this.viewEnd;
            this.computeStart();
         } else {
            this.computeEnd();
         }

         this.dirty = true;
         // Ends any pending multi-tap character, so the next press inserts.
         this.lastKeyTime = 0L;
         // Non-empty text arms clearAction for one second later through needsRedraw; emptying the
         // text fires it at once below.
         if (this.buffer.length() > 0) {
            this.clearDeadline = System.currentTimeMillis();
         } else {
            this.clearDeadline = 0L;
         }
      }

      if (this.buffer.length() == 0) {
         this.dispatch(this.clearAction);
      }

   }

   public final String getText() {
      return this.buffer.toString();
   }

   public final int getLength() {
      return this.buffer.length();
   }

   /**
    * Example in phone mode: "0044123" becomes "+44123", while text already starting with '+' is
    * kept. The cursor and window end move to the end of the text.
    */
   public final synchronized void setText(String text) {
      this.buffer.delete(0, this.buffer.length());
      if (this.mode == 3 && this.inputMode == 3 && text.length() > 0 && !text.startsWith("+")) {
         if (text.startsWith("00")) {
            text = text.substring(2);
         }

         this.buffer.append("+");
      }

      this.buffer.append(text);
      this.chars = new char[this.buffer.length()];
      this.buffer.getChars(0, this.buffer.length(), this.chars, 0);
      if (this.inputMode == 65536) {
         this.maskText(true);
      }

      this.cursor = this.buffer.length();
      this.viewEnd = this.buffer.length();
      this.computeStart();
   }

   /**
    * Draws at (x, y): the optional icon, the wrapped title lines, the box and its frame, the mode
    * icon, the visible text slice or the grey hint, and the cursor.
    */
   public final synchronized void paint(Graphics g, int x, int y) {
      int startX = x;
      int width = this.getWidth();
      if (this.icon != null) {
         // Anchor 6 (left, vertical centre) centres the icon on the box row; its width plus 3
         // shifts everything right even when it is not drawn.
         if (this.flipped) {
            g.drawImage(this.icon, x, y + this.rowHeight / 2, 6);
         }

         x += this.icon.getWidth() + 3;
      }

      g.setColor(0);
      g.setFont(LocalizedText.errorFont);
      int lineIndex;
      // Title lines are drawn above the box only for style 0, and the box is then indented by 6.
      if (this.lines != null && this.style == 0) {
         if (this.plainFont) {
            g.setFont(Font.getFont(g.getFont().getFace(), 0, g.getFont().getSize()));
         }

         for(lineIndex = 0; lineIndex < this.lines.length; ++lineIndex) {
            if (this.flipped || !this.isRunning()) {
               LocalizedText.drawLineSegment(g, x, y, 20, this.lines, lineIndex);
            }

            y += LocalizedText.getFontHeight(LocalizedText.errorFont);
         }

         x += 6;
      }

      // Running or style 1: a white rounded fill inset by 4 px.
      if (this.isRunning() || this.style == 1) {
         g.setColor(16777215);
         g.fillRoundRect(x + 4, y + 4, width - x + startX - 8, this.rowHeight - 8, 7, 7);
      }

      // The active frame fills the whole row; the inactive frame is inset by 3 px.
      if (this.isRunning() && this.style != 1) {
         if (this.flipped) {
            GfxUtil.drawTiledFrame(g, activeBackground, x, y, width - x + startX, this.rowHeight);
         }
      } else if (this.style != 1 || this.flipped) {
         GfxUtil.drawTiledFrame(g, inactiveBackground, x + 3, y + 3, width - x + startX - 6, this.rowHeight - 6);
      }

      // Mode icon anchored right and vertically centred (10), 7 px inside the right edge; a native
      // box shows its own mode.
      if ((this.isRunning() || this.style == 1) && !this.useNativeBox) {
         lineIndex = startX + width - 4 - 3;
         int iconY = y + this.rowHeight / 2;
         g.drawImage(this.modeIcon, lineIndex, iconY, 10);
      }

      g.setColor(0);
      g.setFont(inputFont);
      x += 7;
      int boxTop = y;
      y += this.rowHeight / 2 - LocalizedText.getFontHeight(inputFont) / 2;
      LocalizedText.drawCharRange(this.chars, this.viewStart, this.viewEnd, g, x, y, 20);
      // Grey (0x777777) hint only while the text is empty.
      if (this.hintId != -1 && this.chars.length == 0) {
         g.setColor(7829367);
         LocalizedText.drawTruncated(this.hintId, g, x, y, this.alignment | Graphics.TOP, inputFont, this.maxWidth);
         g.setColor(0);
      }

      // The cursor is a vertical line at the width of the characters from viewStart to cursor, 6
      // px below the box top and 7 px above its bottom.
      if ((this.isRunning() || this.style == 1) && !this.cursorHidden) {
         g.drawLine(x + inputFont.charsWidth(this.chars, this.viewStart, this.cursor - this.viewStart), boxTop + 4 + 2, x + inputFont.charsWidth(this.chars, this.viewStart, this.cursor - this.viewStart), boxTop + this.rowHeight - 4 - 3);
      }

      if (this.flipped) {
         this.flipped = false;
      }

   }

   /**
    * Directions 6 and 1 only dispatch the down or up binding and return false, so the caller can
    * move focus. Left (2) and right (5) are rate-limited: unless force is set, they act only once
    * defaultDuration has passed since lastUpdate.
    */
   public final synchronized boolean handleAction(int direction, boolean force) {
      if (direction == 6) {
         this.dispatch(this.downAction);
         return false;
      } else if (direction == 1) {
         this.dispatch(this.upAction);
         return false;
      } else if (force || System.currentTimeMillis() - this.lastUpdate >= this.defaultDuration) {
         this.lastUpdate = System.currentTimeMillis();
         this.blinkDeadline = System.currentTimeMillis() + 1000L;
         if (this.style == 1) {
            this.cursorHidden = false;
         }

         if (direction == 2 && this.editable) {
            this.dirty = true;
            // Left first commits a multi-tap character typed within the last second, masking it in
            // password input, then moves.
            if (this.keyTime - this.lastKeyTime <= 1000L) {
               this.lastKeyTime = 0L;
               if (this.inputMode == 65536) {
                  this.maskText(true);
               }
            }

            if (this.cursor > 0) {
               --this.cursor;
               // Scrolls left by one when the cursor comes within three characters of the window
               // start.
               if (this.cursor - this.viewStart < 3 && this.viewStart > 0) {
                  --this.viewStart;
                  this.computeEnd();
               }
            }

            return true;
         } else if (direction == 5 && this.editable) {
            this.dirty = true;
            // Right with a pending character only commits it and leaves the cursor; the nonzero
            // check keeps the initial state, where both times are 0, from counting as pending.
            if (this.keyTime - this.lastKeyTime <= 1000L && (this.keyTime != 0L || this.lastKeyTime != 0L)) {
               this.lastKeyTime = 0L;
               if (this.inputMode == 65536) {
                  this.maskText(true);
               }

               return true;
            } else {
               if (this.cursor < this.buffer.length()) {
                  ++this.cursor;
                  // Scrolls right by one near the window end, as long as text remains beyond it.
                  if (this.viewEnd - this.cursor < 3 && this.viewEnd < this.buffer.length()) {
                     ++this.viewEnd;
                     this.computeStart();
                  }
               }

               return true;
            }
         } else {
            return false;
         }
      } else {
         // An early call shortens the interval by 10 ms (e.g. 100 to 90) while it is above 10, so
         // a held key speeds up.
         if (this.defaultDuration > 10L) {
            this.defaultDuration -= 10L;
         }

         return false;
      }
   }

   /**
    * On becoming active, the cursor and window move to the end of the text; entering with
    * direction 6 also fires exitAction.
    */
   protected final void onStart(int direction) {
      this.viewEnd = this.buffer.length();
      this.cursor = this.buffer.length();
      this.computeStart();
      if (direction == 6) {
         this.dispatch(this.exitAction);
      }

   }

   /**
    * Polled; returns true once per change. Does nothing unless the widget is highlighted or has
    * style 1.
    */
   public final synchronized boolean needsRedraw() {
      if (!this.highlighted && this.style != 1) {
         return false;
      } else {
         if (this.blinkDeadline == 0L) {
            this.blinkDeadline = System.currentTimeMillis();
         }

         // Every 500 ms while running, style 1 toggles the cursor and a redraw is requested.
         if (System.currentTimeMillis() - this.blinkDeadline > 500L && this.isRunning()) {
            if (this.style == 1) {
               this.cursorHidden = !this.cursorHidden;
            }

            this.blinkDeadline = System.currentTimeMillis();
            this.dirty = true;
         }

         // Password input hides the last typed character once a second passes without keys.
         if (this.inputMode == 65536 && this.lastKeyTime != 0L && System.currentTimeMillis() - this.lastKeyTime > 1000L) {
            this.maskText(true);
            if (!this.isRunning()) {
               this.flipped = true;
            }

            this.computeEnd();
            this.dirty = true;
         }

         // One second without keys fires idleAction once; setting lastKeyTime to 0 also ends the
         // multi-tap repeat.
         if (this.lastKeyTime != 0L && System.currentTimeMillis() - this.lastKeyTime > 1000L) {
            this.dispatch(this.idleAction);
            this.lastKeyTime = 0L;
         }

         if (this.clearDeadline != 0L && System.currentTimeMillis() - this.clearDeadline > 1000L) {
            this.dispatch(this.clearAction);
            this.clearDeadline = 0L;
         }

         if (this.dirty) {
            this.dirty = false;
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * maxWidth is the width left for text: the width minus 23, minus the mode icon, minus the icon
    * plus 3. Example: 240 available, no margins and no icons give width 240 and maxWidth 217.
    */
   public final void layout(int availableWidth, int availableHeight) {
      this.width = availableWidth - this.left - this.right;
      this.height = 0;
      this.maxWidth = this.width - 15;
      this.maxWidth -= 8;
      // The row grows to fit the title font plus 10: a font height of 28 gives 30 > 26, so
      // rowHeight becomes 38.
      if (LocalizedText.getFontHeight(LocalizedText.errorFont) + 2 > this.rowHeight - 8) {
         this.rowHeight = LocalizedText.getFontHeight(LocalizedText.errorFont) + 2 + 8;
      }

      if (this.modeIcon != null && !this.useNativeBox) {
         this.maxWidth -= this.modeIcon.getWidth();
      }

      if (this.icon != null) {
         this.maxWidth -= this.icon.getWidth() + 3;
      }

      // The title is wrapped once and reused until configure clears lines.
      if (this.lines == null && this.titleId != -1) {
         this.lines = LocalizedText.wrapText(this.titleId, this.width, LocalizedText.errorFont, false);
      }

      if (this.lines != null && inputFont != null) {
         this.height += this.lines.length * LocalizedText.getFontHeight(LocalizedText.errorFont);
      }

      // Height is title lines times font height, plus rowHeight, plus 1.
      this.height += this.rowHeight;
      ++this.height;
      // Recomputes the window for the new maxWidth, keeping viewEnd.
      this.computeStart();
   }

   public final void disableInput() {
      this.editable = false;
   }

   public final void setStyle(byte style) {
      this.style = style;
   }

   public final boolean isFocusable() {
      if (!this.isRunning()) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Keeps viewStart and moves viewEnd right. Text of five or fewer characters is shown whole;
    * otherwise, while characters remain past viewStart + count and count + 1 characters from
    * viewStart fit maxWidth, viewEnd becomes viewStart + count + 1.
    */
   private synchronized void computeEnd() {
      this.viewEnd = this.viewStart;
      int count = 5;
      if (this.chars.length <= 5) {
         this.viewEnd = this.chars.length;
      } else {
         while(this.viewStart + count < this.chars.length && inputFont.charsWidth(this.chars, this.viewStart, count + 1) <= this.maxWidth) {
            if (this.viewStart + (count + 1) == this.chars.length) {
               this.viewEnd = this.viewStart + count + 1;
            }

            ++count;
            this.viewEnd = this.viewStart + count;
         }
      }

   }

   /**
    * Keeps viewEnd and moves viewStart left while the span before viewEnd fits. Example: viewEnd
    * 10 checks chars 5..9 and, if they fit, sets viewStart 5 and checks 4..9, and so on until a
    * span is too wide or viewStart reaches 0. Five or fewer characters start at 0.
    */
   private synchronized void computeStart() {
      this.viewStart = this.viewEnd;
      int count = 5;
      if (this.chars.length <= 5) {
         this.viewStart = 0;
      } else {
         while(this.viewStart > 0 && inputFont.charsWidth(this.chars, this.viewEnd - count, count) <= this.maxWidth) {
            ++count;
            this.viewStart = this.viewEnd - count + 1;
         }
      }

   }

   // Fills the shown characters with '*' by repeatedly doubling the masked prefix;
   // unless fully masked, the character before the cursor stays visible
   private void maskText(boolean maskAll) {
      // Example with 7 characters: '*' goes at 0, then copies of 1, 2 and 3 characters fill index
      // 1, indexes 2..3 and indexes 4..6. Without maskAll, cursor must be at least 1.
      if (this.chars.length > 0) {
         this.chars[0] = '*';
         if (this.chars.length > 1) {
            int offset = 1;
            int count = 1;

            while(true) {
               System.arraycopy(this.chars, 0, this.chars, offset, count);
               if (offset + count == this.chars.length) {
                  break;
               }

               offset += count;
               count <<= 1;
               if (offset + count > this.chars.length) {
                  count = this.chars.length - offset;
               }
            }
         }

         if (!maskAll) {
            this.chars[this.cursor - 1] = this.buffer.charAt(this.cursor - 1);
         }
      }

   }

   /**
    * titleResId wins over titleId; with neither, the title is empty.
    */
   private String getTitle() {
      if (this.titleResId != -1) {
         return LocalizedText.getString(this.titleResId);
      } else if (this.titleId != -1) {
         return LocalizedText.getString(this.titleId);
      } else {
         return "";
      }
   }

   public final void setMaxLength(int length) {
      this.maxSize = length;
   }

   /**
    * OK or cancel on the native box is passed to the shared handler, together with this widget and
    * the box.
    */
   public final void commandAction(Command command, Displayable displayable) {
      handler.submitText(command, this, textBox);
   }

   static {
      inputFont = LocalizedText.noteFont;
      activeBackground = LocalizedText.getButtonIcon((short)43);
      inactiveBackground = LocalizedText.getButtonIcon((short)42);
   }

   /**
    * Each binding pairs this widget with a numeric code and is dispatched from the key, action and
    * polling methods; rowHeight starts at 34, and layout only ever enlarges it.
    */
   public TextInputScreen() {
      this.buffer = new StringBuffer();
      this.viewStart = 0;
      this.viewEnd = 0;
      this.idleAction = new Binding(this, 4);
      this.clearAction = new Binding(this, 8);
      this.upAction = new Binding(this, 2);
      this.downAction = new Binding(this, 3);
      this.exitAction = new Binding(this, 9);
      this.cursorHidden = false;
      this.dirty = false;
      this.style = 0;
      this.maxWidth = 0;
      this.titleId = -1;
      this.hintId = -1;
      this.editable = true;
      this.rowHeight = 34;
      this.lastRepeatTime = 0L;
      this.plainFont = false;
      this.maxSize = 0;
      this.titleResId = -1;
   }
}
