package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

/**
 * Reads an analysis scope from a properties file: "classFolders" and "jars", each a
 * comma-separated list of paths.
 */
public class ScopeReader {

    /**
     * The file is looked up as a resource of the loader first, then on disk; the loader also
     * reads the classes outside the scope.
     */
    public static ScopeConfig read(String propertyFile, ClassLoader loader) throws IOException {
        Properties properties = new Properties();
        // A loader resource wins over a file on disk with the same path.
        InputStream resource = loader.getResourceAsStream(propertyFile);
        try (InputStream in = resource != null ? resource : new FileInputStream(propertyFile)) {
            properties.load(in);
        }
        ScopeConfig config = new ScopeConfig(loader);
        // A missing key defaults to "", which adds no paths.
        addPaths(config.classFolders, properties.getProperty("classFolders", ""));
        addPaths(config.jars, properties.getProperty("jars", ""));
        return config;
    }

    private static void addPaths(List<File> files, String paths) {
        // For example, "a.jar, ,b.jar" gives a.jar and b.jar, because blank parts are skipped and
        // paths trimmed.
        for (String path : paths.split(",")) {
            if (!path.isBlank()) {
                files.add(new File(path.trim()));
            }
        }
    }
}
