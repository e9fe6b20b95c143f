package com._1c.chassis.os.desktop;

import com._1c.chassis.os.desktop.linux.menu.Menu;
import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventLocator;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;

/**
 * Class with implementation of the system shortcuts creation and deletion logic for Linux operating systems conforming
 * to the freedesktop specifications.
 */
class LinuxMenu extends LinuxFreedesktop {

  /**
   * Menu name given to the root when the menu file does not exist, or when its root element has no
   * name.
   */
  private static final String MENU_ROOT_NAME = "Applications";

  /**
   * Written at the very start of every generated menu file. The marshaller runs in fragment mode,
   * so it emits no XML declaration and this doctype line comes first.
   */
  private static final String MENU_FILE_HEADER = "<!DOCTYPE Menu PUBLIC \"-//freedesktop//DTD Menu 1.0//EN\" "
      + "\"http://www.freedesktop.org/standards/menu-spec/menu-1.0.dtd\">\n";

  /**
   * Constructs an object for managing Linux menu-based system shortcuts.
   *
   * @param xdg              environment
   * @param fileNamingScheme scheme for using file name as menu item description
   */
  LinuxMenu(XdgBaseDirectory xdg, IShortcutFileNamingScheme fileNamingScheme) {
    super(xdg, fileNamingScheme);
  }

  /**
   * Creates a user-specific program entry in the operating system menu, and possibly appends hierarchical "folders",
   * creating them if necessary.
   *
   * @param relativePath                  the menu item path, with "folders" and the menu item name itself separated
   *                                      with the "/" character, i.e. for instance "Foo/World Of Baz" or
   *                                      "Foos/Virtual Bars/Tremendous Bar"
   * @param params                        parameters of the shortcut to be created
   * @param sideEffectDescriptionConsumer consume the potential side effect information
   */
  void createUserProgramEntry(String relativePath, FileShortcutCreationParameters params,
                              @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    createProgramEntry(relativePath, params, new UserEnv(), sideEffectDescriptionConsumer);
  }

  /**
   * Adds a URI scheme handler to an existing user-specific program entry in the operating system menu and registers
   * it as the handler of the scheme.
   *
   * @param relativePath                  the menu item path, with "folders" and the menu item name itself separated
   *                                      with the "/" character, i.e. for instance "Foo/Foo to Bar integration" or
   *                                      "Foos/Virtual Bars/Bar service"
   * @param protocol                      protocol of the URI scheme that would trigger the handler
   * @param sideEffectDescriptionConsumer consume the potential side effect information
   */
  void addUriSchemeForUserProgramEntry(String relativePath, String protocol,
                                       @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    // The desktop file first gets the scheme in its MimeType entry. The returned file name is then
    // what the mime association files point to.
    String desktopFileName = addUriSchemeForProgramEntry(relativePath, protocol, new UserEnv(),
                                                         sideEffectDescriptionConsumer);
    registerUriSchemeHandler(protocol, desktopFileName, new UserEnv(), sideEffectDescriptionConsumer);
  }

  /**
   * Creates a common (visible to all users) program entry in the operating system menu, and possibly appends
   * hierarchical "folders", creating them if necessary.
   *
   * @param relativePath                  the menu item path, with "folders" and the menu item name itself separated
   *                                      with the "/" character, i.e. for instance "Foo/World Of Baz" or
   *                                      "Foos/Virtual Bars/Tremendous Bar"
   * @param params                        parameters of the shortcut to be created
   * @param sideEffectDescriptionConsumer consume the potential side effect information
   */
  void createCommonProgramEntry(String relativePath, FileShortcutCreationParameters params,
                                @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    createProgramEntry(relativePath, params, new CommonEnv(), sideEffectDescriptionConsumer);
  }

