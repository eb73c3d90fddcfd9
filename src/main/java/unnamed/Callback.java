package unnamed;

/**
 * Marker interface of the session facade.
 */
public interface Callback {
}
