package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

/**
 * Interface for OS desktop service.
 */
@ThreadSafe
public interface IOsDesktopService {

	/**
	 * Creates a new instance of desktop service, configured for Linux platform.
	 * <p>
	 * It will not work on any other platform!
	 *
	 * @return new instance of desktop service.
	 */
	@Nonnull
	static IOsDesktopService createLinuxOsDesktopService() {
		// Both XDG directory lookup and the fixed-prefix naming scheme are built fresh for each
		// service instance.
		XdgBaseDirectory xdg = new XdgBaseDirectory();
		IShortcutFileNamingScheme fileNamingScheme = new E1CShortcutFileNamingScheme();
		return new LinuxDesktopService(xdg, fileNamingScheme);
	}

	/**
	 * Creates a new instance of desktop service, configured for Windows platform.
	 * <p>
	 * This method expects that the Windows DLL was unpacked previously to some standard path.
	 * <p>
	 * Note: this call must take place before invoking any Windows-specific method.
	 *
	 * @return new instance of desktop service.
	 */
	@Nonnull
	static IOsDesktopService createWindowsOsDesktopService() {
		// initialize() must run before the service is returned, because Windows calls depend on
		// the native library loaded there.
		WindowsDesktopService s = new WindowsDesktopService();
		s.initialize();
		return s;
	}

	/**
	 * Creates a new instance of desktop service, configured for Windows platform.
	 * <p>
	 * This method expects that the Windows DLL resides on a predefined external path.
	 * <p>
	 * Note: this call must take place before invoking any Windows-specific method.
	 * <p>
	 * After the initialization, the library <code>chassis-os</code> and <code>jna</code> <b>must not be
	 * unloaded</b>. Otherwise, unpredictable behavior will ensue, including JVM crash, or DLL memory leak.
	 *
	 * @param windowsDllPath
	 *            path to Windows library to be used by {@link IOsDesktopService}.
	 * @return new instance of desktop service.
	 */
	@Nonnull
	static IOsDesktopService createWindowsOsDesktopService(Path windowsDllPath) {
		// A null path is rejected before anything is created, so no half-initialized service is
		// ever returned.
		Preconditions.checkArgument(windowsDllPath != null, "windowsDllPath must not be null");
		WindowsDesktopService s = new WindowsDesktopService();
		// Once this has loaded the library from the given path, that library must stay loaded for
		// the life of the process.
		s.initialize(windowsDllPath);
		return s;
	}

	/**
	 * Creates a desktop file shortcut.
	 *
	 * @param knownFolder
	 *            a known folder defined by the OS.
	 * @param relativePath
	 *            shortcut relative path. The shortcut will be created in the corresponding subfolder of the known
	 *            folder.
	 * @param targetPathOrUrl
	 *            shortcut target file path or URL. For Windows platform this can be any path. For Linux-based
	 *            platform, this must be a file path in case of a local program and a URL in case of an URL path,
	 *            e.g. <code>https://company.example/software/product.ai</code>.
	 * @param description
	 *            shortcut description.
	 * @param iconPath
	 *            shortcut icon file path.
	 * @param args
	 *            shortcut arguments.
	 * @param workingDir
	 *            shortcut working directory path.
	 * @param runAsAdmin
	 *            flag telling the application must be run as an administrator. This is a Windows-specific
	 *            option, so in Linux this flag will be ignored.
	 * @param isExecutable
	 *            flag telling if the target file is an executable program or not.
	 * @param sideEffectDescriptionConsumer
	 *            If this parameter is not null, then a human-readable description of the action being performed
	 *            is passed to this consumer before the action is performed.
	 * @throws OsDesktopException
	 *             If any error occurs.
	 */
	void createFileShortcut(
			KnownFolder knownFolder,
			String relativePath,
			String targetPathOrUrl,
			@Nullable String description,
			@Nullable Path iconPath,
			@Nullable String args,
			@Nullable Path workingDir,
			boolean runAsAdmin,
			boolean isExecutable,
			@Nullable Consumer<String> sideEffectDescriptionConsumer);

	/**
	 * Creates a desktop file shortcut.
	 *
	 * @param knownFolder
	 *            a known folder defined by the OS.
	 * @param relativePath
	 *            shortcut relative path. The shortcut will be created in the corresponding subfolder of the known
	 *            folder.
	 * @param params
	 *            the additional parameters.
	 * @param sideEffectDescriptionConsumer
	 *            If this parameter is not null, then a human-readable description of the action being performed
	 *            is passed to this consumer before the action is performed.
	 * @throws OsDesktopException
	 *             If any error occurs.
	 */
	void createFileShortcut(
			KnownFolder knownFolder,
			String relativePath,
			FileShortcutCreationParameters params,
			@Nullable Consumer<String> sideEffectDescriptionConsumer);

	/**
	 * Deletes a desktop shortcut.
	 *
	 * @param knownFolder
	 *            a known folder defined by the OS.
	 * @param relativePath
	 *            shortcut relative path. The shortcut will be created in the corresponding subfolder of the known
	 *            folder.
	 * @param sideEffectDescriptionConsumer
	 *            If this parameter is not null, then a human-readable description of the action being performed
	 *            is passed to this consumer before the action is performed.
	 * @throws OsDesktopException
	 *             If any error occurs.
	 */
	void deleteFileShortcut(
			KnownFolder knownFolder,
			String relativePath,
			@Nullable Consumer<String> sideEffectDescriptionConsumer);

	/**
	 * Gets the service that manages OS URI handler services.
	 *
	 * @return OS URI shemes manager object.
	 */
	@SuppressWarnings("null")
	@Nonnull
	IOsUriSchemeService getOsUriSchemeService();
}
