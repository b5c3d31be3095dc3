package unnamed;

/** An operator of a statement, such as a function f in d := f(b, c); equal by kind and name. */
public class Operator {
    private final String name;

    public Operator(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        // This compares exact classes, so a subclass with the same name never equals an Operator.
        // name must not be null.
        return o != null && o.getClass() == getClass() && name.equals(((Operator) o).name);
    }

    @Override
    public int hashCode() {
        // Equal operators share a name, so the hashes agree with equals.
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
