/*
 * Tests the Windows service against the josdsk library rooted at JOSDSK_ROOT. Shortcuts appear as
 * plain text files under the root's KnownFolders tree, so their lines can be compared. URI scheme
 * registration is checked by reading values back through the IWindowsRegistry view of the same
 * service object.
 */
package com._1c.chassis.os.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Windows jobs through {@link IOsDesktopService#createWindowsOsDesktopService()}, on the josdsk
 * stand-in whose root is JOSDSK_ROOT (surefire's environment).
 */
class WindowsDesktopServiceTest {

	private static final Path DESKTOP = Paths.get(System.getenv("JOSDSK_ROOT"),
			"KnownFolders/B4BFCC3A-DB2C-424C-B029-7FE99A87C641");

	private final IOsDesktopService service = IOsDesktopService.createWindowsOsDesktopService();
	/**
	 * The service object also implements IWindowsRegistry; otherwise this cast throws
	 * ClassCastException when the test instance is created.
	 */
	private final IWindowsRegistry registry = (IWindowsRegistry) service;
	private final List<String> messages = new ArrayList<>();

	@Test
	void createsAndDeletesShortcuts() throws Exception {
		// The first boolean true gives RunAsAdministrator=true. With the last boolean true, the
		// target becomes a .lnk. The second call, with a URL and false, gives a .url, so the same
		// name yields two files with different extensions.
		service.createFileShortcut(KnownFolder.USER_DESKTOP, "Tools/App", "/opt/app/app", "My application",
				Paths.get("/opt/app/app.ico"), "--fast", Paths.get("/opt/app"), true, true, messages::add);
		service.createFileShortcut(KnownFolder.USER_DESKTOP, "Tools/App", "https://company.example/app", null, null,
				null, null, false, false, messages::add);
		// The overload taking a parameters object; unset fields behave like the nulls of the long
		// form.
		service.createFileShortcut(KnownFolder.USER_DESKTOP, "Tools/Params", FileShortcutCreationParameters.builder()
				.setTargetPathOrUrl("/opt/app/tool").setArgs("-x").build(), messages::add);

		Path lnk = DESKTOP.resolve("Tools/App.lnk");
		Path url = DESKTOP.resolve("Tools/App.url");
		Path params = DESKTOP.resolve("Tools/Params.lnk");
		// Exact list, so the key order matters.
		assertEquals(List.of("Target=/opt/app/app", "Arguments=--fast", "Description=My application",
				"WorkingDirectory=/opt/app", "IconLocation=/opt/app/app.ico", "ShowMinimized=false",
				"RunAsAdministrator=true"), Files.readAllLines(lnk));
		assertEquals(List.of("[InternetShortcut]", "IDList=", "URL=https://company.example/app"),
				Files.readAllLines(url));
		assertTrue(Files.readAllLines(params).containsAll(List.of("Target=/opt/app/tool", "Arguments=-x")));
		assertEquals(List.of(IMessagesList.Messages.fileCreated(lnk), IMessagesList.Messages.fileCreated(url),
				IMessagesList.Messages.fileCreated(params)), messages);

		// A single delete removes both App.lnk and App.url.
		service.deleteFileShortcut(KnownFolder.USER_DESKTOP, "Tools/App", null);
		assertFalse(Files.exists(lnk));
		assertFalse(Files.exists(url));
		service.deleteFileShortcut(KnownFolder.USER_DESKTOP, "Tools/Params", null);
		// Deleting the last shortcut in Tools removes that folder as well.
		assertFalse(Files.exists(DESKTOP.resolve("Tools")));

		// Categorized start menu lists exist only on Linux.
		assertThrows(IllegalArgumentException.class, () -> service.createFileShortcut(
				KnownFolder.USER_START_MENU_CATEGORIES_LIST, "Office;/App", "/opt/app", null, null, null, null, false,
				true, null));
	}

	@Test
	void registersAndUnregistersUriScheme() {
		IOsUriSchemeService schemes = service.getOsUriSchemeService();
		schemes.registerUriScheme("tstscheme", UriSchemeRegistrationParameters.builder().setName("Test Scheme")
				.setTargetFilePath("/opt/app/app.exe").setIconPath("/opt/app/app.ico").build(), messages::add);
		// The scheme key holds an empty "URL Protocol" value and a default value of "URL:" plus
		// the name.
		assertEquals("", registry.getValue("tstscheme", "URL Protocol"));
		assertEquals("URL:Test Scheme", registry.getValue("tstscheme", ""));
		assertEquals("/opt/app/app.ico", registry.getValue("tstscheme\\DefaultIcon", ""));
		assertEquals("/opt/app/app.exe", registry.getValue("tstscheme\\shell\\open\\command", "Executable"));
		// With no args, the command quotes the executable and passes "%1".
		assertEquals("\"/opt/app/app.exe\" \"%1\"", registry.getValue("tstscheme\\shell\\open\\command", ""));

		// Registering again overwrites. The args are wrapped in quotes, with their inner quotes
		// and backslashes escaped: -d "C:\dir" %1 becomes "-d \"C:\\dir\" %1".
		schemes.registerUriScheme("tstscheme", UriSchemeRegistrationParameters.builder()
				.setTargetFilePath("/opt/app/app.exe").setArgs("-d \"C:\\dir\" %1").build(), messages::add);
		assertEquals("\"/opt/app/app.exe\" \"-d \\\"C:\\\\dir\\\" %1\"",
				registry.getValue("tstscheme\\shell\\open\\command", ""));

		schemes.unregisterUriScheme("tstscheme", messages::add);
		// After unregistering, reads return null for values that are gone.
		assertNull(registry.getValue("tstscheme", "URL Protocol"));
		assertNull(registry.getValue("tstscheme\\DefaultIcon", ""));
		assertEquals(List.of(IMessagesList.Messages.schemeRegistrationCreated("tstscheme"),
				IMessagesList.Messages.schemeRegistrationOverwritten("tstscheme"),
				IMessagesList.Messages.schemeRegistrationRemoved("tstscheme")), messages);

		// A key lacking DefaultIcon is left untouched by unregister and is not reported, so the
		// value survives and the message count stays 3. The test then deletes its keys child
		// first.
		registry.setValue("tstpartial", "URL Protocol", "");
		registry.setValue("tstpartial\\shell\\open\\command", "", "\"/opt/app/app.exe\" \"%1\"");
		schemes.unregisterUriScheme("tstpartial", messages::add);
		assertEquals("", registry.getValue("tstpartial", "URL Protocol"));
		assertEquals(3, messages.size());
		registry.deleteKey("tstpartial\\shell\\open\\command");
		registry.deleteKey("tstpartial\\shell\\open");
		registry.deleteKey("tstpartial\\shell");
		registry.deleteKey("tstpartial");

		// Registration for shortcuts is not supported on Windows.
		assertThrows(UnsupportedOperationException.class, () -> schemes.registerUriSchemeForShortcut("tstscheme",
				KnownFolder.USER_PROGRAMS, "Tools/App", null));
	}
}
