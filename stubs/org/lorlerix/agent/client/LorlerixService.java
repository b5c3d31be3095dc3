// Stand-in for the vulnerability service's agent client, not the service's own code.
package org.lorlerix.agent.client;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lorlerix.agent.api.dispatch.CheckVulnerabilitiesResult;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.VulnerabilityInfo;

/**
 * Answers from a JSON data file, an object mapping each SHA-1 to its vulnerabilities
 * ({@code {"<sha1>": [{"name", "elements", "vulnerableEntities": [{"element", "startLine",
 * "endLine"}]}]}}).
 */
public class LorlerixService {

    private String dataFile;

    public LorlerixService(String dataFile) {
        this.dataFile = dataFile;
    }

    /** The data's vulnerabilities for the SHA-1s of the project's dependencies (not their children). */
    public CheckVulnerabilitiesResult checkVulnerabilities(AgentProjectInfo project) throws WssServiceException {
        Map<String, List<VulnerabilityInfo>> data;
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile))) {
            data = new Gson().fromJson(reader, new TypeToken<HashMap<String, List<VulnerabilityInfo>>>() { }.getType());
        } catch (IOException | JsonParseException e) {
            throw new WssServiceException("cannot read vulnerability data " + dataFile, e);
        }
        CheckVulnerabilitiesResult result = new CheckVulnerabilitiesResult();
        Map<String, Collection<VulnerabilityInfo>> found = result.getSha1ToVulnerabilitiesMap();
        for (DependencyInfo dependency : project.getDependencies()) {
            if (data.containsKey(dependency.getSha1())) {
                found.put(dependency.getSha1(), data.get(dependency.getSha1()));
            }
        }
        return result;
    }
}
