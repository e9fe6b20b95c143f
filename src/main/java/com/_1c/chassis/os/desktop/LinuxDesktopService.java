/*
 * Validates requests to create and delete desktop shortcuts and URI-scheme handlers on Linux, then
 * routes each one by KnownFolder to a LinuxDesktop or a LinuxMenu helper. The constructor first
 * copies file.encoding into sun.jnu.encoding, then builds both helpers from the same XDG
 * directories and naming scheme. URI-scheme registration, lookup and removal all go through the
 * menu helper, and getOsUriSchemeService hands back this same object. The public methods that
 * change files check their arguments with Guava Preconditions before they dispatch.
 */
package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.function.Consumer;

/**
 * Linux implementation of {@link IOsDesktopService}.
 */
class LinuxDesktopService implements IOsDesktopService, IOsUriSchemeService {

	private static final String SUN_JNU_ENCODING_PROPERTY = "sun.jnu.encoding";
	private static final String FILE_ENCODING_PROPERTY = "file.encoding";

	/**
	 * Serves USER_DESKTOP, USER_STARTUP and COMMON_STARTUP; every other folder and every
	 * URI-scheme operation goes to menu.
	 */
	private final LinuxDesktop desktop;
	private final LinuxMenu menu;

	/**
	 * The encoding property is a JVM-wide system property, so each construction overwrites it for
	 * the whole process before the helpers exist.
	 */
	LinuxDesktopService(XdgBaseDirectory xdg, IShortcutFileNamingScheme fileNamingScheme) {
		setSunJnuEncoding();
		this.desktop = new LinuxDesktop(xdg, fileNamingScheme);
		this.menu = new LinuxMenu(xdg, fileNamingScheme);
	}

