package unnamed;

/** Copies to the left-hand side only what passes the named filter, e.g. a type. */
public class FilterOperator extends UnaryOperator {
    public FilterOperator(String filter) {
        // The filter's name goes to UnaryOperator unchanged.
        super(filter);
    }
}
