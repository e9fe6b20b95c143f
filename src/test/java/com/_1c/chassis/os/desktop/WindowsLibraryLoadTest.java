package com._1c.chassis.os.desktop;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * Loading josdsk by path, in a JVM of its own (surefire does not reuse forks), since a loaded
 * library stays loaded.
 */
class WindowsLibraryLoadTest {

	@Test
	void loadsLibraryByPathAndReportsMissingOne() {
		// A library path that does not exist fails with the path in the message.
		Path missing = Paths.get("target/missing/libjosdsk.so").toAbsolutePath();
		OsDesktopInitializationException e = assertThrows(OsDesktopInitializationException.class,
				() -> IOsDesktopService.createWindowsOsDesktopService(missing));
		assertTrue(e.getMessage().contains(missing.toString()), e.getMessage());

		IOsDesktopService service = IOsDesktopService
				.createWindowsOsDesktopService(Paths.get(System.getProperty("java.library.path"), "libjosdsk.so"));
		// Deleting a shortcut that does not exist does not throw.
		assertDoesNotThrow(() -> service.deleteFileShortcut(KnownFolder.USER_DESKTOP, "Tools/Absent", null));
	}
}
