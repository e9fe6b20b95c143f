/*
 * Runs the system lsregister tool as a child process, with -r to register an application path or
 * -u to unregister it, and turns each failure into OsDesktopException. Both operations share
 * execute, which builds a command of tool path, flag and app path with a 10-second timeout. They
 * also share one lazily created process factory.
 */
package com._1c.chassis.os.desktop;

import com._1c.chassis.gears.process.IRoutineResult;
import com._1c.chassis.gears.process.executors.ProcessExecutorsFactory;

import java.nio.file.Path;
import java.time.Duration;

/**
 * Вспомогательный класс для вызова утилиты lsregister
 */
class MacosLaunchServicesRegister {

	private static final String LSREGISTER_PATH =
			"/System/Library/Frameworks/CoreServices.framework/Versions/A/Frameworks/LaunchServices"
					+ ".framework/Versions/A/Support/lsregister";
	private static final String RECURSIVE_FLAG = "-r";
	private static final String UNREGISTER_FLAG = "-u";

	private ProcessExecutorsFactory processExecutorsFactory;

	MacosLaunchServicesRegister() {
	}

	void register(Path appPath) {
		IRoutineResult result = execute(RECURSIVE_FLAG, appPath);
		// This check comes before the exit-code check, and an incomplete run is reported with its
		// in-process cause attached.
		if (!result.completed()) {
			throw new OsDesktopException(IMessagesList.Messages.cannotRegisterMacosApplication(appPath.toString()),
					result.inProcessCause());
		}
		// Any nonzero exit is a failure. When the run captured stderr, its text goes into the
		// Error variant of the message; otherwise the plain variant is used without detail.
		if (result.code() != 0) {
			if (result.err().exists()) {
				throw new OsDesktopException(IMessagesList.Messages
						.cannotRegisterMacosApplicationError(appPath.toString(), result.err().content()));
			}
			throw new OsDesktopException(IMessagesList.Messages.cannotRegisterMacosApplication(appPath.toString()));
		}
	}

	void unregister(Path appPath) {
		IRoutineResult result = execute(UNREGISTER_FLAG, appPath);
		if (!result.completed()) {
			throw new OsDesktopException(IMessagesList.Messages.cannotUnregisterMacosApplication(appPath.toString()),
					result.inProcessCause());
		}
		if (result.code() != 0) {
			if (result.err().exists()) {
				throw new OsDesktopException(IMessagesList.Messages.cannotUnregisterMacosApplicationError(
						appPath.toString(), result.err().content()));
			}
			throw new OsDesktopException(IMessagesList.Messages.cannotUnregisterMacosApplication(appPath.toString()));
		}
	}

	/**
	 * The type argument is one of the two flag constants and becomes the second command word,
	 * right after the tool path.
	 */
	private IRoutineResult execute(String type, Path appPath) {
		return getProcessExecutorsFactory()
				.routineExecutorBuilder()
				.command(LSREGISTER_PATH, type, appPath.toString())
				.timeout(Duration.ofSeconds(10))
				.build()
				.exec();
	}

	/**
	 * Synchronized so that concurrent first calls create a single factory, which later calls
	 * reuse.
	 */
	private synchronized ProcessExecutorsFactory getProcessExecutorsFactory() {
		if (processExecutorsFactory == null) {
			processExecutorsFactory = new ProcessExecutorsFactory();
		}
		return processExecutorsFactory;
	}

}
