package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.google.common.base.Strings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

/**
 * Helper class that provides Linux functions to support OS desktop service.
 * <p>
 * The functions provided this class correspond to <i>Desktop Entry Specification</i> standard.
 */
class LinuxDesktop extends LinuxFreedesktop {

	LinuxDesktop(XdgBaseDirectory xdg, IShortcutFileNamingScheme fileNamingScheme) {
		super(xdg, fileNamingScheme);
	}

	/**
	 * Creates a user desktop shortcut using current user's desktop folder as Desktop.
	 *
	 * @param relativePath
	 *            shortcut relative path.
	 * @param params
	 *            the additional parameters.
	 * @param sideEffectDescriptionConsumer
	 *            If not null, then a human-readable description of the action being performed is passed to
	 *            this consumer before the action is performed.
	 * @throws OsDesktopException
	 *             If any error occurs.
	 */
	void createUserShortcut(
			String relativePath,
			FileShortcutCreationParameters params,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		// When creating, a missing desktop directory is made, but deleting, below, passes
		// DO_NOTHING so that no directory is created just to delete from it.
		Path knownFolderPath = xdg.getUserDesktopDir(XdgBaseDirectory.AbsentAction.CREATE);
		createShortcutFile(relativePath, params, knownFolderPath, sideEffectDescriptionConsumer);
	}

	/**
	 * Deletes a user desktop shortcut using current user's desktop folder as Desktop.
	 *
	 * @param relativePath
	 *            shortcut relative path.
	 * @param sideEffectDescriptionConsumer
	 *            If not null, then a human-readable description of the action being performed is passed to
	 *            this consumer before the action is performed.
	 * @throws OsDesktopException
	 *             If any error occurs.
	 */
	void deleteUserShortcut(String relativePath, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
		Path knownFolderPath = xdg.getUserDesktopDir(XdgBaseDirectory.AbsentAction.DO_NOTHING);
		Path shortcutFile = getShortcutFilePath(knownFolderPath, relativePath);
		ShortcutFileOperations.delete(knownFolderPath, shortcutFile, sideEffectDescriptionConsumer);
	}

	/**
	 * Creates a Linux-specific user startup shortcut in autostart subfolder for current user.
	 *
	 * @param relativePath
	 *            shortcut relative path.
	 * @param params
	 *            the additional parameters.
	 * @param sideEffectDescriptionConsumer
	 *            If not null, then a human-readable description of the action being performed is passed to
	 *            this consumer before the action is performed.
	 * @throws OsDesktopException
	 *             If any error occurs.
	 */
	void createUserStartupShortcut(
			String relativePath,
			FileShortcutCreationParameters params,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		// Autostart entries go into the "autostart" subfolder of the user's config home.
		Path knownFolderPath = xdg.getUserConfigHome(XdgBaseDirectory.AbsentAction.CREATE, "autostart");
		createShortcutFile(relativePath, params, knownFolderPath, sideEffectDescriptionConsumer);
	}

	/**
	 * Deletes a Linux-specific user startup shortcut.
	 *
	 * @param relativePath
	 *            shortcut relative path.
	 * @param sideEffectDescriptionConsumer
	 *            If not null, then a human-readable description of the action being performed is passed to
	 *            this consumer before the action is performed.
	 * @throws OsDesktopException
	 *             If any error occurs.
	 */
	void deleteUserStartupShortcut(String relativePath, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
		Path knownFolderPath = xdg.getUserConfigHome(XdgBaseDirectory.AbsentAction.DO_NOTHING, "autostart");
		Path shortcutFile = getShortcutFilePath(knownFolderPath, relativePath);
		ShortcutFileOperations.delete(knownFolderPath, shortcutFile, sideEffectDescriptionConsumer);
	}

	/**
	 * Creates a Linux-specific common startup shortcut in autostart subfolder of /etc/xdg.
	 *
	 * @param relativePath
	 *            shortcut relative path.
	 * @param params
	 *            the additional parameters.
	 * @param sideEffectDescriptionConsumer
	 *            If not null, then a human-readable description of the action being performed is passed to
	 *            this consumer before the action is performed.
	 * @throws OsDesktopException
	 *             If any error occurs.
	 */
	void createCommonStartupShortcut(
			String relativePath,
			FileShortcutCreationParameters params,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		// This system-wide path is fixed and does not follow any XDG variables, so writing here
		// normally needs elevated rights.
		Path knownFolderPath = Paths.get("/etc/xdg/autostart");
		ShortcutFileOperations.createDirectories(knownFolderPath);
		createShortcutFile(relativePath, params, knownFolderPath, sideEffectDescriptionConsumer);
	}