	/**
	 * Packs the loose arguments into a FileShortcutCreationParameters; targetPathOrUrl may be
	 * empty, since only null is rejected.
	 */
	@Override
	public void createFileShortcut(
			KnownFolder knownFolder,
			String relativePath,
			String targetPathOrUrl,
			@Nullable String description,
			@Nullable Path iconPath,
			@Nullable String args,
			@Nullable Path workingDir,
			boolean runAsAdmin,
			boolean isExecutable,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		checkKnownFolderArg(knownFolder);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(relativePath), "relativePath must not be null or empty");
		Preconditions.checkArgument(targetPathOrUrl != null, "targetFilePath must not be null");
		FileShortcutCreationParameters parameters = FileShortcutCreationParameters.builder()
				.setTargetPathOrUrl(targetPathOrUrl)
				.setDescription(description)
				.setIconPath(iconPath)
				.setArgs(args)
				.setWorkingDir(workingDir)
				.setRunAsAdmin(runAsAdmin)
				.setExecutable(isExecutable)
				.build();
		createFileShortcutInternal(knownFolder, relativePath, parameters, sideEffectDescriptionConsumer);
	}

	/**
	 * Unlike the loose-argument overload, params itself is not checked for null here.
	 */
	@Override
	public void createFileShortcut(
			KnownFolder knownFolder,
			String relativePath,
			FileShortcutCreationParameters params,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		checkKnownFolderArg(knownFolder);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(relativePath), "relativePath must not be null or empty");
		createFileShortcutInternal(knownFolder, relativePath, params, sideEffectDescriptionConsumer);
	}

	@Override
	public void deleteFileShortcut(
			KnownFolder knownFolder,
			String relativePath,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		checkKnownFolderArg(knownFolder);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(relativePath), "relativePath must not be null or empty");
		// Mirrors the mapping in createFileShortcutInternal, so a shortcut is deleted through the
		// same helper and location kind that created it.
		switch (knownFolder) {
			case USER_DESKTOP:
				desktop.deleteUserShortcut(relativePath, sideEffectDescriptionConsumer);
				break;
			case USER_PROGRAMS:
				menu.deleteUserProgramEntry(relativePath, sideEffectDescriptionConsumer);
				break;
			case COMMON_PROGRAMS:
				menu.deleteCommonProgramEntry(relativePath, sideEffectDescriptionConsumer);
				break;
			case USER_STARTUP:
				desktop.deleteUserStartupShortcut(relativePath, sideEffectDescriptionConsumer);
				break;
			case COMMON_STARTUP:
				desktop.deleteCommonStartupShortcut(relativePath, sideEffectDescriptionConsumer);
				break;
			case USER_START_MENU_CATEGORIES_LIST:
				menu.deleteUserStartMenuCategorizedEntry(relativePath, sideEffectDescriptionConsumer);
				break;
			case COMMON_START_MENU_CATEGORIES_LIST:
				menu.deleteCommonStartMenuCategorizedEntry(relativePath, sideEffectDescriptionConsumer);
				break;
			// Reached by a folder that passes checkKnownFolderArg but has no case above.
			default:
				throw new IllegalArgumentException("Unsupported KnownFolder");
		}

	}

	@Override
	public IOsUriSchemeService getOsUriSchemeService() {
		// The class implements both interfaces, so no separate scheme service object exists.
		return this;
	}

	@Override
	public void registerUriScheme(
			String protocol,
			UriSchemeRegistrationParameters params,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(protocol), "protocol must not be null or empty");
		Preconditions.checkArgument(params != null, "parameters must not be null");
		// An empty target path is rejected here as well, although the message mentions only null.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(params.getTargetFilePath()),
				"targetFilePath must not be null");
		registerUriSchemeInternal(protocol, params, sideEffectDescriptionConsumer);
	}

	@Override
	public void registerUriSchemeForShortcut(
			String protocol,
			KnownFolder knownFolder,
			String shortcutRelativePath,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(protocol), "protocol must not be null or empty");
		checkKnownFolderArg(knownFolder);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(shortcutRelativePath),
				"shortcutRelativePath must not be null or empty");
		// Only the four program and start-menu folders are handled downstream; desktop and startup
		// folders pass the support check but then fail with IllegalArgumentException.
		registerUriSchemeForShortcutInternal(protocol, knownFolder, shortcutRelativePath, sideEffectDescriptionConsumer);
	}

	@Override
	public void unregisterUriScheme(
			String protocol,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(protocol), "protocol must not be null or empty");
		// Removal is keyed on the protocol string alone, used as the relative path of a common
		// program entry.
		menu.deleteCommonProgramEntry(protocol, sideEffectDescriptionConsumer);

	}

	private void createFileShortcutInternal(
			KnownFolder knownFolder,
			String relativePath,
			FileShortcutCreationParameters params,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		// Each KnownFolder picks one helper and one user or common location; for example,
		// COMMON_PROGRAMS goes to menu.createCommonProgramEntry.
		switch (knownFolder) {
			case USER_DESKTOP:
				desktop.createUserShortcut(relativePath, params, sideEffectDescriptionConsumer);
				break;
			case USER_PROGRAMS:
				menu.createUserProgramEntry(relativePath, params, sideEffectDescriptionConsumer);
				break;
			case COMMON_PROGRAMS:
				menu.createCommonProgramEntry(relativePath, params, sideEffectDescriptionConsumer);
				break;
			case USER_STARTUP:
				desktop.createUserStartupShortcut(relativePath, params, sideEffectDescriptionConsumer);
				break;
			case COMMON_STARTUP:
				desktop.createCommonStartupShortcut(relativePath, params, sideEffectDescriptionConsumer);
				break;
			case USER_START_MENU_CATEGORIES_LIST:
				menu.createUserStartMenuCategorizedEntry(relativePath, params, sideEffectDescriptionConsumer);
				break;
			case COMMON_START_MENU_CATEGORIES_LIST:
				menu.createCommonStartMenuCategorizedEntry(relativePath, params, sideEffectDescriptionConsumer);
				break;
			default:
				throw new IllegalArgumentException("Unsupported KnownFolder");
		}
	}

	private void registerUriSchemeInternal(
			String protocol,
			UriSchemeRegistrationParameters params,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		// Registration always targets a common (system-wide) program entry; there is no per-user
		// variant.
		menu.createCommonUriSchemeProgramEntry(protocol, params, sideEffectDescriptionConsumer);
	}

	private void registerUriSchemeForShortcutInternal(String protocol,
			KnownFolder knownFolder,
			String shortcutRelativePath,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		switch (knownFolder) {
			case USER_PROGRAMS:
				// The helper takes the shortcut path first and the protocol second, the reverse of
				// this method's parameters.
				menu.addUriSchemeForUserProgramEntry(shortcutRelativePath, protocol, sideEffectDescriptionConsumer);
				break;
			case COMMON_PROGRAMS:
				menu.addUriSchemeForCommonProgramEntry(shortcutRelativePath, protocol, sideEffectDescriptionConsumer);
				break;
			case USER_START_MENU_CATEGORIES_LIST:
				menu.addUriSchemeForUserStartMenuCategorizedEntry(shortcutRelativePath, protocol, sideEffectDescriptionConsumer);
				break;
			case COMMON_START_MENU_CATEGORIES_LIST:
				menu.addUriSchemeForCommonStartMenuCategorizedEntry(shortcutRelativePath, protocol, sideEffectDescriptionConsumer);
				break;
			default:
				throw new IllegalArgumentException("Unsupported KnownFolder");
		}
	}

	private void checkKnownFolderArg(KnownFolder folder) {
		// Rejects null first, so that isSupportedInLinux is never called on null; both failures
		// surface as IllegalArgumentException.
		Preconditions.checkArgument(folder != null, "folder must not be null");
		if (!folder.isSupportedInLinux()) {
			throw new IllegalArgumentException(folder + " is not supported in Linux");
		}
	}

	private void setSunJnuEncoding() {
		// Makes sun.jnu.encoding the same as file.encoding.
		AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			// If file.encoding were unset, this would be null and System.setProperty would throw
			// NullPointerException from the constructor.
			String fileEncoding = System.getProperty(FILE_ENCODING_PROPERTY);
			System.setProperty(SUN_JNU_ENCODING_PROPERTY, fileEncoding);
			return null;
		});
	}

}
