package com._1c.chassis.os.desktop;

/**
 * Known folder enum.
 * <p>
 * Known folders are useful to get an entry point to OS aggregated data regions, like folders with bookmarks,
 * favorite files, etc.
 * <p>
 * Each folder is defined by specific variables from Windows and Linux environment.
 * <p>
 * Windows known folders are identified by magic constants registered in OS known folders service.
 */
public enum KnownFolder {
	/**
	 * The user's desktop.
	 */
	USER_DESKTOP(true, true),

	/**
	 * The common desktop folder.
	 */
	COMMON_DESKTOP(true, false),

	/**
	 * The user's documents folder.
	 */
	USER_DOCUMENTS(true, false),

	/**
	 * The common document-related files folder.
	 */
	COMMON_DOCUMENTS(true, false),

	/**
	 * The user's programs subfolder in the Start Menu folder.
	 */
	USER_PROGRAMS(true, true),

	/**
	 * The common programs folder in the Start Menu folder.
	 */
	COMMON_PROGRAMS(true, true),

	/**
	 * The user's \Start Menu folder.
	 */
	USER_START_MENU(true, false),

	/**
	 * The common \Start Menu folder.
	 */
	COMMON_START_MENU(true, false),

	/**
	 * The user's categories list manager subfolder in the Start Menu folder.
	 * <p>
	 * This is a Linux-specific location for quick lauch panel grouping (categories list) files.
	 */
	USER_START_MENU_CATEGORIES_LIST(false, true),

	/**
	 * The common categories list manager subfolder in the Start Menu folder.
	 * <p>
	 * This is a Linux-specific location for quick lauch panel grouping (categories list) files.
	 */
	COMMON_START_MENU_CATEGORIES_LIST(false, true),

	/**
	 * The user's startup folder.
	 */
	USER_STARTUP(true, true),

	/**
	 * The common startup folder.
	 */
	COMMON_STARTUP(true, true),

	/**
	 * The user's quick lauch pinned applications collection.
	 */
	USER_QUICK_LAUNCH_PINNED(true, false);

	/**
	 * Each constant states per platform whether it is supported. The Linux-only categories-list
	 * folders are false for Windows, and the document and start-menu folders are false for Linux.
	 */
	private final boolean supportedInWindows;
	private final boolean supportedInLinux;

	/**
	 * The arguments come in a fixed order: the Windows flag first, then the Linux flag.
	 */
	private KnownFolder(boolean supportedInWindows, boolean supportedInLinux) {
		this.supportedInWindows = supportedInWindows;
		this.supportedInLinux = supportedInLinux;
	}

	/**
	 * Tells if a folder is supported for Windows platform.
	 *
	 * @return true if the folder is supported on Windows, false otherwise.
	 */
	public boolean isSupportedInWindows() {
		return supportedInWindows;
	}

	/**
	 * Tells if a folder is supported for Linux platform.
	 *
	 * @return true if the folder is supported on Linux, false otherwise.
	 */
	public boolean isSupportedInLinux() {
		return supportedInLinux;
	}

}
