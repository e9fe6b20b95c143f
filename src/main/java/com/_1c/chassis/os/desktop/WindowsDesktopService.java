/*
 * Implements desktop integration for Windows by pairing Java argument checks and path handling
 * with native methods from a library that must be loaded through one of the initialize methods
 * before any native call. Known folders become paths by passing a fixed UUID per folder constant
 * to native code. Shortcut creation resolves a file under such a folder: http and https targets
 * get an Internet-shortcut text file, and other targets get a native link. The class also serves
 * as the registry backend handed to the URI scheme service, rethrowing native registry failures
 * with messages that name the key and attribute.
 */
package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WindowsDesktopService implements IOsDesktopService, IWindowsRegistry {

	/**
	 * Package name of native library.
	 */
	private static final String PACKAGE_LIBRARY = "josdsk";

	private static final Logger LOGGER = LoggerFactory.getLogger(WindowsDesktopService.class);
	private static final Object LOCK = new Object();
	/**
	 * Filled once in the static block and made unmodifiable; a folder constant with no entry
	 * yields a null UUID, which getKnownFolderPath(UUID) rejects as an unknown guid.
	 */
	private static final Map<KnownFolder, UUID> KNOWN_FOLDER_GUIDS;

	/**
	 * Shared by both initialize overloads; it is read and written only inside the LOCK block, so
	 * the library is loaded at most once per loaded class.
	 */
	private static volatile boolean initialized = false;

	static {
		Map<KnownFolder, UUID> t = new EnumMap<>(KnownFolder.class);
		t.put(KnownFolder.USER_DESKTOP, UUID.fromString("B4BFCC3A-DB2C-424C-B029-7FE99A87C641"));
		t.put(KnownFolder.COMMON_DESKTOP, UUID.fromString("C4AA340D-F20F-4863-AFEF-F87EF2E6BA25"));
		t.put(KnownFolder.USER_DOCUMENTS, UUID.fromString("FDD39AD0-238F-46AF-ADB4-6C85480369C7"));
		t.put(KnownFolder.COMMON_DOCUMENTS, UUID.fromString("ED4824AF-DCE4-45A8-81E2-FC7965083634"));
		t.put(KnownFolder.USER_PROGRAMS, UUID.fromString("A77F5D77-2E2B-44C3-A6A2-ABA601054A51"));
		t.put(KnownFolder.COMMON_PROGRAMS, UUID.fromString("0139D44E-6AFE-49F2-8690-3DAFCAE6FFB8"));
		t.put(KnownFolder.USER_START_MENU, UUID.fromString("625B53C3-AB48-4EC1-BA1F-A1EF4146FC19"));
		t.put(KnownFolder.COMMON_START_MENU, UUID.fromString("A4115719-D62E-491D-AA7C-E74B8BE3B067"));
		t.put(KnownFolder.USER_STARTUP, UUID.fromString("B97D20BB-F46A-4C97-BA10-5E3608430854"));
		t.put(KnownFolder.COMMON_STARTUP, UUID.fromString("82A5EA35-D9CD-47C5-9629-E15D2F714E6E"));
		t.put(KnownFolder.USER_QUICK_LAUNCH_PINNED, UUID.fromString("9E3995AB-1F9C-4F13-B827-48B24B6C7174"));
		KNOWN_FOLDER_GUIDS = Collections.unmodifiableMap(t);
	}

	@Nonnull
	public Path getKnownFolderPath(KnownFolder folder) {
		// Rejects null and any folder whose isSupportedInWindows is false before the map lookup.
		checkKnownFolderArg(folder);

		UUID guid = KNOWN_FOLDER_GUIDS.get(folder);
		return getKnownFolderPath(guid);
	}

	@Nonnull
	public Path getKnownFolderPath(UUID guid) {
		Preconditions.checkArgument(guid != null, "Unknown guid");

		// The UUID is split into its two 64-bit halves so it can cross to native code as two long
		// values.
		long hi = guid.getMostSignificantBits();
		long low = guid.getLeastSignificantBits();

		String path = getKnownFolderPath0(hi, low);
		// The native string is made absolute and normalized, so callers get a path without . or ..
		// segments.
		return Paths.get(path).toAbsolutePath().normalize();
	}

	@Override
	public void createFileShortcut(KnownFolder knownFolder,
			String relativePath,
			String targetPathOrUrl,
			@Nullable String description,
			@Nullable Path iconPath,
			@Nullable String args,
			@Nullable Path workingDir,
			boolean runAsAdmin,
			boolean isExecutable,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		Preconditions.checkArgument(targetPathOrUrl != null, "targetDirPath must not be null");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(relativePath), "relativePath must not be null or empty");

		Path knownFolderPath = getKnownFolderPath(knownFolder);
		String tgt = targetPathOrUrl;

		boolean targetIsUrl = isUrl(tgt);
		if (!targetIsUrl) {
			tgt = Paths.get(tgt).toAbsolutePath().normalize().toString();
		}
		String icon = iconPath != null ? iconPath.toAbsolutePath().normalize().toString() : null;
		String wd = workingDir != null ? workingDir.toAbsolutePath().normalize().toString() : null;

		// Example: relativePath "/Tools/App" with a file target becomes "Tools/App.lnk" resolved
		// under the folder path, and with a URL target "Tools/App.url"; the extension is added
		// before the leading slash is stripped.
		Path shortcutFile = knownFolderPath.resolve(removeStartingSlash(addExtensionIfAbsent(targetIsUrl, relativePath)))
				.toAbsolutePath().normalize();
		Path shortcutDir = shortcutFile.getParent();
		// Parent folders are created first so both the text writer and the native save have a
		// directory to write into.
		ShortcutFileOperations.createDirectories(shortcutDir);

		// Checked before writing so the consumer is told whether an existing file was replaced or
		// a new one created.
		boolean overwrite = Files.exists(shortcutFile);
		if (targetIsUrl) {
			createUrlShortcut(shortcutFile, tgt);
		} else {
			// Native links are always created with openAsMinimized false.
			createShortcut0(shortcutFile.toString(), tgt, description, args, wd, icon, false, runAsAdmin);
		}

		if (sideEffectDescriptionConsumer != null) {
			sideEffectDescriptionConsumer.accept(overwrite ? IMessagesList.Messages.fileOverwritten(shortcutFile)
					: IMessagesList.Messages.fileCreated(shortcutFile));
		}
	}

	@Override
	public void createFileShortcut(KnownFolder knownFolder,
			String relativePath,
			FileShortcutCreationParameters params,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		Preconditions.checkArgument(knownFolder != null, "knownFolder must not be null");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(relativePath), "relativePath must not be null or empty");

		Path knownFolderPath = getKnownFolderPath(knownFolder);

		// Same flow as the overload above, but the values come from params; the target,
		// working-dir and icon strings are passed on as params returns them, without the
		// absolute-path step done above.
		boolean targetIsUrl = isUrl(params.getTargetPathOrUrl());
		Path shortcutFile = knownFolderPath.resolve(removeStartingSlash(addExtensionIfAbsent(targetIsUrl, relativePath)))
				.toAbsolutePath().normalize();
		Path shortcutDir = shortcutFile.getParent();
		ShortcutFileOperations.createDirectories(shortcutDir);

		boolean overwrite = Files.exists(shortcutFile);
		if (targetIsUrl) {
			createUrlShortcut(shortcutFile, params.getTargetPathOrUrl());
		} else {
			createShortcut0(shortcutFile.toString(), params.getTargetPathOrUrl(), params.getDescription(),
					params.getArgs(), params.getWorkingDirString(), params.getIconPathString(), false,
					params.isRunAsAdmin());
		}

		if (sideEffectDescriptionConsumer != null) {
			sideEffectDescriptionConsumer.accept(overwrite ? IMessagesList.Messages.fileOverwritten(shortcutFile)
					: IMessagesList.Messages.fileCreated(shortcutFile));
		}
	}

	/**
	 * Writes an InternetShortcut section with an empty IDList and the URL line in UTF-8, replacing
	 * any existing file; an IOException becomes an OsDesktopException with the cause kept.
	 */
	private void createUrlShortcut(Path shortcutFile, String targetObjectPath) {
		try (BufferedWriter writer = Files.newBufferedWriter(shortcutFile, StandardCharsets.UTF_8)) {
			writer.write("[InternetShortcut]");
			writer.newLine();
			writer.write("IDList=");
			writer.newLine();
			writer.write("URL=" + targetObjectPath);
			writer.newLine();
		} catch (IOException e) {
			throw new OsDesktopException("Unable to create url shortcut", e);
		}
	}

	private boolean isUrl(String targetPath) {
		return targetPath.startsWith("http://") || targetPath.startsWith("https://");
	}

	@Override
	public void deleteFileShortcut(KnownFolder knownFolder,
			String relativePath,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		Preconditions.checkArgument(knownFolder != null, "knownFolder must not be null");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(relativePath), "relativePath must not be null or empty");

		Path knownFolderPath = getKnownFolderPath(knownFolder);
		// The shortcut type is not known here, so both names are derived from relativePath and
		// each is passed to delete: "App" tries App.url, then App.lnk.
		Path shortcutFile = knownFolderPath.resolve(removeStartingSlash(addExtensionIfAbsent(true, relativePath)))
				.toAbsolutePath().normalize();

		ShortcutFileOperations.delete(knownFolderPath, shortcutFile, sideEffectDescriptionConsumer);
		shortcutFile = knownFolderPath.resolve(removeStartingSlash(addExtensionIfAbsent(false, relativePath)))
				.toAbsolutePath().normalize();
		ShortcutFileOperations.delete(knownFolderPath, shortcutFile, sideEffectDescriptionConsumer);
	}

	@Override
	public IOsUriSchemeService getOsUriSchemeService() {
		// A new scheme service is built on each call, each using this object as its registry.
		return new WindowsUriSchemeService(this);
	}

	@Override
	public void setValue(String key, String attribute, String value) {
		if (key == null || key.isEmpty()) {
			throw new IllegalArgumentException("key must not be null or empty");
		}
		if (attribute == null) {
			throw new IllegalArgumentException("attribute must not be null");
		}
		if (value == null) {
			throw new IllegalArgumentException("value must not be null");
		}
		// Arguments are checked before the native call; a native OsDesktopException is rethrown
		// with a message naming key, attribute and value plus the native message.
		try {
			setRegClassesRootValue0(key, attribute, value);
		} catch (OsDesktopException e) {
			throw new OsDesktopException(IMessagesList.Messages.cannotSetRegistryValue(key, attribute, value, e.getMessage()));
		}
	}

	@Override
	public String getValue(String key, String attribute) {
		if (key == null || key.isEmpty()) {
			throw new IllegalArgumentException("key must not be null or empty");
		}
		if (attribute == null) {
			throw new IllegalArgumentException("attribute must not be null");
		}
		try {
			// Returns whatever the native read returns; WindowsUriSchemeService treats a null
			// result as an absent value.
			return getRegClassesRootValue0(key, attribute);
		} catch (OsDesktopException e) {
			throw new OsDesktopException(IMessagesList.Messages.cannotReadRegistryValue(key, attribute, e.getMessage()));
		}
	}

	@Override
	public void deleteKey(String key) {
		if (key == null || key.isEmpty()) {
			throw new IllegalArgumentException("key must not be null or empty");
		}
		try {
			// Deletes one key per call; unregisterUriScheme removes subkeys before their parent
			// through this method.
			deleteRegClassesRootKey0(key);
		} catch (OsDesktopException e) {
			throw new OsDesktopException(IMessagesList.Messages.cannotRemoveRegistryKey(key, e.getMessage()));
		}
	}

	/**
	 * <p>
	 * Loads native library by name from {@code java.library.path}.
	 * </p>
	 *
	 * @throws OsDesktopInitializationException
	 *             If library cannot load.
	 */
	void initialize() {
		// The catch sits outside the lock, so a load failure leaves initialized false and a later
		// call tries the load again.
		try {
			synchronized (LOCK) {
				// Checking the flag inside LOCK means concurrent callers load the library once;
				// either overload marks it loaded for both.
				if (!initialized) {
					loadBundleLibrary(PACKAGE_LIBRARY);

					initialized = true;
				}
			}
		} catch (UnsatisfiedLinkError e) {
			String msg = IMessagesList.Messages.cannotLoadNativeLibrary(PACKAGE_LIBRARY, e.getMessage());
			throw new OsDesktopInitializationException(msg, e);
		}
	}

	/**
	 * <p>
	 * Loads native library from supplied library path.
	 * </p>
	 *
	 * @param libPath
	 *            Path of the library. Must not be {@code null}.
	 *
	 * @throws OsDesktopInitializationException
	 *             If library cannot load.
	 * @throws IllegalArgumentException
	 *             If {@code libPath} argument is {@code null}.
	 */
	void initialize(Path libPath) {
		Preconditions.checkArgument(libPath != null, "libPath must not be null");

		// Made absolute because System.load requires an absolute pathname.
		String fullLibPathname = libPath.toAbsolutePath().normalize().toString();

		synchronized (LOCK) {
			// If the library was already loaded by initialize(), this overload returns without
			// loading libPath.
			if (!initialized) {
				initialize(fullLibPathname);

				initialized = true;
			}
		}
	}

	private void initialize(String fullLibPathname) {
		try {
			loadLibrary(fullLibPathname);
		} catch (UnsatisfiedLinkError e) {
			String msg = IMessagesList.Messages.cannotLoadNativeLibrary(fullLibPathname, e.getMessage());
			throw new OsDesktopInitializationException(msg, e);
		}
	}

	/**
	 * The suffix check is exact and case-sensitive, so "App.LNK" with a file target becomes
	 * "App.LNK.lnk".
	 */
	private String addExtensionIfAbsent(boolean targetIsUrl, String name) {
		String ret = name;
		if (!targetIsUrl && !ret.endsWith(".lnk")) {
			ret += ".lnk";
		}
		if (targetIsUrl && !ret.endsWith(".url")) {
			ret += ".url";
		}
		return ret;
	}

	private String removeStartingSlash(String path) {
		// Strips one leading / or \ so the name resolves under the known folder instead of
		// starting at a root; callers pass a non-empty string, since charAt(0) would throw on an
		// empty one, and "//x" keeps one slash.
		char c = path.charAt(0);
		return (c == '/') || (c == '\\') ? path.substring(1) : path;
	}

	private void checkKnownFolderArg(KnownFolder folder) {
		Preconditions.checkArgument(folder != null, "folder must not be null");
		if (!folder.isSupportedInWindows()) {
			throw new IllegalArgumentException(folder + " is not supported in Windows");
		}
	}

	private static String cannotGetKnownFolder(String nativeErr) {
		return IMessagesList.Messages.cannotGetKnownFolder(nativeErr);
	}

	private static String cannotInitCom(String nativeErr) {
		return IMessagesList.Messages.cannotInitCom(nativeErr);
	}

	private static String cannotCreateIShellLinkInstance(String nativeErr) {
		return IMessagesList.Messages.cannotCreateIShellLinkInstance(nativeErr);
	}

	private static String cannotSetLinkPath(String nativeErr) {
		return IMessagesList.Messages.cannotSetLinkPath(nativeErr);
	}

	private static String cannotSetLinkDescr(String nativeErr) {
		return IMessagesList.Messages.cannotSetLinkDescr(nativeErr);
	}

	private static String cannotSetLinkArgs(String nativeErr) {
		return IMessagesList.Messages.cannotSetLinkArgs(nativeErr);
	}

	private static String cannotSetLinkWorkingDir(String nativeErr) {
		return IMessagesList.Messages.cannotSetLinkWorkingDir(nativeErr);
	}

	private static String cannotSetLinkIconLocation(String nativeErr) {
		return IMessagesList.Messages.cannotSetLinkIconLocation(nativeErr);
	}

	private static String cannotQueryIPersistFileInterface(String nativeErr) {
		return IMessagesList.Messages.cannotQueryIPersistFileInterface(nativeErr);
	}

	private static String cannotQueryIShellLinkDataListInterface(String nativeErr) {
		return IMessagesList.Messages.cannotQueryIShellLinkDataListInterface(nativeErr);
	}

	private static String cannotSaveLink(String nativeErr) {
		return IMessagesList.Messages.cannotSaveLink(nativeErr);
	}

	private static String nativeCannotCreateRegistryKey(String nativeErr) {
		return IMessagesList.Messages.nativeCannotCreateRegistryKey(nativeErr);
	}

	private static String nativeCannotSetRegistryValue(String nativeErr) {
		return IMessagesList.Messages.nativeCannotSetRegistryValue(nativeErr);
	}

	private static String nativeCannotOpenRegistryKey(String nativeErr) {
		return IMessagesList.Messages.nativeCannotOpenRegistryKey(nativeErr);
	}

	private static String nativeCannotReadRegistryValue(String nativeErr) {
		return IMessagesList.Messages.nativeCannotReadRegistryValue(nativeErr);
	}

	private static String nativeCannotAllocateMemory(String nativeErr) {
		return IMessagesList.Messages.nativeCannotAllocateMemory(nativeErr);
	}

	private static String nativeCannotRemoveRegistryKey(String nativeErr) {
		return IMessagesList.Messages.nativeCannotRemoveRegistryKey(nativeErr);
	}

	/**
	 * <p>
	 * Queries the full, file system path of a Known Folder.
	 * </p>
	 *
	 * @param mostSigBits
	 *            the most significant 64 bits of guid.
	 * @param leastSigBits
	 *            the least significant 64 bits of guid.
	 * @return Absolute path to Known Folder
	 */
	@Nonnull
	private static native String getKnownFolderPath0(long mostSigBits, long leastSigBits);

	private static native void createShortcut0(String shortcutPath,
			String targetPath,
			@Nullable String description,
			@Nullable String args,
			@Nullable String workingDirPath,
			@Nullable String iconPath,
			boolean openAsMinimized,
			boolean runAsAdmin);

	private static native void setRegClassesRootValue0(String key, String attribute, String value);

	private static native String getRegClassesRootValue0(String key, String attribute);

	private static native void deleteRegClassesRootKey0(String key);

	/**
	 * Both loaders run the load inside AccessController.doPrivileged, so it runs with this class's
	 * permissions when a security manager is installed; UnsatisfiedLinkError passes through to the
	 * initialize callers.
	 */
	private static void loadLibrary(String fullLibPathname) throws UnsatisfiedLinkError {
		PrivilegedAction<Object> action = () -> {
			System.load(fullLibPathname);
			return null;
		};

		LOGGER.debug("Loading library: {}", fullLibPathname);

		AccessController.doPrivileged(action);

		LOGGER.debug("Library loaded: {}", fullLibPathname);
	}

	private static void loadBundleLibrary(String name) throws UnsatisfiedLinkError {
		PrivilegedAction<Object> action = () -> {
			// java.library.path is logged because System.loadLibrary looks only there, using the
			// platform file name for the bare name.
			LOGGER.debug("Loading library: {}. java.library.path={}", name, System.getProperty("java.library.path"));
			System.loadLibrary(name);
			return null;
		};

		AccessController.doPrivileged(action);

		LOGGER.debug("Library loaded: {}", name);
	}
}