  /**
   * Adds a URI scheme handler to an existing common (visible to all users) program entry in the operating system
   * menu and registers it as the handler of the scheme.
   *
   * @param relativePath                  the menu item path, with "folders" and the menu item name itself separated
   *                                      with the "/" character, i.e. for instance "Foo/Foo to Bar integration" or
   *                                      "Foos/Virtual Bars/Bar service"
   * @param protocol                      protocol of the URI scheme that would trigger the handler
   * @param sideEffectDescriptionConsumer consume the potential side effect information
   */
  void addUriSchemeForCommonProgramEntry(String relativePath, String protocol,
                                         @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    String desktopFileName = addUriSchemeForProgramEntry(relativePath, protocol, new CommonEnv(),
                                                         sideEffectDescriptionConsumer);
    registerUriSchemeHandler(protocol, desktopFileName, new CommonEnv(), sideEffectDescriptionConsumer);
  }

  /**
   * Creates a common (visible to all users) {@code *.desktop} file for the URI scheme and registers it as the
   * handler of the scheme. The file is not added to the menu hierarchy.
   *
   * @param protocol                      protocol of the URI scheme that would trigger the handler
   * @param params                        registration parameters
   * @param sideEffectDescriptionConsumer consume the potential side effect information
   */
  void createCommonUriSchemeProgramEntry(String protocol, UriSchemeRegistrationParameters params,
                                         @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    String desktopFileName = createUriSchemeProgramEntry(protocol, params, new CommonEnv(),
                                                         sideEffectDescriptionConsumer);
    registerUriSchemeHandler(protocol, desktopFileName, new CommonEnv(), sideEffectDescriptionConsumer);
  }

  /**
   * Creates a user-specific categorized start menu entry.
   *
   * @param relativePath                  the menu item path <i>category1<b>;</b>[category2...]<b>;</b>/shortcut</i>,
   *                                      for instance {@code Foo;Bar;/World of Baz}
   * @param params                        parameters of the shortcut to be created
   * @param sideEffectDescriptionConsumer consume the potential side effect information
   */
  void createUserStartMenuCategorizedEntry(String relativePath, FileShortcutCreationParameters params,
                                           @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    createStartMenuCategorizedEntry(relativePath, params, new UserEnv(), sideEffectDescriptionConsumer);
  }

  /**
   * Adds a URI scheme handler to an existing user-specific categorized start menu entry and registers it as the
   * handler of the scheme.
   *
   * @param relativePath                  the menu item path <i>category1<b>;</b>[category2...]<b>;</b>/shortcut</i>,
   *                                      for instance {@code Foo;Bar;/World of Baz}
   * @param protocol                      protocol of the URI scheme that would trigger the handler
   * @param sideEffectDescriptionConsumer consume the potential side effect information
   */
  void addUriSchemeForUserStartMenuCategorizedEntry(String relativePath, String protocol,
                                                    @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    String desktopFileName = addUriSchemeForStartMenuCategorizedEntry(relativePath, protocol, new UserEnv(),
                                                                      sideEffectDescriptionConsumer);
    registerUriSchemeHandler(protocol, desktopFileName, new UserEnv(), sideEffectDescriptionConsumer);
  }

  /**
   * Creates a common (visible to all users) categorized start menu entry.
   *
   * @param relativePath                  the menu item path <i>category1<b>;</b>[category2...]<b>;</b>/shortcut</i>,
   *                                      for instance {@code Foo;Bar;/World of Baz}
   * @param params                        parameters of the shortcut to be created
   * @param sideEffectDescriptionConsumer consume the potential side effect information
   */
  void createCommonStartMenuCategorizedEntry(String relativePath, FileShortcutCreationParameters params,
                                             @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    createStartMenuCategorizedEntry(relativePath, params, new CommonEnv(), sideEffectDescriptionConsumer);
  }

