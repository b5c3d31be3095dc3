/*
 * Finds whether an application's JavaScript code can reach known vulnerable library functions, and
 * records each call path it finds as a trace in a GlobalVulnerabilityAnalysisResult. analyze can
 * first extract the JavaScript-related files into a work directory. For each vulnerable library
 * element, it gathers the files of the dependencies on chains leading to that library and keeps
 * the reachable ones. It then builds a call graph for each entry file and searches that graph for
 * paths from the entry file to each vulnerable function. Graph builds and path searches run one at
 * a time on a single worker thread, bounded by timeoutMillis. Built graphs, their unresolved
 * targets and name lookups are cached in instance maps that persist across analyze calls.
 */
package unnamed;

import com.google.common.collect.Sets;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.InvocationType;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.call.graph.ast.reachability.Element;
import lorlerix.analysis.call.graph.ast.reachability.NameGetter;
import lorlerix.analysis.vulnerabilities.path.finder.LineNumberElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableJavaScriptElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

public class JsCallGraphAnalyzer extends ArchiveReader {

    /**
     * Filled from VulnerableFilesFinder.getVulnerableFiles for the element being analyzed, and
     * reset to null before each element. addTraces reads it and treats each entry as a list of
     * module paths.
     */
    private Set traces;
    private File appRoot;

    /**
     * Written by buildCallGraph, recordGraphError and the worker task. It is read on the calling
     * thread only after future.get returns, so it reflects the graph task that finished last.
     */
    private boolean graphFailed;
    private AppConfig config;
    /**
     * Keyed by the JSON of the main file followed by the JSON of the file set given to the
     * builder. Entries are only ever added, so a key built again from the same inputs reuses the
     * graph.
     */
    private Map callGraphCache;
    /**
     * Uses the same key as callGraphCache and holds the merged set of unresolved call targets for
     * each graph built with missing targets. An empty set, or no entry, means the graph had none.
     */
    private Map pendingTargets = new HashMap();
    /**
     * The key is a list of the source file name and the call graph. The value maps each
     * graph-friendly target name to whether the graph's text contains that name.
     */
    private Map reachabilityCache;
    // One worker runs the graph builds and trace searches in turn, so one left running after a
    // timeout never runs beside the next; its thread ends when idle.
    private final ExecutorService worker = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    /**
     * timeoutMillis is the inherited limit, in milliseconds, that applies to each wait on a worker
     * future: 20000 means each graph build and each trace search gets 20 seconds.
     */
    public JsCallGraphAnalyzer() {
        this.config = AppConfig.INSTANCE;
        this.callGraphCache = new HashMap();
        this.reachabilityCache = new HashMap();
        this.timeoutMillis = 20000;
    }

