/*
 * Pins what JgssConfig reports when neither its implementation package nor its properties
 * directory is found, and that main then fails inside main itself.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class JgssConfigTest {

    // The implementation package name and the directory property are hidden
    // strings: no package is found and no properties file is read.
    @Test
    public void reportStopsAtMissingPackage() {
        JgssConfig config = JgssConfig.getInstance();
        assertNull(config.getImplementationPackage());
        // The missing directory is joined as the text "null" plus the separator, and nothing is
        // read from it.
        assertEquals("null" + File.separator, config.getConfigPath());
        assertTrue(config.getProperties().isEmpty());
        try {
            JgssConfig.main(new String[0]);
            fail("report printed");
        } catch (NullPointerException e) {
            assertEquals("main", e.getStackTrace()[0].getMethodName());
        }
    }
}
