package unnamed;

/**
 * The type filters there are.
 */
public enum TypeFilters implements TypeFilter {
    /** Lets every type through. */
    NONE
}