    /**
     * Returns one result holding the traces found for each vulnerable element. An element that has
     * reachable files but fails to build a graph or find a trace gets an empty result and is
     * marked failed. An element with no elements or no reachable files adds nothing.
     */
    @Override
    public final GlobalVulnerabilityAnalysisResult analyze(Collection dependencies,
                                                     String appPath,
                                                     AnalysisVulnerabilityElements vulnerabilityElements) throws IOException, URISyntaxException {


        // Stays null unless extraction runs, so the cleanup at the end deletes only a directory
        // that this call extracted into.
        Path jsExtractDir = null;
        logger.infoWithDebug("should extract js files "
                + AppConfig.shouldExtract(), JsCallGraphAnalyzer.class);
        if (AppConfig.shouldExtract()) {

            Path p = Paths.get(this.workDir, "NodeJsJavaScriptAST");
            this.config.jsExtractDir = p;
            logger.infoWithDebug("should extract js files in "
                    + p, JsCallGraphAnalyzer.class);

            // The filter is case-insensitive and keeps .js, .json (which already covers
            // package.json) and .wasm entries. For example, "lib/Index.JS" is kept and "README.md"
            // is dropped.
            jsExtractDir = ArchiveResolver.unzipMatching(AppConfig.getAppRoot().getCanonicalPath(), (name) -> {
                String nameLower = name.toLowerCase();
                if (nameLower.endsWith(".js") || nameLower.endsWith("package.json") || nameLower.endsWith(".json") || nameLower.endsWith(".wasm")) {
                    return true;
                }
                return false;

            }, this.config.jsExtractDir);

            logger.infoWithDebug("extracted js files in "
                    + jsExtractDir, JsCallGraphAnalyzer.class);

        }


        log(": start javascript analysis", JsCallGraphAnalyzer.class);
        File app = new File(appPath);
        // When appPath names a file, its parent becomes the app directory. For example,
        // "/srv/app/index.js" gives "/srv/app".
        File appDir = new File(app.getAbsolutePath());
        if (!appDir.isDirectory()) {
            appDir = appDir.getParentFile();
        }
        log(" appdir: " + appDir, JsCallGraphAnalyzer.class);

        log(" app: " + app, JsCallGraphAnalyzer.class);
        GlobalVulnerabilityAnalysisResult globalVulnerabilityAnalysisResult = new GlobalVulnerabilityAnalysisResult();
        Set<AnalysisLibVulnerableElement> analysisLibVulnerableElements = new HashSet<>();
        // Each vulnerable element is mapped to every dependency lying on any chain from a
        // top-level dependency to it. Its keys are the elements that are worked on below.
        Map<AnalysisLibVulnerableElement, List<DependencyInfo>> map = mapElementsToDependencies(dependencies, vulnerabilityElements);


        analysisLibVulnerableElements.addAll(map.keySet());


        log(":AnalysisLibVulnerableElement to Set<DependencyInfo> :" + new Gson().toJson(map), JsCallGraphAnalyzer.class);
        log(":analysisLibVulnerableElements :" + new Gson().toJson(analysisLibVulnerableElements), JsCallGraphAnalyzer.class);

        appRoot = new File(appPath);
        for (AnalysisLibVulnerableElement analysisLibVulnerableElement : analysisLibVulnerableElements) {

            // Cleared before the skip check, so addTraces never sees the traces left over from the
            // previous element.
            this.traces = null;
            Long startTime = Instant.now().toEpochMilli();

            boolean failedFlag = false;
            boolean analyzeElementSuccessful = false;
            int elementCount = analysisLibVulnerableElement.getElements().size();
            // An element with no vulnerable functions has nothing to search for; it is skipped and
            // no result is added for it.
            if (elementCount == 0) {
                continue;
            }
            log("-------------:work on  :" + new Gson().toJson(analysisLibVulnerableElement), JsCallGraphAnalyzer.class);
            LinkedList<DependencyInfo> dependencyInfos = new LinkedList<>();
            dependencyInfos.addAll(map.get(analysisLibVulnerableElement));

            Set<File> sourcefiles = new HashSet<>();
            // A dependency whose path is a .json file, such as a manifest, contributes the entry
            // file of its directory; any other path is used as it is. When the entry file cannot
            // be found, the error is logged and that dependency contributes no file.
            dependencyInfos.forEach((dependencyInfo) -> {
                File dependencyInfoFile = new File(dependencyInfo.getSystemPath());
                if (dependencyInfoFile.isFile() && dependencyInfoFile.getName().endsWith(".json")) {
                    File mainFile = null;
                    try {
                        mainFile = getMainFile(dependencyInfoFile.getParentFile().getCanonicalPath());
                        sourcefiles.add(mainFile);
                    } catch (IOException e) {
                        logger.error(ErrorCode.EUA110, "", "can not find main file of: " + dependencyInfoFile + " " + e.getMessage(), JsCallGraphAnalyzer.class);
                    }

                } else {
                    sourcefiles.add(dependencyInfoFile);
                }
            });

            logger.infoWithDebug("    VIA: trace vulnerable files:" + new Gson().toJson(sourcefiles), VulnerableFilesFinder.class);

            // The sha1s of every dependency on a chain to the vulnerable one. markReachable uses
            // them to collect the sha1s of every dependency subtree that contains one of them.
            Set vulnerableSha1Set = dependencyInfos.stream().map(info -> info.getSha1()).collect(Collectors.toSet());

            Set<String> reachableDependencyInfoSet = new HashSet<String>();
            dependencies.forEach((dependencyInfo) -> {
                markReachable((DependencyInfo) dependencyInfo, vulnerableSha1Set, reachableDependencyInfoSet);
            });

            Set vulnerableReachableFiles = VulnerableFilesFinder.findVulnerableFiles(appPath, sourcefiles, new DotGraphCache(), this.logger, this.exportGraph, reachableDependencyInfoSet);
            this.traces = VulnerableFilesFinder.getVulnerableFiles();

            // Only files that pass isValidRelativePath against appPath become entry points, and
            // the application's own main file is always added to them.
            Set<File> mains = (Set<File>) vulnerableReachableFiles.stream().filter(file -> VulnerableFilesFinder.isValidRelativePath(new File(appPath), (File) file)).collect(Collectors.toSet());
            logger.infoWithDebug("    VIA:vulnerableReachableFiles:" + new Gson().toJson(vulnerableReachableFiles), VulnerableFilesFinder.class);

            logger.infoWithDebug("    VIA:mains:" + new Gson().toJson(mains), VulnerableFilesFinder.class);
            mains.add(getMainFile(appPath));

            // When no vulnerable file is reachable, no graph is built, and failedFlag stays false,
            // so no result is recorded for this element.
            if (vulnerableReachableFiles.size() > 0) {
                for (File main : mains) {

                    log("      :currentMain :" + main.getCanonicalPath(), JsCallGraphAnalyzer.class);
                    // Each graph is built from the reachable files plus the current entry file.
                    Set sourcefilesAndModules = Sets.newHashSet(vulnerableReachableFiles);
                    sourcefilesAndModules.add(main);
                    CallGraph callGraph;
                    try {


                        Future<CallGraph> future = worker.submit(() -> {


                            // Per-thread unresolved-target records are wiped before every lookup
                            // or build, so only the entries added below describe this graph.
                            UnresolvedTargets.byThread.clear();
                            CallGraphState.setFlag(Thread.currentThread().getName(), false);
                            String graphHash = new Gson().toJson(main) + new Gson().toJson(sourcefilesAndModules);
                            CallGraph ret;
                            // On a cache hit, the missing targets stored for this key are put back
                            // for the current thread and graphFailed is set from them, so a reused
                            // graph reports the same failure as when it was built, and only it.
                            if (callGraphCache.containsKey(graphHash)) {
                                ret = (CallGraph)callGraphCache.get(graphHash);
                                graphFailed = false;
                                if (pendingTargets.containsKey(graphHash)) {
                                    if (((Set)pendingTargets.get(graphHash)).size() > 0) {
                                        graphFailed = true;
                                        UnresolvedTargets.byThread.computeIfAbsent(Thread.currentThread().getName(), k -> new HashMap())
                                                .put(main.getCanonicalPath(), (Set) pendingTargets.get(graphHash));
                                    }
                                }

                                return ret;
                            } else {
                                // Resets the thread's missing flag and empties the shared graphs
                                // collection before a fresh build. The missing-target check in
                                // analyzeElement walks that collection afterwards.
                                CallGraphState.setFlag(Thread.currentThread().getName(), false);
                                CallGraphState.graphs.keySet().clear();
                                CallGraphState.graphs.values().clear();
                                ret = buildCallGraph(appPath, main, sourcefilesAndModules, exportGraph, analysisLibVulnerableElement);
                                callGraphCache.put(graphHash, ret);
                                // && binds tighter than ||, so the graph counts as incomplete when
                                // the thread's missing flag is set or when its unresolved-target
                                // map is non-empty.
                                if ((Boolean)CallGraphState.missingFlags.get(Thread.currentThread().getName())
                                        || UnresolvedTargets.byThread.containsKey(Thread.currentThread().getName())
                                        && ((Map)UnresolvedTargets.byThread.get(Thread.currentThread().getName())).keySet().size() > 0) {
                                    HashSet missingTargets = new HashSet();
                                    Map targetMap;
                                    // Merges the target sets of all main files into one set. When
                                    // only the flag was set and no map exists, the placeholder
                                    // string stands for the unknown targets.
                                    if ((targetMap = (Map)UnresolvedTargets.byThread.get(Thread.currentThread().getName())) != null) {
                                        targetMap.values().forEach((set) -> {
                                            missingTargets.addAll((Collection) set);
                                        });
                                    } else {



                                        missingTargets.add("missing targets");

                                    }
                                    if (!UnresolvedTargets.byThread.containsKey(Thread.currentThread().getName())) {
                                        UnresolvedTargets.byThread.put(Thread.currentThread().getName(), new HashMap());
                                    }

                                    ((Map)UnresolvedTargets.byThread.get(Thread.currentThread().getName())).put(main.getCanonicalPath(), missingTargets);
                                    // Stored so that a later cache hit for the same key replays
                                    // the failure, as the cache-hit branch above does.
                                    pendingTargets.put(graphHash, missingTargets);
                                    graphFailed = true;
                                }

                                return ret;
                            }
                        });
                        // Waits at most timeoutMillis. A timeout throws here, but the task is not
                        // cancelled, so it keeps the single worker busy and the next submitted
                        // task queues behind it.
                        callGraph = future.get(timeoutMillis, TimeUnit.MILLISECONDS);

                    } catch (Exception ex) {
                        // Any failure, a timeout included, marks the element failed and adds an
                        // empty result for it, then moves on to the next main file.
                        logger.error(ErrorCode.EUA110, "", "       can not build call graph for:"
                                + new Gson().toJson(analysisLibVulnerableElement)
                                + " main:"
                                + main + " error: "
                                + ex.getMessage(), ScanLogger.class);
                        markFailed(analysisLibVulnerableElement);
                        addResult(globalVulnerabilityAnalysisResult, analysisLibVulnerableElement, "");
                        continue;
                    }

                    failedFlag |= graphFailed;

                    // Each list is one chain from a top-level dependency down to a dependency
                    // whose artifact id matches the vulnerable element.
                    List<List<DependencyInfo>> dependencyPaths = findDependencyPaths(dependencies, analysisLibVulnerableElement);
                    for (List<DependencyInfo> vulnerableDependencyAndAllPathsToIt : dependencyPaths) {

                        // Walks each chain from the vulnerable end back toward the top. For chain
                        // [A, B, C], the directories of C, then B, then A are tried as the base
                        // directory, stopping at the first success.
                        for (int i = vulnerableDependencyAndAllPathsToIt.size() - 1; i >= 0
                                ; i--) {
                            DependencyInfo vulnerableDependencyInfo = vulnerableDependencyAndAllPathsToIt.get(i);
                            File sourceDir = new File(vulnerableDependencyInfo.getSystemPath());
                            // A system path that names a file, such as package.json, is replaced
                            // by its parent directory.
                            if (!sourceDir.isDirectory()) {
                                sourceDir = sourceDir.getParentFile();
                            }
                            assert sourceDir.isDirectory();
                            LineNumberElement source = new LineNumberElement(appDir, main, new HashSet(), 0, Integer.MAX_VALUE);
                            try {
                                String[] messages = new String[]{"      can not build vulnerability trace for:" + new Gson().toJson(mains)
                                        , "CVE:" + new Gson().toJson(vulnerableDependencyAndAllPathsToIt)};
                                logFailure(startTime, messages);
                                // Passes the calling thread's name into the task, because
                                // analyzeElement checks the missing flag under this name.
                                String currentThreadName = Thread.currentThread().getName();
                                File rootDirFinal = appDir;
                                File baseDirFinal = sourceDir;
                                Future<Boolean> future = worker
                                        .submit(() -> {
                                            return analyzeElement(appPath, app, rootDirFinal, globalVulnerabilityAnalysisResult, callGraph, analysisLibVulnerableElement, baseDirFinal, source, currentThreadName);
                                        });
                                analyzeElementSuccessful = future.get(timeoutMillis, TimeUnit.MILLISECONDS);
                                // Success ends the walk along this chain, and the check after the
                                // loop skips the remaining chains. The loop over main files still
                                // goes on.
                                if (analyzeElementSuccessful) {
                                    break;
                                }
                            } catch (Exception ex) {
                                String[] messages = new String[]{"       can not build call graph for:" + new Gson().toJson(mains)
                                        , "CVE:" + new Gson().toJson(vulnerableDependencyAndAllPathsToIt)};
                                logger.error(ErrorCode.EUA110, "", String.join(System.lineSeparator(), messages), ScanLogger.class);
                                failedFlag = true;
                            }
                        }

                        if (analyzeElementSuccessful) {
                            break;
                        }
                    }
                }
            }
            // The element is marked failed only when no trace search succeeded and at least one
            // graph build or search failed for it.
            if (!analyzeElementSuccessful) {
                if (failedFlag) {
                    logger.error(ErrorCode.EUA115, "", "EUA: can not build call graph for:" + analysisLibVulnerableElement, ScanLogger.class);
                    markFailed(analysisLibVulnerableElement);
                    addResult(globalVulnerabilityAnalysisResult, analysisLibVulnerableElement, "");
                }
            }

        }
        log(" result:" + new Gson().toJson(globalVulnerabilityAnalysisResult), JsCallGraphAnalyzer.class);

        // Removes the extraction directory only if this call created it and it still exists.
        if (jsExtractDir != null && jsExtractDir.toFile().exists()) {
            FileUtils.forceDelete(jsExtractDir.toFile());
        }

        return globalVulnerabilityAnalysisResult;
    }


