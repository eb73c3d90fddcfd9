package unnamed;

/**
 * Placeholder row of the conversations page list (a ChoiceList). It has id 0,
 * so it sorts behind every dated entry, and no name or description.
 */
public final class EmptyEntry extends Choice {

    public final int getId() {
        return 0;
    }

    public final String getName() {
        return "";
    }

    public final String getDescription() {
        return "";
    }
}
