/*
 * Checks what Config.getInstance answers from the installed test krb5.conf: the default realm, KDC
 * and admin server lookups, the domain-to-realm mapping, and integer and enctype defaults.
 */
package com.ibm.security.krb5.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Reads /etc/krb5.conf, installed from src/test/krb5.conf by src/test/run-tests.sh.
 */
public class ConfigTest {

    @Test
    public void answersFromTheConfigurationFile() throws Exception {
        Config config = Config.getInstance();
        assertEquals("SECURITY.TEST", config.getDefaultRealm());
        assertEquals("localhost", config.getMasterKDC("OTHER.TEST"));
        // A realm with no entry gives null rather than an exception.
        assertNull(config.getMasterKDC("NOWHERE.TEST"));
        assertEquals("localhost", config.getDefault("admin_server", "SECURITY.TEST"));
        assertEquals("false", config.getDefault("dns_lookup_kdc", "libdefaults"));
        assertEquals("OTHER.TEST", config.getDefault(".other.test", "domain_realm"));
        // the realm name also names a [capaths] subsection
        assertEquals(".", config.getDefault("OTHER.TEST", "SECURITY.TEST"));
        // getDefault looks only in the named section, so a key from another section is not found.
        assertNull(config.getDefault("OTHER.TEST", "libdefaults"));
        assertEquals(300, config.getDefaultIntValue("clockskew", "libdefaults"));
        // With no usable kdc_timeout value, getDefaultIntValue yields Integer.MIN_VALUE, not 0, so
        // callers must test for that value.
        assertEquals(Integer.MIN_VALUE, config.getDefaultIntValue("kdc_timeout", "libdefaults"));
        // etype names are matched by EncryptedData.stringToEncType, whose names are hidden
        assertNull(config.defaultEtype("default_tkt_enctypes"));
    }
}
