/*
 * Writes a diagnostic message to logcat under the "sdk" tag and to standard output when the
 * "debug" config flag is on (default on). It also appends the message to eq4096/debug.log in the
 * app files directory when "debug_to_file" is on (default off).
 */
package com.eq4096.up.debug;

import android.util.Log;

import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class debug {

    public static void out(String str){
        try {
            if (service.config.optBoolean("debug", true)) {
                Log.d(Tag, str);
                System.out.println(str);
            }
            if (service.config.optBoolean("debug_to_file", false)) {

                File mFile = new File(UP.app.getFilesDir() + "/eq4096/debug.log");
                mFile.getParentFile().mkdirs();
                // The file is opened in append mode and closed again for each message, so earlier
                // lines are kept.
                PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(mFile.getAbsolutePath(), true))); // true to append
                pw.println(str);
                pw.close();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }


    public final static String Tag = "sdk";

}
