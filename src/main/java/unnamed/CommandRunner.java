/*
 * Starts an external process in a working directory, reads its standard output on one background
 * thread and waits under a fixed timeout. On Windows the working directory is first turned into a
 * short path when it is long. Standard error goes to a file, which run reads into errorOutput and
 * deletes, except on the early return after destroying a process that is still running. The
 * interrupted flag and getExitStatus tell how the last run ended.
 */
package unnamed;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * Runs one external command in a working directory, sends its stderr to error.log and waits up to
 * the timeout. Returns the lines the command wrote to its output.
 */
public class CommandRunner {
    /**
     * Rewritten by run on Windows, so later reads see the short form.
     */
    private String workingDir;
    private String[] command;
    private long timeoutMinutes;
    /**
     * Set on timeout, on an interrupted wait, or on a non-zero exit.
     */
    public boolean interrupted = false;
    private Process process = null;
    /**
     * Relative to the JVM's current directory, not workingDir, so every runner uses the same file
     * name.
     */
    private File errorLog = new File("error.log");

    public CommandRunner(String workingDir, String[] command) {
        this.workingDir = workingDir;
        this.command = command;
        this.timeoutMinutes = 15;
    }

    public final List<String> run() throws IOException {
        // Written by the reader thread rather than the calling thread.
        List<String> outputLines = new LinkedList<>();

        ProcessBuilder processBuilder = new ProcessBuilder(this.command);
        if (System.getProperty("os.name").toLowerCase().startsWith("win"))
            this.workingDir = resolveShortPath(this.workingDir);
        processBuilder.directory(new File(this.workingDir));

        // Because stderr goes to a file, only stdout needs a reader thread.
        processBuilder.redirectError(errorLog);

        this.process = processBuilder.start();

        ExecutorService executorService = Executors.newFixedThreadPool(1);

        // The output is read while the command runs, so a full pipe cannot stall it.
        executorService.submit(() -> new BufferedReader(new InputStreamReader(this.process.getInputStream())).lines().forEach(outputLines::add));
        // shutdown accepts no more tasks but lets the submitted reader finish, which
        // awaitTermination below waits on.
        executorService.shutdown();

        try {
            // A timeout counts as an interruption, so the process is destroyed below.
            this.interrupted = !this.process.waitFor(this.timeoutMinutes, TimeUnit.MINUTES);
            // After a normal exit the reader gets up to one more minute to drain output; after a
            // timeout it gets none.
            executorService.awaitTermination(this.interrupted ? 0 : 1, TimeUnit.MINUTES);
        } catch (InterruptedException ex) {
            this.interrupted = true;
            LoggerQueueSingleton.getInstance().error(ErrorCode.EUA230, "", "Command Line Process Error InterruptedException", CommandRunner.class);
        }

        if (this.errorLog.exists()) {
            this.errorOutput = String
                    .join(System.lineSeparator(), Files.readAllLines(this.errorLog.toPath()));
        }

        // Returns before exitValue is called, since that throws IllegalThreadStateException for a
        // process still running.
        if (this.process.isAlive() && this.interrupted) {
            LoggerQueueSingleton.getInstance().error(ErrorCode.EUA230, "", "Command Line Process Error this.processStart.isAlive()", CommandRunner.class);
            this.process.destroy();
            return outputLines;
        }

        // A non-zero exit is also reported through interrupted, so one flag covers timeouts and
        // failures.
        if (this.getExitStatus() != 0) {
            LoggerQueueSingleton.getInstance().error(ErrorCode.EUA230, "", "Command Line Process Error getExitStatus", CommandRunner.class);
            this.interrupted = true;
        }

        deleteErrorLog();
        return outputLines;
    }

    /**
     * Reads the log to its end, discarding the lines, then force-deletes it whether or not reading
     * failed; a failed delete is ignored.
     */
    private void deleteErrorLog() {
        if (this.errorLog.isFile()) {
            FileReader fileReader = null;
            BufferedReader bufferedReader = null;
            String tempLine;
            try {
                fileReader = new FileReader(this.errorLog);
                bufferedReader = new BufferedReader(fileReader);
                while ((tempLine = bufferedReader.readLine()) != null) {
                    //do nothing - just reading to the end
                }
                fileReader.close();
            } catch (Exception e) {

            } finally {
                try {
                    FileUtils.forceDelete(this.errorLog);
                } catch (IOException e) {
                    // - ignore - error while deleting will not stop the program
                }
            }
        }
    }

    /**
     * Walks up the path while getShortPathName gives an empty result, collecting the stripped
     * trailing segments, then appends them to the first ancestor that yields a value. So if only
     * C:\a\b yields one, C:\a\b\c\d becomes that value plus \c\d.
     */
    private static String resolveShortPath(String originalPath) {
        File fullPath = new File(originalPath);
        String shortPath = null;
        if (StringUtils.isNotEmpty(getShortPathName(fullPath.getAbsolutePath()))) {
            return getShortPathName(fullPath.getAbsolutePath());
        }

        while (StringUtils.isEmpty(getShortPathName(fullPath.getAbsolutePath()))) {
            String fullPathBefore = fullPath.getAbsolutePath();
            if (StringUtils.isNotEmpty(shortPath)) {
                shortPath = fullPath.getAbsolutePath().substring(fullPathBefore.lastIndexOf("\\"), fullPathBefore.length()) + shortPath;
            } else {
                shortPath = fullPath.getAbsolutePath().substring(fullPathBefore.lastIndexOf("\\"), fullPathBefore.length());
            }
            fullPath = fullPath.getParentFile();
        }
        return getShortPathName(fullPath.getAbsolutePath()) + shortPath;
    }

    private static String getShortPathName(String path) {
        String newPath;
        // Shorter paths return unchanged; longer ones go through the Windows call into a
        // zero-filled 256-char buffer, which reads as empty if nothing is written.
        if (path.length() >= 256) {
            char[] shortPath = new char[256];
            Kernel32.INSTANCE.GetShortPathName(path, shortPath, 256);
            newPath = Native.toString(shortPath);
        } else {
            newPath = path;
        }
        return newPath;
    }

    /**
     * 0 when run has not started a process.
     */
    public final int getExitStatus() {
        if (this.process != null) {
            return this.process.exitValue();
        }
        return 0;
    }

    /**
     * Null until a run finds error.log; then its lines joined with the platform line separator.
     */
    public String errorOutput;
}
