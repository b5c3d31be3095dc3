package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * Base of the reachability analysers: settings taken from the run log when created, logging, and
 * the result of a library element that could not be analysed.
 */
public abstract class ArchiveReader {
    /**
     * Declared before workDir, outputDir and exportGraph because their initialisers read it, and
     * field initialisers run in textual order.
     */
    protected final LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
    /** Where archives are extracted: the run log's folder. */
    protected String workDir = logger.getLorlerixPath().toString();
    /** Where graphs are written: the run log's folder. */
    protected String outputDir = workDir;
    /** Graphs are written when the log is in debug mode. */
    protected boolean exportGraph = logger.isDebug();
    /**
     * Zero until a subclass sets it.
     */
    protected long timeoutMillis;
    /**
     * Keyed by the list [sha1, vulnerability]; a later status for the same pair replaces the
     * earlier one.
     */
    private final Map<List<String>, VulnerabilityAnalysisResult> statuses = new HashMap<>();

    public abstract GlobalVulnerabilityAnalysisResult analyze(Collection dependencies, String appPath,
            AnalysisVulnerabilityElements vulnerabilityElements) throws IOException, URISyntaxException;

    protected abstract boolean isPackageRoot(File root);

    protected abstract boolean requiresSourceFiles();

    protected abstract int getBatchSize();

    /** Adds to map, under sha1, the element with the module traces found for it. */
    protected abstract void addTraces(AnalysisLibVulnerableElement analysisLibVulnerableElement, String appPath,
            Map map, String sha1, VulnerableElement vulnerableElement);

    protected final void log(String message, Class clazz) {
        logger.infoWithDebug(message, clazz);
    }

    /** Logs the messages with the time spent since startTime. */
    protected final void logFailure(long startTime, String[] messages) {
        // Messages are joined one per line; with startTime 1000 and now 1250 the text ends " after
        // 250 ms".
        logger.infoWithDebug(String.join(System.lineSeparator(), messages) + " after "
                + (Instant.now().toEpochMilli() - startTime) + " ms", getClass());
    }

    protected final void recordStatus(String sha1, VulnerabilityAnalysisResult.Status status, String vulnerability) {
        statuses.put(Arrays.asList(sha1, vulnerability), new VulnerabilityAnalysisResult(sha1, vulnerability, status));
    }

    protected final void markFailed(AnalysisLibVulnerableElement element) {
        // Replaces any status already recorded for this library and vulnerability.
        recordStatus(element.getSha1(), VulnerabilityAnalysisResult.Status.FAILURE, element.getVulnerability());
    }

    /** Adds the library element's elements, with their module traces, and its recorded status to the result. */
    protected final void addResult(GlobalVulnerabilityAnalysisResult result, AnalysisLibVulnerableElement element,
            String appPath) {
        Map<String, Collection<AnalysisVulnerableElement>> map = new HashMap<>();
        // Seeded with an empty list, so the get below finds a list even when there are no
        // elements.
        map.put(element.getSha1(), new ArrayList<>());
        for (VulnerableElement vulnerableElement : element.getElements()) {
            addTraces(element, appPath, map, element.getSha1(), vulnerableElement);
        }
        map.get(element.getSha1()).forEach(e -> result.add(element.getSha1(), e));
        // The same recorded object is added each time, so the contains check keeps it in the
        // results once, however often the pair is added.
        VulnerabilityAnalysisResult status = statuses.get(Arrays.asList(element.getSha1(), element.getVulnerability()));
        if (!result.getResults().contains(status)) {
            result.getResults().add(status);
        }
    }
}
