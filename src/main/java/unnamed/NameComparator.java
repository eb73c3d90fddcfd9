package unnamed;

/**
 * NameComparator comparator implementation.
 * Sorts server entries by display name.
 */
public final class NameComparator implements unnamed.Ordering {

    /**
     * A null on either side counts as equal. Names are compared without regard to case, using each
     * entry's getDisplayName fallback.
     */
    public final int compare(ServerEntry first, ServerEntry second) {
        if (first == null || second == null) {
            return 0;
        }
        return TextUtils.compareIgnoreCase(first.details.getDisplayName(), second.details.getDisplayName());
    }
}