    /**
     * Runs on the worker thread and returns true when at least one path was found for any of the
     * element's vulnerable functions. An element that throws records a FAILURE status and does not
     * stop the loop.
     */
    private boolean analyzeElement(String appPath, File application,
                                   File appDir,
                                   GlobalVulnerabilityAnalysisResult globalVulnerabilityAnalysisResult,
                                   CallGraph callGraph,
                                   AnalysisLibVulnerableElement analysisLibVulnerableElement,
                                   File baseDir,
                                   LineNumberElement source,
                                   String currentThreadName) throws DependencyException {
        boolean analyzeElementSuccessful = false;

        Set<VulnerableElement> vulnerableElements = analysisLibVulnerableElement.getElements();
        for (VulnerableElement vulnerableElement : vulnerableElements) {
            try {
                AnalysisVulnerableJavaScriptElement analysisVulnerableElement =
                        new AnalysisVulnerableJavaScriptElement(vulnerableElement.getElement(), vulnerableElement.getStartLine(), vulnerableElement.getEndLine());
                // Vulnerable elements without a file name are skipped and produce no trace.
                if (analysisVulnerableElement.getFileName() != null) {

                    // Joins baseDir, the optional location and the file name. For example,
                    // "/x/node_modules/lodash" with "lib" and "a.js" gives
                    // "/x/node_modules/lodash/lib/a.js"; a null location leaves an empty middle
                    // segment.
                    File vlnFile = new File(baseDir + File.separator + (analysisVulnerableElement.getFileLocation() != null ? analysisVulnerableElement.getFileLocation() : "") + File.separator + analysisVulnerableElement.getFileName());
                    if (!vlnFile.exists()) {
                        // Caught below, where it records a FAILURE status, and the next element is
                        // tried.
                        throw new DependencyException("EUA: Vulnerable is not exists in the file system");
                    }

                    // When hashLines is true, the element's own line range is used; otherwise the
                    // range is 0 to 0.
                    LineNumberElement dest = analysisVulnerableElement.hashLines()
                            ? new LineNumberElement(appDir, vlnFile, Collections.singleton(analysisVulnerableElement.getElement()), analysisVulnerableElement.getStartLine(), analysisVulnerableElement.getEndLine())
                            : new LineNumberElement(appDir, vlnFile, Collections.singleton(analysisVulnerableElement.getElement()), 0, 0);

                    log("      vulnerableElement:" + new Gson().toJson(analysisVulnerableElement), JsCallGraphAnalyzer.class);
                    log("      source:" + new Gson().toJson(source), JsCallGraphAnalyzer.class);
                    log("      dest:" + new Gson().toJson(dest), JsCallGraphAnalyzer.class);


                    File rootDir = dest.getRootDir();
                    File f = dest.getFileName();
                    URI appDirURI = rootDir.getAbsoluteFile().toURI().normalize();
                    URI targetURI = f.getAbsoluteFile().toURI().normalize();
                    // Turns the vulnerable file into the form its name takes in the graph's text:
                    // the path relative to the root, without its extension, with "/" replaced by
                    // "_", and with "-" and "." replaced by "__". For example,
                    // "node_modules/lo-dash/index.js" gives "node_modules_lo__dash_index".
                    String relativeFile = appDirURI.relativize(targetURI).getPath();
                    String removeExtensionFile = FilenameUtils.removeExtension(relativeFile);
                    String graphFriendlyName = removeExtensionFile
                            .replace("/", "_")
                            .replace("-", "__")
                            .replace(".", "__");
                    List<List<CallGraphNode>> pathLists = new LinkedList<>();

                    // results of the textual graph lookup are cached per source file, graph and target name
                    List key = Arrays.asList(source.getFileName().toString(), callGraph);
                    if (!reachabilityCache.containsKey(key)) {
                        reachabilityCache.put(key, new HashMap());
                    }

                    if (!((Map)reachabilityCache.get(key)).containsKey(graphFriendlyName)) {
                        ((Map)reachabilityCache.get(key)).put(graphFriendlyName, callGraph.toString().contains(graphFriendlyName));
                    }

                    if ((Boolean)((Map)reachabilityCache.get(key)).get(graphFriendlyName)) {
                        ReachablePathFinder pathProducer = new ReachablePathFinder(source, dest, callGraph);
                        List<List<CallGraphNode>> pathsFound = pathProducer.findPaths();
                        pathLists.addAll(pathsFound);
                        log("      pathFinder:" + pathsFound.toString(), JsCallGraphAnalyzer.class);
                    }

                    // The set drops duplicate paths before traces are built.
                    Set<List<CallGraphNode>> paths = Sets.newHashSet(pathLists);

                    log("      path lists:" + paths.toString(), JsCallGraphAnalyzer.class);
                    if (paths.size() > 0) {
                        analyzeElementSuccessful = true;
                    }
                    // Called even when no path was found, so the element is still added to the
                    // result, with no traces.
                    buildTraces(appPath, application, globalVulnerabilityAnalysisResult, analysisLibVulnerableElement, analysisVulnerableElement, Sets.newHashSet(paths));
                }
            } catch (Exception ex) {
                recordStatus(analysisLibVulnerableElement.getSha1(), VulnerabilityAnalysisResult.Status.FAILURE, analysisLibVulnerableElement.getVulnerability());
            }
        }

        // Runs only when no path was found and missing targets were recorded: the flag is looked
        // up under the caller's thread name, and the target map under the thread running this
        // method.
        if (!analyzeElementSuccessful && (CallGraphState.missingFlags.containsKey(currentThreadName) && CallGraphState.hasMissingTargets(currentThreadName)
                || UnresolvedTargets.byThread.containsKey(Thread.currentThread().getName())
                && ((Map)UnresolvedTargets.byThread.get(Thread.currentThread().getName())).keySet().size() > 0)) {
            // Checks every edge of every graph in the shared collection. The first target that is
            // not a node of callGraph throws, and future.get surfaces that as a failure, which
            // sets failedFlag in analyze.
            List<CallGraphNode> allnodes = CallGraphState.graphs.values().stream().flatMap(g -> g.stream()).collect(Collectors.toList());
            Iterator nodeIterator = allnodes.iterator();

            while(nodeIterator.hasNext()) {
                CallGraphNode node = (CallGraphNode)nodeIterator.next();
                Iterator it = node.edges();

                while(it.hasNext()) {
                    CallEdge edge = (CallEdge)it.next();
                    NodeKey target = edge.target;
                    if (!hasGraphNode(callGraph, target)) {
                        throw new DependencyException("missing target in callGraph");
                    }
                }
            }
        }

        return analyzeElementSuccessful;
    }

