/*
 * Fills a ReplayTable for one principal with four authenticator entries given out of time order.
 * It then checks lookup, that other principals are kept apart, newest-first order and expiry.
 */
package com.ibm.security.krb5.internal.rcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

/**
 * The replay table: authenticator times per principal, newest first,
 * expired ones dropped (300 seconds).
 */
public class ReplayTableTest {

    @Test
    public void replays() {
        ReplayTable table = new ReplayTable();
        long now = System.currentTimeMillis();
        ReplayEntry first = new ReplayEntry(now, 5);
        table.add("user@SECURITY.TEST", first);
        table.add("user@SECURITY.TEST", new ReplayEntry(now - 1000, 0));
        table.add("user@SECURITY.TEST", new ReplayEntry(now, 3));
        table.add("user@SECURITY.TEST", new ReplayEntry(now - 2000, 0));
        // This is a new object equal to the first entry, and assertSame shows containsEntry
        // returns this argument itself, not the stored entry.
        ReplayEntry replay = new ReplayEntry(now, 5);
        assertSame(replay, table.containsEntry(replay, "user@SECURITY.TEST"));
        assertNull(table.containsEntry(replay, "other@SECURITY.TEST"));
        // newest first, an entry older than all at the end
        ReplayEntries entries = (ReplayEntries) table.get("user@SECURITY.TEST");
        assertEquals(Arrays.asList(new ReplayEntry[] {first, new ReplayEntry(now, 3),
                new ReplayEntry(now - 1000, 0), new ReplayEntry(now - 2000, 0)}), entries);
        // an expired entry is dropped
        table.add("user@SECURITY.TEST", new ReplayEntry(now - 301000, 0));
        // The size stays 4: the entry 301 seconds old is outside the 300-second window and is not
        // kept.
        assertEquals(4, entries.size());
    }
}
