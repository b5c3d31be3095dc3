package unnamed;

/**
 * Where an object of a type is allocated: the index of the statement in its body.
 */
public final class AllocationSite {
    public final int index;
    public final RecordKey type;

    private AllocationSite(int index, RecordKey type) {
        this.index = index;
        this.type = type;
    }

    /**
     * Each call makes a new object, and no equals is defined, so two sites with equal fields are
     * still distinct.
     */
    public static AllocationSite at(int index, RecordKey type) {
        return new AllocationSite(index, type);
    }

    @Override
    public String toString() {
        return "new " + type + "@" + index;
    }
}
