/*
 * Collects all class files of a packaged application into one merged-classes directory. merge
 * unzips the outer archive into targetDir/unzipped and finds every war and jar anywhere inside it.
 * Each of these is unpacked through an ArchiveResolver into its own numbered folder under
 * targetDir, leaving out classes that the given libraries contain. The class files from those
 * folders are then moved into unzipped/merged-classes. Wars are unpacked and merged before jars,
 * so when both hold the same class the jar's copy replaces the war's.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lorlerix.analysis.utils.LoggerQueueSingleton;

public class ClassFileMerger implements PathSource {

    private final LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
    private final File sourceFile;
    private final Path targetDir;
    /**
     * Picks the numbered subfolder of targetDir for each nested archive.
     */
    private Random random = new Random();

    /**
     * When assertions are enabled, the archive and the parent of targetDir must exist.
     */
    public ClassFileMerger(File sourceFile, Path targetDir) {
        assert sourceFile.exists();
        assert targetDir.toFile().getParentFile().exists();
        this.sourceFile = sourceFile;
        this.targetDir = targetDir;
    }

    @Override
    public final Path merge(Collection c) throws DependencyException {
        String canonicalPath;
        try {
            canonicalPath = sourceFile.getCanonicalPath();
        } catch (IOException e) {
            throw new DependencyException("Could not find file " +
                    sourceFile.toString());
        }
        Path extract;
        try {
            // The outer archive is unpacked completely into targetDir/unzipped, which is the
            // folder returned here.
            extract = ArchiveResolver.unzip(canonicalPath, targetDir);
        } catch (IOException e) {
            throw new DependencyException("can not file file name:" + canonicalPath);
        }
        // The search covers the whole unpacked tree, so archives nested in subfolders are found
        // too.
        List<Path> warFiles = findArchives(extract,
                "war");
        List<Path> jarfiles = findArchives(extract,
                "jar");
        Collection<Path> unpackedFiles = unpackAll(warFiles, c);
        unpackedFiles.addAll(unpackAll(jarfiles, c));

        return mergeClassFiles(unpackedFiles, extract.toString());
    }

    // Moves the class files of all unpacked archives into one "merged-classes" directory.
    private Path mergeClassFiles(Collection<Path> dirList,
                                 String target) throws DependencyException {

        // The merged folder is created by mkdirs only when the first class file is moved into it.
        Path merged = Paths.get(target, "merged-classes");
        for (Path dir : dirList) {

            try (Stream<Path> entries = Files.list(dir)) {
                // META-INF at the top of each folder is left out; every other top-level child is
                // walked in full.
                for (Path f : entries
                        .filter(path -> !path.toFile().getName().equals("META-INF"))
                        .collect(Collectors.toList())) {
                    try (Stream<Path> tree = Files.walk(f)) {
                        for (Path classFileInJar : tree
                                .filter(Files::isRegularFile)
                                .filter((p) -> ArchiveResolver.getExtension(p.getFileName().toString()).equals("class"))
                                .collect(Collectors.toList())) {
                            // A directory's file URI ends in a slash, so relativize yields the
                            // package path: dir /t/42 and file /t/42/com/x/Foo.class give
                            // com/x/Foo.class.
                            String relativePath = dir.toFile().toURI().relativize(classFileInJar.toAbsolutePath().toUri()).getPath();
                            try {
                                Path mergedFile = Paths.get(merged.toString(), relativePath);
                                mergedFile.getParent().toFile().mkdirs();
                                // The same class in two archives is kept once, from the later one.
                                Files.move(classFileInJar, mergedFile, StandardCopyOption.REPLACE_EXISTING);
                            } catch (IOException e) {
                                // Any failure stops the whole merge with a DependencyException
                                // after logging the offending path.
                                logger.error(ErrorCode.EUA070 ,classFileInJar.toString(), "", ClassFileMerger.class);
                                throw new DependencyException("Could not copy class files to target ");

                            }
                        }
                    } catch (IOException io) {
                        logger.error(ErrorCode.EUA070,f.toString(), "", ClassFileMerger.class);
                        throw new DependencyException("Could not copy class files to target ");
                    }
                }
            } catch (IOException io) {
                logger.error(ErrorCode.EUA070,dir.toString(), "", ClassFileMerger.class);
                throw new DependencyException("Could not copy class files to target ");
            }
        }
        // list is null when merged-classes was never created, meaning no class file was moved;
        // both that and an empty folder count as failure.
        String[] list = merged.toFile().list();
        if (list == null || list.length == 0) {
            throw new DependencyException("Could not copy class files to target ");
        } else {
            return merged;
        }
    }

    /**
     * Each archive gets targetDir/n, with n drawn from 1 to 1000000. ArchiveResolver is built with
     * its package-private constructor, so every jar is unpacked. The returned list holds the class
     * directories, which for a war is its WEB-INF/classes folder.
     */
    private Collection unpackAll(List<Path> files, Collection c) throws DependencyException {
        List<Path> results = new ArrayList<>();

        for (Path jar : files) {
            int randomDir = this.random.nextInt(1000000) + 1;
            Path jarExtractPath = Paths.get(this.targetDir.toString(), String.valueOf(randomDir));
            Path unzipped = (new ArchiveResolver(jar.toFile(), jarExtractPath)).merge(c);
            results.add(unzipped);
        }

        return results;
    }

    /**
     * Compares lower-cased extensions, so Lib.JAR counts as jar; the walk stream is closed before
     * returning.
     */
    private static List<Path> findArchives(Path sourcePath, String ext)
            throws DependencyException {
        try (Stream<Path> tree = Files.walk(sourcePath)) {
            return tree
                    .filter(path -> ArchiveResolver.getExtension(path.toFile().getName()).equals(ext))
                    .collect(Collectors.toList());
        } catch (IOException io) {
            throw new DependencyException("Could not find file " + sourcePath);
        }
    }

}
