package unnamed;

/**
 * A search result row.
 * Stores label, value, and hint text.
 */
public final class SearchResult extends Item {
    public String label;
    public String value;
    public String hint;

    public SearchResult() {
        this.label = "";
        this.value = "";
        this.hint = "";
    }

    /**
     * Replaces the default "" label with the given one. A null label is stored as is.
     */
    public SearchResult(String label) {
        this.label = "";
        this.value = "";
        this.hint = "";
        this.label = label;
    }
}
