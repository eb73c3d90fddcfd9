package unnamed;

/**
 * Choice item base class.
 * Extends Item with an index, an id, a name and a description.
 */
public abstract class Choice extends Item {

    /**
     * -1 is the initial index, before one has been assigned.
     */
    public int index  = -1;

    public abstract int getId();
    public abstract String getName();
    public abstract String getDescription();

}
