package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A class (or a JS module): its type, where it was read from and its methods.
 */
public class SourceModule {
    private final RecordKey recordKey;
    private final String path;
    private final VulnerabilityRepository classLoader;
    /**
     * getInstructions returns this list itself, and there is no add method, so callers fill it
     * directly.
     */
    private final List<Instruction> instructions = new ArrayList<>();
    /**
     * Like instructions, this is returned as the live list that callers fill.
     */
    private final List<RecordKey> interfaces = new ArrayList<>();
    /**
     * This is null until setSuperclass is called, and stays null for java.lang.Object.
     */
    private RecordKey superclass;

    public SourceModule(RecordKey recordKey, String path, VulnerabilityRepository classLoader) {
        this.recordKey = recordKey;
        this.path = path;
        this.classLoader = classLoader;
    }

    public RecordKey getRecordKey() {
        return recordKey;
    }

    public Ecosystem getEcosystem() {
        return recordKey.getEcosystem();
    }

    public String getPath() {
        return path;
    }

    /** The repository that read this class. */
    public VulnerabilityRepository getClassLoader() {
        return classLoader;
    }

    public List<Instruction> getInstructions() {
        return instructions;
    }

    /** The superclass (java.lang.Object for an interface), null for java.lang.Object itself. */
    public RecordKey getSuperclass() {
        return superclass;
    }

    public void setSuperclass(RecordKey superclass) {
        this.superclass = superclass;
    }

    /** The interfaces this class declares it implements (or an interface extends). */
    public List<RecordKey> getInterfaces() {
        return interfaces;
    }

    @Override
    public String toString() {
        return recordKey.toString();
    }
}
