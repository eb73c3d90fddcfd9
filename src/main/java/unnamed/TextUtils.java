package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Global text-related formatting utilities.

public final class TextUtils {
	public static byte      dateStyle = 0;
	public static byte      timeStyle = 0;

	/**
	 * One leading plus sign is stripped before parsing. Null, an empty string and a lone "+" all
	 * return false; a minus sign is left for Long.parseLong, so negative values count as numbers.
	 */
	public static boolean isNumber(String n) {
		if (n == null) {
			return false;
		}
		if (n.startsWith("+")) {
			n = n.substring(1);
		}
		try {
			Long.parseLong(n);
			return true;
		}
		catch (NumberFormatException nfe) {
			return false;
		}
	}

	// Draws a single-line string, truncating it (adding an elipsis) if it doesn't fit
	// the specified width.
	public static final void drawEllipsized(String text, Graphics g, int x, int y, int anchor, Font font, int width) {
		if (text == null || text.length() <= 0) {
			return;
		}
		g.setFont(font);
		if (font.stringWidth(text) <= width) {
			// No elipsization needed
			g.drawString(text, x, y, anchor);
		}
		else {
			// This is the width the kept prefix may use, so that the prefix plus the ellipsis
			// stays within width.
			int required = width - font.stringWidth("...");
			int length = 1;
			int visible = font.charWidth(text.charAt(0));

			// Characters are added until the prefix reaches the budget. If the last one
			// overshoots, it is dropped below, so length can fall to 0 and only the ellipsis is
			// shown.
			while (visible < required && length < text.length()) {
				visible += font.charWidth(text.charAt(length++));
			}
			if (visible > required) {
				length--;
			}
			// Left aligned: print the elipsis after the text
			if ((anchor & Graphics.LEFT) == Graphics.LEFT) {
				g.drawSubstring(text, 0, length, x, y, anchor);
				g.drawString("...", x + font.substringWidth(text, 0, length), y, anchor);
			}
			else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
				g.drawString("...", x, y, anchor);
				// With a RIGHT anchor, the ellipsis ends at x and the prefix ends where the
				// ellipsis begins.
				g.drawSubstring(text, 0, length, x - font.stringWidth("..."), y, anchor);
			}
			else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
				// The centred pair is shifted left by half the ellipsis width. The ellipsis then
				// starts at the prefix's right edge, which lies half the prefix width right of the
				// new x.
				x -= font.stringWidth("...") / 2;
				g.drawSubstring(text, 0, length, x, y, anchor);
				g.drawString("...", x + font.substringWidth(text, 0, length) / 2, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	/**
	 * Format a positive decimal amount with a given unit for rendering.
	 */
	public static String formatDecimalWithUnit(int amount, String unit) {
		StringBuffer sb = new StringBuffer();
		
		// The amount is in hundredths. For example, 5 gives "0.05 unit" and 1234 gives "12.34
		// unit".
		if (amount < 100) {
			sb.append(0).append(".");
			if (amount < 10) {
				sb.append(0);
			}
			sb.append(amount);
		}
		else {
			sb.append(amount / 100).append(".");
			if ((amount % 100) >= 10) {
				sb.append(amount % 100);
			}
			else {
				sb.append(0).append(amount % 100);
			}
		}
		sb.append(" ").append(unit);
		
		return sb.toString();
	}
	
	/**
	 * Reverse a byte array, adding a 0 prefix.
	 */
	public static byte[] reverseWithPrefix(byte[] rlmArray) {
		int rSize = rlmArray.length;
		// The output is one byte longer than the input and starts with 0. For example, {1,2,3}
		// becomes {0,3,2,1}.
		byte[] reversed = new byte[rSize + 1];
	
		reversed[0] = 0;
		
		for (int i = 0; i < rSize; i++) {
			reversed[i + 1] = rlmArray[rSize - 1 - i];
		}
		
		return reversed;
	}
	
	/**
	 * Reverse a byte array and size limit output.
	 */
	public static byte[] reverseTruncated(byte[] rlmArray, int maxOutput) {
		// The output always has maxOutput bytes. Only the last maxOutput input bytes are used,
		// reversed, and a shorter input leaves trailing zeros. For example, {1,2,3} with 2 gives
		// {3,2}, and {1,2} with 4 gives {2,1,0,0}.
		byte[] reversed = new byte[maxOutput];
		
		int rSize = rlmArray.length;
		if (rSize > maxOutput) {
			rSize = maxOutput;
		}
		
		for (int i = 0; i < rSize; i++) {
			reversed[i] = rlmArray[rlmArray.length - 1 - i];
		}
		
		return reversed;
	}
	
	public static String formatIpAddress(byte[] ip) {
		if (ip == null) {
			return null;
		}
		
		StringBuffer str = new StringBuffer();
		
		// Java bytes are signed, so negative values are shifted into 0..255 (-1 becomes 255).
		int[] unsigned = new int[ip.length];
		for (int i = ip.length; --i >= 0;) {
			if (ip[i] < 0) {
				unsigned[i] = 256 + ip[i];
			}
			else {
				unsigned[i] = ip[i];
			}
		}
		str.append(unsigned[0]).append(".").append(unsigned[1]).append(".")
		   .append(unsigned[2]).append(".").append(unsigned[3])
		   .append(":").append((unsigned[4] << 8) + unsigned[5]);
		
		return str.toString();
	}
	
	/**
	 * Find the start indexes and lengths of the lines of a text, breaking
	 * at word boundaries if necessary.
	 */
	public final static int[] wrapText(String text, int lineWidth, int firstLineWidth, Font font) {
		int tSize = text.length();
		// This is only an initial capacity guess and may be 0; addLine grows the array as needed.
		// A lineWidth of 0 throws ArithmeticException.
		int[] store = new int[font.substringWidth(text, 0, tSize)
		                      / lineWidth];
		int iw = 0;
		int pos = 0;
		int mark = 0;
		int s = 0;
		boolean wordBoundary = false;
		
		// mark is a length counted from pos, not an absolute index. Each line ends at the last
		// space seen, or mid-word if the line has no space.
		for (int i = 0; i < tSize; i++) {
			int chw = font.charWidth(text.charAt(i));

			if (text.charAt(i) == '\n') {
				int tlen = i - pos;
				if (i - 1 >= 0 && text.charAt(i - 1) == '\r') {
					tlen--;
				}
				
				store = addLine(store, pos, tlen, s);
				
				pos = i + 1;
				mark = 0;
				iw = 0;
				wordBoundary = false;
				s++;
			}
			else if (iw + chw <= (s == 0 ? firstLineWidth : lineWidth)
					 && i != tSize - 1) {
				iw += chw;
				
				// Whenever is found a space, allow it to fit on this line,
				// as latest word met.
				if (text.charAt(i) == ' ') {
					mark = i - pos + 1;
					wordBoundary = true;
				}
				
				// Intra-word line splitting, upgrade split to end of this word that was cut
				// with next line
				else if (!wordBoundary) {
					mark = i - pos + 1;
				}
			}
			else {
				// A big break is coming, mark current wordbreak...
				if ((iw + chw <= (s == 0 ? firstLineWidth : lineWidth))) {
					mark = i - pos + 1;
				}
				
				// Mark ending of current line, only until mark, and place pos after mark.
				store = addLine(store, pos, mark, s);
				// When the final character does not fit, the pending word is emitted as one more
				// line before the counters advance.
				if (i == tSize - 1
					&& iw + chw > (s == 0 ? firstLineWidth : lineWidth)) {
					// Last character does not fit on the current line:
					// add a new line and set the substring to be the last word.
					s++;
					pos += mark;
					mark = i - pos + 1;
					store = addLine(store, pos, mark, s);
				}
				// The next line starts after mark, and the characters already scanned up to i are
				// carried into it along with their width.
				pos += mark;
				mark = i - pos + 1;
				iw = font.substringWidth(text, pos, mark);
				wordBoundary = false;
				
				s++;
			}
		}
		// s is the number of lines emitted, so the result is trimmed to exactly that many entries.
		if (s == store.length) {
			return store;
		}
		else {
			int[] cutStore = new int[s];
			System.arraycopy(store, 0, cutStore, 0, cutStore.length);
			
			return cutStore;
		}
	}
	
	private final static int[] addLine
		   (int[] buffer, int start, int length, int lineNo) {
		int[] oldBuffer = buffer;
		
		// Lines are added in order, so growing only when lineNo equals the length is enough.
		// Callers must keep the returned array.
		if (lineNo == buffer.length) {
			buffer = new int[oldBuffer.length + 5];
			System.arraycopy(oldBuffer, 0, buffer, 0, oldBuffer.length);
		}
				
		// Each entry packs the start in the high 16 bits and the length in the low 16 bits. For
		// example, start 12 and length 5 give 786437. Lengths must stay below 65536, and starts
		// below 32768, because the decoding shift keeps the sign.
		buffer[lineNo] = (start << 16) | length;
		
		return buffer;
	}
	
	public final static void drawWrappedLine
		   (String text, Graphics g, int x, int y, int anchor,
		    int[] searchBuffer, int lineNo) {
		int start = searchBuffer[lineNo] >> 16;
		int length = searchBuffer[lineNo] & 0xFFFF;
		
		g.drawSubstring(text, start, length, x, y, anchor);
	}
	
	/**
	 * Draw a wrapped line with an elipsis at the end, if it's too large.
	 */
	public final static void drawWrappedLineEllipsized
	       (String text, Graphics g, int x, int y, int anchor,
	    	int[] searchBuffer, int lineNo, Font font, int width) {
		int index = searchBuffer[lineNo] >> 16;
		// end is an absolute index one past the last character of the line.
		int end = (searchBuffer[lineNo] >> 16) + (searchBuffer[lineNo] & 0xFFFF);

		if (font.substringWidth(text, index, end - index) > width - font.stringWidth("...")) {
			// If the text is too large to fit the current width limit, determine
			// the maximum length and display it with elipses.
			int length = 1;

			// The prefix is grown until it exceeds the budget, then stepped back by one.
			while (font.substringWidth(text, index, length) <= width - font.stringWidth("...")
				   && length <= end) {
				length++;
			}
			length--;
			g.drawString(text.substring(index, index + length) + "...", x, y, Graphics.TOP | Graphics.LEFT);
		}
		else {
			g.drawString(text.substring(index, end) + "...", x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	// Compare a target string with a string, lowercasing both.
	public final static int compareIgnoreCase(String left, String right) {
		int shortest = Math.min(right.length(), left.length());
		
		for (int i = 0; i < shortest; i++) {
			char lc = Character.toLowerCase(left.charAt(i));
			char rc = Character.toLowerCase(right.charAt(i));
			
			if (lc != rc) {
				// The result is the difference of the first differing lowercased characters; for
				// example, 'a' against 'c' gives -2. When one string is a prefix of the other, the
				// longer one is greater by 1; equal strings give 0.
				return lc - rc;
			}
		}
		if (shortest != left.length()) {
			return 1;
		}
		return (shortest != right.length()) ? -1 : 0;
	}
	
	// Compare a target string with another, lowercasing both.
	public final static boolean equalsIgnoreCase(String phrase, String term) {
		if (phrase.length() != term.length()) {
			return false;
		}
		
		for (int i = 0; i < phrase.length(); i++) {
			if (Character.toLowerCase(phrase.charAt(i)) != Character.toLowerCase(term.charAt(i))) {
				return false;
			}
		}
		return true;
	}
	
	public static boolean equalBytes(byte[] phrase, byte[] term) {
		if (phrase.length != term.length) {
			return false;
		}
		
		for (int i = 0; i < phrase.length; i++) {
			if (phrase[i] != term[i]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Format a timestamp in the time zone of the user.
	 */
	public static String formatTimestamp(int timestamp) {
		// The value is widened to long before multiplying, because seconds times 1000 overflows an
		// int for current timestamps.
		long time = (long) timestamp * 1000L;
		StringBuffer deliveryTime = new StringBuffer(20);
		
		long now = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(now));
		calendar.setTimeZone(TimeZone.getDefault());
		
		// These are the milliseconds past local midnight of the current time. For example,
		// 14:30:00.000 gives 52200000.
		long drift = ((calendar.get(Calendar.HOUR_OF_DAY)) * 3600L
					+ (calendar.get(Calendar.MINUTE)) * 60L
					+ calendar.get(Calendar.SECOND)) * 1000L + calendar.get(Calendar.MILLISECOND);
		
		// If the message was sent before today's midnight, re-display the date
		if (time < now - drift) {
		
			byte v = dateStyle;
			
			calendar = Calendar.getInstance();
			calendar.setTime(new Date(time));
			calendar.setTimeZone(TimeZone.getDefault());
		
			// Calendar.MONTH is zero-based, hence the +1.
			deliveryTime.append(formatDate(calendar.get(Calendar.YEAR),
							  		 	   calendar.get(Calendar.MONTH) + 1,
							  		 	   calendar.get(Calendar.DAY_OF_MONTH),
							  		 	   v))
						.append(' ');
		}
		
		byte timeStyle = TextUtils.timeStyle;
		
		calendar = Calendar.getInstance();
		calendar.setTime(new Date(time));
		calendar.setTimeZone(TimeZone.getDefault());
		
		StringBuffer timeDisplay = new StringBuffer(20);
		
		// Only style 0 writes a time. Any other style adds nothing after the date.
		switch (timeStyle) {
		// 24-hour time format
		case 0:
			timeDisplay.append(calendar.get(Calendar.HOUR_OF_DAY)).append(":");
			if ((calendar.get(Calendar.MINUTE)) < 10) {
				timeDisplay.append("0");
			}
			timeDisplay.append(calendar.get(Calendar.MINUTE));
			break;
		}
	
		deliveryTime.append(timeDisplay.toString());
		
		return deliveryTime.toString();
	}
	
	/**
	 * Format a date; style 0 is DD/MM/YYYY.
	 */
	private static String formatDate(int Y, int M, int D, byte format) {
		StringBuffer date = new StringBuffer(10);
		
		// Any format other than 0 yields an empty string.
		switch (format) {
		case 0:
			if (D < 10) {
				date.append("0");
			}
			date.append(D).append("/");
			if (M < 10) {
				date.append("0");
			}
			date.append(M).append("/");
			date.append(Y);
			break;
		}
	
		return date.toString();
	}
	
	/**
	 * Format a string date as YYYYMMDD into the local representation...
	 */
	public static String formatDateString(String in) {
		// Inputs shorter than 8 characters are returned unchanged. Characters past the eighth
		// become part of the day field, and non-digits throw NumberFormatException.
		if (in.length() < 8) {
			return in;
		}
		return formatDate(Integer.parseInt(in.substring(0, 4)),
						  Integer.parseInt(in.substring(4, 6)),
						  Integer.parseInt(in.substring(6)),
						  dateStyle);
	}
}