  /**
   * Adds a URI scheme handler to an existing common (visible to all users) categorized start menu entry and
   * registers it as the handler of the scheme.
   *
   * @param relativePath                  the menu item path <i>category1<b>;</b>[category2...]<b>;</b>/shortcut</i>,
   *                                      for instance {@code Foo;Bar;/World of Baz}
   * @param protocol                      protocol of the URI scheme that would trigger the handler
   * @param sideEffectDescriptionConsumer consume the potential side effect information
   */
  void addUriSchemeForCommonStartMenuCategorizedEntry(String relativePath, String protocol,
                                                      @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    String desktopFileName = addUriSchemeForStartMenuCategorizedEntry(relativePath, protocol, new CommonEnv(),
                                                                      sideEffectDescriptionConsumer);
    registerUriSchemeHandler(protocol, desktopFileName, new CommonEnv(), sideEffectDescriptionConsumer);
  }

  /**
   * Deletes a user-specific program entry in the operating system menu, together with the hierarchical "folders"
   * left empty after the deletion.
   *
   * @param relativePath                  the menu item path, with "folders" and the menu item name itself separated
   *                                      with the "/" character, i.e. for instance "Foo/World Of Baz" or
   *                                      "Foos/Virtual Bars/Tremendous Bar"
   * @param sideEffectDescriptionConsumer consume the potential side effect information
   */
  void deleteUserProgramEntry(String relativePath, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    // The same desktop file name is then removed from the mime association files, so they do not
    // keep pointing at a deleted shortcut.
    String desktopFileName = deleteProgramEntry(relativePath, new UserEnv(), sideEffectDescriptionConsumer);
    unregisterUriSchemeHandler(desktopFileName, new UserEnv(), sideEffectDescriptionConsumer);
  }

  /**
   * Deletes a common (visible to all users) program entry in the operating system menu, together with the
   * hierarchical "folders" left empty after the deletion.
   *
   * @param relativePath                  the menu item path, with "folders" and the menu item name itself separated
   *                                      with the "/" character, i.e. for instance "Foo/World Of Baz" or
   *                                      "Foos/Virtual Bars/Tremendous Bar"
   * @param sideEffectDescriptionConsumer consume the potential side effect information
   */
  void deleteCommonProgramEntry(String relativePath, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    String desktopFileName = deleteProgramEntry(relativePath, new CommonEnv(), sideEffectDescriptionConsumer);
    unregisterUriSchemeHandler(desktopFileName, new CommonEnv(), sideEffectDescriptionConsumer);
  }

  /**
   * Deletes a user-specific program entry in the operating system menu.
   *
   * @param relativePath                  the menu item path <i>category1<b>;</b>[category2...]<b>;</b>/shortcut</i>,
   *                                      with the categories and the shortcut name separated with the forward slash
   *                                      (/) characters and with the semicolon / (;) characters separating the
   *                                      categories. For instance {@code Foo;Bar;/World of Baz} or
   *                                      {@code Foos;Virtual Bars;IDEs/Tremendous Bar}
   * @param sideEffectDescriptionConsumer consume the potential side effect information
   */
  void deleteUserStartMenuCategorizedEntry(String relativePath,
                                           @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    String desktopFileName = deleteStartMenuCategorizedEntry(relativePath, new UserEnv(),
                                                             sideEffectDescriptionConsumer);
    unregisterUriSchemeHandler(desktopFileName, new UserEnv(), sideEffectDescriptionConsumer);
  }

  /**
   * Deletes a common (visible to all users) program entry in the operating system menu.
   *
   * @param relativePath                  the menu item path <i>category1<b>;</b>[category2...]<b>;</b>/shortcut</i>,
   *                                      with the categories and the shortcut name separated with the forward slash
   *                                      (/) characters and with the semicolon / (;) characters separating the
   *                                      categories. For instance {@code Foo;Bar;/World of Baz} or
   *                                      {@code Foos;Virtual Bars;IDEs/Tremendous Bar}
   * @param sideEffectDescriptionConsumer consume the potential side effect information
   */
  void deleteCommonStartMenuCategorizedEntry(String relativePath,
                                             @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    String desktopFileName = deleteStartMenuCategorizedEntry(relativePath, new CommonEnv(),
                                                             sideEffectDescriptionConsumer);
    unregisterUriSchemeHandler(desktopFileName, new CommonEnv(), sideEffectDescriptionConsumer);
  }

