/*
 * Matches a TextItem whose text starts with the pattern, ignoring case; null text never matches,
 * and negate inverts the result.
 */
package unnamed;

public final class PrefixMatcher extends Matcher {
	public final boolean matches(Object field, Object pattern, boolean negate) {
		
		boolean match = false;
		if(((TextItem)field).text != null)
			match = ((TextItem)field).text.regionMatches(true, 0, (String)pattern, 0, ((String)pattern).length());
		
		if(negate)
			return !match;
		return match;
	}
}
