/*
 * Tests whether an ElementNode has the attribute named by a ServerEntry's label, and inverts the
 * answer when negate is set.
 */
package unnamed;

public final class SessionMatcher extends Matcher {
    public final boolean matches(Object object1, Object object2, boolean negate) {
        if (negate) {
            return !((ElementNode) object2).hasAttribute(((ServerEntry) object1).label);
        } else {
            return ((ElementNode) object2).hasAttribute(((ServerEntry) object1).label);
        }
    }
}
