package unnamed;

/**
 * What an interpreter gives as a node's value.
 */
public interface BodyValue {
}
