package unnamed;

/**
 * A restriction on the types a value may have.
 */
public interface TypeFilter {
}
