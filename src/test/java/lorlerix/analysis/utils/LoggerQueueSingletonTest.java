/*
 * Checks that the shared logger, with debug on and a new temp path, writes info and error lines to
 * log.txt under that path and keeps the errors as messages.
 */
package lorlerix.analysis.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.ErrorCode;

/** The run log. */
class LoggerQueueSingletonTest {

    @Test
    void debugWritesItsFileAndErrorsAreKept(@TempDir Path dir) throws Exception {
        LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
        Path before = logger.getLorlerixPath();
        // The logger is a singleton, so its old path is saved here and restored in finally, and
        // debug is switched off there too, so later tests do not write into this temp dir.
        logger.setNewTempPath(dir.resolve("run"));
        logger.setDebug(true);
        try {
            logger.infoWithDebug("scanning app", LoggerQueueSingletonTest.class);
            logger.error(ErrorCode.EUA230, "at x", "command failed", LoggerQueueSingletonTest.class);
            List<String> lines = Files.readAllLines(dir.resolve("run/log.txt"));
            // Exactly two lines: each ends with its message, and an error line reads code,
            // message, then location.
            assertTrue(lines.size() == 2 && lines.get(0).endsWith(" scanning app") && lines.get(1).endsWith(" EUA230 command failed at x"), lines.toString());
            assertTrue(logger.hasErrors());
            assertTrue(logger.getMessages().stream().anyMatch(m -> m.toString().equals("EUA230 command failed at x")));
        } finally {
            logger.setDebug(false);
            logger.setNewTempPath(before);
        }
    }
}
