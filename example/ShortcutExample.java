import com._1c.chassis.os.desktop.IOsDesktopService;
import com._1c.chassis.os.desktop.KnownFolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Creates a Linux desktop shortcut, or deletes it with --delete, printing each side-effect message.
 * <p>
 * Usage: {@code ShortcutExample KNOWN_FOLDER RELATIVE_PATH TARGET} or
 * {@code ShortcutExample --delete KNOWN_FOLDER RELATIVE_PATH}.
 */
public class ShortcutExample {

	public static void main(String[] args) {
		IOsDesktopService service = IOsDesktopService.createLinuxOsDesktopService();
		// The delete form takes no target, so its folder and path sit one index earlier than in
		// the create form.
		if (args[0].equals("--delete")) {
			service.deleteFileShortcut(KnownFolder.valueOf(args[1]), args[2], System.out::println);
			return;
		}
		// The target is read here only to test it; the shortcut gets the raw string.
		Path target = Paths.get(args[2]);
		// An executable file gives an application entry; anything else, a link to it.
		boolean isExecutable = Files.isRegularFile(target) && Files.isExecutable(target);
		service.createFileShortcut(KnownFolder.valueOf(args[0]), args[1], args[2], "Created by ShortcutExample",
				null, null, null, false, isExecutable, System.out::println);
	}
}
