/*
 * Keeps a replay cache keyed by peer principal. add files each ReplayEntry under its principal in
 * a ReplayEntries list, creating and storing that list on first use. containsEntry reports whether
 * an equal entry is already listed for that principal.
 */
package com.ibm.security.krb5.internal.rcache;

import java.util.Hashtable;
import java.util.LinkedList;

public class ReplayTable extends Hashtable {

    public synchronized void add(String peerPrincipal, ReplayEntry replay) {
        ReplayEntries entries = (ReplayEntries) super.get(peerPrincipal);
        if (entries == null) {
            if (debug) {
                System.out.println(xorDecode("") + peerPrincipal + xorDecode("")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // The list gets this table as a back-reference so that it can remove its own principal
            // once all of its entries have expired.
            entries = new ReplayEntries(peerPrincipal, this);
            entries.insertEntry(replay);
            super.put(peerPrincipal, entries);
        } else {
            entries.insertEntry(replay);
            if (debug) {
                System.out.println(xorDecode("")); //$NON-NLS-1$
            }
        }
    }

    /**
     * Returns the given entry itself when the principal's list holds an equal one, and null
     * otherwise, including when the principal has no list.
     */
    public Object containsEntry(ReplayEntry replay, String peerPrincipal) {
        LinkedList list = (ReplayEntries) super.get(peerPrincipal);
        if (list == null) {
            return null;
        }
        if (list.contains(replay)) {
            return replay;
        }
        return null;
    }

    private static String xorDecode(String in) {
        char [] ca = in.toCharArray();
        int len = ca.length, i = 0;

        while (i < len) {
            ca[i] = (char)(ca[i] ^ xorKeys[i%5]);
            i++;
        }
        return new String(ca);
    }
    
    private static final int xorKeys[] = { 0x69, 0x1d, 0x41, 0x4d, 0x70 };
    private boolean debug = Boolean.getBoolean(xorDecode("")); //$NON-NLS-1$
}
