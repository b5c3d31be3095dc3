package unnamed;

/**
 * A type as a context item.
 */
public interface TypeItem extends ContextItem {
}
