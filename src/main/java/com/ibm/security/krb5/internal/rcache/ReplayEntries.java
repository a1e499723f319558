package com.ibm.security.krb5.internal.rcache;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * The replay entries of one principal, ordered from newest to oldest.
 */

public class ReplayEntries extends LinkedList {

    private String principal;

    private ReplayTable table;

    public ReplayEntries(String peerPrincipal, ReplayTable table) {
        super();
        principal = peerPrincipal;
        this.table = table;
    }

    public synchronized void insertEntry(ReplayEntry newEntry) {
        if (size() == 0) { // list is empty
            addFirst(newEntry);
        } else {
            ReplayEntry head = (ReplayEntry) getFirst();
            if (head.timestamp < newEntry.timestamp) {
                addFirst(newEntry);
            } else if (head.timestamp == newEntry.timestamp && head.usec < newEntry.usec) {
                addFirst(newEntry);
            } else { // larger, go to check the next entry
                ListIterator iterator = listIterator(1);
                while (iterator.hasNext()) {
                    ReplayEntry next = (ReplayEntry) iterator.next();
                    if (next.timestamp < newEntry.timestamp) {
                        add(indexOf(next), newEntry);
                        break;
                    } else if (next.timestamp == newEntry.timestamp) {
                        if (next.usec < newEntry.usec) {
                            add(indexOf(next), newEntry);
                            break;
                        }
                    }
                }
                // older than all entries: the last one
                if (!contains(newEntry))
                    addLast(newEntry);
            }
        }
        // Gradually clean expired entries out
        //

        // First establish lookup table timeout operand
        long timeout = 300; // default timeout in seconds
        try {
            timeout = Config.getInstance().getDefaultIntValue(xorDecode(""), xorDecode("")); //$NON-NLS-1$ //$NON-NLS-2$
            if (timeout == Integer.MIN_VALUE)
                timeout = 300;
        } catch (KrbException e) {
        }
        long timeoutTime = System.currentTimeMillis() - (timeout * 1000);

        // The list is ordered newest first, so every entry from the
        // first expired one on is expired too.
        int idx = -1;
        ListIterator iter = this.listIterator(0);
        while (iter.hasNext()) {
            ReplayEntry re = (ReplayEntry) iter.next();
            if (re.timestamp < timeoutTime) {
                idx = indexOf(re);
                break;
            }
        }
        if (idx > -1) {
            while (size() > idx) {
                removeLast();
            }
        }

        if (size() <= 0) {
            // Drop the principal once all of its entries have expired.
            table.remove(principal);
        }
        if (debug) {
            printAll();
        }
    }

    private void printAll() {
        Object[] entries = this.toArray();
        for (int i = 0; i < entries.length; i++) {
            System.out.println(xorDecode("") + i + xorDecode("") + ((ReplayEntry)entries[i]).timestamp + "" + ((ReplayEntry)entries[i]).usec);
        }
    }

    private boolean debug = Boolean.getBoolean(xorDecode("")); //$NON-NLS-1$

    private static String xorDecode(String in) {
        char [] ca = in.toCharArray();
        int len = ca.length, i = 0;

        while (i < len) {
            ca[i] = (char)(ca[i] ^ xorKeys[i%5]);
            i++;
        }
        return new String(ca);
    }
    
    private static final int xorKeys[] = { 0x0f, 0x07, 0x34, 0x0d, 0x28 };
}
