/*
 * Defines the localizable text for desktop-service errors and for reports of file, registry, URI
 * scheme and macOS bundle changes. `LocalizableFactory` builds the single shared `Messages`
 * instance from this interface. Callers use that instance instead of writing literal strings, as
 * `LinuxDesktop` does when it throws `OsDesktopException` with `Messages.cannotCreate(...)`. Each
 * method's `@DefaultString` holds the default text, and its numbered placeholders match the
 * method's parameters by position.
 */
package com._1c.chassis.os.desktop;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.nio.file.Path;
import java.util.List;

/**
 * Messages list interface.
 */
@Localizable
interface IMessagesList {
	/**
	 * Messages instance.
	 */
	public static final IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	/**
	 * Messages from here through the shell-link save failure carry no path. The underlying failure
	 * arrives only as preformatted text in the last `error` argument.
	 */
	@DefaultString("Cannot load native library {0}. Error: {1}")
	String cannotLoadNativeLibrary(String name, String error);

	@DefaultString("Cannot get known folder location. Error: {0}")
	String cannotGetKnownFolder(String error);

	@DefaultString("Cannot initialize COM library. Error: {0}")
	String cannotInitCom(String error);

	@DefaultString("Cannot create IShellLink instance. Error: {0}")
	String cannotCreateIShellLinkInstance(String error);

	@DefaultString("Cannot set shortcut path. Error: {0}")
	String cannotSetLinkPath(String error);

	@DefaultString("Cannot set shortcut description. Error: {0}")
	String cannotSetLinkDescr(String error);

	@DefaultString("Cannot set shortcut arguments. Error: {0}")
	String cannotSetLinkArgs(String error);

	@DefaultString("Cannot set shortcut working directory. Error: {0}")
	String cannotSetLinkWorkingDir(String error);

	@DefaultString("Cannot set shortcut icon location. Error: {0}")
	String cannotSetLinkIconLocation(String error);

	@DefaultString("Cannot set shortcut flags. Error: {0}")
	String cannotSetLinkFlags(String error);

	@DefaultString("Cannot query IPersistFile interface from an IShellLink to save the link. Error: {0}")
	String cannotQueryIPersistFileInterface(String error);

	@DefaultString("Cannot query IShellLinkDataList interface from an IShellLink. Error: {0}")
	String cannotQueryIShellLinkDataListInterface(String error);

	@DefaultString("Cannot save shortcut. Error: {0}")
	String cannotSaveLink(String error);

	/**
	 * The three delete messages name the file by its path string, so callers must convert a `Path`
	 * themselves before calling.
	 */
	@DefaultString("Cannot delete shortcut file \"{0}\".")
	String cannotDeleteShortcut(String shortcutPath);

	@DefaultString("Cannot delete menu file \"{0}\".")
	String cannotDeleteMenu(String menuPath);

	@DefaultString("Cannot delete directory file \"{0}\".")
	String cannotDeleteDirectory(String directoryPath);

	/**
	 * `LinuxDesktop` throws this when a relative path gives an empty shortcut name or folder part.
	 * For example, with "Tools/ ", the last slash is at index 5, the folder part is "Tools", and
	 * the trimmed name after the slash is empty, so the exception reads `Cannot create "Tools/ ".`
	 */
	@DefaultString("Cannot create \"{0}\".")
	String cannotCreate(String itemPath);

	@DefaultString("Cannot append content to file \"{0}\".")
	String cannotAppendContentToFile(String filePath);

	@DefaultString("Cannot remove line from file \"{0}\".")
	String cannotRemoveLineFromFile(String filePath);

	/**
	 * The expected form "name/CategoriesList" puts the shortcut name before the slash and the
	 * category list after it.
	 */
	@DefaultString(
			"Invalid categorized start menu shortcut relative path \"{0}\". It must have format \"name/CategoriesList\".")
	String invalidCategorizedStartMenuShortcut(String relativePath);

	@DefaultString("Cannot create shortcut in a menu root.")
	String cannotCreateShortcutInMenuRoot();

	@DefaultString("Cannot create menu file.")
	String cannotCreateMenuFile();

	/**
	 * Unlike the delete messages above, the menu parse and read messages take a `Path` directly.
	 */
	@DefaultString("Cannot parse menu file \"{0}\".")
	String cannotParseMenu(Path menuFilePath);

