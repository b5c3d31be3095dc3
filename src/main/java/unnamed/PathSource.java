package unnamed;

import java.nio.file.Path;
import java.util.Collection;

/**
 * Resolves an archive to a path holding the classes to analyse; the collection holds the paths of
 * the libraries whose classes are left out.
 */
public interface PathSource {
    Path merge(Collection c) throws DependencyException;
}
