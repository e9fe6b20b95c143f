/*
 * Stand-in for the maker's com._1c.chassis.gears.process package, which no registry serves.
 */
package com._1c.chassis.gears.process;

/**
 * The result of a process run to its end.
 */
public interface IRoutineResult {

	/**
	 * @return true if the process started and ended within its time-out.
	 */
	boolean completed();

	/**
	 * @return why the process did not complete, or null if it did.
	 */
	Throwable inProcessCause();

	/**
	 * @return the exit code of a completed process.
	 */
	int code();

	/**
	 * @return what the process wrote to its standard error.
	 */
	IOutput err();

	/**
	 * Captured output of a process.
	 */
	interface IOutput {

		/**
		 * @return true if the process wrote anything.
		 */
		boolean exists();

		/**
		 * @return the text written, without trailing white space.
		 */
		String content();
	}
}
