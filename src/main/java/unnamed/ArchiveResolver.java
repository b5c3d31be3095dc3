/*
 * Turns one archive file into a directory of class files on disk. It extracts either every entry
 * or only the class entries that none of a set of library archives also contain. merge is the
 * entry point: it returns any path that is not a regular file as its canonical form, and for a war
 * or jar it compares entries against the libraries through diffClassEntries and mapClassEntries.
 * Extraction runs through extractEntries and writeEntry, which stream each zip entry into a file
 * under the target directory. The static unzip, unzipMatching and getExtension helpers are also
 * called from ClassFileMerger.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;

import lorlerix.analysis.utils.LoggerQueueSingleton;

public class ArchiveResolver implements PathSource {

    private final LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();

    private final File file;
    private final Path targetDir;
    /**
     * True only when the package-private two-argument constructor was used; it makes merge unpack
     * a jar even when none of its classes are unique to it.
     */
    private boolean extractAll;

    ArchiveResolver(File file, Path targetDir) {
        // Delegates to the public constructor and then switches extractAll on, so resolvers built
        // this way, as ClassFileMerger builds them, always unpack jars.
        this(file, targetDir, (byte) 0);
        this.extractAll = true;
    }

    /**
     * When assertions are enabled, the archive and the parent of targetDir must exist; targetDir
     * itself is created later by the mkdirs call in writeEntry.
     */
    public ArchiveResolver(File file, Path targetDir, byte template) {
        assert file.exists();
        assert targetDir.toFile().getParentFile().exists();
        this.file = file;
        this.targetDir = targetDir;
    }

    /**
     * Extracts every non-directory entry into destDir/unzipped and returns that folder.
     */
    static Path unzip(String file, Path destDir) throws IOException {
        return extractEntries(file, (f) -> {
            return true;
        }, destDir, "unzipped");
    }

    /**
     * Reads the archive as one forward stream. Directory entries are skipped because writeEntry
     * creates parent folders itself, and filter sees each entry's full name inside the archive,
     * such as com/x/Foo.class.
     */
    private static Path extractEntries(String file, Predicate<String> filter, Path destDir, String unzipDirName) throws IOException {
        // Entries are written under destDir/unzipDirName, the folder that is returned.
        File destDirFile = Paths.get(destDir.toFile().getCanonicalPath(), unzipDirName).toFile();
        try (FileInputStream fis = new FileInputStream(file);
             ZipInputStream zipIs = new ZipInputStream(fis)) {
            for (ZipEntry zEntry = zipIs.getNextEntry(); zEntry != null; zEntry = zipIs.getNextEntry()) {
                if (!zEntry.isDirectory() && filter.test(zEntry.getName())) {
                    writeEntry(zipIs, zEntry, destDir.toFile().getCanonicalFile().toPath(), unzipDirName);
                }
            }
        }

        // With an empty unzipDirName the returned path is destDir itself.
        return destDirFile.toPath();
    }

    /**
     * Copies the bytes of the entry the stream is currently positioned on, so it must run right
     * after getNextEntry returned zipEntry.
     */
    private static void writeEntry(ZipInputStream input, ZipEntry zipEntry, Path destDir, String unzipDirName) throws IOException {
        byte[] buffer = new byte[1024];
        String fileName = zipEntry.getName();

        Path entryBase = Paths.get(destDir.toString(), unzipDirName).normalize();
        Path entryPath = Paths.get(destDir.toString(), unzipDirName, fileName).normalize();
        // Both paths are normalized before comparing. An entry named ../x.class with folder
        // unzipped under /t resolves to /t/x.class, which does not start with /t/unzipped, so it
        // raises an IOException that aborts the whole extraction.
        if (!entryPath.startsWith(entryBase)) {
            throw new IOException("Entry is outside of the target dir: " + fileName);
        }
        // Parent folders must be created here because extractEntries never writes directory
        // entries.
        File newFile = entryPath.toFile();
        (new File(newFile.getParent())).mkdirs();
        // createNewFile does nothing if the file exists; the FileOutputStream below then truncates
        // it, so a repeated entry name leaves the last copy.
        newFile.createNewFile();
        try (FileOutputStream fos = new FileOutputStream(newFile)) {
            int len;
            // read returns -1 at the end of the current entry, not of the archive, so the loop
            // copies exactly one entry in 1024-byte chunks.
            while ((len = input.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
        }
    }

    /**
     * Returns the extension without the dot, lower-cased, e.g. Lib.JAR gives jar; a name with no
     * extension gives an empty string.
     */
    public static String getExtension(String path) {
        return FilenameUtils.getExtension(path).toLowerCase();
    }

    /**
     * Writes matching entries straight into destDir, keeping their paths inside the archive, and
     * returns destDir.
     */
    public static Path unzipMatching(String file, Predicate<String> filter, Path destDir) throws IOException {
        return extractEntries(file, filter, destDir, "");
    }

    @Override
    public final Path merge(Collection c) throws DependencyException {
        try {
            String path = this.file.getCanonicalPath();
            // Anything that is not a regular file, such as an already unpacked directory, skips
            // extraction.
            if (Files.isRegularFile(this.file.toPath())) {
                String ext = getExtension(path).toLowerCase();
                // Archives other than war and jar, e.g. a zip, are unpacked completely since no
                // class filter is given.
                if (!ext.equals("war") && !ext.equals("jar")) {
                    if (ext.equals("js")) {
                        throw new DependencyException("Could not handle java extension " + ext);
                    }

                    path = this.extractTo(path, null).toString();
                } else {
                    // For a war the filter holds only WEB-INF/classes entries, and the war is
                    // always unpacked because war sits outside the && in the condition below. For
                    // a jar with an empty difference and extractAll set, every entry is extracted,
                    // since extractTo treats an empty filter as no filter.
                    Collection classEntries = this.diffClassEntries(c);
                    // a jar is only unpacked when extracting everything or when it has classes of its own
                    if (this.extractAll || !(classEntries == null || classEntries.size() <= 0) && ext.equals("jar") || ext.equals("war")) {
                        // Example: a jar holding a/A.class and b/B.class, checked against a
                        // library that holds a.A, yields the filter {b/B.class}, so only that
                        // entry is written.
                        path = this.extractTo(path, classEntries).toString();
                        if (ext.equals("war")) {
                            // A war resolves to its WEB-INF/classes folder so callers see the same
                            // package layout as for a jar.
                            path = Paths.get(path, "WEB-INF/classes/").toAbsolutePath().toString();
                        }
                    }
                }
            }

            // A jar that was not unpacked leaves path pointing at the archive itself.
            Path pathObj = Paths.get(path);
            assert pathObj.toFile().exists();

            return pathObj;
        } catch (Exception e) {
            // Every failure above, including the DependencyException for js, is logged and
            // replaced by one generic DependencyException.
            logger.error(ErrorCode.EUA170, "", "", ArchiveReader.class);
            throw new DependencyException("files could not be retrieved from jar ");
        }
    }

    private Path extractTo(String path, Collection relevantClasses) throws DependencyException {
        try {
            // The filter compares full entry names with the values from diffClassEntries; a null
            // or empty collection means every entry is extracted.
            return relevantClasses != null && relevantClasses.size() != 0 ? unzipMatching(path, relevantClasses::contains, this.targetDir)
                    : unzipMatching(Paths.get("", path).toString(), (f) -> {
                return true;
            }, this.targetDir);
        } catch (IOException e) {
            throw new DependencyException("could not uncompress files");
        }
    }

    // Returns the class entries of this archive that none of the given libraries contains,
    // or all of them when the archive has no class entries.
    private Collection diffClassEntries(Collection classLibs) throws IOException {
        // Keys are class names and values are entry names, so library lookups compare by class
        // while extraction filters by entry.
        Map<String, String> mapAppEntries = mapClassEntries(this.file.toString());
        Map<String, String> diffMap = new HashMap(mapAppEntries);

        // Each library is read in full; one that cannot be read is logged and skipped, so its
        // classes stay in the difference.
        for (Path p : (Collection<Path>) classLibs) {
            try {
                mapClassEntries(p.toString()).keySet().forEach(diffMap::remove);
            } catch (Exception e) {
                logger.error(ErrorCode.EUA010, p.toString(), "", ArchiveReader.class);
            }
        }

        // When the archive has no class entries both maps are empty, so the result is empty either
        // way.
        Map<String, String> diffSet = mapAppEntries.size() == 0 ? mapAppEntries : diffMap;
        return diffSet.values();
    }

    // Maps class names to their entry names; for a war only the entries under WEB-INF/classes/ count.
    private static Map<String, String> mapClassEntries(String file) throws IOException {
        String extension = FilenameUtils.getExtension(file).toLowerCase();
        Map<String, String> mapEntries = new HashMap();
        ZipEntry zEntry;
        String className;
        // Anything other than a jar, including a war or a zip, takes the WEB-INF/classes branch.
        if (extension.equals("jar")) {
            try (ZipInputStream zipIs = new ZipInputStream(new FileInputStream(file))) {
                for (zEntry = zipIs.getNextEntry(); zEntry != null; zEntry = zipIs.getNextEntry()) {
                    if (!zEntry.isDirectory() && zEntry.getName().endsWith(".class")) {
                        className = zEntry.getName().replace('/', '.');
                        // Example: com/x/Foo.class becomes the key com.x.Foo by swapping slashes
                        // for dots and dropping the .class suffix; a later entry with the same key
                        // overwrites the earlier one.
                        mapEntries.put(className.substring(0, className.length() - ".class".length()), zEntry.getName());
                    }
                }
            }
        } else {
            try (ZipInputStream zipIs = new ZipInputStream(new FileInputStream(file))) {
                for (zEntry = zipIs.getNextEntry(); zEntry != null; zEntry = zipIs.getNextEntry()) {
                    if (!zEntry.isDirectory() && zEntry.getName().startsWith("WEB-INF/classes/") && zEntry.getName().endsWith(".class")) {
                        // The prefix is stripped before conversion, so
                        // WEB-INF/classes/com/x/Foo.class also maps to com.x.Foo and matches the
                        // same class in a jar library.
                        className = zEntry.getName().replace("WEB-INF/classes/", "").replace('/', '.');
                        mapEntries.put(className.substring(0, className.length() - ".class".length()), zEntry.getName());
                    }
                }
            }
        }

        return mapEntries;
    }
}
