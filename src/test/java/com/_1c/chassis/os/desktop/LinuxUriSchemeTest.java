/*
 * Tests URI scheme registration on Linux through the scheme service of the desktop service. Plain
 * registration writes a system desktop entry with MimeType x-scheme-handler/<scheme> and adds
 * handler lines to defaults.list and mimeinfo.cache. Registration for existing menu entries adds
 * the MimeType to the user desktop files and the lines to the user lists, and deleting those
 * shortcuts removes the lines again. It reuses the paths, readEntries and the CommonFiles tracker
 * of LinuxDesktopServiceTest.
 */
package com._1c.chassis.os.desktop;

import static com._1c.chassis.os.desktop.LinuxDesktopServiceTest.CONFIG_HOME;
import static com._1c.chassis.os.desktop.LinuxDesktopServiceTest.DATA_HOME;
import static com._1c.chassis.os.desktop.LinuxDesktopServiceTest.readEntries;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Linux URI scheme jobs through the service's {@link IOsUriSchemeService}.
 */
class LinuxUriSchemeTest {

	private final IOsUriSchemeService service = IOsDesktopService.createLinuxOsDesktopService()
			.getOsUriSchemeService();
	private final LinuxDesktopServiceTest.CommonFiles common = new LinuxDesktopServiceTest.CommonFiles();

	@AfterEach
	void cleanUp() throws IOException {
		common.restore();
	}

	@Test
	void registersAndUnregistersUriScheme() throws IOException {
		// Tracked before registering, so restore deletes them afterwards if registration created
		// them.
		Path desktopFile = common.track(Paths.get("/usr/share/applications/com._1c.installer.tstscheme.desktop"));
		Path defaults = common.track(Paths.get("/usr/share/applications/defaults.list"));
		Path cache = common.track(Paths.get("/usr/share/applications/mimeinfo.cache"));
		// setArgs is appended to the target path, giving Exec "/opt/app/app -u %u".
		service.registerUriScheme("tstscheme", UriSchemeRegistrationParameters.builder().setName("Test Scheme")
				.setTargetFilePath("/opt/app/app").setArgs("-u %u").setIconPath("/opt/app/app.png").build(), null);

		assertEquals(Map.of("Type", "Application", "Name", "Test Scheme", "Exec", "/opt/app/app -u %u", "MimeType",
				"x-scheme-handler/tstscheme;", "Icon", "/opt/app/app.png"), readEntries(desktopFile));
		// The handler line is mime type, '=', the desktop file name, then a trailing semicolon.
		String handler = "x-scheme-handler/tstscheme=com._1c.installer.tstscheme.desktop;";
		assertTrue(Files.readAllLines(defaults).contains(handler));
		assertTrue(Files.readAllLines(cache).contains(handler));

		service.unregisterUriScheme("tstscheme", null);
		assertFalse(Files.exists(desktopFile));
		// Unregistering drops the handler lines but keeps the list files, which is why their
		// contents are read and not their existence.
		assertFalse(Files.readString(defaults).contains("tstscheme"));
		assertFalse(Files.readString(cache).contains("tstscheme"));
	}

	@Test
	void registersUriSchemeForMenuEntries() throws IOException {
		IOsDesktopService desktop = IOsDesktopService.createLinuxOsDesktopService();
		desktop.createFileShortcut(KnownFolder.USER_PROGRAMS, "Foos/Tool", "/opt/tool", null, null, null, null, false,
				true, null);
		desktop.createFileShortcut(KnownFolder.USER_START_MENU_CATEGORIES_LIST, "Office;/Editor", "/opt/editor", null,
				null, null, null, false, true, null);
		// The shortcut is named by the same folder and relative path used to create it.
		service.registerUriSchemeForShortcut("tstscheme", KnownFolder.USER_PROGRAMS, "Foos/Tool", null);
		service.registerUriSchemeForShortcut("tsteditor", KnownFolder.USER_START_MENU_CATEGORIES_LIST,
				"Office;/Editor", null);

		Path applications = DATA_HOME.resolve("applications");
		assertEquals("x-scheme-handler/tstscheme;",
				readEntries(applications.resolve("com._1c.installer.Tool.desktop")).get("MimeType"));
		assertEquals("x-scheme-handler/tsteditor;",
				readEntries(applications.resolve("com._1c.installer.Editor.desktop")).get("MimeType"));
		// Both the user mimeapps.list and the applications mimeinfo.cache must carry both handler
		// lines.
		for (Path list : new Path[] { CONFIG_HOME.resolve("mimeapps.list"), applications.resolve("mimeinfo.cache") }) {
			assertTrue(Files.readAllLines(list).contains("x-scheme-handler/tstscheme=com._1c.installer.Tool.desktop;"));
			assertTrue(Files.readAllLines(list).contains("x-scheme-handler/tsteditor=com._1c.installer.Editor.desktop;"));
		}

		// Deleting the shortcuts alone clears their handler lines, with no unregister call.
		desktop.deleteFileShortcut(KnownFolder.USER_PROGRAMS, "Foos/Tool", null);
		desktop.deleteFileShortcut(KnownFolder.USER_START_MENU_CATEGORIES_LIST, "Office;/Editor", null);
		assertFalse(Files.readString(CONFIG_HOME.resolve("mimeapps.list")).contains("x-scheme-handler"));
		assertFalse(Files.readString(applications.resolve("mimeinfo.cache")).contains("x-scheme-handler"));

		// Only menu folders are accepted, so a desktop shortcut is rejected.
		assertThrows(IllegalArgumentException.class, () -> service.registerUriSchemeForShortcut("tstscheme",
				KnownFolder.USER_DESKTOP, "Office/App", null));
	}
}
