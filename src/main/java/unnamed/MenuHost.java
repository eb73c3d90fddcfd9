package unnamed;

/**
 * Marker interface of the command menu host.
 */
public interface MenuHost {
}
