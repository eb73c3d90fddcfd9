/*
 * Matches a ServerEntry whose status equals expected; negate inverts the result.
 */
package unnamed;

public final class IntFieldMatcher extends Matcher {
	public final boolean matches(Object field, int expected, boolean negate) {
		if (negate) {
			return((ServerEntry)field).status != expected;
		}
		return((ServerEntry)field).status == expected;
	}
}
