package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The methods each call (its dispatch and the method it names) resolved to, kept across builds.
 */
public class AnalysisCache {
    /**
     * List keys compare by content, so equal dispatch and name pairs share one entry.
     */
    public final Map<List<Object>, List<Instruction>> targets = new HashMap<>();
}
