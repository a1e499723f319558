/*
 * Exercises the keytab classes end to end. A file keytab is created, filled, saved, reloaded and
 * edited, then inspected at byte level. Stream keytabs are built in memory to check how entries
 * are framed. The byte checks rely on the layout the assertions show: a two-byte version, then for
 * each entry a four-byte length followed by that many bytes. The TemporaryFolder rule gives each
 * test its own folder, so no keytab carries over between tests.
 */
package com.ibm.security.krb5.internal.ktab;

import static org.junit.Assert.*;

import com.ibm.security.krb5.PrincipalName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyTabTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static PrincipalName name(String s) throws Exception {
        return new PrincipalName(s + "@SECURITY.TEST");
    }

    @Test
    public void entriesAddedDeletedSavedAndReloaded() throws Exception {
        String file = new File(tmp.getRoot(), "keytab").getPath();
        // No file exists yet, and getInstance gives null rather than an empty table.
        assertNull(KeyTab.getInstance(file));
        KeyTab tab = KeyTab.create(file);
        assertEquals(0, tab.getEntries().length);
        tab.addKey(name("host/localhost"), "secret");
        tab.addKey(name("user"), "secret");
        // Same principal again: its entry is replaced, not added. Three adds therefore leave two
        // entries, and the new host entry comes after user's.
        tab.addKey(name("host/localhost"), "other");
        tab.save();

        tab = KeyTab.getInstance(file);
        KeyTabEntry[] entries = tab.getEntries();
        assertEquals(2, entries.length);
        assertEquals("user@SECURITY.TEST", entries[0].getService().toString());
        assertEquals(1, entries[0].getKeyVersion());
        // a replaced key gets the next version number
        assertEquals(2, tab.getEntry(name("host/localhost")).getKey().getKeyVersionNumber().intValue());
        assertEquals(1, entries[1].getKeyType());
        assertEquals(16, entries[1].getKeyString().length());

        tab.removeEntry(name("user"));
        tab.save();
        tab = KeyTab.getInstance(new File(file));
        assertEquals(1, tab.getEntries().length);
        assertNull(tab.getKeys(name("user")));
        byte[] data = Files.readAllBytes(new File(file).toPath());
        assertEquals(0x0502, ((data[0] & 0xff) << 8) | data[1]);
        // With one entry the file is 2 version bytes, 4 length bytes and the entry, so entryLength
        // counts neither header.
        assertEquals(data.length - 6, tab.getEntries()[0].entryLength());
    }

    @Test
    public void entryTailSkippedAndTruncatedTableRejected() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StreamKeyTab tab = new StreamKeyTab(bytes);
        tab.addKey(name("user"), "secret");
        tab.save();
        byte[] plain = bytes.toByteArray();

        // the same entry twice, each with a 32-bit key version after the key
        ByteArrayOutputStream longer = new ByteArrayOutputStream();
        KeyTabOutputStream out = new KeyTabOutputStream(longer);
        out.writeHeader();
        for (int i = 0; i < 2; i++) {
            // The length covers the entry bytes (plain.length - 6) plus the extra 4-byte version
            // written after them, hence plain.length - 2.
            out.write32(plain.length - 2);
            out.write(plain, 6, plain.length - 6);
            out.write32(7);
        }
        tab = new StreamKeyTab(new ByteArrayInputStream(longer.toByteArray()));
        // Both entries are found, so the reader goes by the declared length and skips the 4
        // trailing bytes instead of reading them as the next entry.
        assertEquals(2, tab.getEntries().length);
        assertEquals("user@SECURITY.TEST", tab.getEntries()[1].getService().toString());

        try {
            // Cutting at 30 bytes ends the data inside the entry's declared length, which must
            // give EOFException.
            new StreamKeyTab(new ByteArrayInputStream(Arrays.copyOf(plain, 30)));
            fail("truncated keytab read");
        } catch (EOFException e) {
        }
    }

    @Test
    public void version0501KeytabSavedAndReadBack() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The input is only the 0x0501 version header, so the table starts with no entries.
        StreamKeyTab tab = new StreamKeyTab(new ByteArrayInputStream(new byte[] {5, 1}), bytes);
        tab.addKey(name("host/localhost"), "secret");
        tab.addKey(name("user"), "secret");
        tab.save();
        tab = new StreamKeyTab(new ByteArrayInputStream(bytes.toByteArray()));
        KeyTabEntry[] entries = tab.getEntries();
        assertEquals(2, entries.length);
        assertEquals("host/localhost@SECURITY.TEST", entries[0].getService().toString());
        assertEquals("user@SECURITY.TEST", entries[1].getService().toString());
        assertEquals(1, entries[1].getKeyVersion());
        assertEquals(16, entries[1].getKeyString().length());
    }
}
