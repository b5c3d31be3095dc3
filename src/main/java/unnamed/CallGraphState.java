package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State of the JS call graph builds, by thread name: whether a build met a missing target, and
 * the nodes it built.
 */
public final class CallGraphState {
    /**
     * Keyed by thread name. A thread with no entry counts as having no missing targets.
     */
    public static final Map<String, Boolean> missingFlags = new HashMap<>();
    public static final Map<String, List<CallGraphNode>> graphs = new HashMap<>();

    public static void setFlag(String thread, Boolean missing) {
        missingFlags.put(thread, missing);
    }

    public static boolean hasMissingTargets(String thread) {
        // An absent or null flag reads as false rather than failing on unboxing.
        return Boolean.TRUE.equals(missingFlags.get(thread));
    }
}
