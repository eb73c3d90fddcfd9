package unnamed;

/**
 * Marker interface of a handler installed with Client.setHandler.
 */
public interface Handler {
}
