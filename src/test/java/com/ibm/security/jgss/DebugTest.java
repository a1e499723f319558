/*
 * Checks that Debug prints a message only when its category is switched on. System.out is swapped
 * for a buffer during the calls and restored in finally, whatever happens.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DebugTest {

    @Test
    public void printsOnlyCategoriesSwitchedOn() {
        PrintStream saved = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            // the debug property's name is hidden: only the application
            // category is on by default
            Debug d = new Debug();
            d.out(Debug.OPTS_CAT_APPLICATION, "app");
            d.out(Debug.OPTS_CAT_CONTEXT, "ctx");
            d.set(Debug.OPTS_CAT_CONTEXT);
            d.out(Debug.OPTS_CAT_CONTEXT, "ctx2");
            // Nothing is printed for OPTS_ALL while only some categories are on.
            d.out(Debug.OPTS_ALL, "all");
            d.unset(Debug.OPTS_ALL);
            // Unsetting OPTS_ALL switches every category off, including the default application
            // one.
            assertFalse(d.on());
            d.out(Debug.OPTS_CAT_APPLICATION, "gone");
            d.set(Debug.OPTS_ALL);
            assertTrue(d.on(Debug.OPTS_CAT_QOP));
            // Byte arrays print as hex values separated by spaces, so {0x41, 0x42} shows as "41
            // 42".
            d.out(Debug.OPTS_CAT_MIC, new byte[] { 0x41, 0x42 });
        } finally {
            System.setOut(saved);
        }
        String out = buf.toString();
        assertTrue(out.startsWith("app" + System.lineSeparator() + "ctx2"
                + System.lineSeparator()));
        assertFalse(out.contains("ctx" + System.lineSeparator() + "ctx"));
        assertFalse(out.contains("all"));
        assertFalse(out.contains("gone"));
        assertTrue(out.contains("41 42"));
    }
}
