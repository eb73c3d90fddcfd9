package unnamed;

/**
 * Marker interface of a listener installed with Client.setListener.
 */
public interface Callbacks {
}