	@DefaultString("Cannot read menu file \"{0}\".")
	String cannotReadMenu(Path menuFilePath);

	/**
	 * `error`, `location` and `locationLine` are separate fragments for building a parse-failure
	 * report. `location` gives both line and column, while `locationLine` gives the line only.
	 */
	@DefaultString("Error:")
	String error();

	@DefaultString("Location: ({0}:{1}).")
	String location(int lineNumber, int columnNumber);

	@DefaultString("Location: line #{0}.")
	String locationLine(int lineNumber);

	@DefaultString("Invalid shortcut relative path \"{0}\".")
	String invalidRelativePath(String relativePath);

	@DefaultString("Home directory \"{0}\" does not exist.")
	String homeDirDoesNotExist(Path path);

	@DefaultString("Directory \"{0}\" does not exist and cannot be created.")
	String dirDoesNotExistAndCannotBeCreated(Path path);

	/**
	 * The messages from here through `schemeRegistrationRemoved` report a change to a file,
	 * directory or scheme registration and carry no error text.
	 */
	@DefaultString("File \"{0}\" has been created.")
	String fileCreated(Path path);

	@DefaultString("File \"{0}\" has been modified.")
	String fileOverwritten(Path path);

	@DefaultString("File \"{0}\" has been deleted.")
	String fileDeleted(Path path);

	@DefaultString("Directory \"{0}\" has been deleted.")
	String directoryDeleted(Path path);

	@DefaultString("URI scheme \"{0}\" has been registered.")
	String schemeRegistrationCreated(String scheme);

	@DefaultString("URI scheme \"{0}\" registration has been modified.")
	String schemeRegistrationOverwritten(String scheme);

	@DefaultString("URI scheme \"{0}\" registration has been removed.")
	String schemeRegistrationRemoved(String scheme);

	/**
	 * The `native*` registry messages carry only the low-level error. The `cannot*Registry*`
	 * messages below add the key and value names as well.
	 */
	@DefaultString("Cannot create Windows registry key. Error: {0}")
	String nativeCannotCreateRegistryKey(String error);

	@DefaultString("Cannot set Windows registry value. Error: {0}")
	String nativeCannotSetRegistryValue(String error);

	@DefaultString("Cannot open Windows registry key. Error: {0}")
	String nativeCannotOpenRegistryKey(String error);

	@DefaultString("Cannot read Windows registry value. Error: {0}")
	String nativeCannotReadRegistryValue(String error);

	@DefaultString("Cannot allocate memory for the value. Error: {0}")
	String nativeCannotAllocateMemory(String error);

	@DefaultString("Cannot remove Windows registry key. Error: {0}")
	String nativeCannotRemoveRegistryKey(String error);

	/**
	 * The placeholders fill in order: key, attribute name, new value, then error text.
	 */
	@DefaultString("Cannot set Windows registry key {0} attribute {1} to value {2}. Error: {3}")
	String cannotSetRegistryValue(String keyName, String valueName, String newValue, String error);

	@DefaultString("Cannot read Windows registry key {0} attribute {1} value. Error: {2}")
	String cannotReadRegistryValue(String keyName, String valueName, String error);

	@DefaultString("Cannot delete Windows registry key {0}. Error: {1}")
	String cannotRemoveRegistryKey(String keyName, String error);

	/**
	 * The whole protocol list fills the single placeholder `{1}`.
	 */
	@DefaultString("macOS application bundle {0} has been registered for protocols {1}.")
	String macosAppRegistrationCreated(String path, List<String> schemes);

	@DefaultString("macOS application bundle {0} registration has been removed.")
	String macosAppRegistrationRemoved(String path);

	/**
	 * Each macOS register and unregister failure has two forms: one without error text and an
	 * `...Error` form that appends the error message as `{1}`.
	 */
	@DefaultString("Cannot register macOS application bundle {0}.")
	String cannotRegisterMacosApplication(String path);

	@DefaultString("Cannot register macOS application bundle {0}. Error: {1}")
	String cannotRegisterMacosApplicationError(String path, String errorMessage);

	@DefaultString("Cannot unregister macOS application bundle {0}.")
	String cannotUnregisterMacosApplication(String path);

	@DefaultString("Cannot unregister macOS application bundle {0}. Error: {1}")
	String cannotUnregisterMacosApplicationError(String path, String errorMessage);
}
