/**
 * Makes parameters in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.chassis.os.desktop;

import com.e1c.annotations.ParametersAreNonnullByDefault;
