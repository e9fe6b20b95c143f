/*
 * Splits a slash-separated menu item path into the trailing shortcut name and the folder names
 * before it, trimming each piece and dropping blank ones. Callers build it with parse and use
 * isHierarchical to tell a root-level item from one inside folders.
 */
package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nonnull;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

final class LinuxShortcutRelativePath {
  private final String shortcutName;
  private final List<String> directoryNames;

  private LinuxShortcutRelativePath(String shortcutName, List<String> directoryNames) {
    this.shortcutName = shortcutName;
    this.directoryNames = directoryNames;
  }

  @Nonnull
  static LinuxShortcutRelativePath parse(String relativePath) {
    List<String> elements = split(relativePath);
    // The last non-blank element becomes the shortcut name; for example " Foos/ /Bar " gives the
    // name "Bar" and the folders ["Foos"].
    String shortcutName = elements.remove(elements.size() - 1);
    List<String> directoryNames;
    if (elements.isEmpty()) {
      directoryNames = Collections.emptyList();
    } else {
      directoryNames = Collections.unmodifiableList(elements);
    }
    return new LinuxShortcutRelativePath(shortcutName, directoryNames);
  }

  @Nonnull
  String getShortcutName() {
    return shortcutName;
  }

  boolean isHierarchical() {
    return !directoryNames.isEmpty();
  }

  @Nonnull
  List<String> getDirectoryNames() {
    return directoryNames;
  }

  private static List<String> split(String relativePath) {
    String[] elements = relativePath.split("/");
    // String.split drops trailing empty strings, so input such as "/" yields no elements here.
    if (elements.length == 0) {
      throw new OsDesktopException(IMessagesList.Messages.invalidRelativePath(relativePath));
    }
    List<String> ret = Arrays.stream(elements)
        .map(String::trim)
        .filter(e -> !Strings.isNullOrEmpty(e))
        .collect(Collectors.toList());
    // Catches input like "" or " / " whose pieces are all blank, so parse never removes from an
    // empty list.
    if (ret.isEmpty()) {
      throw new OsDesktopException(IMessagesList.Messages.invalidRelativePath(relativePath));
    }
    return ret;
  }
}