    /**
     * Performs a linear scan that compares each node's entity key with the target, stopping at the
     * first match.
     */
    private static boolean hasGraphNode(CallGraph callGraph, NodeKey target) {
        boolean foundTarget = false;
        Iterator nodeIterator = callGraph.iterator();

        while(nodeIterator.hasNext()) {
            CallGraphNode callGraphNode = (CallGraphNode)nodeIterator.next();
            if (callGraphNode.getEntity().getKey().equals(target)) {
                foundTarget = true;
                break;
            }
        }
        return foundTarget;
    }


    /**
     * Makes one trace per path and adds the element to the result once per call, whatever the
     * number of traces.
     */
    private void buildTraces(String appPath, File application, GlobalVulnerabilityAnalysisResult globalVulnerabilityAnalysisResult, AnalysisLibVulnerableElement analysisLibVulnerableElement, AnalysisVulnerableJavaScriptElement analysisVulnerableElement, Set<List<CallGraphNode>> paths) {
        for (List<CallGraphNode> path : paths) {
            AnalysisVulnerabilityTrace trace = new AnalysisVulnerabilityTrace(analysisLibVulnerableElement.getVulnerability());
            for (CallGraphNode callGraphNode : path) {
                // Nodes whose text contains "FakeRoot" are skipped, and only entities whose
                // definition is a FunctionNode2 add an invocation.
                if (!callGraphNode.toString().contains("FakeRoot")) {
                    try {

                        Entity entity = callGraphNode.getEntity().getDefinition();
                        int line;
                        String packageName;
                        if (entity instanceof FunctionNode2) {
                            FunctionNode2 functionNode = (FunctionNode2) entity;

                            // For a call instruction, the called function supplies the line and
                            // file, not the caller.
                            if (callGraphNode.getEntity() instanceof CallInstruction) {
                                functionNode = ((CallInstruction) callGraphNode.getEntity()).getCallee();
                            }

                            line = functionNode.getLine();
                            packageName = functionNode.getSourceFile().getFile().toString();
                            String entityName = "";

                            URI relativeEntityName = new File(appPath).getAbsoluteFile().toURI().normalize();

                            String invokeType = InvocationType.APPLICATION.toString();
                            // URI.relativize returns the source URI unchanged when it is not under
                            // the application, so the test below then checks the absolute path for
                            // "node_modules".
                            entityName = application.getAbsoluteFile().toURI().normalize().relativize(functionNode.getSourceFile().toURI()).getPath();

                            if (entityName == null) {
                                invokeType = InvocationType.EXTENSION.toString();
                            } else {
                                if (entityName.contains("node_modules")) {
                                    invokeType = InvocationType.EXTENSION.toString();
                                }
                            }




                            String elementName = "Library method";
                            try {
                                // Falls back to "Library method" when the lookup throws; a failed
                                // match inside findElementName gives an empty name instead.
                                elementName = findElementName(packageName, line, relativeEntityName.toString());
                            } catch (Exception ex) {
                                elementName = "Library method";
                            }


                            String filePath = "Library";
                            try {
                                // Falls back to "Library" when the canonical path cannot be
                                // resolved.
                                filePath = new File(packageName).getCanonicalPath();
                            } catch (Exception ex) {
                                filePath = "Library";
                            }




                            AnalysisCodeInvocation traceElement = new AnalysisCodeInvocation(invokeType, elementName, filePath , line);

                            // An invocation already in the trace is not added again, so a function
                            // repeated in one path appears once.
                            if (!trace.getCodeInvocations().contains(traceElement)) {
                                trace.add(traceElement);
                            }
                        }
                    } catch (Exception ex) {

                        recordStatus(analysisLibVulnerableElement.getSha1(), VulnerabilityAnalysisResult.Status.FAILURE, analysisLibVulnerableElement.getVulnerability());
                    }
                }
            }

            // Keeps a trace only if it is non-empty and its text shows at least one application
            // invocation, and only once per element.
            if ((trace.getCodeInvocations().size() > 0) && (trace.toString().contains(InvocationType.APPLICATION.toString()))) {
                if (!analysisVulnerableElement.getVulnerableTraces().contains(trace)) {
                    analysisVulnerableElement.getVulnerableTraces().add(trace);
                }
            }

        }
        globalVulnerabilityAnalysisResult.add(analysisLibVulnerableElement.getSha1(), analysisVulnerableElement);
    }

