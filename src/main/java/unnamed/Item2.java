package unnamed;

/**
 * Item2 item implementation.
 * Stores label, value, and hint text.
 */
public final class Item2 extends Item {
    public String label;
    public String value;
    public String hint;

    public Item2() {
        this.label = "";
        this.value = "";
        this.hint = "";
    }

    /**
     * Replaces the default "" label with the given one. A null label is stored as is.
     */
    public Item2(String label) {
        this.label = "";
        this.value = "";
        this.hint = "";
        this.label = label;
    }
}
