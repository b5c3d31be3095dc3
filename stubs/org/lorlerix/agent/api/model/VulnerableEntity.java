// Stand-in for the vulnerability service's agent API (model), not the service's own code.
package org.lorlerix.agent.api.model;

/** A vulnerable element with its lines; the end line is null when the service does not know it. */
public class VulnerableEntity {

    private String element;
    private int startLine;
    private Integer endLine;

    public String getElement() {
        return element;
    }

    public int getStartLine() {
        return startLine;
    }

    public Integer getEndLine() {
        return endLine;
    }
}
