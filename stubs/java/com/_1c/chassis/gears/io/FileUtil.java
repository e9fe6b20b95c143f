/*
 * Stand-in for the maker's com._1c.chassis.gears.io package, which no registry serves.
 */
package com._1c.chassis.gears.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * File utilities.
 */
public final class FileUtil {

	private FileUtil() {
	}

	/**
	 * Deletes a file or an empty folder if it exists, trying again after a pause when that fails.
	 *
	 * @param path
	 *            the file or folder.
	 * @param retries
	 *            how many times to try again.
	 * @param pause
	 *            the pause before each new try.
	 * @param unit
	 *            the unit of the pause.
	 * @throws IOException
	 *             the last failure, when no try succeeded.
	 */
	public static void delete(Path path, int retries, int pause, TimeUnit unit) throws IOException {
		for (int i = 0;; ++i) {
			try {
				Files.deleteIfExists(path);
				return;
			} catch (IOException e) {
				if (i >= retries) {
					throw e;
				}
			}
			try {
				unit.sleep(pause);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException(e);
			}
		}
	}
}
