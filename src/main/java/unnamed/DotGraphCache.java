package unnamed;

/**
 * The app's require graph (file to the files it requires), filled and walked by
 * VulnerableFilesFinder.
 */
public class DotGraphCache extends NeighbourGraph {
}
