package unnamed;

/**
 * Where a class comes from: the application (PRIMARY) or the runtime outside the scope
 * (PRIMORDIAL).
 */
public enum Ecosystem {
    PRIMARY("Primary"),
    PRIMORDIAL("Primordial");

    private final String text;

    Ecosystem(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        // toString gives this text, e.g. "Primary", not the constant's name.
        return text;
    }
}
