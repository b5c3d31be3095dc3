// Stand-in for the vulnerability service's agent API (model), not the service's own code.
package org.lorlerix.agent.api.model;

import java.util.ArrayList;
import java.util.List;

/** A project as sent to the service: the dependencies to check. */
public class AgentProjectInfo {

    private List<DependencyInfo> dependencies = new ArrayList<>();

    public List<DependencyInfo> getDependencies() {
        return dependencies;
    }

    public void setDependencies(List<DependencyInfo> dependencies) {
        this.dependencies = dependencies;
    }
}