  /**
   * <b>The method is visible for testing purposes.</b> Parses a menu file at the given absolute path.
   *
   * @param menuFilePath absolute path to the menu file
   * @return if the menu file exists, a {@link Menu} instance representing the parsed {@code Menu} XML element.
   * If the menu file does not exist, a {@link Menu} instance with a non-empty menu name and nothing else
   * @throws OsDesktopException if the menu file exists, but cannot be read or parsed
   */
  @Nonnull
  @VisibleForTesting
  Menu readMenuFile(Path menuFilePath) {
    // A null result means the menu file does not exist. That case yields an empty root menu rather
    // than an error.
    String menuXml = readMenuFileContent(menuFilePath);
    if (menuXml == null) {
      return new Menu(MENU_ROOT_NAME, null);
    }

    Menu ret = parseMenuFileContent(menuFilePath, menuXml);
    // A parsed root without a name is given the standard root name, so later writes always produce
    // a named root element.
    if (Strings.isNullOrEmpty(ret.getMenuName())) {
      ret.setMenuName(MENU_ROOT_NAME);
    }
    return ret;
  }

  private String deleteProgramEntry(String relativePath, IEnv env,
                                    @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    LinuxShortcutRelativePath rp = LinuxShortcutRelativePath.parse(relativePath);
    String desktopFileName = desktopFileName(rp.getShortcutName());
    Path desktopFile = env.getShortcutsDir().resolve(desktopFileName);
    // The shortcut file is deleted before the menu is touched. For a path without folders, no menu
    // file is read or written at all.
    ShortcutFileOperations.deleteShortcutFile(desktopFile, sideEffectDescriptionConsumer);

    if (rp.isHierarchical()) {
      Path menuFilePath = env.getMenusDir().resolve(menuFileName());
      Menu menu = readMenuFile(menuFilePath);
      deleteShortcutReference(menu, rp, env.getDirectoriesDir(), sideEffectDescriptionConsumer);
      // If no submenus remain, the merged menu file is deleted rather than rewritten as an empty
      // root menu.
      if (menu.getSubmenus().isEmpty()) {
        // Remove the whole file
        ShortcutFileOperations.deleteMenuFile(menuFilePath, sideEffectDescriptionConsumer);
      } else {
        // Update
        String menuContent = createMenuFileContent(menu);
        writeFile(menuFilePath, menuContent, sideEffectDescriptionConsumer);
      }
    }
    return desktopFileName;
  }

  private void unregisterUriSchemeHandler(String desktopFileName, IEnv env,
                                          @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    removeEntryFromFile(env.getMimeAppsFile(), desktopFileName, sideEffectDescriptionConsumer);
    removeEntryFromFile(env.getMimeInfoCacheFile(), desktopFileName, sideEffectDescriptionConsumer);
  }

  private void createStartMenuCategorizedEntry(String relativePath, FileShortcutCreationParameters params, IEnv env,
                                               @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    String[] parsed = splitStartMenuCategorizedEntryPath(relativePath);
    String categories = parsed[0];
    // The Categories value always ends with a semicolon, so "Foo;Bar" is written as "Foo;Bar;" and
    // "Foo;Bar;" stays as it is.
    if (!categories.endsWith(";")) {
      categories = categories + ";";
    }
    String shortcutName = parsed[1];

    String desktopContent = createDesktopFileContent(shortcutName, params,
                                                     Collections.singletonMap("Categories", categories));

    // Categorized entries get only a desktop file. No menu file or directory file is created for
    // them.
    Path desktopFile = env.getShortcutsDir().resolve(desktopFileName(shortcutName));
    writeFile(desktopFile, desktopContent, sideEffectDescriptionConsumer);
  }

