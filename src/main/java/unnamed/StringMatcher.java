/*
 * Judges two texts as near-copies by Levenshtein edit distance divided by string length, passing
 * one distance calculator from isSimilar to both private fallbacks.
 */
package unnamed;

import org.apache.commons.text.similarity.LevenshteinDistance;

public final class StringMatcher {
    /**
     * Runs three checks in turn and stops at the first that passes: whole text, then fixed-size
     * chunks, then line by line. The whole-text distance is taken on the whitespace-stripped
     * strings, so a distance of 5 against 60 stripped characters gives 0.083, which passes the 0.1
     * limit.
     */
    public static boolean isSimilar(String str1, String str2) {
        // Carriage returns, newlines, tabs and spaces are removed for the whole-text and chunk
        // checks, but the line check gets the original strings because it needs their line breaks.
        String no_spaces_str1 = str1.replaceAll("\r|\n|\t| ", "");
        String no_spaces_str2 = str2.replaceAll("\r|\n|\t| ", "");
        LevenshteinDistance levenshteinDistance = new LevenshteinDistance();
        Integer distance = levenshteinDistance.apply(no_spaces_str1, no_spaces_str2);
        // Both ratios must pass, so the distance is judged against each string. Two empty strings
        // give 0/0, which is NaN, and fail this test.
        boolean similar = distanceRatio(no_spaces_str1, distance) <= 0.1 && distanceRatio(no_spaces_str2, distance) <= 0.1;

        if (!similar) {
            similar = isSimilarByChunks(no_spaces_str1, no_spaces_str2, levenshteinDistance);
        }

        if (!similar) {
            similar = isSimilarByLines(str1, str2, levenshteinDistance);
        }

        return similar;
    }

    /**
     * Floating-point division, so a zero-length string yields Infinity or NaN, which never
     * satisfies a <= comparison.
     */
    private static double distanceRatio(String str, Integer distance) {
        Double distanceD = new Double(distance);
        return distanceD / new Double(str.length());
    }

    private static boolean isSimilarByChunks(String str1, String str2, LevenshteinDistance levenshteinDistance) {
        // str1 is the probe slid across str2, so it must not be the longer one.
        if (str1.length() > str2.length()) {
            return false;
        }

        int chunk_size = str1.length();
        // an empty chunk would never advance
        if (chunk_size == 0) {
            return false;
        }
        int start_index = 0;
        int end_index = chunk_size;
        boolean similar = false;
        // Chunks do not overlap. With str1 of 4 and str2 of 10 characters, [0,4) and [4,8) are
        // compared, then end_index becomes 10 and the loop stops.
        while (end_index < str2.length()) {
            String currentChunk = str2.substring(start_index, end_index);
            Integer distance = levenshteinDistance.apply(str1, currentChunk);
            similar = distanceRatio(str1, distance) <= 0.1 && distanceRatio(currentChunk, distance) <= 0.1;

            if (similar) {
                break;
            }

            start_index = end_index;
            end_index = Math.min((end_index + chunk_size), str2.length());
        }
        return similar;
    }

    private static boolean isSimilarByLines(String str1, String str2, LevenshteinDistance levenshteinDistance) {
        // Only a str2 shorter than 80% of str1 is rejected here: 100 against 79 characters fails,
        // since 80 > 79.
        if (((double)str1.length()) * 0.8 > str2.length()) {
            return false;
        }


        boolean similar = false;
        String biggerText, smallerText;
        if (str1.length() >= str2.length()) {
            biggerText = str1;
            smallerText = str2;
        }
        else {
            biggerText = str2;
            smallerText = str1;
        }

        String[] smallerLines = smallerText.split("\n");

        int overallLines = 0;
        int numSimilar = 0;
        int index = 0;
        for (String smallerLine : smallerLines) {
            smallerLine = smallerLine.replaceAll("\r|\n|\t| ", "");
            String[] biggerLines = biggerText.split("\n");

            // Lines with five or fewer non-whitespace characters are not counted at all.
            if (org.apache.commons.lang.StringUtils.isNotBlank(smallerLine) && smallerLine.length() > 5) {
                overallLines++;

                // Starting at index keeps matches in order: once a smaller line matches bigger
                // line i, later lines search only from i + 1, so each bigger line is used at most
                // once.
                for (int i = index; i < biggerLines.length; i++) {
                    String biggerLine = biggerLines[i];
                    if (org.apache.commons.lang.StringUtils.isNotBlank(biggerLine)) {
                        biggerLine = biggerLine.replaceAll("\r|\n|\t| ", "");
                        Integer distance = levenshteinDistance.apply(smallerLine, biggerLine);
                        boolean sim = distanceRatio(smallerLine, distance) <= 0.5 && distanceRatio(biggerLine, distance) <= 0.5;
                        if (sim) {
                            numSimilar++;
                            index = i + 1;
                            break;
                        }
                    }
                }
            }
        }

        // More than half of the counted lines must match, so 4 counted lines need 3; with none
        // counted, the result stays false.
        if (numSimilar > ((double)overallLines)*0.5) {
            similar = true;
        }

        return similar;
    }
}
