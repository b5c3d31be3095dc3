package unnamed;

/**
 * An abstract object: what a value may point to.
 */
public interface InstanceKey extends ContextItem {
}
