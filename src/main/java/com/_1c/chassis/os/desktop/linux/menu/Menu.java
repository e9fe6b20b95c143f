package com._1c.chassis.os.desktop.linux.menu;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Класс-проекция на тэг Menu XDG-файла системных меню.
 */
@XmlRootElement(name = "Menu")
@XmlType(name = "Menu", propOrder = {
     "name"
    , "directory"
    , "include"
    , "menu"
})

public class Menu {

    @XmlElement(name = "Name")
    private Name name;

    @XmlElement(name = "Directory")
    private Directory directory;

    @XmlElement(name = "Menu")
    private List<Menu> menu;

    // The Filename entries are marshalled inside one Include wrapper element; with a null list
    // JAXB writes no Include element at all.
    @XmlElementWrapper(name = "Include")
    @XmlElement(name = "Filename")
    private List<Filename> include;

    /**
     * Служебный конструктор.
     */
    public Menu() {
    }

    /**
     * Конструктор класса.
     *
     * @param menuName Menu Name
     * @param menuNameFileName Menu Name .directory file name
     */
    public Menu(final String menuName, @Nullable final String menuNameFileName) {
        this.name = new Name(menuName);
        // Without a file name the Directory element is left out entirely rather than written
        // empty.
        if (menuNameFileName != null) {
            this.directory = new Directory(menuNameFileName);
        }
    }

    /**
     * Возвращает Menu Name.
     */
    @Nullable
    public String getMenuName() {
        return this.name == null ? null : this.name.getValue();
    }

    // Kept out of JAXB mapping so the name is bound only through the field.
    @XmlTransient
    public void setMenuName(final String menuName) {
        this.name = new Name(menuName);
    }

    /**
     * Возвращает Menu Name .directory File Name.
     */
    @Nullable
    public String getDirectory() {
        return this.directory == null ? null : this.directory.getValue();
    }

    /**
     * Возвращает список вложенных подменю.
     */
    @Nonnull
    public List<Menu> getSubmenus() {
        // The view is read-only; callers change submenus through addSubmenu and deleteSubmenu,
        // which create the list on first use.
        return this.menu == null ? Collections.emptyList() : Collections.unmodifiableList(this.menu);
    }

    /**
     * Добавляет в список вложенных подменю новое подменю.
     *
     * @param submenu добавляемое подменю
     */
    public void addSubmenu(final Menu submenu) {
        if (this.menu == null) {
            this.menu = new ArrayList<>();
        }
        this.menu.add(submenu);
    }

    /**
     * Удаляет подменю из списка вложенных подменю.
     *
     * @param submenu удаляемое подменю
     *
     * @return признак успешности удаления подменю из списка
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean deleteSubmenu(final Menu submenu) {
        // Returns false when no submenu was ever added; the match uses Menu.equals, so any
        // structurally equal submenu is removed.
        return this.menu != null && this.menu.remove(submenu);
    }

    /**
     * Возвращает список подключаемых файлов XDG-меню.
     */
    @Nonnull
    public List<String> getIncludedFileNames() {
        if (this.include == null) {
            return Collections.emptyList();
        }
        return this.include.stream()
            .map(Filename::getValue)
            .collect(Collectors.toList());
    }

    /**
     * Добавляет имя подключаемого файла к списку подключаемых файлов XDG-меню.
     *
     * @param fileName имя подключаемого файла
     */
    public void addIncludedFileName(final String fileName) {
        if (this.include == null) {
            this.include = new ArrayList<>();
        }
        final Filename fn = new Filename(fileName);
        // Duplicate names are skipped, which relies on Filename equality by value; adding the same
        // file twice leaves one entry.
        if (!this.include.contains(fn)) {
            this.include.add(fn);
        }
    }

    /**
     * Удаляет имя подключаемого файла из списка подключаемых файлов XDG-меню.
     *
     * @param fileName имя подключаемого файла
     *
     * @return признак успешности удаления имени подключаемого файла из списка
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean deleteIncludedFileName(final String fileName) {
        // Removal builds a fresh Filename, so it matches only through Filename equality, and only
        // the first equal entry is removed.
        return this.include != null && this.include.remove(new Filename(fileName));
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final Menu menu1 = (Menu) o;
        // Equality compares the whole subtree, including nested submenus and includes, so a null
        // list differs from an empty one.
        return Objects.equals(this.name, menu1.name)
            && Objects.equals(this.directory, menu1.directory)
            && Objects.equals(this.menu, menu1.menu)
            && Objects.equals(this.include, menu1.include);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.name, this.directory, this.menu, this.include);
    }
}
