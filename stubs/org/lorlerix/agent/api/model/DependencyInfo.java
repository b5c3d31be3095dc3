// Stand-in for the vulnerability service's agent API (model), not the service's own code.
package org.lorlerix.agent.api.model;

import java.util.ArrayList;
import java.util.Collection;

/** A library the app depends on, with the libraries it brings in as children. */
public class DependencyInfo {

    private String sha1;
    private String artifactId;
    private String systemPath;
    private Collection<DependencyInfo> children = new ArrayList<>();

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public String getSystemPath() {
        return systemPath;
    }

    public void setSystemPath(String systemPath) {
        this.systemPath = systemPath;
    }

    public Collection<DependencyInfo> getChildren() {
        return children;
    }

    public void setChildren(Collection<DependencyInfo> children) {
        this.children = children;
    }
}
