package unnamed;

/**
 * The code a call graph node stands for: where it is defined and the key it is called by.
 */
public interface Entity {
    /**
     * May return the entity itself, as FunctionNode2 does.
     */
    Entity getDefinition();

    NodeKey getKey();
}
