/*
 * Checks StringMatcher.isSimilar on code snippets: small renames and changes in spacing,
 * indentation or line formatting still count as similar. Unrelated code does not, and neither does
 * a pair of empty strings.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Fuzzy similarity of code texts. */
class StringMatcherTest {

    @Test
    void nearIdenticalCodeIsSimilarAndUnrelatedIsNot() {
        String code = "function total(items) {\n  var sum = 0;\n  for (var i = 0; i < items.length; i++) {\n    sum += items[i].price;\n  }\n  return sum;\n}";
        // Renaming one identifier in a multi-line function keeps the two texts similar.
        assertTrue(StringMatcher.isSimilar(code, code.replace("price", "cost")));
        assertFalse(StringMatcher.isSimilar(code, "while (running) {\n  console.log('waiting for the server');\n  sleep(1000);\n}"));
    }

    @Test
    void spacingAloneIsNoEdit() {
        assertTrue(StringMatcher.isSimilar("if (a > b) { return a - b; }", "if (a>b) {return a-b;}"));
        String code = "if (x) {\n  y = 1;\n  z = 2;\n}";
        assertTrue(StringMatcher.isSimilar(code.replace("\n", "\n            "), code));
        // Two empty strings are not similar, so identical input is not enough on its own.
        assertFalse(StringMatcher.isSimilar("", ""));
    }

    @Test
    void reformattedLinesStillMatchLineByLine() {
        String a = "if (user != null) {\n  user.save(record);\n  audit.write(user.name);\n}";
        // Tabs, spacing and a call that changes to a getter still match when the texts are
        // compared line by line.
        String b = "if(user!=null){\n\tuser.save(record) ;\n\taudit.write(user.getName());\n}";
        assertTrue(StringMatcher.isSimilar(a, b));
    }
}
