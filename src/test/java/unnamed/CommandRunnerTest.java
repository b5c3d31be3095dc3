/*
 * Checks that CommandRunner runs a command in a given working directory and returns its standard
 * output lines, with the exit status, error output and an interrupted flag read after the run.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An external command's output, exit status and error output. */
class CommandRunnerTest {

    @TempDir
    Path dir;

    @Test
    void returnsOutputLinesRunInTheWorkingDir() throws Exception {
        CommandRunner runner = new CommandRunner(dir.toString(), new String[]{"sh", "-c", "echo one; echo two; pwd"});
        // pwd prints the canonical path, which can differ from dir when the temp folder lies
        // behind a symlink.
        assertEquals(List.of("one", "two", dir.toFile().getCanonicalPath()), runner.run());
        assertEquals(0, runner.getExitStatus());
        assertFalse(runner.interrupted);
    }

    @Test
    void failingCommandGivesExitStatusAndErrorWrittenLate() throws Exception {
        CommandRunner runner = new CommandRunner(dir.toString(), new String[]{"sh", "-c", "echo partial; sleep 1; echo broken >&2; exit 3"});
        // Error output arrives a second after the last output line; run still returns just the
        // partial line, and afterwards the status is 3, the error text is kept and the run is
        // marked interrupted.
        assertEquals(List.of("partial"), runner.run());
        assertEquals(3, runner.getExitStatus());
        assertEquals("broken", runner.errorOutput);
        assertTrue(runner.interrupted);
    }
}
