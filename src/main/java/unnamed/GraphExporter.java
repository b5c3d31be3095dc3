/*
 * Loads a scope configuration and builds a repository from it into the config and graph fields,
 * turns named classes in that repository into entry points, builds a call graph from them, and
 * saves the graph as filtered DOT text. The static methods read no instance fields, so a caller
 * passes graph and config along itself, and load must run first for those fields to hold anything.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import lorlerix.analysis.utils.LoggerQueueSingleton;

public class GraphExporter {
    public VulnerabilityRepository graph = null;
    public Map nodeMap = new HashMap();
    public ScopeConfig config = null;
    public Map classMap = new HashMap();

    public final void load(String propertyFile) throws IOException {
        config = ScopeReader.read(propertyFile, GraphExporter.class.getClassLoader());
        graph = AstParser.createRepository(config);
    }

    public static CallGraph runAnalysis(ScopeConfig config, VulnerabilityRepository graph, Iterable entryClasses) throws DependencyException {
        CallGraph callGraph = null;
        // With no entry classes no builder is created and the method returns null.
        if (entryClasses.iterator().hasNext()) {
            AnalysisSettings settings = new AnalysisSettings(entryClasses);
            settings.reflectionMode = ReflectionMode.NONE;
            settings.enabled = true;
            GraphBuilder builder = BuilderFactory.create(settings, new AnalysisCache(), graph, config);
            try {
                callGraph = builder.build(settings);
            } catch (Throwable e) {
                throw new DependencyException(e.getMessage());
            }
        }

        return callGraph;
    }

    @SneakyThrows
    public static void writeGraphToFile(CallGraph callGraph, String filename) {
        StringBuilder dotFileOutputBuilder = new StringBuilder();
        String[] dotFileOutput = DotExporter.export(callGraph, "mydotgrapg").toString().split("\n");

        for (String line : dotFileOutput) {
            // Every output line whose text contains Primordial is dropped, so those entries never
            // reach the file.
            if (!line.contains("Primordial")) {
                dotFileOutputBuilder.append(line + "\n");
            }
        }

        // Creates the file or truncates an existing one; with @SneakyThrows an IOException escapes
        // without being declared.
        try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(filename))) {
            writer.write(dotFileOutputBuilder.toString());
        }
    }

    public static Iterable loadEntryClasses(VulnerabilityRepository graph, Set entryClassSet, LoggerQueueSingleton logger) {
        Collection classes = new ArrayList();

        for (Object path : entryClassSet) {
            SourceModule module = graph.lookup(
                    RecordKey.create(Ecosystem.PRIMARY, Identifier.parse((String) path)));
            // One unresolved path makes the whole result null, discarding the entries already
            // collected.
            if (module == null) {
                logger.infoWithDebug(": failed to load entryClasses class: " + path, GraphExporter.class);
                return null;
            }
            String identifier = module.getEcosystem().toString();
            // The module's ecosystem name must be a substring of the PRIMARY name for its
            // instructions to be used.
            if (Ecosystem.PRIMARY.toString().contains(identifier) && module != null) {
                for (Instruction instruction : module.getInstructions()) {
                    // Only concrete, non-synthetic instructions become entry points.
                    if (!instruction.isAbstract() && !instruction.isSynthetic()) {
                        classes.add(new EntryPoint(instruction));
                    }
                }
            }
        }
        return classes;
    }
}
