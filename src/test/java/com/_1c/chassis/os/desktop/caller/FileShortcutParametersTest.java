/*
 * Checks, from a package outside the library's own, that FileShortcutCreationParameters and its
 * builder are reachable. A URL target with a description produces a Link entry on the Linux
 * desktop, which is then deleted.
 */
package com._1c.chassis.os.desktop.caller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com._1c.chassis.os.desktop.FileShortcutCreationParameters;
import com._1c.chassis.os.desktop.IOsDesktopService;
import com._1c.chassis.os.desktop.KnownFolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A caller outside the library's package builds the parameters object for a shortcut.
 */
class FileShortcutParametersTest {

	@Test
	void createsLinkShortcutFromParameters() throws Exception {
		IOsDesktopService service = IOsDesktopService.createLinuxOsDesktopService();
		FileShortcutCreationParameters params = FileShortcutCreationParameters.builder()
				.setTargetPathOrUrl("https://company.example/product")
				.setDescription("Product page")
				.build();
		service.createFileShortcut(KnownFolder.USER_DESKTOP, "Links/Product", params, null);

		Path file = Paths.get(System.getenv("XDG_DESKTOP_DIR"), "Links", "com._1c.installer.Product.desktop");
		List<String> lines = Files.readAllLines(file);
		// Sorting by natural order removes any dependence on line order. "[Desktop Entry]" comes
		// last because '[' sorts after the upper-case letters.
		lines.sort(null);
		// A URL target gives Type=Link with a URL key and no Exec.
		assertEquals(List.of("Comment=Product page", "Name=Product", "Type=Link", "URL=https://company.example/product",
				"[Desktop Entry]"), lines);

		service.deleteFileShortcut(KnownFolder.USER_DESKTOP, "Links/Product", null);
		assertFalse(Files.exists(file));
	}
}
