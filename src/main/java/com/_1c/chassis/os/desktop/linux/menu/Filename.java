package com._1c.chassis.os.desktop.linux.menu;

import java.util.Objects;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Класс-проекция на тэг Filename XDG-файла системных меню: имя подключаемого .desktop файла.
 */
@XmlType(name = "Filename")
public class Filename {

    /**
     * The field is bound to the element's text, so <Filename>x</Filename> reads as value "x".
     */
    @XmlValue
    private String value;

    /**
     * Служебный конструктор.
     */
    public Filename() {
    }

    /**
     * Конструктор класса.
     *
     * @param value текст тэга
     */
    public Filename(final String value) {
        this.value = value;
    }

    /**
     * Возвращает текст тэга.
     */
    public String getValue() {
        return this.value;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // This needs an exact class match, so a subclass never equals a Filename.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(this.value, ((Filename) o).value);
    }

    @Override
    public int hashCode() {
        // Agrees with equals; a null value hashes to 0.
        return Objects.hashCode(this.value);
    }
}
