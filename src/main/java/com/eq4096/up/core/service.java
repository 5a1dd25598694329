/*
 * Holds library-wide settings and the offline flag in static fields shared by every caller.
 */
package com.eq4096.up.core;

import org.json.JSONObject;

public class service {

    /**
     * Settings the app may put, such as "debug" and "debug_to_file"; empty means the defaults.
     */
    public static JSONObject config = new JSONObject();

    /**
     * Whether the last request failed.
     */
    public static boolean offline = false;

    /**
     * Tests use this to preset the flag.
     */
    public static void setoffline(boolean b){
        offline = b;
    }

}