	/**
	 * Deletes a Linux-specific common startup shortcut.
	 *
	 * @param relativePath
	 *            shortcut relative path.
	 * @param sideEffectDescriptionConsumer
	 *            If not null, then a human-readable description of the action being performed is passed to
	 *            this consumer before the action is performed.
	 * @throws OsDesktopException
	 *             If any error occurs.
	 */
	void deleteCommonStartupShortcut(String relativePath, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
		Path knownFolderPath = Paths.get("/etc/xdg/autostart");
		Path shortcutFile = getShortcutFilePath(knownFolderPath, relativePath);
		ShortcutFileOperations.delete(knownFolderPath, shortcutFile, sideEffectDescriptionConsumer);
	}

	/**
	 * Intermediate folders of the relative path are created before the file is written. Any error
	 * from the path or name checks is raised before anything touches the disk.
	 */
	private void createShortcutFile(
			String relativePath,
			FileShortcutCreationParameters params,
			Path root,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		Path shortcutFilePath = getShortcutFilePath(root, relativePath);
		// A path such as "Office/App" is written under root/Office, so that folder must exist
		// before the write.
		ShortcutFileOperations.createDirectories(shortcutFilePath.getParent());
		String shortcutName = getShortcutName(relativePath);
		String content = createDesktopFileContent(shortcutName, params);
		writeFile(shortcutFilePath, content, sideEffectDescriptionConsumer);
	}

	/**
	 * The display name is the last path segment with spaces trimmed. For example, "Office/ App "
	 * gives "App", and a trailing slash, as in "Office/", is rejected.
	 */
	@SuppressWarnings("null")
	@Nonnull
	private String getShortcutName(String relativePath) {
		int pos = relativePath.lastIndexOf('/');
		if (pos < 0) {
			return relativePath;
		}
		String substring = relativePath.substring(pos + 1);
		if (Strings.isNullOrEmpty(substring)) {
			throw new OsDesktopException(IMessagesList.Messages.cannotCreate(relativePath));
		}
		return substring.trim();
	}

	@SuppressWarnings("null")
	@Nonnull
	private Path getShortcutFilePath(Path root, String relativePath) {
		int pos = relativePath.lastIndexOf('/');
		// If the slash is at position 0, as in "/App", the path is treated as having no folder
		// part, and the whole string, slash included, is passed to the naming scheme.
		if (pos <= 0) {
			return root.resolve(desktopFileName(relativePath));
		}
		// Slashes and whitespace at the ends of the folder part are stripped, so " /Office/ "
		// resolves to "Office". A folder part made only of slashes or spaces is rejected.
		String folders = trim(relativePath.substring(0, pos));
		if (Strings.isNullOrEmpty(folders)) {
			throw new OsDesktopException(IMessagesList.Messages.cannotCreate(relativePath));
		}
		Path edgeFolder = root.resolve(folders);
		// The file name is trimmed before the naming scheme adds its prefix, so "Office/ App"
		// gives a file named for "App".
		String shortcutFileName = relativePath.substring(pos + 1).trim();
		if (Strings.isNullOrEmpty(shortcutFileName)) {
			throw new OsDesktopException(IMessagesList.Messages.cannotCreate(relativePath));
		}
		return edgeFolder.resolve(desktopFileName(shortcutFileName));
	}

	@Nonnull
	private String trim(String name) {
		// Characters are removed from both ends one at a time, while slashes are kept in the
		// middle: "//a/b//" gives "a/b".
		StringBuilder t = new StringBuilder(name);
		while (t.length() > 0 && isSlashOrWhitespace(t.charAt(0)))
			t.deleteCharAt(0);
		while (t.length() > 0 && isSlashOrWhitespace(t.charAt(t.length() - 1)))
			t.deleteCharAt(t.length() - 1);
		return t.toString();
	}

	private boolean isSlashOrWhitespace(char c) {
		return c == '/' || Character.isWhitespace(c);
	}

}
