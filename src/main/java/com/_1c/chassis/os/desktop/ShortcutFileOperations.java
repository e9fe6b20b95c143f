/*
 * Static helpers for shortcut and menu files: creating files and directories, deleting files, and
 * pruning directories left empty by a removed shortcut. Each IOException is rethrown as
 * OsDesktopException with a message naming the path. Each deletion is logged at debug level and,
 * when a consumer is given, described to it.
 */
package com._1c.chassis.os.desktop;

import com._1c.chassis.gears.io.FileUtil;
import com.e1c.annotations.Nullable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ShortcutFileOperations {

	private static final Logger LOGGER = LoggerFactory.getLogger(ShortcutFileOperations.class);

	private ShortcutFileOperations() {
	}

	/**
	 * Deletes the file first so that its directory can become empty, then prunes upward. Pruning
	 * needs knownFolder to exist, because the climb stops only on reaching it.
	 */
	static void delete(Path knownFolder, Path shortcutFile,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		deleteShortcutFile(shortcutFile, sideEffectDescriptionConsumer);
		if (Files.exists(knownFolder)) {
			deleteEmptyDirsTillKnownFolder(knownFolder, shortcutFile, sideEffectDescriptionConsumer);
		}
	}

	static void createDirectories(Path dir) {
		try {
			Files.createDirectories(dir);
		} catch (IOException e) {
			throw new OsDesktopException(IMessagesList.Messages.cannotCreate(dir.toString()), e);
		}
	}

	/**
	 * Does nothing when the file already exists; otherwise it creates any missing parent
	 * directories before the file itself.
	 */
	static void createFile(Path file) {
		try {
			if (Files.notExists(file)) {
				Files.createDirectories(file.getParent());
				Files.createFile(file);
			}
		} catch (IOException e) {
			throw new OsDesktopException(IMessagesList.Messages.cannotCreate(file.toString()), e);
		}
	}

	static void deleteShortcutFile(Path shortcutFile, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
		try {
			// A missing shortcut is a silent no-op with no log or consumer message. The menu and
			// directory deletes below call FileUtil.delete without this check.
			if (!Files.exists(shortcutFile)) {
				return;
			}
			FileUtil.delete(shortcutFile, 50, 50, TimeUnit.MILLISECONDS);
			LOGGER.debug("File deleted: {}", shortcutFile);
			if (sideEffectDescriptionConsumer != null) {
				sideEffectDescriptionConsumer.accept(IMessagesList.Messages.fileDeleted(shortcutFile));
			}
		} catch (IOException e) {
			throw new OsDesktopException(IMessagesList.Messages.cannotDeleteShortcut(shortcutFile.toString()), e);
		}
	}

	static void deleteMenuFile(Path menuFile, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
		try {
			FileUtil.delete(menuFile, 50, 50, TimeUnit.MILLISECONDS);
			LOGGER.debug("File deleted: {}", menuFile);
			if (sideEffectDescriptionConsumer != null) {
				sideEffectDescriptionConsumer.accept(IMessagesList.Messages.fileDeleted(menuFile));
			}
		} catch (IOException e) {
			throw new OsDesktopException(IMessagesList.Messages.cannotDeleteMenu(menuFile.toString()), e);
		}
	}

	static void deleteDirectoryFile(Path directoryFile, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
		try {
			FileUtil.delete(directoryFile, 50, 50, TimeUnit.MILLISECONDS);
			LOGGER.debug("File deleted: {}", directoryFile);
			if (sideEffectDescriptionConsumer != null) {
				sideEffectDescriptionConsumer.accept(IMessagesList.Messages.fileDeleted(directoryFile));
			}
		} catch (IOException e) {
			throw new OsDesktopException(IMessagesList.Messages.cannotDeleteDirectory(directoryFile.toString()), e);
		}
	}

	private static void deleteEmptyDirsTillKnownFolder(Path knownFolder, Path shortcutFile,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		Path shortcutDir = shortcutFile.getParent();
		// Paths on different roots, such as C:\ and D:\, can never meet while climbing, so nothing
		// is pruned.
		if (!knownFolder.getRoot().equals(shortcutDir.getRoot())) {
			return; // roots are not equal -> not same folder
		}
		try {
			// Climbs from the shortcut's directory through its parents until it reaches an
			// existing directory that is the same file as knownFolder. Non-empty directories are
			// kept, but the climb continues past them. For knownFolder /h/Desktop and shortcut
			// /h/Desktop/A/B/x, B is checked, then A, and the loop stops at Desktop without
			// deleting it.
			for (Path dir = shortcutDir;
					Files.notExists(dir) || !Files.isSameFile(dir, knownFolder);
					dir = dir.getParent()) {
				String[] list = dir.toFile().list();
				// missing, unreadable or empty directories are deleted
				if (list == null || list.length == 0) {
					FileUtil.delete(dir, 50, 50, TimeUnit.MILLISECONDS);
					LOGGER.debug("Directory deleted: {}", dir);
					if (sideEffectDescriptionConsumer != null) {
						sideEffectDescriptionConsumer.accept(IMessagesList.Messages.directoryDeleted(dir));
					}
				}
			}
		} catch (IOException e) {
			// The message names the shortcut's directory even when a higher level was the one that
			// failed.
			throw new OsDesktopException(IMessagesList.Messages.cannotDeleteDirectory(shortcutDir.toString()), e);
		}
	}

}
