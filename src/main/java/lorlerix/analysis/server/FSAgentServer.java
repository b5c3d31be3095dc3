/*
 * checkVulnerabilities copies the stored project info through a Gson round trip, puts the given
 * dependencies into the copy, flattens them, and sends them to a VulnerabilityChecker in packets
 * of at most 50. The per-packet results are merged, and buildVulnerabilityElements maps each SHA-1
 * in the merged result to the vulnerable elements of the library with that SHA-1. The SHA-1 index
 * comes from Utils.indexBySha1, which also descends into child dependencies. dbPath reaches the
 * checker only through the four-argument constructor, since setdb leaves it untouched.
 */
package lorlerix.analysis.server;

import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.lorlerix.agent.api.dispatch.CheckVulnerabilitiesResult;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.VulnerabilityInfo;
import org.lorlerix.agent.api.model.VulnerableEntity;
import org.lorlerix.agent.client.LorlerixService;
import org.lorlerix.agent.client.WssServiceException;

import unnamed.ServiceCloner;
import unnamed.VulnerabilityChecker;
import unnamed.ViaNotEnabledException;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

/**
 * Server that sends dependencies to the LorleRix service in packets and maps the returned
 * vulnerabilities back to library elements by SHA-1.
 */
public class FSAgentServer implements Server {
    
    /**
     * One Gson instance is shared by all copies made through jsonRoundTrip.
     */
    private static final Gson gson = new Gson();

    private AgentProjectInfo projectInfo;
    private LorlerixService service;
    private String projectToken;
    /**
     * Stays null when the three-argument constructor is used, and is then passed to
     * VulnerabilityChecker as null.
     */
    private String dbPath;


    public FSAgentServer(AgentProjectInfo projectInfo, LorlerixService lorlerixService,
                         String projectToken
    ) {
        this.projectInfo = projectInfo;
        this.service = lorlerixService;
        this.projectToken = projectToken;
    }
    
    public FSAgentServer(AgentProjectInfo projectInfo, LorlerixService lorlerixService,
                         String projectToken, String dbPath
    ) {
        this(projectInfo, lorlerixService, projectToken);
        this.dbPath = dbPath;
    }

    /**
     * Builds one AnalysisLibVulnerableElement per vulnerability of a SHA-1, named after the
     * artifactId of the first dependency indexed under that SHA-1. A vulnerability whose SHA-1
     * matches no dependency adds nothing.
     */
    private static AnalysisVulnerabilityElements buildVulnerabilityElements(
            Collection<DependencyInfo> dependencies, CheckVulnerabilitiesResult partialResult, Utils utils) {

        Map<String, Collection<VulnerabilityInfo>> sha1VulnMap = partialResult.getSha1ToVulnerabilitiesMap();
        Map<String, List<DependencyInfo>> sha1ToLibs = utils.indexBySha1(dependencies);
        AnalysisVulnerabilityElements analysisVulnerabilityElements = new AnalysisVulnerabilityElements();

        for (String sha1 : sha1VulnMap.keySet()) {
            Collection<VulnerabilityInfo> vulnerabilities = sha1VulnMap.get(sha1);
            Collection<AnalysisLibVulnerableElement> analysisLibVulnerableElements = new HashSet<>();

            for (VulnerabilityInfo vulnerabilityInfo : vulnerabilities) {
                List<DependencyInfo> dependencyInfos = sha1ToLibs.get(sha1);

                if (dependencyInfos != null && dependencyInfos.size() > 0) {
                    // When several dependencies share a SHA-1, only the first in the index list
                    // supplies the artifactId.
                    AnalysisLibVulnerableElement analysisLibVulnerableElement = new AnalysisLibVulnerableElement(sha1, dependencyInfos.iterator().next().getArtifactId());
                    analysisLibVulnerableElement.setVulnerability(vulnerabilityInfo.getName());

                    Collection<VulnerableElement> elementWithLinesCausingVulnerability = new LinkedList<>();
                    Collection<VulnerableEntity> managedEntities = vulnerabilityInfo.getVulnerableEntities();

                    // Entities with line ranges are used when present; otherwise the else branch
                    // falls back to the vulnerability's bare element names.
                    if (managedEntities.size() > 0) {
                    for (VulnerableEntity entity : managedEntities) {
                        int start = entity.getStartLine();
                        try {
                            elementWithLinesCausingVulnerability.add(
                                    new VulnerableElement(start, entity.getEndLine(), entity.getElement()));
                        } catch (Exception e) {
                            // If reading the end line or building the element throws, the entity
                            // is still kept, with -1 for both lines meaning the position is
                            // unknown.
                            elementWithLinesCausingVulnerability.add(
                                    new VulnerableElement(-1, -1, entity.getElement()));
                        }
                    }

                    analysisLibVulnerableElement.setElements(elementWithLinesCausingVulnerability);

                    analysisLibVulnerableElements.add(analysisLibVulnerableElement);

                } else {
                    // Element names without entities have no position, so each gets -1, -1.
                    for (String el : vulnerabilityInfo.getElements()) {
                        elementWithLinesCausingVulnerability.add(
                                new VulnerableElement(-1, -1, el));

                        analysisLibVulnerableElement.setElements(elementWithLinesCausingVulnerability);

                        analysisLibVulnerableElements.add(analysisLibVulnerableElement);
                    }
                }
                    // Sets the same list and adds the same element again after either branch, so
                    // the collection holds this vulnerability's element however the branches went.
                    analysisLibVulnerableElement.setElements(elementWithLinesCausingVulnerability);

                    analysisLibVulnerableElements.add(analysisLibVulnerableElement);

                }
            }

            // SHA-1s that produced no elements get no entry in the result map.
            if (analysisLibVulnerableElements.size() > 0) {
                analysisVulnerabilityElements.getSha1ToElements().put(sha1, analysisLibVulnerableElements);
            }
        }
        return analysisVulnerabilityElements;
    }


