package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nonnull;

/**
 * Standard naming scheme for desktop shortcut elements for {@code 1C:Enterprise} applications family.
 * <p>
 * No fancy filename transformations here--only fixed prefixes.
 */
public class E1CShortcutFileNamingScheme implements IShortcutFileNamingScheme {

	/**
	 * Every desktop and directory file name starts with this prefix, so files created by this
	 * scheme can be told apart from other entries in the same folder.
	 */
	private static final String FILE_NAME_PREFIX = "com._1c.installer.";
	private static final String MENU_FILE_NAME = FILE_NAME_PREFIX + "merged_menu";

	@Override
	@Nonnull
	public String getDesktopFileName(String canonicalizedShortcutName) {
		// Desktop and directory names are built the same way, for example "app" gives
		// "com._1c.installer.app".
		return FILE_NAME_PREFIX + canonicalizedShortcutName;
	}

	@Override
	@Nonnull
	public String getDirectoryFileName(String canonicalizedShortcutName) {
		return FILE_NAME_PREFIX + canonicalizedShortcutName;
	}

	@Override
	@Nonnull
	public String getMenuFileName() {
		return MENU_FILE_NAME;
	}
}
