package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nonnull;

/**
 * Shortcut file naming scheme.
 * <p>
 * The desktop service can be configured to use any naming scheme for the shortcut elements. The choice depends
 * on the actual need. Some services require suffixes and prefixes in shortcut element file names, like programs
 * to signal them "I'm exactly created by this framework". Other will require readable file names, e.g. if user
 * inspects its "Desktop" directory and want to get a glance of what's in there.
 */
public interface IShortcutFileNamingScheme {

	/**
	 * Returns final desktop file name for the user-defined one.
	 *
	 * @param canonicalizedShortcutName
	 *            shortcut file name.
	 * @return the desktop file name.
	 */
	@Nonnull
	String getDesktopFileName(String canonicalizedShortcutName);

	/**
	 * Returns final file name for the directory shortcut file.
	 *
	 * @param canonicalizedShortcutName
	 *            shortcut file name.
	 * @return the directory file name.
	 */
	@Nonnull
	String getDirectoryFileName(String canonicalizedShortcutName);

	/**
	 * Returns final file name for the menu file.
	 * <p>
	 * Currently there is one menu file, so no shortcut name is used.
	 *
	 * @return the menu file name
	 */
	@Nonnull
	String getMenuFileName();
}
