/*
 * Tests ArchiveResolver and ClassFileMerger, which unpack an archive into an output folder and
 * return the folder holding its own class files. A jar gives its classes without META-INF, a war
 * gives WEB-INF/classes, classes also found in the library archives passed to merge are left out,
 * and a plain JS file is rejected with DependencyException. For an ear, the archives inside are
 * opened and their classes gathered into one folder.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A jar, a war or an archive holding both, resolved to a folder of its own classes. */
class ArchiveResolverTest {

    @TempDir
    Path dir;

    /** Writes a zip; an entry named like a file beside it holds that file, others dummy bytes. */
    private Path zip(String name, String... entries) throws Exception {
        Path archive = dir.resolve(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive.toFile()))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // When a file of the entry's name exists in the temp dir, its bytes go in, which
                // is how an ear gets real nested war and jar archives; other entries get two dummy
                // bytes.
                out.write(Files.exists(dir.resolve(entry)) ? Files.readAllBytes(dir.resolve(entry)) : new byte[]{1, 2});
            }
        }
        return archive;
    }

    private static Set<String> classes(Path folder) throws Exception {
        try (Stream<Path> walk = Files.walk(folder)) {
            return walk.filter(Files::isRegularFile).map(p -> folder.relativize(p).toString()).collect(Collectors.toSet());
        }
    }

    @Test
    void jarAndWarGiveFoldersOfTheirOwnClasses() throws Exception {
        Path jar = zip("app.jar", "META-INF/MANIFEST.MF", "com/a/A.class", "com/lib/L.class");
        // With no library given, both classes stay and the manifest is left out of the result.
        Path out = new ArchiveResolver(jar.toFile(), dir.resolve("jar"), (byte) 0).merge(List.of());
        assertEquals(Set.of("com/a/A.class", "com/lib/L.class"), classes(out));

        Path war = zip("web.war", "WEB-INF/web.xml", "WEB-INF/classes/com/w/W.class", "index.html");
        out = new ArchiveResolver(war.toFile(), dir.resolve("war"), (byte) 0).merge(List.of());
        // For a war the returned folder is the canonical path of WEB-INF/classes in the output
        // dir, so web.xml and index.html fall outside it.
        assertEquals(dir.resolve("war/WEB-INF/classes").toFile().getCanonicalPath(), out.toString());
        assertEquals(Set.of("com/w/W.class"), classes(out));
    }

    @Test
    void classesOfTheLibrariesAreLeftOutAndJsIsRejected() throws Exception {
        Path lib = zip("lib.jar", "com/lib/L.class");
        Path jar = zip("app.jar", "com/a/A.class", "com/lib/L.class");
        // L.class is also in lib.jar, so only A.class remains.
        assertEquals(Set.of("com/a/A.class"), classes(new ArchiveResolver(jar.toFile(), dir.resolve("out"), (byte) 0).merge(List.of(lib))));
        Path js = Files.writeString(dir.resolve("a.js"), "var a;");
        assertThrows(DependencyException.class, () -> new ArchiveResolver(js.toFile(), dir.resolve("js"), (byte) 0).merge(List.of()));
    }

    @Test
    void mergerGathersTheClassesOfEveryArchiveInside() throws Exception {
        // the same class in both archives is kept once
        zip("web.war", "WEB-INF/classes/com/w/W.class", "WEB-INF/classes/com/a/A.class");
        zip("app.jar", "META-INF/MANIFEST.MF", "com/a/A.class");
        // Written after the war and jar, so the ear's entries web.war and app.jar hold their real
        // bytes, while application.xml gets dummy bytes.
        Path ear = zip("app.ear", "web.war", "app.jar", "META-INF/application.xml");
        Path out = new ClassFileMerger(ear.toFile(), dir.resolve("ear")).merge(List.of());
        assertEquals(Set.of("com/w/W.class", "com/a/A.class"), classes(out));
        // unzip extracts the ear as it is, so app.jar remains a regular file in the output folder.
        assertTrue(Files.isRegularFile(ArchiveResolver.unzip(ear.toString(), dir.resolve("plain")).resolve("app.jar")));
    }
}
