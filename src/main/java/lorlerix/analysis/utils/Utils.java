/*
 * Helpers for file trees and dependency trees. findFilesContaining searches every regular file
 * under a directory for a substring, using two caches that live as long as the instance. joinPaths
 * builds a path-separator-joined list of absolute paths. indexBySha1 and collectDependencyPaths
 * walk dependency children recursively, and the latter also fills artifactIndex and records each
 * library's chain of parent paths.
 */
package lorlerix.analysis.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.lorlerix.agent.api.model.DependencyInfo;

/**
 * helper functions
 */

public class Utils {

    /**
     * Maps a file path to the search strings already tried on it and whether each was found.
     */
    private Map<String, Map<String, Boolean>> matchCache;
    public Map<String, DependencyInfo> artifactIndex;
    public Map<String, Set<String>> entriesByPath = new HashMap<>();
    /**
     * Contents keyed by canonical path and never refreshed, so edits made after a file's first
     * read are not seen by later searches.
     */
    private Map<String, String> fileContents;

    /**
     * Recreated on each joinPaths call.
     */
    private StringBuilder pathBuilder = null;

    public Utils() {
        fileContents = new ConcurrentHashMap<>();
        matchCache = new ConcurrentHashMap<>();
        artifactIndex = new HashMap<>();
    }

    /**
     * Resolves "." and ".." segments and symbolic links; throws IOException if the path cannot be
     * resolved.
     */
    public static File canonicalFile(String filename) throws IOException {
        File file = new File(filename);
        file = file.getCanonicalFile();
        return file;
    }

    /**
     * Lets the IOException from Files.walk escape without being declared.
     */
    @SneakyThrows
    public final Set findFilesContaining(String uriString, String toFind) {
        try (Stream<Path> walk = Files.walk(Paths.get(uriString));) {
            // filled from a parallel stream, so it has to be thread-safe
            Set paths = ConcurrentHashMap.newKeySet();
            walk.filter((Path p) -> Files.isRegularFile(p)).parallel().forEach((Path path) -> {
                /* use cache so we don't have to re-read all files and search */
                if (!matchCache.containsKey(path.toString()) || !matchCache.get(path.toString()).containsKey(toFind)) {
                    try {
                        final String canonicalPath = path.toFile().getCanonicalPath();
                        if (!fileContents.containsKey(canonicalPath)) {
                            // Lines are rejoined with the platform separator, so a search string
                            // spanning lines matches only if it uses that separator.
                            fileContents.put(canonicalPath, String.join(System.lineSeparator(), Files.readAllLines(path)));
                        }
                        final String fileContent = fileContents.get(canonicalPath);
                        if (!matchCache.containsKey(path.toString())) {
                            matchCache.put(path.toString(), new HashMap());
                        }
                        if (fileContent.contains(toFind)) {
                            paths.add(path.toString());
                            matchCache.get(path.toString()).put(toFind, true);
                        } else {
                            matchCache.get(path.toString()).put(toFind, false);
                        }
                    } catch (IOException e) {
                        // An unreadable file is reported and left out, and because no cache entry
                        // was made it is retried on the next search.
                        e.printStackTrace();
                    }
                } else if (matchCache.get(path.toString()).get(toFind)) {
                    paths.add(path.toString());
                }
            });
            return paths;
        }
    }

    public final String joinPaths(Map<String, List<String>> filesContainingLibraryReferences) {
        pathBuilder = new StringBuilder();
        for (String relpath : filesContainingLibraryReferences.keySet()) {
            File file = new File(relpath);
            final String absolutePath = file.getAbsolutePath();
            // Skips a path already in the builder, matched whole between separators.
            if (!(File.pathSeparatorChar + pathBuilder.toString()).contains(File.pathSeparatorChar + absolutePath + File.pathSeparatorChar)) {
                pathBuilder.append(absolutePath + File.pathSeparatorChar);
            } else {
                continue;
            }
        }
        String adjusted = pathBuilder.toString();
        // Backslashes become forward slashes, so C:\x; turns into C:/x;. The result keeps a
        // trailing separator.
        if (adjusted.contains("\\")) {
            adjusted = adjusted.replace("\\", "/");
        }
        return adjusted;
    }

    public final Map<String, List<DependencyInfo>> indexBySha1(Collection<DependencyInfo> dependencies) {
        Map<String, List<DependencyInfo>> map = new HashMap<>();
        addToSha1Index(dependencies, map);
        return map;
    }

    /**
     * Each dependency is appended under its SHA-1 and then each child is indexed the same way, so
     * a library that occurs in several places is listed once per occurrence.
     */
    private void addToSha1Index(Collection<DependencyInfo> dependencies, Map<String, List<DependencyInfo>> map) {

        for (DependencyInfo dependencyInfo : dependencies) {
            if (!map.containsKey(dependencyInfo.getSha1())) {
                map.put(dependencyInfo.getSha1(), new LinkedList<>());
            }
            map.get(dependencyInfo.getSha1()).add(dependencyInfo);
            final Collection<DependencyInfo> children = dependencyInfo.getChildren();
            for (DependencyInfo child : children) {
                addToSha1Index(Collections.singleton(child), map);
            }
        }
    }

    /**
     * Depth-first walk in which hierarchicalPath acts as a stack of ancestor system paths: a path
     * is pushed before descending into a child and popped after, so it holds the current chain.
     * allParentPaths maps each system path to that chain, and indexedlibs records what has been
     * visited.
     */
    public final void collectDependencyPaths(List<String> hierarchicalPath, Collection<DependencyInfo> indexedlibs, Collection<DependencyInfo> topDependencies, Map<String, List<String>> allParentPaths) {
        if (topDependencies.size() == 0) {
            return;
        }
        // Dependencies are marked as visited before recursing, so a child already indexed is not
        // walked again.
        indexedlibs.addAll(topDependencies);
        for (DependencyInfo currentDependency : topDependencies) {
            if (currentDependency.getSystemPath() != null && !"".equals(currentDependency.getSystemPath())) {
                // A copy is stored so that later pushes and pops do not change the recorded chain.
                // A system path seen again overwrites its earlier chain.
                allParentPaths.put(currentDependency.getSystemPath(), new LinkedList<>(hierarchicalPath));
                if (currentDependency.getArtifactId() != null) {
                    // A later dependency with the same artifactId replaces the earlier one.
                    artifactIndex.put(currentDependency.getArtifactId(), currentDependency);

                }
            }
            for (DependencyInfo child : currentDependency.getChildren()) {
                if (!indexedlibs.contains(child)) {
                    // Pushes this dependency's system path as the child's parent, even when it is
                    // null.
                    hierarchicalPath.add(currentDependency.getSystemPath());
                    collectDependencyPaths(hierarchicalPath, indexedlibs, Collections.singleton(child), allParentPaths);
                    hierarchicalPath.remove(hierarchicalPath.size() - 1);
                } else {
                    continue;
                }
            }
        }
    }
}
