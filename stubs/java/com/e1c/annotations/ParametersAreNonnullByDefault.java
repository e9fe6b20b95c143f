/*
 * Stand-in for the maker's annotation package com.e1c.annotations, which no registry serves:
 * a plain marker annotation with no checks behind it.
 */
package com.e1c.annotations;

/**
 * Marker annotation.
 */
public @interface ParametersAreNonnullByDefault {
}
