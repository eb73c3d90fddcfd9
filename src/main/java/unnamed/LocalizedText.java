/*
 * Loads per-language resources into static state and serves localized strings by numeric id: plain
 * lookup, placeholder filling, inline tag parsing, line wrapping, and drawing with styles or an
 * ellipsis. All strings share one char array, textChars; string id runs from stringOffsets[id] up
 * to stringOffsets[id + 1]. wrapText packs each line as an int (start << 16 | length), which
 * drawLineSegment and drawStyledLine take. parseStyledSpans packs each tagged span as a long,
 * which getSpan and drawStyledLine take. loadLanguage must run before the string methods: until
 * then textChars is null, and only getString guards against that. The class also holds shared
 * fonts, icon caches, multi-tap key tables and small lookup tables.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LocalizedText {

	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	public static int clockOffset = 0;
	public static String currentLanguage = null;
	
	private static Font mediumBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}

	/**
	 * The aliases below share just four Font objects: mediumBoldFont, boldFont, plainFont and
	 * smallFont. Changing one of those four changes every role name that points at it.
	 */
	public static final Font firstMediumBoldFont = mediumBoldFont;
	public static final Font firstSmallBoldFont = boldFont;
	public static final Font firstMediumPlainFont = plainFont;
	public static final Font secondMediumPlainFont = plainFont;
	public static final Font secondSmallBoldFont = boldFont;
	public static final Font firstSmallPlainFont = smallFont;
	public static final Font secondMediumBoldFont = mediumBoldFont;
	public static final Font thirdMediumPlainFont = plainFont;
	public static final Font fourthMediumPlainFont = plainFont;
	public static final Font fifthMediumPlainFont = plainFont;
	public static final Font secondSmallPlainFont = smallFont;
	public static final Font sixthMediumPlainFont = plainFont;
	public static final Font thirdSmallPlainFont = smallFont;
	public static final Font thirdMediumBoldFont = mediumBoldFont;
	/**
	 * Role fonts resolve through the aliases above. For example titleFont, errorFont and
	 * headerFont are all mediumBoldFont, and captionFont and linkFont are both smallFont.
	 */
	public static final Font titleFont = firstMediumBoldFont;
	public static final Font errorFont = secondMediumBoldFont;
	public static final Font headerFont = thirdMediumBoldFont;
	public static final Font tinyFont = firstSmallBoldFont;
	public static final Font footerFont = secondSmallBoldFont;
	public static final Font subtitleFont = firstMediumPlainFont;
	public static final Font valueFont = secondMediumPlainFont;
	public static final Font labelFont = thirdMediumPlainFont;
	public static final Font noteFont = fourthMediumPlainFont;
	public static final Font hintFont = fifthMediumPlainFont;
	public static final Font textFont = sixthMediumPlainFont;
	public static final Font captionFont = firstSmallPlainFont;
	public static final Font linkFont = secondSmallPlainFont;

	/**
	 * Port of the SMS wake-up connection ("sms://:" + smsPort).
	 */
	public static int smsPort = 16001;

	/**
	 * Holds one more slot than there are strings, because string id ends where id + 1 starts. With
	 * 267 entries, valid ids run 0 to 265. Entry 0 is always 0, and the slot after the last string
	 * gets the file header's total length.
	 */
	private static short[] stringOffsets = new short[267];
	/**
	 * Stays null until loadLanguage reads a string file; getString returns "" while it is null.
	 */
	private static char[] textChars = null;
	
	/**
	 * Records the code whose files were actually opened, so after a fallback it reads "en-GB"
	 * rather than the requested code.
	 */
	private static String languageCode;
	
	/**
	 * Returns "" rather than null before any language has been loaded.
	 */
	public static final String getLanguageCode() {
		return languageCode == null ? "" : languageCode;
	}

	/**
	 * Twelve rows of characters, one row per key. In the built-in fallback, row 2 holds 'a', 'b',
	 * 'c', '2' plus an accented letter, and rows 10 and 11 hold a single space.
	 */
	public static char[][] multiTapChars = new char[12][];	
    public static int[][] mccMncPairs = new int[][] { { 234, 2 },
			{ 234, 10 }, { 234, 11 }, { 234, 15 }, { 234, 20 }, { 234, 30 },
			{ 234, 31 }, { 234, 32 }, { 234, 33 }, { 234, 34 }, { 235, 94 } };	
	public static int[][] zeroRows = new int[][] { new int[0] };	

	/**
	 * Both arrays have 13 entries, so index i in one matches index i in the other. For example,
	 * index 3 pairs "234" with "44".
	 */
	public static final String[] countryMccs = new String[] { "248", "222", "232", "234", "238", "240", "272", "454",
			"505", "255", "260", "235", "400" };
	public static final String[] countryDialCodes = new String[] { "372", "39", "43", "44", "45", "46", "353", "852",
			"61", "380", "48", "44", "994" };
	
	/**
	 * Runs in two independent phases: first the multi-tap table from "keys_<code>", then the
	 * string table from "<code>". Each phase falls back to en-GB on its own. Only static fields
	 * are written, even though this is an instance method.
	 */
	public final void loadLanguage(String _languageCode) {                
                int i = 0;
                InputStream inputstream = null;
                InputStreamReader inputstreamreader = null;
                try {
                    // languageCode is set before the null check so the fallback can overwrite it.
                    // If the en-GB file is missing too, the reader constructor fails on the null
                    // stream and the catch installs the built-in key table.
                    inputstream = getClass().getResourceAsStream("/keys_"+_languageCode);
					languageCode = _languageCode;
                    if(inputstream==null) { 
                        inputstream = getClass().getResourceAsStream("/keys_en-GB");
						languageCode = "en-GB";
                    }
                    inputstreamreader = new InputStreamReader(inputstream, "UTF-8");
                    // A row length is four reader chars, each masked to 8 bits and joined
                    // big-endian. For example, chars 0, 0, 0, 5 give a row of 5 chars.
                    int j = (((inputstreamreader.read() & 255) << 24) | (((inputstreamreader.read() & 255) << 16)) | (((inputstreamreader.read() & 255) << 8)) | (inputstreamreader.read() & 255));
                    multiTapChars[0] = new char[j];
                    int k = 0;
                    i = 0;                    
                    // A newline (10) ends the current row and is followed by the next row's 4-char
                    // length. Any other char fills the current row. The loop stops at end of
                    // stream, and too many rows or an overlong row throws into the catch.
                    do {
                        if ((j = inputstreamreader.read()) == -1)
                            break;
                        if (j != 10) {
                            multiTapChars[i][k++] = (char)j;
                        } else if(j == 10) {
                        	      j = (((inputstreamreader.read() & 255) << 24) | (((inputstreamreader.read() & 255) << 16)) | (((inputstreamreader.read() & 255) << 8)) | (inputstreamreader.read() & 255));
                              
                                i++;	
                                
                                k = 0;
                                
                              multiTapChars[i] = new char[j];
                        }
                    } while(true);

                }
                catch(Exception e) {
                        // The fallback assigns all 12 rows, so rows read partly from a bad file
                        // never mix with the defaults.
                        multiTapChars[0] = (new char[] {
                            ' ', '0'
                        });
                        multiTapChars[1] = (new char[] {
                            '.', ',', '1', '!', '_', '?', '+', '-', '*', '/', ':', '~', '@', '#', '$', '%', 
                            '^', '&', '*', '(', ')', '{', '}', '"', '|', '<', '>', '[', ']', ';', '\'', '\\'
                        });
                        multiTapChars[2] = (new char[] {
                            'a', 'b', 'c', '2', '\344'
                        });
                        multiTapChars[3] = (new char[] {
                            'd', 'e', 'f', '3'
                        });
                        multiTapChars[4] = (new char[] {
                            'g', 'h', 'i', '4'
                        });
                        multiTapChars[5] = (new char[] {
                            'j', 'k', 'l', '5'
                        });
                        multiTapChars[6] = (new char[] {
                            'm', 'n', 'o', '6', '\365', '\366'
                        });
                        multiTapChars[7] = (new char[] {
                            'p', 'q', 'r', 's', '7'
                        });
                        multiTapChars[8] = (new char[] {
                            't', 'u', 'v', '8', '\374'
                        });
                        multiTapChars[9] = (new char[] {
                            'w', 'x', 'y', 'z', '9'
                        });
                        multiTapChars[10] = (new char[] {
                            ' '
                        });
                        multiTapChars[11] = (new char[] {
                            ' '
                        });
                }
                finally {
                    // Each close has its own try, so a null reader (the open failed) does not stop
                    // the stream from being closed.
                    try
                    {
                        inputstreamreader.close();
                    }
                    catch(Exception exception) { }
                    try
                    {
                        inputstream.close();
                    }
                    catch(Exception exception) { }
                }
                inputstream = null;
                inputstreamreader = null;
                
                DataInputStream dis = null;
                
                try
                {
                	
                	// The string file starts with a 4-byte big-endian total char count, followed
                	// by UTF-8 text with strings separated by '\0'.
                	inputstream = getClass().getResourceAsStream("/"+_languageCode);
    				languageCode = _languageCode;
                    if(inputstream==null) { 
                        inputstream = getClass().getResourceAsStream("/en-GB");
						languageCode = "en-GB";
                    }
                    inputstreamreader = new InputStreamReader(inputstream, "UTF-8");
                    // The reader and the DataInputStream wrap the same stream. readInt must run
                    // first so the 4 header bytes are consumed before the reader starts decoding
                    // text.
                    dis = new DataInputStream(inputstream);
                	
                    stringOffsets[0] = (short)0;
                    short totalLength = (short)dis.readInt();
                    // Sized from the remaining byte count the stream reports. Each UTF-8 char
                    // takes at least one byte, so the decoded text fits with room to spare.
                    textChars = new char[inputstream.available()];
                    if(textChars.length != 0){
                        int offsetIndex = 1;
                        short charCount = 0;
                        int charsRead;
                        if((charsRead = inputstreamreader.read(textChars, 0, textChars.length)) != 0){
                            int readPos = 0;
                            int writePos = 0;
                            // Strings are separated by '\0'; compact the text and record each string's start offset
                            do
                            {
                                // Example: decoded "Hi\0Yo" compacts in place to "HiYo" and sets
                                // stringOffsets[1] = 2. A '\0' in the last position ends the loop
                                // without recording an offset. A '\0' that directly follows a
                                // separator is copied as a text char.
                                if(readPos >= charsRead)
                                    break;
                                char ch;
                                if((ch = textChars[readPos]) == 0)
                                {
                                    if(++readPos == charsRead){
                                        break;
                                    }
                                    ch = textChars[readPos];
                                    stringOffsets[offsetIndex++] = charCount;
                                }
                                charCount++;
                                textChars[writePos++] = ch;
                                readPos++;
                            } while(true);
                            // The final offset comes from the header rather than charCount, so the
                            // header must equal the decoded char count for the last string to end
                            // in the right place.
                            stringOffsets[offsetIndex] = totalLength;
                        }
                    }
                }
                catch(Exception e)
                {
                }
                finally{
                	// Closed one by one in separate tries, so a null reader or stream does not
                	// skip the remaining closes.
                	try
                	{
                		inputstreamreader.close();
                	}
                	catch(Exception exception1) { }  
                	try
                	{
                        dis.close();
                	}
                	catch(Exception exception1) { }  
                	try
                	{
                        inputstream.close();                           
                	}
                	catch(Exception exception1) { }  
                }
            }
	

	/**
	 * Parallel with languageNames; both stay null until initLanguageNames runs.
	 */
	public static String[] languageCodes;
	public static String[] languageNames;	
	public static short[] keyCodesA = new short[] { 17, 18 };
	public static short[] keyCodesB = new short[] { 253, 254 };
	public static short[] keyCodesC = new short[] { 151, 152, 154 };
	public static short[] keyCodesD = new short[] { 168, 169 };
	public static short[] yesNoIds = new short[] { 2, 1 };
	public static short[] keyCodesF = new short[] { 2, 1 };
	public static short[] keyCodesG = new short[] { 13, 48 };
	
	/**
	 * Fills six index-aligned pairs: a code in the form loadLanguage takes, and its display name.
	 */
	public static final void initLanguageNames() {               
                languageCodes  = new String[  6];
                languageNames = new String[  6];                
                languageCodes[0] = "de-DE";
                languageNames[0] = "Deutsch";
                languageCodes[1] = "en-GB";
                languageNames[1] = "English";
                languageCodes[2] = "es-ES";
                languageNames[2] = "Espa\361ol";
                languageCodes[3] = "fr-FR";
                languageNames[3] = "Fran\347ais";
                languageCodes[4] = "pl-PL";
                languageNames[4] = "Polski";
                languageCodes[5] = "pt-BR";
                languageNames[5] = "Portugu\352s (BR)";
	}
	
	/**
	 * Example: offsets {0, 2, 4} and id 1 give the chars from index 2 with length 4 - 2 = 2. An id
	 * outside 0 to 265 throws.
	 */
	public static final String getString(short id) {
		if (textChars != null)
			return new String(textChars, stringOffsets[id], stringOffsets[id + 1] - stringOffsets[id]);
		else
			return "";
	}
	
	/**
	 * Only "{0}", "{1}" and "{2}" are replaced. Every other char is copied as is.
	 */
	public static final String formatString(short id, String replace0, String replace1, String replace2) {
		// A '{' counts as a placeholder only when the char two ahead is '}'. Given "Hi {1}!" and
		// replace1 "Bob", the result is "Hi Bob!". "{3}" is copied unchanged. A null argument
		// appends "null", following StringBuffer.append.
		StringBuffer tmp = new StringBuffer();
		for (short i = stringOffsets[id]; i < stringOffsets[id + 1]; i++) {
			//Are there any formatting arguments?
			if (textChars[i] == '{'
					&& textChars[i + 2] == '}') {
				if (textChars[i + 1] == '0') {
					tmp.append(replace0);
					i += 2;
				} else


					if (textChars[i + 1] == '1') {
						tmp.append(replace1);
						i += 2;
					} else


						if (textChars[i + 1] == '2') {
							tmp.append(replace2);
							i += 2;
						} else
							tmp.append(textChars[i]);
			} else
				tmp.append(textChars[i]);
		}

		return tmp.toString();
	}
	
	/**
	 * Only entries whose low byte is 1 count as links. With spans styled [2, 1, 1] and linkNum 1,
	 * the third entry matches. The returned text is taken at the start (bits 24 to 39) and length
	 * (bits 8 to 23) packed by parseStyledSpans. Returns null when linkNum is negative or there
	 * are not that many links.
	 */
	public static final String getSpan(long[] pos, int linkNum) {
		if (linkNum < 0)
			return null;
		int currentLink = -1;
		for (int i = 0; i < pos.length; i++) {
			if ((int)(pos[i]&0xFF) == 1)
				currentLink++;
			if (currentLink == linkNum)
				return new String(textChars, (int)((pos[i]>>24)&0xFFFF), (int)((pos[i]>>8)&0xFFFF));
		}

		return null;
	}

	/**
	 * A three-char "<x>" opens a span and a four-char "</x>" closes it. 'a' maps to style 1, 'b'
	 * to 2 and 'i' to 3; any other letter leaves style 0. Opening tags are ignored while a span is
	 * open.
	 */
	public static final long[] parseStyledSpans(short id) {
		int tagStart = -1;
		int spanNum = 0;
		int currentStyle = 0;
		short start = stringOffsets[id];
		short end = stringOffsets[id + 1];
		long[] stringPos = new long[5];
		for (int i = start; i < end; i++) {
			if (tagStart == -1
					&& textChars[i] == '<'
							&& textChars[i + 2] == '>') {
				if (textChars[i + 1] == 'a')
					currentStyle = 1;
				else


					if (textChars[i + 1] == 'b')
						currentStyle = 2;
					else


						if (textChars[i + 1] == 'i')
							currentStyle = 3;
				// Example: in "A<b>bold</b>" starting at index 0, the tag sits at 1 to 3. i
				// becomes 4, the first content char, and tagStart is set to that absolute index in
				// textChars.
				i += 3;
				tagStart = i;
			} else


				if (tagStart != -1
						&& textChars[i] == '<'
								&& textChars[i + 1] == '/'
										&& textChars[i + 3] == '>') {
					// Starts at room for five spans and grows by one slot each time it fills; the
					// result is trimmed to spanNum entries below.
					if (spanNum == stringPos.length) {
						long[] destination = new long[stringPos.length + 1];
						System
						.arraycopy(stringPos, 0, destination, 0,
								stringPos.length);
						stringPos = destination;
					}
					// For the example, the close tag at i = 8 gives (4 << 24) | (4 << 8) | 2:
					// start 4, length 4, bold.
					stringPos[spanNum] = ((long)tagStart << 24) | ((i - tagStart) << 8) | currentStyle;
					tagStart = -1;
					currentStyle = 0;
					i += 3;
					spanNum++;
				}
		}

		if (spanNum == stringPos.length)
			return stringPos;

		long[] trimmedPos = new long[spanNum];
		System.arraycopy(stringPos, 0, trimmedPos, 0,
				trimmedPos.length);
		return trimmedPos;
	}

	/**
	 * Returns one int per line: (absolute start << 16) | length. Lines break at the last space
	 * that fit, at '\n', or mid-word when no space fit. With parseStyles, the tag chars count
	 * toward line lengths but not toward pixel widths.
	 */
	public static final int[] wrapText(short id, int pixelsPerLine, Font f,
			boolean parseStyles) {
		short start = stringOffsets[id];
		short end = stringOffsets[id + 1];
		int lineWidth = 0;
		int lastBreak = start;
		int currentLine = 0;
		int currentBreak = 0;
		boolean isInWhitespace = false;
		int noWrapStart = -1;
		int style = '\0';
		char[] ch = textChars;
		// The first guess at the line count is the total width divided by pixelsPerLine.
		// addLineEntry grows the array when there are more lines.
		int[] pos = new int[f.charsWidth(ch, start, end - start)
		                    / pixelsPerLine];
		Font fontB = f, fontI = f;
		if (parseStyles) {
			fontB = Font.getFont(f.getFace(), f.getStyle()
					| Font.STYLE_BOLD, f.getSize());
			fontI = Font.getFont(f.getFace(), f.getStyle()
					| Font.STYLE_ITALIC, f.getSize());
		}
		for (int i = start; i < end; i++) {
			int charWidth;
			if (parseStyles) {
				//Parse inline styles
				if (ch[i] == '<' && ch[i + 2] == '>') {
					style = ch[i + 1];
					i += 2;
					currentBreak += 3;
					noWrapStart = i + 1;
					continue;
				} else


					if (ch[i] == '<' && ch[i + 1] == '/'
							&& ch[i + 3] == '>') {
						style = '\0';
						i += 3;
						currentBreak += 4;
						if (i == end - 1) {
							pos = addLineEntry(pos, lastBreak, i - lastBreak + 1, currentLine);
							lastBreak = i + 1;
							currentBreak = 0;
							lineWidth = 0;
							isInWhitespace = false;
							currentLine++;
						}
						continue;
					}
				//Check style

				if (style == 'b')
					charWidth = fontB.charWidth(ch[i]);
				else


					if (style == 'i')
						charWidth = fontI.charWidth(ch[i]);
					else
						charWidth = f.charWidth(ch[i]);
			} else
				charWidth = f.charWidth(ch[i]);
			// A '\n' ends the line without being included in it. The next line starts just after
			// it.
			if (ch[i] == '\n') {
				pos = addLineEntry(pos, lastBreak, i - lastBreak, currentLine);
				lastBreak = i + 1;
				currentBreak = 0;
				lineWidth = 0;
				isInWhitespace = false;
				currentLine++;
			} else


				if (lineWidth + charWidth <= pixelsPerLine
						&& i != end - 1) {
					// Once a space has been seen on the line, later non-space chars stop advancing
					// currentBreak, which keeps the break after the last space.
					if (ch[i] == ' ') {
						currentBreak = i - lastBreak + 1;
						isInWhitespace = true;
					} else if (!isInWhitespace)
						currentBreak = i - lastBreak + 1;
					lineWidth += charWidth;
				} else {
					if (lineWidth + charWidth <= pixelsPerLine)
						currentBreak = i - lastBreak + 1;
					if (lineWidth <= pixelsPerLine
							&& ch[i] == ' ')
						currentBreak = i - lastBreak + 1;
					// If the break would fall exactly at the start of tagged content, backing up 3
					// chars moves the opening tag onto the next line along with its content.
					if (noWrapStart == lastBreak + currentBreak)
						currentBreak -= 3;
					pos = addLineEntry(pos, lastBreak, currentBreak,
							currentLine);
					if (i == end - 1
							&& lineWidth + charWidth > pixelsPerLine) {
						//The last character does not fit, so it goes on a line of its own
						currentLine++;
						lastBreak += currentBreak;
						currentBreak = i - lastBreak + 1;
						pos = addLineEntry(pos, lastBreak, currentBreak,
								currentLine);
					}
					// The chars after the break, including the current one, carry over to start
					// the next line.
					lastBreak += currentBreak;
					currentBreak = i - lastBreak + 1;

					//Remove any whitespace at the beginning of the next line
					int k = lastBreak;
					while (k < lastBreak + currentBreak && ch[k] == ' ') {
						lastBreak++;
						k++;
					}

					//Keep checking for an invisible tag so that we can calculate the actual visible space
					lineWidth = 0;
					boolean isVisible = true;
					// Recomputes the carried-over width, skipping chars from '<' through '>',
					// using the current style's font for every visible char.
					for (k = lastBreak; k < lastBreak + currentBreak; k++) {
						if (ch[k] == '<')
							isVisible = false;
						else


							if (ch[k] == '>') {
								isVisible = true;
								continue;
							}
						//Check style
						if (isVisible) {
							if (style == 'b')
								charWidth = fontB.charWidth(ch[k]);
							else


								if (style == 'i')
									charWidth = fontI.charWidth(ch[k]);
								else
									charWidth = f.charWidth(ch[k]);
							lineWidth += charWidth;
						}
					}
					isInWhitespace = false;
					currentLine++;
				}
		}

		if (currentLine == pos.length)
			return pos;

		int[] trimmedPos = new int[currentLine];
		System.arraycopy(pos, 0, trimmedPos, 0, trimmedPos.length);
		return trimmedPos;
	}
	
	/**
	 * Grows by five slots when the line index reaches the array length, then stores (start << 16)
	 * | length. Callers must keep the returned array because it may be a new one.
	 */
	private static int[] addLineEntry(int[] a, int lastBreak, int currentBreak, int currentLine) {
		int[] b = a;
		if (currentLine == b.length) {
			int[] destination = new int[b.length + 5];
			System.arraycopy(b, 0, destination, 0, b.length);
			b = destination;
		}
		b[currentLine] = (lastBreak << 16) | currentBreak;
		return b;
	}
	
	public static final void drawLineSegment(Graphics g, int x, int y,
			int anchor, int[] a, int k) {
		// Draws line k of a wrapText result, unstyled, with the anchor given.
		g.drawChars(textChars, a[k] >> 16,
				a[k] & 0xFFFF, x, y, anchor);
	}

	
	/**
	 * a and k pick a wrapText line, whose start is firstSpan and whose length is lastSpan. pos
	 * comes from parseStyledSpans for the same string. If no span touches the line, it is drawn
	 * plainly; otherwise it is drawn one char at a time with bold, italic or link colour.
	 */
	public static final void drawStyledLine(short id, Graphics g, int x, int y,
			int anchor, int[] a, int k, long[] pos, int linkNum) {
		Font originalFont = g.getFont();
		int originalColor = g.getColor();
		Font fontB = Font.getFont(originalFont.getFace(), originalFont.getStyle()
				| Font.STYLE_BOLD, originalFont.getSize());
		Font fontI = Font.getFont(originalFont.getFace(), originalFont.getStyle()
				| Font.STYLE_ITALIC, originalFont.getSize());
		int firstSpan = a[k] >> 16;
		int lastSpan = a[k] & 0xFFFF;
		int currentFont = 0;
		boolean drawUnderline = false;
		boolean skipUnderline = false;
		int openTagCount = 0;
		int closeTagCount = 0;
		int spanNum = -1;
		// Counts how many spans open or close strictly inside the line, and whether a span covers
		// the whole line (its style then carries into the line). spanNum counts link spans up to
		// the first link found in this line.
		for (int i = 0; i < pos.length; i++) {
			int linkStart = (int)((pos[i]>>24)&0xFFFF);
			int linkEnd = (int)((pos[i]>>8)&0xFFFF);
			int type = (int)(pos[i]&0xFF);
			if (type == 1 &&
					!skipUnderline) {
				spanNum++;
			}
			if (!(linkStart <= firstSpan + lastSpan || drawUnderline)) {
				break;
			}
			if (linkStart > firstSpan && linkStart < firstSpan + lastSpan) {
				drawUnderline = true;
				openTagCount++;
				if (type == 1) {
					skipUnderline = true;
				}
			}
			if (linkStart + linkEnd > firstSpan && linkStart + linkEnd < firstSpan + lastSpan) {
				drawUnderline = true;
				closeTagCount++;
				if (type == 1)
					skipUnderline = true;
				if (linkStart < firstSpan) {
					currentFont = type;
				}
			}
			if (linkStart < firstSpan && linkStart + linkEnd > firstSpan + lastSpan) {
				drawUnderline = true;
				currentFont = type;
				break;
			}
		}

		//Do we need to draw the line inline?
		if (drawUnderline) {
			//A span continued from the previous line has already been counted
			if (currentFont != 0)
				drawUnderline = false;
			// Centring is done by hand. x is moved left by half the raw line width, then right by
			// half the estimated width of each hidden tag (2 × '<' + 'a', plus '/' for close
			// tags). After that, each char is drawn LEFT-anchored.
			if ((anchor & Graphics.HCENTER) != 0) {
				x += -(originalFont.stringWidth(new String(textChars, firstSpan, lastSpan)) / 2);
				x += openTagCount
				* (2 * originalFont.charWidth('<') + originalFont
						.charWidth('a')) / 2;
				x += closeTagCount
				* (2 * originalFont.charWidth('<')
						+ originalFont.charWidth('a') + originalFont
						.charWidth('/')) / 2;
				anchor &= ~Graphics.HCENTER;
				anchor |= Graphics.LEFT;
			}

			// The last char of the line is not drawn when it is a space.
			for (int i = firstSpan; i < firstSpan + lastSpan
					&& (i != firstSpan + lastSpan - 1 || textChars[i] != " ".charAt(0)); i++) {
				//Are there any formatting arguments?
				if (textChars[i] == '<'
						&& textChars[i + 2] == '>') {
					if (textChars[i + 1] == 'a') {
						currentFont = 1;
						if (!drawUnderline) 
							spanNum++;					
						else


							drawUnderline = false;
					} else


						if (textChars[i + 1] == 'b')
							currentFont = 2;
						else


							if (textChars[i + 1] == 'i')
								currentFont = 3;
					i += 3;
				} else


					if (textChars[i] == '<'
							&& textChars[i + 1] == '/'
									&& textChars[i + 3] == '>') {
						currentFont = 0;
						i += 3;
						continue;
					}
				if (i >= firstSpan + lastSpan)
					break;
				//Set the font accordingly
				if (currentFont == 1) {
					// Link chars are drawn in this blue. Only the link whose count equals linkNum
					// gets an underline, one baseline-plus-1 segment per char.
					g.setColor(0x578BDD);
					if (linkNum == spanNum) {
						g.setFont(originalFont);
						g.drawLine(x, y
								+ originalFont.getBaselinePosition() + 1,
								x + originalFont.charWidth(textChars[i]), y
								+ originalFont.getBaselinePosition() + 1);

					} else


						g.setFont(originalFont);
				} else


					if (currentFont == 2)
						g.setFont(fontB);
					else


						if (currentFont == 3)
							g.setFont(fontI);
				//Draw the character
				g.drawChar(textChars[i], x, y, anchor);
				// Advances x by the width in the font just used, then restores the original font
				// and colour so each char starts from the defaults.
				x += g.getFont().charWidth(textChars[i]);

				g.setFont(originalFont);
				g.setColor(originalColor);
			}
		} else {
			LocalizedText.drawLineSegment(g, x, y, anchor, a,
					k);
		}

	}
	
	public static final void drawText(short id, Graphics g, int x, int y,
			int anchor) {
		// Draws the whole string id on one line, with no wrapping or tag handling.
		g.drawChars(textChars, stringOffsets[id], stringOffsets[id + 1] - stringOffsets[id], x, y, anchor);
	}
	
	public static final void drawTextString(String a, Graphics g, int x, int y,
			int anchor) {
		
		g.drawString(a, x, y, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * end is exclusive: start 2 and end 5 draw three chars.
	 */
	public static final void drawCharRange(char[] ch, int start, int end,
			Graphics g, int x, int y, int anchor) {
		g.drawChars(ch, start, end - start, x, y,
				Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Draws nothing for a negative id or a width of 0 or less. If the string does not fit, it
	 * draws the longest prefix that fits alongside "..." and anchors the pair to x.
	 */
	public static final void drawTruncated(short id, Graphics g, int x, int y, int anchor, Font f, int width) {
		if (id <= -1)
			return;
		if (width <= 0)
			return;

			//Do we need to add ellipses ("...")?
			if (f.charsWidth(textChars, stringOffsets[id], stringOffsets[id + 1] - stringOffsets[id]) <= width)
				g.drawChars(textChars, stringOffsets[id], stringOffsets[id + 1] - stringOffsets[id], x, y, anchor);
			else {

				//Check truncated width (including "...")
				width -= f.stringWidth("...");
				if (width <= 0)
					return;

				//Find out how many characters will fit
				int i = 0;
				// Ends with i one past the longest prefix that fits, and i-- corrects it. Example:
				// 10 px chars, width 45 and a 15 px "...": 30 px remain, i stops at 4, and 3 chars
				// are drawn. The loop stays within the string because the whole string is already
				// known not to fit.
				while (f.charsWidth(textChars, stringOffsets[id], i) <= width)
					i++;
				i--;

				//If the total width is less than the width of the "...", do nothing
				if (i < 0)
					return;

				if ((anchor & Graphics.LEFT) == Graphics.LEFT) {
					g.drawChars(textChars, stringOffsets[id], i, x, y, anchor);
					g.drawString("...", x + f.charsWidth(textChars, stringOffsets[id], i), y, anchor);
				} else


					if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
						g.drawString("...", x, y, anchor);
						g.drawChars(textChars, stringOffsets[id], i, x - f.stringWidth("..."), y, anchor);
					}


					else


						if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
							// The text is centred half a "..." width left of x, and the dots are
							// centred at its right edge. Example: x 100, text 30, dots 15 makes
							// the text span about 77 to 107 and the dots 107 to 122, so together
							// they are centred on 100.
							g.drawChars(textChars, stringOffsets[id], i,
									x - f.stringWidth("...") / 2, y,
									anchor);
							g.drawString("..."
									, x
									- f.stringWidth("...")
									/ 2
									+ f.charsWidth(textChars, stringOffsets[id], i)
									/ 2 + f.stringWidth("...") / 2, y,
									anchor);
					}

			}
	}
	
	/**
	 * Pixel width of the whole string in font f; returns 0 for a negative id.
	 */
	public static int measureWidth(short id, Font f) {
		if (id <= -1)
			return 0;
		return f.charsWidth(textChars, stringOffsets[id], stringOffsets[id + 1] - stringOffsets[id]);
		}

	public final static byte[] byteTableA = new byte[] { 0, 1 };
	public final static byte[] byteTableB = new byte[] { 0, 1 };
	public final static byte[] byteTableC = new byte[] { 2, 1 };
	public final static byte[] byteTableD = new byte[] { 1, 2 };
	public final static byte[] byteTableE = new byte[] { 1, 2, 4 };
	public final static byte[] byteTableF = new byte[] {0,1};
	public final static byte[] byteTableG = new byte[] {0,1};
	public static final int[] levelOrder = new int[] { 2, 1, 0 };
	public static final int[] menuCorners = new int[] { 5, 3, 2, 1, 1, 0 };
	public static final int[] palette = new int[] { 0x000000, 0x000000, 0x000084, 0x00009c, 0xffffff };
	
	/**
	 * Lazy cache filled by getStatusIcon. The slot index is also the image file number.
	 */
	private static Image[] menuIcons = new Image[15];
	private static Image[] buttonIcons = new Image[2];
	
	private static int nextIdValue = 0;

	/**
	 * Pre-increments, so the first call returns 1; once past Integer.MAX_VALUE the values wrap to
	 * negative.
	 */
	public static final int nextId() {
		return ++nextIdValue;
	}
	
	/**
	 * Groups of ids share an image; for example, id 9 or 11 maps to index 10, which loads
	 * "/10.png". Unlisted ids use index 2. A failed load stores null, so the next call tries
	 * again.
	 */
	public static final Image getStatusIcon(short id) {
		short index;
		if (id == 2 || id == 7)
			index = 3;
		else


			if (id == 3 || id == 4)
				index = 4;
			else


				if (id == 5)
					index = 6;
				else


					if (id == 9 || id == 11)
						index = 10;
					else


						if (id == -11 || id == 10)
							index = 11;
						else


							if (id == 13 || id == 12)
								index = 14;
							else
								index = 2;
		if (menuIcons[index] == null) {
			menuIcons[index] = LocalizedText.loadImage(index);
		}

		return menuIcons[index];
	}
	
	/**
	 * Id 0x2B (43) uses slot 0 and every other id uses slot 1. The file is named by the id itself,
	 * so 43 loads "/43.png".
	 */
	public static final Image getButtonIcon(short id) {
		short index;
		if (id == 0x002B) {
			index = 0;
		} else
			index = 1;

		if (buttonIcons[index] == null) {
			buttonIcons[index] = LocalizedText.loadImage(id);
		}

		return buttonIcons[index];
	}
	
	/**
	 * Maps a code to a string id for getString. For example, -11 gives 133, both -10 and 1 give
	 * 52, and any unlisted code gives 51.
	 */
	public static final short statusTextId(short keyCode) {
		short mapped;
		if(keyCode == -10) {
			mapped = 52;
		} else if(keyCode == -11) {
			mapped = 133;
		} else if (keyCode == -12 || keyCode == 0 || keyCode == 14) {
			mapped = 51;
		} else if(keyCode == 6) {
			mapped = 57;
		} else if(keyCode == 1) {
			mapped = 52;
		} else if(keyCode == 7) {
			mapped = 58;
		} else if(keyCode == 5) {
			mapped = 56;
		} else if(keyCode == 3) {
			mapped = 54;
		} else if(keyCode == 4) {
			mapped = 55;
		} else if(keyCode == 2) {
			mapped = 53;
		} else {
			mapped = 51;
		}
		return mapped;
	}
	
	/**
	 * Loads "/<id>.png", so id 7 reads "/7.png". Any failure returns null, which callers must
	 * handle.
	 */
	public static Image loadImage(short id) {
		try {
			return Image.createImage("/" + id + ".png");
		} catch (Exception e) {
			return null;
		}
	}
	
	public static int getFontHeight(Font font) {
		return font.getHeight();
	}
	
}