  private String addUriSchemeForStartMenuCategorizedEntry(String relativePath, String protocol, IEnv env,
                                                          @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    String[] parsed = splitStartMenuCategorizedEntryPath(relativePath);
    // Only the shortcut part of the path matters here. The categories are validated but do not
    // affect the file name.
    String shortcutName = parsed[1];

    String desktopFileName = desktopFileName(shortcutName);
    Path desktopFile = env.getShortcutsDir().resolve(desktopFileName);
    appendEntryToFile(desktopFile, getMimeTypePrefix(), createUriSchemeHandlerEntry(protocol),
                      sideEffectDescriptionConsumer);
    return desktopFileName;
  }

  private String deleteStartMenuCategorizedEntry(String relativePath, IEnv env,
                                                 @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    String[] parsed = splitStartMenuCategorizedEntryPath(relativePath);
    String shortcutName = parsed[1];
    String desktopFileName = desktopFileName(shortcutName);
    Path desktopFile = env.getShortcutsDir().resolve(desktopFileName);
    ShortcutFileOperations.deleteShortcutFile(desktopFile, sideEffectDescriptionConsumer);
    return desktopFileName;
  }

  private String[] splitStartMenuCategorizedEntryPath(String relativePath) {
    String[] parsed = relativePath.split("/");
    // String.split drops trailing empty strings. So "Foo;/Bar/" gives two parts and is accepted.
    // "Foo;/" gives one part and "/Bar" gives an empty first part, and both are rejected.
    if (parsed.length != 2 || Strings.isNullOrEmpty(parsed[0]) || Strings.isNullOrEmpty(parsed[1])) {
      // entry must consist of 2 parts, each of which must be non-empty and non-null
      // we assume that slashes are not allowed in the category name
      throw new OsDesktopException(IMessagesList.Messages.invalidCategorizedStartMenuShortcut(relativePath));
    }
    return parsed;
  }

  private void createProgramEntry(String relativePath, FileShortcutCreationParameters params, IEnv env,
                                  @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    LinuxShortcutRelativePath rp = LinuxShortcutRelativePath.parse(relativePath);
    // A shortcut must sit in at least one folder; "Bar" alone is rejected, while "Foo/Bar" is
    // accepted.
    if (!rp.isHierarchical()) {
      throw new OsDesktopException(IMessagesList.Messages.cannotCreateShortcutInMenuRoot());
    }
    String desktopContent = createDesktopFileContent(rp.getShortcutName(), params);
    Path desktopFile = env.getShortcutsDir().resolve(desktopFileName(rp.getShortcutName()));
    // The desktop file is written before the menu file that references it by name. Creating the
    // same entry again overwrites the desktop file.
    writeFile(desktopFile, desktopContent, sideEffectDescriptionConsumer);
    Path menuFilePath = env.getMenusDir().resolve(menuFileName());
    Menu menu = readMenuFile(menuFilePath);
    // Returns the deepest submenu of the path, creating any missing levels inside the in-memory
    // root menu.
    Menu menuWithTheFile = createDirectories(menu, rp, env.getDirectoriesDir(), sideEffectDescriptionConsumer);
    menuWithTheFile.addIncludedFileName(desktopFileName(rp.getShortcutName()));
    // The whole root is serialized, not just the submenu that received the file, because the file
    // holds the full tree.
    String menuContent = createMenuFileContent(menu);
    writeFile(menuFilePath, menuContent, sideEffectDescriptionConsumer);
  }