    /**
     * Asks NameGetter for the element at the given line, in "LINE" mode, of the canonical file,
     * and returns the first element's name. Any exception, including an empty result from next(),
     * gives "". The assert is checked only when assertions are enabled.
     */
    private static String findElementName(String packageName, int line, String entityNamePath) throws IOException {
        NameGetter nameGetter = new NameGetter(String.valueOf(line), new File(packageName).getCanonicalPath(), "LINE", entityNamePath);
        try {
            Set<Element> elements = nameGetter.find();
            assert elements.size() == 1;
            Element element = elements.iterator().next();
            return element.Name;
        } catch (Exception ex) {
            return "";
        }
    }


    /**
     * Works post-order over the whole subtree without stopping early, and returns true when this
     * dependency or any descendant has a vulnerable sha1. For A→B→C with C vulnerable, the sha1s
     * of C, B and A are added. Subtrees that appear more than once are visited each time.
     */
    private boolean markReachable(DependencyInfo dependency, Set vulnerableSha1Set, Set reachableSha1Set) {
        boolean reachable = false;
        if (vulnerableSha1Set.contains(dependency.getSha1())) {
            reachable = true;
        }

        Iterator children = dependency.getChildren().iterator();

        while(children.hasNext()) {
            DependencyInfo childDependency = (DependencyInfo)children.next();
            if (markReachable(childDependency, vulnerableSha1Set, reachableSha1Set)) {
                reachable = true;
            }
        }

        if (reachable) {
            reachableSha1Set.add(dependency.getSha1());
        }

        return reachable;
    }



