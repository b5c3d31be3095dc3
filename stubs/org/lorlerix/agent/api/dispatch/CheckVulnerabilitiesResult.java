// Stand-in for the vulnerability service's agent API (dispatch), not the service's own code.
package org.lorlerix.agent.api.dispatch;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.lorlerix.agent.api.model.VulnerabilityInfo;

/** The service's answer: the vulnerabilities of each SHA-1 it knows. */
public class CheckVulnerabilitiesResult {

    private Map<String, Collection<VulnerabilityInfo>> sha1ToVulnerabilitiesMap = new HashMap<>();

    public Map<String, Collection<VulnerabilityInfo>> getSha1ToVulnerabilitiesMap() {
        return sha1ToVulnerabilitiesMap;
    }
}
