/**
 * Parameters here are non-null unless marked Nullable, as in the Menu constructor.
 */
@ParametersAreNonnullByDefault
package com._1c.chassis.os.desktop.linux.menu;

import com.e1c.annotations.ParametersAreNonnullByDefault;
