/*
 * Lists the application's class folders and jars and reads each class file in them into a map
 * keyed by the internal name read from the file's bytes. Folders are read before jars, in list
 * order; a later file with the same class name replaces the earlier bytes but keeps the first
 * one's place in the map.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;

/**
 * The application's class folders and jars, and the class loader that reads every other class.
 */
public class ScopeConfig {
    public final List<File> classFolders = new ArrayList<>();
    public final List<File> jars = new ArrayList<>();
    public final ClassLoader loader;

    public ScopeConfig(ClassLoader loader) {
        this.loader = loader;
    }

    /** The class files of the folders and jars, by internal name ("com/a/B"). */
    public Map<String, byte[]> readClassFiles() throws IOException {
        Map<String, byte[]> classes = new LinkedHashMap<>();
        for (File folder : classFolders) {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(folder.toPath())) {
                // Sorting the walked paths fixes the order in which a folder's files are read,
                // whatever order the walk yields.
                files = walk.filter(path -> path.toString().endsWith(".class")).sorted().toList();
            }
            for (Path file : files) {
                put(classes, Files.readAllBytes(file));
            }
        }
        for (File jar : jars) {
            try (JarFile jarFile = new JarFile(jar)) {
                Enumeration<JarEntry> entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    if (entry.getName().endsWith(".class")) {
                        try (InputStream in = jarFile.getInputStream(entry)) {
                            put(classes, in.readAllBytes());
                        }
                    }
                }
            }
        }
        return classes;
    }

    private static void put(Map<String, byte[]> classes, byte[] bytes) {
        // The key comes from the class file's own header rather than its path, so a file stored
        // under another folder still maps to its declared name.
        classes.put(new ClassReader(bytes).getClassName(), bytes);
    }
}
