/*
 * Tests macOS application registration. A @BeforeAll step copies stubs/lsregister to the fixed
 * path that MacosLaunchServicesRegister runs. The tests then read the file named by LSREGISTER_DB
 * to see the bundle path added and removed, and check both the messages and the errors reported
 * for a bundle that does not exist and for a relative path.
 */
package com._1c.chassis.os.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * macOS jobs through {@link MacosApplicationService}, on the lsregister stand-in, which the tests
 * install at the path that {@link MacosLaunchServicesRegister} runs (the machines run as root).
 */
class MacosApplicationServiceTest {

	/**
	 * Each registered bundle path is expected as a whole line of this file.
	 */
	private static final Path DB = Paths.get(System.getenv("LSREGISTER_DB"));

	private final IMacosApplicationService service = new MacosApplicationService();
	private final List<String> messages = new ArrayList<>();

	@BeforeAll
	static void installLsregister() throws Exception {
		// Writing under /System requires root.
		Path tool = Paths.get("/System/Library/Frameworks/CoreServices.framework/Versions/A/Frameworks/"
				+ "LaunchServices.framework/Versions/A/Support/lsregister");
		Files.createDirectories(tool.getParent());
		Files.copy(Paths.get("stubs/lsregister"), tool, StandardCopyOption.REPLACE_EXISTING);
		// The copied file must be executable, or the service cannot start it.
		Files.setPosixFilePermissions(tool, PosixFilePermissions.fromString("rwxr-xr-x"));
	}

	@Test
	void registersAndUnregistersApplication() throws Exception {
		// Made absolute because the service rejects relative bundle paths.
		Path bundle = Files.createDirectories(Paths.get("target/macos/Test.app").toAbsolutePath());
		service.registerApplication(bundle, List.of("tstscheme"), messages::add);
		assertTrue(Files.readAllLines(DB).contains(bundle.toString()));

		service.unregisterApplication(bundle, messages::add);
		assertFalse(Files.readAllLines(DB).contains(bundle.toString()));
		// One message per call; the registration message lists the schemes.
		assertEquals(List.of(IMessagesList.Messages.macosAppRegistrationCreated(bundle.toString(), List.of("tstscheme")),
				IMessagesList.Messages.macosAppRegistrationRemoved(bundle.toString())), messages);
	}

	@Test
	void reportsToolErrorsAndRelativePaths() {
		Path missing = Paths.get("target/macos/Missing.app").toAbsolutePath();
		// The thrown message starts with the formatted error for the path, carrying the tool's
		// standard error text "lsregister: <path>".
		OsDesktopException e = assertThrows(OsDesktopException.class,
				() -> service.registerApplication(missing, List.of("tstscheme"), messages::add));
		assertTrue(e.getMessage().startsWith(IMessagesList.Messages.cannotRegisterMacosApplicationError(
				missing.toString(), "lsregister: " + missing)), e.getMessage());

		// The relative path is rejected before anything is reported, so the message list stays
		// empty.
		assertThrows(IllegalArgumentException.class,
				() -> service.unregisterApplication(Paths.get("Test.app"), messages::add));
		assertEquals(List.of(), messages);
	}
}
