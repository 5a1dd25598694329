/*
 * Holds the host app's Context in a static field for library code.
 */
package com.eq4096.up.core;

import android.content.Context;

public class UP {

    /**
     * The host app's Context, set by the app before it calls the library.
     */
    public static Context app;

}