    /**
     * A path that names a file is returned unchanged; a directory is resolved to its entry file by
     * MainFileFinder.
     */
    private static File getMainFile(String appPath) throws IOException {
        File mainFile = new File(appPath);
        if (mainFile.isDirectory()) {
            mainFile = MainFileFinder.findMainFile(mainFile);
        }

        return mainFile;
    }


    /**
     * Appends the dependencies of every chain to the element's list. Chains that share a prefix
     * add the shared dependencies once per chain, so the list can hold repeats, which later become
     * repeated sourcefiles entries.
     */
    private Map mapElementsToDependencies(Collection dependencies, AnalysisVulnerabilityElements vulnerabilityElements) {
        Map<AnalysisLibVulnerableElement, List<DependencyInfo>> analysisElementToDependency = new HashMap();
        for (Object sha1 : vulnerabilityElements.getSha1ToElements().keySet()) {
            for (AnalysisLibVulnerableElement vlnElement : (Collection<AnalysisLibVulnerableElement>) vulnerabilityElements.getSha1ToElements().get(sha1)) {
                if (!analysisElementToDependency.containsKey(vlnElement)) {
                    analysisElementToDependency.put(vlnElement, new LinkedList());
                }
                List<List<DependencyInfo>> pathToVulnerabilityList = this.findDependencyPaths(dependencies, vlnElement);
                pathToVulnerabilityList.forEach((list) -> {
                    list.forEach((dip) -> {
                        analysisElementToDependency.get(vlnElement).add(dip);
                    });
                });

            }
        }
        return analysisElementToDependency;
    }

