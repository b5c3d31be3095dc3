/*
 * Holds one allocation statement of a synthetic body; SyntheticBody collects its site when listing
 * the body's allocation sites.
 */
package unnamed;

/**
 * result = new object, allocated at site.
 */
public final class NewInstruction implements Statement {
    public final int index;
    public final int result;
    public final AllocationSite site;

    NewInstruction(int index, int result, AllocationSite site) {
        this.index = index;
        this.result = result;
        this.site = site;
    }
}
