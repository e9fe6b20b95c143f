/*
 * Stand-in for the maker's i18n package com.e1c.g5.i18n, which no registry serves.
 */
package com.e1c.g5.i18n;

/**
 * Marks an interface whose methods return messages, see {@link LocalizableFactory}.
 */
public @interface Localizable {
}
