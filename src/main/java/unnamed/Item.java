package unnamed;

/**
 * Base class of every entry shown in a list (menu rows, contacts, text
 * rows); lists pass entries around and compare them by identity.
 */
public abstract class Item {
}
