/*
 * Contract for a vulnerability backend: checkVulnerabilities maps a collection of dependencies to
 * their vulnerable elements, and setdb hands over a database path.
 */
package lorlerix.analysis.server;

import java.util.Collection;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.client.WssServiceException;

import unnamed.ViaNotEnabledException;

import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

public interface Server {
    AnalysisVulnerabilityElements checkVulnerabilities(Collection<DependencyInfo> dependencies) throws WssServiceException, ViaNotEnabledException;

    void setdb(String dbPath);

}