    @SuppressWarnings("unchecked")
    private static Object jsonRoundTrip(Object originObject, Class cls) {

        // Serializing to JSON and parsing back yields a new object graph, so changes to the copy
        // do not reach the original.
        return gson.fromJson(gson.toJson(originObject), cls);
    }

    @Override
    public final AnalysisVulnerabilityElements checkVulnerabilities(Collection<DependencyInfo> dependencies) throws WssServiceException, ViaNotEnabledException {

        Utils utils = new Utils();
        VulnerabilityChecker vulnerabilityChecker = new VulnerabilityChecker(new ServiceCloner(this.service),
                this.projectToken, dbPath);
        AgentProjectInfo projectInfo =
                (AgentProjectInfo) copyViaJson(this.projectInfo, AgentProjectInfo.class);
        // The copy's dependencies are replaced, leaving this.projectInfo as it was for later
        // calls.
        projectInfo.setDependencies(Lists.newArrayList(dependencies));

        Collection<DependencyInfo> flatList =
                vulnerabilityChecker.flattenDependencies(projectInfo.getDependencies());
        // dependencies are sent to the service in packets of this size
        final int packetSize = 50;
        List<List<DependencyInfo>> packets = new ArrayList<>();

        int i = 0;
        // This only sizes the first packet's initial capacity; the packet size limit comes from
        // packetSize, and later packets use the default capacity.
        final int remoteServerMaxLibraryExpected = 49;
        List<DependencyInfo> packet = new ArrayList<>(remoteServerMaxLibraryExpected + 1);

        for (DependencyInfo dependencyInfo : flatList) {
            packet.add(dependencyInfo);
            i++;
            // A full packet is closed and the counter reset; for example, 120 dependencies give
            // packets of 50, 50 and 20.
            if (i == packetSize) {
                packets.add(packet);
                packet = new ArrayList<>();
                i = 0;
            }
        }
        // With a count that is an exact multiple of 50, such as 100, the last packet is empty
        // after the loop and is not sent.
        if (!packets.contains(packet) && !packet.isEmpty()) {
            packets.add(packet);
        }
        List<CheckVulnerabilitiesResult> res =
                vulnerabilityChecker.checkVulnerabilities(packets, projectInfo);

        // Per-packet results are combined into one, so the SHA-1 mapping below sees all packets at
        // once.
        final CheckVulnerabilitiesResult checkVulnerabilitiesResult = vulnerabilityChecker.mergeAll(res);
        // Written only when the logger's debug flag is set.
        LoggerQueueSingleton.getInstance().infoWithDebug("checkVulnerabilitiesResult  " + checkVulnerabilitiesResult, FSAgentServer.class);

        // The original, unflattened dependencies are indexed here; indexBySha1 reaches nested
        // children by itself.
        return buildVulnerabilityElements(dependencies, checkVulnerabilitiesResult, utils);
    }


    /**
     * The argument is ignored; this class gets dbPath only through its constructor.
     */
    @Override
    public void setdb(String dbPath) {
    }
    
    /**
     * Public entry point for the JSON copy; callers cast the result to cls.
     */
    public static Object copyViaJson(Object originObject, Class cls) {
    	
    	return jsonRoundTrip(originObject, cls);
    }
}
