/*
 * NameGetter whose second DATA-mode test uses StringMatcher.isSimilar in place of whitespace
 * stripping, while the exact-match test and ten-character limit still apply.
 */
package lorlerix.analysis.call.graph.ast.reachability;

import java.io.IOException;

import unnamed.StringMatcher;

public class NameGetterData extends NameGetter {

    public NameGetterData(String block, String sourcePath, String type, String basePath) throws IOException {
        super(block, sourcePath, type, basePath);
    }

    @Override
    protected final boolean matchesIgnoringWhitespace(String target, String current) {
        return StringMatcher.isSimilar(target, current);
    }
}
