package unnamed;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Enum singleton: the app being analysed, set by the caller, and where its JS files are extracted
 * when it is an archive.
 */
public enum AppConfig {
    INSTANCE;

    public Path jsExtractDir;
    /**
     * Null until setAppRoot is called; shouldExtract is false while it is null.
     */
    private File appRoot;

    public static File getAppRoot() {
        return INSTANCE.appRoot;
    }

    public static void setAppRoot(File appRoot) {
        INSTANCE.appRoot = appRoot;
    }

    /** True when the app root is an archive file (zip, jar or war). */
    public static boolean shouldExtract() {
        File root = getAppRoot();
        // Only an existing file counts, and it is judged by its name's extension alone, never by
        // its content.
        return root != null && root.isFile()
                && Arrays.asList("zip", "jar", "war").contains(ArchiveResolver.getExtension(root.getName()));
    }
}
