/*
 * Exercises the name elements the Kerberos mechanism factory produces. It covers string parsing of
 * user names and host-based names, the export and import round trip, and refusal of malformed
 * export bytes. Each case passes a string or byte array and a GSS name type to getNameElement,
 * then compares the printed form or the GSSException major code.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.junit.Test;

/**
 * Kerberos names as the mechanism factory makes them for the GSS framework.
 */
public class Krb5GssNameTest {

    /**
     * JUnit creates a new test instance for each test method, so each method gets its own factory.
     */
    private final MechanismFactory factory = new Krb5MechFactory();

    @Test
    public void namesAreCanonicalizedExportedAndImported() throws Exception {
        // the mechanism Oid is hidden (GSSManagerImpl:34): the factory offers none
        assertNull(factory.getMechanismOid());

        // An NT_USER_NAME with an explicit realm prints exactly as given.
        GSSNameSpi user = factory.getNameElement("user@SECURITY.TEST", GSSName.NT_USER_NAME);
        assertEquals("user@SECURITY.TEST", user.toString());
        assertEquals(GSSName.NT_USER_NAME, user.getStringNameType());
        // The bytes from export() are fed back as NT_EXPORT_NAME and must yield an element equal
        // to the original.
        GSSNameSpi imported = factory.getNameElement(user.export(), GSSName.NT_EXPORT_NAME);
        assertTrue(imported.equals(user));
        // name lengths past the token: top bit set, and near Integer.MAX_VALUE
        for (byte first : new byte[] { -1, 127 }) {
            try {
                // The first four bytes are read as the name length, followed by one name byte.
                // Leading byte -1 gives 0xFFFFFFFF, which is negative as an int; leading byte 127
                // gives 0x7FFFFFFF. Both lengths exceed the single byte that is left, so the name
                // is refused with BAD_NAME rather than an array or allocation error.
                factory.getNameElement(new byte[] { first, -1, -1, -1, 'u' }, GSSName.NT_EXPORT_NAME);
                fail();
            } catch (GSSException e) {
                assertEquals(GSSException.BAD_NAME, e.getMajor());
            }
        }

        // without a realm the default realm is looked up under hidden names
        // (Krb5GssName:237): none is found and "null" is appended
        assertEquals("usernull", factory.getNameElement("user", GSSName.NT_USER_NAME).toString());

        // service@host -> service/host; the host's realm is looked up under a
        // hidden section (197), then taken from the DNS domain and joined with
        // a hidden separator (226)
        assertEquals("host/kdc.security.testSECURITY.TEST", factory.getNameElement(
                "host@kdc.security.test", GSSName.NT_HOSTBASED_SERVICE).toString());
        // a host without a domain falls back to the default realm: none (223)
        try {
            factory.getNameElement("host@localhost", GSSName.NT_HOSTBASED_SERVICE);
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_NAME, e.getMajor());
        }
    }
}
