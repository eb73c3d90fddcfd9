package unnamed;

/**
 * Splits a text on any of the delimiter characters. Empty tokens (adjacent
 * delimiters) are skipped; a null text has no tokens.
 */
public final class Tokenizer {
    private final String delimiters;
    private final String text;
    private int position;

    public Tokenizer(String delimiters, String text) {
        this.delimiters = delimiters;
        this.text = text;
        this.position = 0;
    }

    public final boolean hasMore() {
        if (text == null) {
            return false;
        }
        while (position < text.length() && delimiters.indexOf(text.charAt(position)) >= 0) {
            position++;
        }
        return position < text.length();
    }

    /**
     * @return the next token, or null after the last one
     */
    public final String next() {
        if (!hasMore()) {
            return null;
        }
        int start = position;
        while (position < text.length() && delimiters.indexOf(text.charAt(position)) < 0) {
            position++;
        }
        return text.substring(start, position);
    }
}
