package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nonnull;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Resolves XDG user directories from environment variables, falling back to
 * default locations under the home directory.
 */
class XdgBaseDirectory {

	/**
	 * Action to perform if path does not exist.
	 *
	 * @noinstantiate This enum must not be instantiated by clients
	 * @noextend This enum must not be subclassed by clients
	 */
	enum AbsentAction {
		/**
		 * Create directory if path does not exist.
		 */
		CREATE, /**
				 * Perform no action (the declared path may not exist).
				 */
		DO_NOTHING;
	}

	/**
	 * <p>
	 * Returns user desktop dir.
	 * </p>
	 *
	 * @param action
	 *            Action to perform if declared path does not exist. Must not be
	 *            {@code null}.
	 * @param relativePaths
	 *            Relative paths from user desktop dir
	 *
	 * @return User desktop directory or user desktop directory with relative
	 *         path appended. Value is always not {@code null}.
	 */
	@Nonnull
	@SuppressWarnings("resource")
	Path getUserDesktopDir(AbsentAction action, String... relativePaths) {
		String xdgDesktopVar = System.getenv("XDG_DESKTOP_DIR");
		// An empty variable is treated as unset and the default under home is used.
		Path p = Strings.isNullOrEmpty(xdgDesktopVar) ? getHomeDir().resolve("Desktop")
				: Paths.get(xdgDesktopVar);
		for (String r : relativePaths) {
			p = p.resolve(r);
		}
		checkIsDirExist(p, action);

		return p.toAbsolutePath().normalize();
	}

	/**
	 * <p>
	 * Returns user data home.
	 * </p>
	 *
	 * @param action
	 *            Action to perform if declared path does not exist. Must not be
	 *            {@code null}.
	 * @param relativePaths
	 *            Relative paths from user data home.
	 *
	 * @return User data home or user data home with relative path appended.
	 *         Value is always not {@code null}.
	 */
	@Nonnull
	@SuppressWarnings("resource")
	Path getUserDataHome(AbsentAction action, String... relativePaths) {
		String xdgDataHomeVar = System.getenv("XDG_DATA_HOME");
		Path p = Strings.isNullOrEmpty(xdgDataHomeVar)
				? getHomeDir().resolve(".local").resolve("share") : Paths.get(xdgDataHomeVar);
		for (String r : relativePaths) {
			p = p.resolve(r);
		}
		checkIsDirExist(p, action);

		return p.toAbsolutePath().normalize();
	}

	/**
	 * <p>
	 * Returns user XDG configuration home.
	 * </p>
	 *
	 * @param action
	 *            Action to perform if declared path does not exist. Must not be
	 *            {@code null}.
	 * @param relativePaths
	 *            Relative paths from user XDG configuration home.
	 *
	 * @return User XDG configuration home or user XDG configuration home with
	 *         relative path appended. Value is always not {@code null}.
	 */
	@Nonnull
	@SuppressWarnings("resource")
	Path getUserConfigHome(AbsentAction action, String... relativePaths) {
		String xdgConfigHomeVar = System.getenv("XDG_CONFIG_HOME");
		Path p = Strings.isNullOrEmpty(xdgConfigHomeVar) ? getHomeDir().resolve(".config")
				: Paths.get(xdgConfigHomeVar);
		for (String r : relativePaths) {
			p = p.resolve(r);
		}
		checkIsDirExist(p, action);

		return p.toAbsolutePath().normalize();
	}

	@Nonnull
	Path getHomeDir() {
		String homeVar = System.getenv("HOME");
		// "~" is not expanded by Paths; it resolves to a folder named "~" under the working
		// directory.
		Path p = Strings.isNullOrEmpty(homeVar) ? Paths.get("~") : Paths.get(homeVar);
		// Only the home directory must exist; subfolders are handled by AbsentAction.
		if (!Files.exists(p)) {
			throw new OsDesktopException(IMessagesList.Messages.homeDirDoesNotExist(p));
		}
		return p.toAbsolutePath().normalize();
	}

	private void checkIsDirExist(Path p, AbsentAction action) {
		// notExists is false when the state cannot be determined, so an unreadable path is left
		// alone.
		if (Files.notExists(p)) {
			switch (action) {
				case CREATE:
					try {
						Files.createDirectories(p);
					} catch (IOException e) {
						throw new OsDesktopException(IMessagesList.Messages.dirDoesNotExistAndCannotBeCreated(p), e);
					}
					break;
				case DO_NOTHING:
					break;
				default:
					throw new IllegalArgumentException("Unknown AbsentAction");
			}
		}
	}
}
