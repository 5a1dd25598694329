/*
 * Checks that debug.out prints each message as a line, logs it under debug.Tag and appends it to
 * eq4096/debug.log when debug_to_file is set, and that debug set to false silences all of it. Each
 * test resets service.config so settings don't leak between tests.
 */
package com.eq4096.up.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;
import com.eq4096.up.utils.Http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class debugTest {

    @Before
    public void setUp() {
        UP.app = RuntimeEnvironment.getApplication();
        service.config = new JSONObject();
    }

    /**
     * Swaps System.out for a buffer while r runs and restores it in finally, so a throwing r still
     * leaves later output on the console.
     */
    private static String captureOut(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    @Test
    public void outLogsPrintsAndAppendsToFile() throws Exception {
        service.config.put("debug_to_file", true);
        String console = captureOut(() -> { debug.out("one"); debug.out("two"); });
        assertEquals("one\ntwo\n", console);
        assertEquals(2, ShadowLog.getLogsForTag(debug.Tag).size());
        // Both lines are in the file, one per call, so writes append rather than overwrite.
        assertEquals("one\ntwo\n", Http.readFile(new File(UP.app.getFilesDir(), "eq4096/debug.log")));
    }

    @Test
    public void debugFalsePrintsNothingAndErrorsAreNotThrown() throws Exception {
        service.config.put("debug", false);
        assertEquals("", captureOut(() -> debug.out("quiet")));
        assertTrue(ShadowLog.getLogsForTag(debug.Tag).isEmpty());
        service.config.put("debug_to_file", true);
        UP.app = null;
        // debug is still false here; the test passes only if out throws nothing with debug_to_file
        // set and no app.
        debug.out("no app");
    }
}
