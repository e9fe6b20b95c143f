/*
 * Stand-in for the maker's com._1c.chassis.gears.process package, which no registry serves: it
 * really starts the process, waits up to the time-out and captures the standard error.
 */
package com._1c.chassis.gears.process.executors;

import com._1c.chassis.gears.process.IRoutineResult;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Creates process executors.
 */
public class ProcessExecutorsFactory {

	/**
	 * @return a new builder of an executor that runs a process to its end.
	 */
	public RoutineExecutorBuilder routineExecutorBuilder() {
		return new RoutineExecutorBuilder();
	}

	/**
	 * Builder of {@link RoutineExecutor}.
	 */
	public static final class RoutineExecutorBuilder {
		private String[] command;
		private Duration timeout;

		/**
		 * @param command
		 *            the program and its arguments.
		 * @return this builder.
		 */
		public RoutineExecutorBuilder command(String... command) {
			this.command = command;
			return this;
		}

		/**
		 * @param timeout
		 *            how long the process may run.
		 * @return this builder.
		 */
		public RoutineExecutorBuilder timeout(Duration timeout) {
			this.timeout = timeout;
			return this;
		}

		/**
		 * @return the executor.
		 */
		public RoutineExecutor build() {
			return new RoutineExecutor(command, timeout);
		}
	}

	/**
	 * Runs one process to its end.
	 */
	public static final class RoutineExecutor {
		private final String[] command;
		private final Duration timeout;

		private RoutineExecutor(String[] command, Duration timeout) {
			this.command = command;
			this.timeout = timeout;
		}

		/**
		 * Starts the process and waits for it.
		 *
		 * @return the result; a process that cannot start or that times out is not completed.
		 */
		public IRoutineResult exec() {
			Path errFile = null;
			try {
				errFile = Files.createTempFile("routine", ".err");
				Process process = new ProcessBuilder(command).redirectOutput(Redirect.DISCARD)
						.redirectError(errFile.toFile()).start();
				if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
					process.destroyForcibly();
					return new Result(false, new TimeoutException("Timed out after " + timeout), -1, null);
				}
				String err = Files.readString(errFile).strip();
				return new Result(true, null, process.exitValue(), new Output(err));
			} catch (IOException e) {
				return new Result(false, e, -1, null);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return new Result(false, e, -1, null);
			} finally {
				if (errFile != null) {
					errFile.toFile().delete();
				}
			}
		}
	}

	private record Result(boolean completed, Throwable inProcessCause, int code, IRoutineResult.IOutput err)
			implements IRoutineResult {
	}

	private record Output(String content) implements IRoutineResult.IOutput {
		@Override
		public boolean exists() {
			return !content.isEmpty();
		}
	}
}
