/*
 * Base filter test: both overloads match everything unless negate is set, and then match nothing;
 * subclasses override one of them.
 */
package unnamed;

public abstract class Matcher
{
    public boolean matches(Object field, Object pattern, boolean negate)
    {
        if(!negate)
            return true;
        else
            return false;
    }

    public boolean matches(Object field, int expected, boolean negate)
    {
        if(!negate)
            return true;
        else
            return false;
    }

    public Matcher()
    {
    }
}
