package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.StringLiteral;

/**
 * Finds the file a package starts from and the file a require names, as Node does; files are
 * returned canonical.
 */
public final class MainFileFinder {

    /** The file the package.json "main" of dir names, else dir/index.js (which may not exist). */
    @SneakyThrows
    public static File findMainFile(File dir) {
        File packageJson = new File(dir, "package.json");
        if (packageJson.isFile()) {
            // A missing "main" leaves main null, and the index.js fallback applies. A read failure
            // is thrown unchecked through SneakyThrows.
            JsonElement main = JsonParser.parseString(FileUtils.readFileToString(packageJson, StandardCharsets.UTF_8))
                    .getAsJsonObject().get("main");
            // A "main" naming nothing that exists is ignored in favour of index.js.
            File file = main == null ? null : existing(new File(dir, main.getAsString()));
            if (file != null) {
                return file;
            }
        }
        // This is returned even when absent, so callers must check isFile.
        return new File(dir, "index.js").getCanonicalFile();
    }

    /**
     * The file require(name) loads from the file from: a path relative to it, else
     * node_modules/name in its folder or the nearest folder above that has it; null when none.
     */
    public static File findRequired(File from, String name) {
        // Names starting with "." (./a, ../a) resolve against the requiring file's folder, and
        // absolute names stand alone. Any other name is looked up as a package.
        if (name.startsWith(".") || new File(name).isAbsolute()) {
            return existing(new File(name).isAbsolute() ? new File(name) : new File(from.getParentFile(), name));
        }
        // The absolute form lets getParentFile climb to the root rather than stopping at a
        // relative path's first segment.
        for (File dir = from.getAbsoluteFile().getParentFile(); dir != null; dir = dir.getParentFile()) {
            // For example, from /p/src/a.js, the name "x" tries /p/src/node_modules/x and then
            // /p/node_modules/x.
            File file = existing(new File(dir, "node_modules" + File.separator + name));
            if (file != null) {
                return file;
            }
        }
        return null;
    }

    /** The name a require('name') call loads, or null when the node is no such call. */
    public static String requireName(AstNode node) {
        if (node instanceof FunctionCall) {
            FunctionCall call = (FunctionCall) node;
            // Only a plain require with one string literal counts. require(v) with a variable
            // gives null.
            if (call.getTarget() instanceof Name && ((Name) call.getTarget()).getIdentifier().equals("require")
                    && call.getArguments().size() == 1 && call.getArguments().get(0) instanceof StringLiteral) {
                return ((StringLiteral) call.getArguments().get(0)).getValue();
            }
        }
        return null;
    }

    /** The file itself, else with ".js" added, else the main file of the folder; null when none exists. */
    @SneakyThrows
    private static File existing(File file) {
        File js = new File(file.getPath() + ".js");
        File found = file.isFile() ? file : js.isFile() ? js : file.isDirectory() ? findMainFile(file) : null;
        // findMainFile may return an index.js that does not exist, so isFile is checked again
        // here.
        return found == null || !found.isFile() ? null : found.getCanonicalFile();
    }
}
