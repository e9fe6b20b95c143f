/*
 * Exercises the Linux desktop service end to end against real files. Each test creates shortcuts
 * in one known folder, reads back the .desktop, .directory or merged .menu files it wrote, then
 * deletes them and checks that the files and any emptied folders are gone. User locations come
 * from the XDG_* environment variables. System paths under /usr/share and /etc/xdg are first
 * passed to CommonFiles, so that the @AfterEach step can remove whatever a test left there. The
 * readEntries and xpath helpers are shared with LinuxUriSchemeTest.
 */
package com._1c.chassis.os.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Linux jobs through {@link IOsDesktopService#createLinuxOsDesktopService()}: desktop, autostart,
 * program menu and categorized entries, and the mistakes they check. The user folders are under
 * target/ (surefire's environment); the common ones are the system's, cleaned up after each test.
 */
class LinuxDesktopServiceTest {

	/**
	 * Paths.get throws NullPointerException on a null string, so the class cannot initialize if
	 * any of these three variables is unset.
	 */
	static final Path DATA_HOME = Paths.get(System.getenv("XDG_DATA_HOME"));
	static final Path CONFIG_HOME = Paths.get(System.getenv("XDG_CONFIG_HOME"));
	static final Path DESKTOP = Paths.get(System.getenv("XDG_DESKTOP_DIR"));

	/**
	 * JUnit creates a new instance for each test method, so every test gets its own service,
	 * message list and tracker.
	 */
	private final IOsDesktopService service = IOsDesktopService.createLinuxOsDesktopService();
	private final List<String> messages = new ArrayList<>();
	private final CommonFiles common = new CommonFiles();

	@AfterEach
	void cleanUp() throws IOException {
		// Runs even after a failed test, removing the system files and folders that tracked paths
		// brought into being.
		common.restore();
	}

	@Test
	void createsAndDeletesDesktopShortcut() throws IOException {
		// The last segment of "Office/My App" becomes the Name and the file name, and the earlier
		// segments become a subfolder of the desktop. The arguments after the description are
		// icon, arguments, working directory and two booleans. With the last boolean true,
		// Type=Application, and Exec joins target and arguments into "/opt/app/bin/app --fast".
		service.createFileShortcut(KnownFolder.USER_DESKTOP, "Office/My App", "/opt/app/bin/app", "My application",
				Paths.get("/opt/app/app.png"), "--fast", Paths.get("/opt/app"), false, true, messages::add);

		Path file = DESKTOP.resolve("Office/com._1c.installer.My App.desktop");
		// Map equality means the entry may hold no key beyond these six.
		assertEquals(Map.of("Type", "Application", "Name", "My App", "Exec", "/opt/app/bin/app --fast", "Comment",
				"My application", "Icon", "/opt/app/app.png", "Path", "/opt/app"), readEntries(file));
		// Exactly one message is expected, so creating the Office subfolder is not reported.
		assertEquals(List.of(IMessagesList.Messages.fileCreated(file)), messages);

		service.deleteFileShortcut(KnownFolder.USER_DESKTOP, "Office/My App", messages::add);
		assertFalse(Files.exists(file));
		// Deleting the only shortcut removes the emptied Office subfolder but keeps the desktop
		// folder itself.
		assertFalse(Files.exists(DESKTOP.resolve("Office")));
		assertTrue(Files.isDirectory(DESKTOP));
	}

	@Test
	void createsAndDeletesAutostartShortcuts() throws IOException {
		Path user = CONFIG_HOME.resolve("autostart/com._1c.installer.Agent.desktop");
		// Tracking must come before the create call, because track records only paths that do not
		// exist yet.
		Path system = common.track(Paths.get("/etc/xdg/autostart/com._1c.installer.Agent.desktop"));
		// A null message consumer is accepted.
		service.createFileShortcut(KnownFolder.USER_STARTUP, "Agent", "/opt/app/agent", null, null, null, null, false,
				true, null);
		service.createFileShortcut(KnownFolder.COMMON_STARTUP, "Agent", "/opt/app/agent", null, null, null, null,
				false, true, null);
		// The same name lands in the user autostart folder under XDG_CONFIG_HOME and, for the
		// common variant, in /etc/xdg/autostart.
		assertEquals("/opt/app/agent", readEntries(user).get("Exec"));
		assertEquals("/opt/app/agent", readEntries(system).get("Exec"));

		service.deleteFileShortcut(KnownFolder.USER_STARTUP, "Agent", null);
		service.deleteFileShortcut(KnownFolder.COMMON_STARTUP, "Agent", null);
		assertFalse(Files.exists(user));
		assertFalse(Files.exists(system));
	}

	@Test
	void programEntriesKeepFoldersAndMenuFileWhileUsed() throws Exception {
		// A single merged menu file holds every user program entry that the service creates.
		Path menuFile = CONFIG_HOME.resolve("menus/applications-merged/com._1c.installer.merged_menu.menu");
		Path directories = DATA_HOME.resolve("desktop-directories");
		// For "Foos/Virtual Bars/Tremendous Bar", the desktop file goes to applications. Each
		// folder segment gets a .directory file and a nested Menu element.
		service.createFileShortcut(KnownFolder.USER_PROGRAMS, "Foos/Virtual Bars/Tremendous Bar", "/opt/bar", null,
				null, null, null, false, true, null);
		service.createFileShortcut(KnownFolder.USER_PROGRAMS, "Foos/Other", "/opt/other", null, null, null, null,
				false, true, null);

		assertEquals("Application", readEntries(DATA_HOME.resolve("applications/com._1c.installer.Tremendous Bar.desktop"))
				.get("Type"));
		// get(3) depends on the line order the service writes: the fourth line of the directory
		// file carries its Name.
		assertEquals("Name=Virtual Bars", Files.readAllLines(directories.resolve("com._1c.installer.Virtual Bars.directory"))
				.get(3));
		// Checks the nesting: root Applications menu, then Foos with its Directory file, then
		// Virtual Bars including the desktop file by name.
		assertEquals("com._1c.installer.Tremendous Bar.desktop", xpath(menuFile,
				"/Menu[Name='Applications']/Menu[Name='Foos'][Directory='com._1c.installer.Foos.directory']"
						+ "/Menu[Name='Virtual Bars']/Include/Filename"));
		assertEquals("com._1c.installer.Other.desktop", xpath(menuFile, "/Menu/Menu[Name='Foos']/Include/Filename"));

		// Deleting the deeper entry drops only the Virtual Bars directory file and menu element.
		// Foos stays because Other still lives in it.
		service.deleteFileShortcut(KnownFolder.USER_PROGRAMS, "Foos/Virtual Bars/Tremendous Bar", null);
		assertFalse(Files.exists(DATA_HOME.resolve("applications/com._1c.installer.Tremendous Bar.desktop")));
		assertFalse(Files.exists(directories.resolve("com._1c.installer.Virtual Bars.directory")));
		assertTrue(Files.exists(directories.resolve("com._1c.installer.Foos.directory")));
		assertEquals("0", xpath(menuFile, "count(//Menu[Name='Virtual Bars'])"));
		assertEquals("com._1c.installer.Other.desktop", xpath(menuFile, "/Menu/Menu[Name='Foos']/Include/Filename"));

		// Removing the last entry deletes the menu file itself and the Foos directory file.
		service.deleteFileShortcut(KnownFolder.USER_PROGRAMS, "Foos/Other", null);
		assertFalse(Files.exists(menuFile));
		assertFalse(Files.exists(directories.resolve("com._1c.installer.Foos.directory")));
	}

	@Test
	void createsAndDeletesCommonProgramEntry() throws Exception {
		// defaults.list and mimeinfo.cache are tracked too, so they are removed afterwards if this
		// call creates them.
		Path desktopFile = common.track(Paths.get("/usr/share/applications/com._1c.installer.Common Tool.desktop"));
		Path directoryFile = common.track(
				Paths.get("/usr/share/desktop-directories/com._1c.installer.Common Foos.directory"));
		Path menuFile = common.track(
				Paths.get("/etc/xdg/menus/applications-merged/com._1c.installer.merged_menu.menu"));
		common.track(Paths.get("/usr/share/applications/defaults.list"));
		common.track(Paths.get("/usr/share/applications/mimeinfo.cache"));
		service.createFileShortcut(KnownFolder.COMMON_PROGRAMS, "Common Foos/Common Tool", "/opt/tool", null, null,
				null, null, false, true, null);
		assertTrue(Files.exists(desktopFile));
		assertEquals("com._1c.installer.Common Tool.desktop",
				xpath(menuFile, "/Menu/Menu[Name='Common Foos']/Include/Filename"));

		service.deleteFileShortcut(KnownFolder.COMMON_PROGRAMS, "Common Foos/Common Tool", null);
		assertFalse(Files.exists(desktopFile));
		assertFalse(Files.exists(directoryFile));
		assertFalse(Files.exists(menuFile));
	}

	@Test
	void categorizedEntriesGetCategories() throws IOException {
		Path user = DATA_HOME.resolve("applications/com._1c.installer.Categorized.desktop");
		Path system = common.track(Paths.get("/usr/share/applications/com._1c.installer.Categorized.desktop"));
		common.track(Paths.get("/usr/share/applications/defaults.list"));
		common.track(Paths.get("/usr/share/applications/mimeinfo.cache"));
		// Before the slash is a semicolon-separated category list, and after it the entry name.
		// "Office;Dev" is written as Categories=Office;Dev; with a trailing separator added.
		// "Office;" stays "Office;", so the separator is not doubled.
		service.createFileShortcut(KnownFolder.USER_START_MENU_CATEGORIES_LIST, "Office;Dev/Categorized", "/opt/c",
				null, null, null, null, false, true, null);
		service.createFileShortcut(KnownFolder.COMMON_START_MENU_CATEGORIES_LIST, "Office;/Categorized", "/opt/c",
				null, null, null, null, false, true, null);
		assertEquals("Office;Dev;", readEntries(user).get("Categories"));
		assertEquals("Office;", readEntries(system).get("Categories"));

		service.deleteFileShortcut(KnownFolder.USER_START_MENU_CATEGORIES_LIST, "Office;Dev/Categorized", null);
		service.deleteFileShortcut(KnownFolder.COMMON_START_MENU_CATEGORIES_LIST, "Office;/Categorized", null);
		assertFalse(Files.exists(user));
		assertFalse(Files.exists(system));
	}

	@Test
	void rejectsMistakes() throws IOException {
		// USER_DOCUMENTS and an empty relative path fail with IllegalArgumentException. A program
		// entry with no folder, and a categorized path with no slash, fail with OsDesktopException
		// carrying a formatted message.
		assertThrows(IllegalArgumentException.class, () -> service.createFileShortcut(KnownFolder.USER_DOCUMENTS,
				"Office/App", "/opt/app", null, null, null, null, false, true, null));
		assertThrows(IllegalArgumentException.class, () -> service.createFileShortcut(KnownFolder.USER_DESKTOP, "",
				"/opt/app", null, null, null, null, false, true, null));
		OsDesktopException inRoot = assertThrows(OsDesktopException.class, () -> service.createFileShortcut(
				KnownFolder.USER_PROGRAMS, "Tool", "/opt/app", null, null, null, null, false, true, null));
		assertEquals(IMessagesList.Messages.cannotCreateShortcutInMenuRoot(), inRoot.getMessage());
		OsDesktopException noSlash = assertThrows(OsDesktopException.class, () -> service.createFileShortcut(
				KnownFolder.USER_START_MENU_CATEGORIES_LIST, "Office;Tool", "/opt/app", null, null, null, null, false,
				true, null));
		assertEquals(IMessagesList.Messages.invalidCategorizedStartMenuShortcut("Office;Tool"), noSlash.getMessage());

		Path menuFile = CONFIG_HOME.resolve("menus/applications-merged/com._1c.installer.merged_menu.menu");
		Files.createDirectories(menuFile.getParent());
		Files.writeString(menuFile, "<Menu>\n  <Name>Applications</Name>\n  <Unexpected/>\n</Menu>\n");
		try {
			OsDesktopException broken = assertThrows(OsDesktopException.class, () -> service.createFileShortcut(
					KnownFolder.USER_PROGRAMS, "Foos/Tool", "/opt/app", null, null, null, null, false, true, null));
			assertTrue(broken.getMessage().startsWith(IMessagesList.Messages.cannotParseMenu(menuFile)),
					broken.getMessage());
			assertTrue(broken.getMessage().endsWith(IMessagesList.Messages.location(3, 16)), broken.getMessage());
		} finally {
			// Also asks for deletion of the "Tool" entry, the path of the earlier rejected call,
			// so nothing from it remains.
			Files.delete(menuFile);
			service.deleteFileShortcut(KnownFolder.USER_PROGRAMS, "Tool", null);
		}
	}

	/**
	 * The first line must be the group header. Every later line is split at its first '=' only, so
	 * values may contain '='. A line without '=' makes e[1] throw, and a repeated key makes toMap
	 * throw IllegalStateException.
	 */
	static Map<String, String> readEntries(Path desktopFile) throws IOException {
		List<String> lines = Files.readAllLines(desktopFile);
		assertEquals("[Desktop Entry]", lines.get(0));
		return lines.stream().skip(1).map(l -> l.split("=", 2)).collect(Collectors.toMap(e -> e[0], e -> e[1]));
	}

	/**
	 * External DTD loading is turned off, so a DOCTYPE in a menu file is not fetched. evaluate
	 * returns the string value of the first match, "" when nothing matches, and "0" for count() of
	 * no nodes.
	 */
	static String xpath(Path xmlFile, String expression) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return XPathFactory.newInstance().newXPath().evaluate(expression,
				factory.newDocumentBuilder().parse(xmlFile.toFile()));
	}

	/**
	 * System files and folders that a test may create: those that were missing before are deleted
	 * afterwards, deepest first.
	 */
	static final class CommonFiles {
		private final List<Path> created = new ArrayList<>();

		Path track(Path file) {
			// Climbs from the file to its first existing ancestor, recording each missing path.
			// For example, if /usr/share/desktop-directories is absent, both it and the .directory
			// file are recorded. Paths shared by several tracked files are stored once.
			for (Path p = file; p != null && Files.notExists(p); p = p.getParent()) {
				if (!created.contains(p)) {
					created.add(p);
				}
			}
			return file;
		}

		void restore() throws IOException {
			// Sorting by descending element count deletes files before their folders.
			// deleteIfExists skips anything the service already removed, but a folder still
			// holding other files makes it throw DirectoryNotEmptyException.
			created.sort((a, b) -> b.getNameCount() - a.getNameCount());
			for (Path p : created) {
				Files.deleteIfExists(p);
			}
		}
	}
}
