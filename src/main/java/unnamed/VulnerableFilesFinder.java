package unnamed;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * Follows the app's require graph from its own files to the vulnerable files: which files reach
 * them, and the module traces from the app's files.
 */
public final class VulnerableFilesFinder {
    private static Set<List<String>> vulnerableFiles = new HashSet<>();

    /**
     * Reads into graph the require graph of the JS files of the app (outside node_modules) and of
     * all they require, and returns the files from which a vulnerable file is reached, those
     * included. The module traces found are kept for getVulnerableFiles.
     */
    public static Set<File> findVulnerableFiles(String appPath, Set<File> vulnerable, DotGraphCache graph,
            LoggerQueueSingleton logger, boolean exportGraph, Set<String> reachableSha1s) throws IOException {
        File appRoot = new File(appPath).getCanonicalFile();
        // A file path means its folder is the app root.
        appRoot = appRoot.isDirectory() ? appRoot : appRoot.getParentFile();
        Set<File> files = new LinkedHashSet<>();
        // Skips descending into any folder named node_modules, at any depth.
        for (File file : FileUtils.listFiles(appRoot, new SuffixFileFilter(".js"), new NotFileFilter(new NameFileFilter("node_modules")))) {
            files.add(file.getCanonicalFile());
        }
        // Breadth-first worklist. files doubles as the visited set, so each file is parsed once,
        // even when requires form a cycle.
        Deque<File> queue = new ArrayDeque<>(files);
        while (!queue.isEmpty()) {
            File file = queue.poll();
            AstParser.parseFile(file.getPath()).visit(node -> {
                String name = MainFileFinder.requireName(node);
                File required = name == null ? null : MainFileFinder.findRequired(file, name);
                if (required != null) {
                    graph.addEdge(file, required);
                    if (files.add(required)) {
                        queue.add(required);
                    }
                }
                return true;
            });
        }
        Set<File> reaching = new LinkedHashSet<>();
        // Replaced on every call, so getVulnerableFiles reflects only the latest call.
        vulnerableFiles = new HashSet<>();
        GraphPathFinder pathFinder = new GraphPathFinder(graph);
        for (File file : files) {
            for (File target : vulnerable) {
                // Null when the target is unreachable. A file reaching two targets yields two
                // traces.
                List path = pathFinder.findPath(file, target);
                if (path != null) {
                    reaching.add(file);
                    // node_modules files still count as reaching, but only app files contribute
                    // traces.
                    if (isValidRelativePath(appRoot, file)) {
                        // Reversed so the vulnerable file comes first.
                        vulnerableFiles.add((List<String>) Lists.reverse(path).stream().map(String::valueOf).collect(Collectors.toList()));
                    }
                }
            }
        }
        return reaching;
    }

    /** For each app file that reaches a vulnerable file, its chain of file paths, vulnerable file first. */
    public static Set<List<String>> getVulnerableFiles() {
        return vulnerableFiles;
    }

    /** True when the file is inside the app root and not under node_modules. */
    public static boolean isValidRelativePath(File appRoot, File file) {
        // URI.relativize returns the file's URI unchanged when it is outside the root, so the path
        // stays absolute. Example: root /app, file /app/lib/a.js gives lib/a.js, but /other/a.js
        // stays /other/a.js.
        String relative = appRoot.getAbsoluteFile().toURI().normalize().relativize(file.getAbsoluteFile().toURI().normalize()).getPath();
        // Any path containing the text node_modules is excluded.
        return !new File(relative).isAbsolute() && !relative.contains("node_modules");
    }
}