  private String addUriSchemeForProgramEntry(String relativePath, String protocol, IEnv env,
                                             @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    LinuxShortcutRelativePath rp = LinuxShortcutRelativePath.parse(relativePath);
    if (!rp.isHierarchical()) {
      throw new OsDesktopException(IMessagesList.Messages.cannotCreateShortcutInMenuRoot());
    }
    String desktopFileName = desktopFileName(rp.getShortcutName());
    Path desktopFile = env.getShortcutsDir().resolve(desktopFileName);
    appendEntryToFile(desktopFile, getMimeTypePrefix(), createUriSchemeHandlerEntry(protocol),
                      sideEffectDescriptionConsumer);
    return desktopFileName;
  }

  private String createUriSchemeProgramEntry(String protocol, UriSchemeRegistrationParameters params, IEnv env,
                                             @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    String desktopContent = createDesktopFileContent(protocol, params);
    String desktopFileName = desktopFileName(protocol);
    // For scheme-only entries, the protocol itself serves as the shortcut name. The result is a
    // desktop file named after the scheme, with no menu reference.
    Path desktopFile = env.getShortcutsDir().resolve(desktopFileName);
    writeFile(desktopFile, desktopContent, sideEffectDescriptionConsumer);
    return desktopFileName;
  }

  private void registerUriSchemeHandler(String protocol, String desktopFileName, IEnv env,
                                        @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    // The same scheme handler key is appended to both the mime apps list and the mime info cache,
    // mapped to the desktop file name.
    String property = createUriSchemeHandlerEntry(protocol);
    appendEntryToFile(env.getMimeAppsFile(), property, desktopFileName, sideEffectDescriptionConsumer);
    appendEntryToFile(env.getMimeInfoCacheFile(), property, desktopFileName, sideEffectDescriptionConsumer);
  }

  @Nonnull
  private String createMenuFileContent(Menu menu) {
    try {
      StringWriter target = new StringWriter();
      target.write(MENU_FILE_HEADER);
      JAXBContext jaxbContext = JAXBContext.newInstance(menu.getClass());
      Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
      jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
      // Fragment mode suppresses the XML declaration, so the doctype header written above stays
      // the first line. Formatted output makes the file readable by hand.
      jaxbMarshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
      jaxbMarshaller.marshal(menu, target);
      return target.toString();
    } catch (JAXBException e) {
      throw new OsDesktopException(IMessagesList.Messages.cannotCreateMenuFile(), e);
    }
  }

  private void deleteShortcutReference(Menu menu, LinuxShortcutRelativePath rp, Path directoryFilesDir,
                                       @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    // Only the first pass, at the full folder path, removes the shortcut reference. Later passes
    // only prune folders that became empty.
    boolean isOnTopOfThePath = true;
    List<String> directoryNames = new ArrayList<>(rp.getDirectoryNames());
    // Each pass walks from the root down to the deepest remaining folder, then shortens the path
    // by one. For "A/B/X", the first pass removes X from B. If B is then empty, B is detached and
    // its directory file deleted, and the second pass checks A the same way.
    while (!directoryNames.isEmpty()) {
      Menu m = menu;
      Menu parent = menu;
      for (String directoryName : directoryNames) {
        Menu submenu = findSubmenu(m.getSubmenus(), directoryName);
        // If any folder on the path is missing, the menu is left unchanged from that point on.
        if (submenu == null) {
          // no such hierarchical path in this menu file
          return;
        }
        // The parent is tracked so that the deepest folder can be detached from it.
        parent = m;
        m = submenu;
      }

      if (isOnTopOfThePath) {
        m.deleteIncludedFileName(desktopFileName(rp.getShortcutName()));
        isOnTopOfThePath = false;
      }
      // A folder that still has submenus or file references stops the pruning. Folders above it
      // stay as well.
      if (!m.getSubmenus().isEmpty() || !m.getIncludedFileNames().isEmpty()) {
        return;
      }
      parent.deleteSubmenu(m);
      // The directory file name is taken as stored in the menu, not recomputed from the folder
      // name.
      String directoryName = m.getDirectory();
      if (!Strings.isNullOrEmpty(directoryName)) {
        Path dirFilePath = directoryFilesDir.resolve(directoryName);
        ShortcutFileOperations.deleteDirectoryFile(dirFilePath, sideEffectDescriptionConsumer);
      }
      directoryNames.remove(directoryNames.size() - 1);
    }
  }

