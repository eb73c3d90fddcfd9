/*
 * Orders two server entries by the first ordering; only when that returns 0 and a second ordering
 * is set does the second ordering's result decide.
 */
package unnamed;

/**
 * ChainedComparator comparator implementation.
 * Compares two elements using a primary and a secondary ordering.
 */
public final class ChainedComparator implements unnamed.Ordering {
    private Ordering first;
    private Ordering second;
    private Ordering fallback;

    public ChainedComparator(Ordering first, Ordering second) {
        this.first = null;
        this.second = null;
        this.fallback = null;
        this.first = first;
        this.second = second;
    }

    public final int compare(ServerEntry e1, ServerEntry e2) {
        int result;
        // The first ordering is always called, so it must be non-null, while a null second lets
        // ties stand as 0.
        if ((result = this.first.compare(e1, e2)) == 0 && this.second != null) {
            int result2;
            return (result2 = this.second.compare(e1, e2));
        }
        return result;
    }
}