    private CallGraph buildCallGraph(String appPath, File main, Set sourcefilesAndModules, boolean exportGraph, AnalysisLibVulnerableElement analysisLibVulnerableElement) throws IOException {
        // Cleared first, so a failed build sets the flag only for this graph.
        this.graphFailed = false;
        File appDir = new File(appPath);
        log("      CG main file: " + main, JsCallGraphAnalyzer.class);
        log("      CG sourcefilesAndModules: " + new Gson().toJson(sourcefilesAndModules), JsCallGraphAnalyzer.class);


        if (appDir.isFile()) {
            appDir = appDir.getParentFile();


        }

        CallGraph callGraph = null;

        try {

            // The builder gets a single root, the main file, and the reachable files as the code
            // to parse.
            CallGraphBuilderResult customGraphBuilder = CallGraphBuilderFactory.create(appDir, Collections.singleton(main), sourcefilesAndModules);
            log("      try to build CG", JsCallGraphAnalyzer.class);
            callGraph = customGraphBuilder.build(customGraphBuilder.getRoots(), true);

            if (exportGraph) {
                log("      : CG done", JsCallGraphAnalyzer.class);
                // Names the file from the main file's name and the vulnerability. For example,
                // main "index.js" gives "call_graphindex.js" followed by the vulnerability and
                // ".dot", in outputDir.
                String fileName = "call_graph" + main.getName() + (analysisLibVulnerableElement.getVulnerability()) + ".dot";
                GraphExporter.writeGraphToFile(callGraph, outputDir + File.separator + fileName);
            }

        } catch (RuntimeException ex) {
            this.recordGraphError(ex.getMessage());
        } catch (CallGraphException ex) {
            this.recordGraphError(ex.getMessage());
        }

        return callGraph;
    }

