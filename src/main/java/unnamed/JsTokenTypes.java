/*
 * Builds three operator-to-integer tables, for assignment, unary and binary operators, once when
 * the class initializes, and offers a helper that turns a file's path relative to a module root
 * into a flat, identifier-style name.
 */
package unnamed;

import com.google.common.collect.ImmutableMap;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * Operator token tables and a helper that flattens a file's relative path into a name.
 */
public final class JsTokenTypes extends AstParser {
  // The tables are built but not kept; only their construction runs.
  static {
    // assignment operators
    ImmutableMap.<String, Integer>builder()
       .put("=", 90)
       .put("+=", 97)
       .put("-=", 98)
       .put("*=", 99)
       .put("/=", 100)
       .put("%=", 101)
       .put("<<=", 94)
       .put(">>=", 95)
       .put(">>>=", 96)
       .put("&=", 93)
       .put("^=", 92)
       .put("|=", 91)
       .put("**=", 93)
       .build();

    // unary operators
    ImmutableMap.<String, Integer>builder()
       .put("-", 29)
       .put("+", 28)
       .put("!", 26)
       .put("typeof", 32)
       .put("~", 27)
       .put("delete", 31)
       .put("void", 126)
       .put("++", 106)
       .put("--", 107)
       .build();

    // binary operators
    ImmutableMap.<String, Integer>builder()
       .put("===", 46)
       .put("!==", 47)
       .put("==", 12)
       .put("!=", 13)
       .put("+", 21)
       .put("-", 22)
       .put("/", 24)
       .put("*", 23)
       .put("%", 25)
       .put(">>", 19)
       .put("<<", 18)
       .put(">>>", 20)
       .put("<", 14)
       .put(">", 16)
       .put("<=", 15)
       .put(">=", 17)
       .put("&", 11)
       .put("|", 9)
       .put("^", 10)
       .put("in", 52)
       .put("instanceof", 53)
       .put("**", 11)
       .build();
  }

    /**
     * Both paths are made absolute and normalized before relativizing, so dot segments resolve.
     * The extension is then dropped, slashes become one underscore, and hyphens and dots become
     * two. For root /a and file /a/lib/my-file.v2.js this gives lib/my-file.v2.js, then
     * lib/my-file.v2, then lib_my__file__v2.
     */
    public static String relativeFlatName(File moduleRoot, File inputFile) {
        return FilenameUtils.removeExtension(moduleRoot.getAbsoluteFile().toURI().normalize()
                .relativize(inputFile.getAbsoluteFile().toURI().normalize()).getPath())
                .replace("/", "_").replace("-", "__").replace(".", "__");
    }
}