  private Menu createDirectories(Menu menu, LinuxShortcutRelativePath rp, Path directoryFilesDir,
                                 @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    Menu m = menu;
    for (String directoryName : rp.getDirectoryNames()) {
      String dirFile = directoryFileName(directoryName);
      Path dirFilePath = directoryFilesDir.resolve(dirFile);
      // An existing directory file is kept as it is. Only a missing one is written.
      if (Files.notExists(dirFilePath)) {
        String dirContent = createDirectoryFileContent(directoryName);
        writeFile(dirFilePath, dirContent, sideEffectDescriptionConsumer);
      }
      Menu submenu = findSubmenu(m.getSubmenus(), directoryName);
      // Submenus are added only when absent, so repeating a creation with the same path does not
      // duplicate folders.
      if (submenu == null) {
        submenu = new Menu(directoryName, dirFile);
        m.addSubmenu(submenu);
      }
      m = submenu;
    }
    return m;
  }

  @Nullable
  private Menu findSubmenu(List<Menu> menus, String name) {
    // Returns the first submenu with the given name. If names were duplicated, only one of them
    // would be found.
    return menus.stream()
        .filter(m -> name.equals(m.getMenuName()))
        .findAny()
        .orElse(null);
  }

  @Nonnull
  private String createDirectoryFileContent(String name) {
    return "[Desktop Entry]\n"
        + "Type=Directory\n"
        + "Encoding=UTF-8\n"
        + "Name=" + name + "\n";
  }

  @Nonnull
  private Menu parseMenuFileContent(Path menuFile, String menuXml) {
    StreamSource source = new StreamSource(new StringReader(menuXml));
    XMLInputFactory xif = XMLInputFactory.newFactory();
    xif.setProperty(XMLInputFactory.SUPPORT_DTD, false); // for security

    try {
      @SuppressWarnings("XMLStreamReaderUsage")
      XMLStreamReader xsr = xif.createXMLStreamReader(source);
      JAXBContext jaxb = JAXBContext.newInstance(Menu.class);
      Unmarshaller unmarshaller = jaxb.createUnmarshaller();

      // Warnings are accepted and parsing continues. Errors and fatal errors abort the parse with
      // the file path, the parser message and the location, when known, in one message.
      unmarshaller.setEventHandler(event -> {
        int severity = event.getSeverity();
        if (severity != ValidationEvent.ERROR && severity != ValidationEvent.FATAL_ERROR) {
          return true;
        }
        String msg = getXmlParsingErrorMessage(menuFile)
            + getXmlParsingErrorMessage(event)
            + getXmlParsingErrorLocation(event);
        throw new OsDesktopException(msg, event.getLinkedException());
      });

      return (Menu) unmarshaller.unmarshal(xsr);
    } catch (XMLStreamException | JAXBException e) {
      throw new OsDesktopException(getXmlParsingErrorMessage(menuFile), e);
    }
  }

  @Nonnull
  private String getXmlParsingErrorLocation(ValidationEvent event) {
    ValidationEventLocator locator = event.getLocator();
    // Negative numbers mean the location is unknown. Then only the line is given, or nothing at
    // all.
    if (locator.getLineNumber() >= 0) {
      if (locator.getColumnNumber() >= 0) {
        return " " + IMessagesList.Messages.location(locator.getLineNumber(), locator.getColumnNumber());
      }
      return " " + IMessagesList.Messages.locationLine(locator.getLineNumber());
    }
    return "";
  }

  @Nonnull
  private String getXmlParsingErrorMessage(ValidationEvent event) {
    String message = Strings.emptyToNull(event.getMessage());
    // An empty parser message adds nothing, so the text is just the file-level message.
    return message != null ? " " + IMessagesList.Messages.error() + " " + message : "";
  }