    private void recordGraphError(String message) {

        logger.error(ErrorCode.EUA120, "", ": can not build CallGraph error:" + message, JsCallGraphAnalyzer.class);
        graphFailed = true;
    }

    /**
     * Returns every chain from a top-level dependency down to a dependency whose artifact id
     * equals the element's, in depth-first order.
     */
    private List findDependencyPaths(Collection dependencies, AnalysisLibVulnerableElement vuln) {
        List<List<DependencyInfo>> pathList = new LinkedList<>();
        collectDependencyPaths(pathList, dependencies, vuln, new LinkedList<>());
        return pathList;
    }

    /**
     * dependencyChain is one shared list: each parent is pushed before recursing into a child and
     * removed afterward. A match records a copy of the chain plus itself and still descends, so a
     * nested match yields a longer chain as well. For example, roots [A] with A→B, where B
     * matches, give [A, B].
     */
    private void collectDependencyPaths(List<List<DependencyInfo>> pathList, Collection dependencies, AnalysisLibVulnerableElement vuln, List<DependencyInfo> dependencyChain) {

        if (dependencies.size() == 0) {
            return;
        }
        dependencies.forEach(dependency -> {

            DependencyInfo dependencyInfo = (DependencyInfo) dependency;
            if (dependencyInfo.getArtifactId() != null && dependencyInfo.getArtifactId().toString().equals(vuln.getArtifactId().toString())) {
                List<DependencyInfo> chain = new LinkedList<>();
                chain.addAll(dependencyChain);
                chain.add(dependencyInfo);
                pathList.add(chain);
            }

            for (Object child : dependencyInfo.getChildren()) {
                dependencyChain.add(dependencyInfo);
                collectDependencyPaths(pathList, Collections.singleton(child), vuln, dependencyChain);
                dependencyChain.remove(dependencyInfo);
            }
        });
    }

    @Override
    protected final boolean isPackageRoot(File root) {
        // A package root is either a path ending in package.json or a directory that contains a
        // package.json.
        return root.getName().endsWith("package.json") || (root.isDirectory() && Paths.get(root.getPath() , "package.json").toFile().exists());
    }

    @Override
    protected final boolean requiresSourceFiles() {
        return true;
    }

    @Override
    protected final int getBatchSize() {
        return 10;
    }

    @Override
    protected final void addTraces(AnalysisLibVulnerableElement analysisLibVulnerableElement, String appPath, Map map, String sha1, VulnerableElement vulnerableElement) {

        if (traces != null) {

            AnalysisVulnerableElement analysisVulnerableElement = new AnalysisVulnerableElement(vulnerableElement.getElement());

            for (Object moduleTrace : traces) {
                AnalysisVulnerabilityTrace vulnerabilityPath = new AnalysisVulnerabilityTrace(analysisLibVulnerableElement.getVulnerability());
                List trace = (List) moduleTrace;
                int size = trace.size();
                while (size > 0) {
                    String moduleName = (String)trace.get(--size);

                    // A module path that passes isValidRelativePath against appRoot counts as an
                    // application invocation; any other counts as an extension.
                    boolean isValidRelativePath = VulnerableFilesFinder.isValidRelativePath(appRoot, new File(moduleName));

                    String invokeType = InvocationType.EXTENSION.toString();

                    if (isValidRelativePath) {
                        invokeType = InvocationType.APPLICATION.toString();

                    }

                    AnalysisCodeInvocation traceElement = new AnalysisCodeInvocation(invokeType, moduleName, moduleName , -1);
                    vulnerabilityPath.add(traceElement);
                }
                analysisVulnerableElement.getVulnerableTraces().add(vulnerabilityPath);
            }
            ((Collection<AnalysisVulnerableElement>) map.get(sha1)).add(analysisVulnerableElement);
        }
    }


}
