/*
 * Single shared logger that appends time-stamped lines to log.txt in a per-instance temp
 * directory. infoWithDebug writes only when the debug flag is set. error always writes, keeps the
 * entry in an in-memory list and raises hasErrors. All file appends go through one lock.
 */
package lorlerix.analysis.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ErrorCode;
import unnamed.LogSettings;
import unnamed.LogEntry;

public enum LoggerQueueSingleton {

	/**
	 * The sole constant gives one logger per class loader, created when the enum is initialized.
	 */
	INSTANCE;

	Object objectLock = new Object();
	private boolean debug;

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");

	/**
	 * Used only inside the lock in writeToFile, because SimpleDateFormat is not thread-safe.
	 */
	SimpleDateFormat messagesDateFormat = new SimpleDateFormat("HH:mm:ss");

	Path tempLocation;

	private CopyOnWriteArrayList messages;

	boolean hasErrors;


	LoggerQueueSingleton() {
		LogSettings loggerSettings = new LogSettings();
		// getId() and nextLong() are both long, so they are added numerically before "lorlerix" is
		// appended; thread 1 and random 41 give the directory name 42lorlerix. The directory is
		// created on the first write.
		tempLocation = Paths.get(System.getProperty("java.io.tmpdir"),
				Thread.currentThread().getId() + (new Random(System.currentTimeMillis()).nextLong()) + "lorlerix");

		messages = new CopyOnWriteArrayList();
	}

	public static LoggerQueueSingleton getInstance() {
		return INSTANCE;
	}

	public final boolean isDebug() {
		return debug;
	}

	public final void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Later writes go to the new path; an existing log file is not moved.
	 */
	public final void setNewTempPath(Path path) {
		this.tempLocation = path;
	}

	public final Path getFilename() {
		return Paths.get(this.getLorlerixPath().toString(), "log.txt");
	}

	public final Path getLorlerixPath() {
		return tempLocation;
	}

	public final CopyOnWriteArrayList getMessages() {
		return messages;
	}

	public final void infoWithDebug(String message, Class clazz) {
		if (debug) {
			LogEntry entry = new LogEntry(message);
			try {
				writeToFile(entry.toString(), getFilename().toAbsolutePath().toString());
			} catch (IOException e) {
				// Write failures are printed to standard error and not rethrown, so logging never
				// stops the caller.
				e.printStackTrace();
			}
		}
	}

	public final void error(ErrorCode errorCode, String stack, String message, Class clazz) {
		LogEntry entry = new LogEntry(message, errorCode, stack);
		try {
			writeToFile(entry.toString(), getFilename().toAbsolutePath().toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The entry is recorded and hasErrors set even if the file write failed.
		messages.add(entry);
		hasErrors = true;
	}

	private void writeToFile(String text, String pathname) throws IOException {
		File file = new File(pathname);
		// Creates the temp directory on the first write to a new path.
		if (!file.exists()) {
			if(file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			file.createNewFile();

		}
		// The lock keeps appends from concurrent threads from interleaving within a line.
		synchronized (objectLock) {
			try (FileOutputStream fOut = new FileOutputStream(file, true);
				 OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
				 BufferedWriter out = new BufferedWriter(myOutWriter)) {
				String messageDate = messagesDateFormat.format(new Date());
				out.write(messageDate + " " + text);
				out.newLine();
			}
		}
	}

	public final boolean hasErrors() {
		return hasErrors;
	}

}