  @Nonnull
  private String getXmlParsingErrorMessage(Path menuFile) {
    return IMessagesList.Messages.cannotParseMenu(menuFile);
  }

  @Nullable
  private String readMenuFileContent(Path menuFile) {
    byte[] bytes;
    try {
      bytes = Files.readAllBytes(menuFile);
    } catch (NoSuchFileException e) {
      // A missing menu file is treated as an empty menu
      return null;
    } catch (IOException e) {
      throw new OsDesktopException(IMessagesList.Messages.cannotReadMenu(menuFile), e);
    }
    // Menu files are always decoded as UTF-8, whatever the platform default charset is.
    return new String(bytes, StandardCharsets.UTF_8);
  }

  private interface IEnv {
    @Nonnull
    Path getShortcutsDir();

    @Nonnull
    Path getDirectoriesDir();

    @Nonnull
    Path getMenusDir();

    @Nonnull
    Path getMimeAppsFile();

    @Nonnull
    Path getMimeInfoCacheFile();
  }

  /**
   * Per-user locations under the XDG data and config homes. Missing directories are created on
   * request. The class is non-static because it uses the inherited xdg field.
   */
  private class UserEnv implements IEnv {
    @Nonnull
    @Override
    public Path getShortcutsDir() {
      return xdg.getUserDataHome(XdgBaseDirectory.AbsentAction.CREATE, "applications");
    }

    @Nonnull
    @Override
    public Path getDirectoriesDir() {
      return xdg.getUserDataHome(XdgBaseDirectory.AbsentAction.CREATE, "desktop-directories");
    }

    @Nonnull
    @Override
    public Path getMenusDir() {
      return xdg.getUserConfigHome(XdgBaseDirectory.AbsentAction.CREATE, "menus", "applications-merged");
    }

    @Nonnull
    @Override
    public Path getMimeAppsFile() {
      Path ret = xdg.getUserConfigHome(XdgBaseDirectory.AbsentAction.CREATE).resolve("mimeapps.list");
      // The file is created if missing, so that appending and removing entries always have a file
      // to work on.
      ShortcutFileOperations.createFile(ret);
      return ret;
    }

    @Nonnull
    @Override
    public Path getMimeInfoCacheFile() {
      // The user mime info cache lives next to the user desktop files.
      Path ret = getShortcutsDir().resolve("mimeinfo.cache");
      ShortcutFileOperations.createFile(ret);
      return ret;
    }
  }

  /**
   * Fixed system-wide locations. Creating directories and writing files there needs write access
   * to these system paths.
   */
  private static class CommonEnv implements IEnv {
    @Nonnull
    @Override
    public Path getShortcutsDir() {
      Path ret = Paths.get("/usr/share/applications");
      ShortcutFileOperations.createDirectories(ret);
      return ret;
    }

    @Nonnull
    @Override
    public Path getDirectoriesDir() {
      Path ret = Paths.get("/usr/share/desktop-directories");
      ShortcutFileOperations.createDirectories(ret);
      return ret;
    }

    @Nonnull
    @Override
    public Path getMenusDir() {
      Path ret = Paths.get("/etc/xdg/menus/applications-merged");
      ShortcutFileOperations.createDirectories(ret);
      return ret;
    }

    @Nonnull
    @Override
    public Path getMimeAppsFile() {
      // The common scheme handlers are recorded in defaults.list inside the shared applications
      // directory.
      Path ret = Paths.get("/usr/share/applications/defaults.list");
      ShortcutFileOperations.createFile(ret);
      return ret;
    }

    @Nonnull
    @Override
    public Path getMimeInfoCacheFile() {
      Path ret = Paths.get("/usr/share/applications/mimeinfo.cache");
      ShortcutFileOperations.createFile(ret);
      return ret;
    }
  }
}
