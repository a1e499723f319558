/*
 * Ticket flag bits built on BitFlags; they are used to test a cached ticket against login options
 * and to print the flags as letters.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.internal.util.BitFlags;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The flags of a ticket (RFC 4120 5.3): 1 forwardable, 2 forwarded,
 * 3 proxiable, 4 proxy, 5 may-postdate, 6 postdated, 7 invalid,
 * 8 renewable, 9 initial, 10 pre-authent, 11 hw-authent,
 * 12 transited-policy-checked, 13 ok-as-delegate.
 */
public class TicketFlags extends BitFlags {

    // the letters klist shows for flags 1 to 13
    private static final String letters = "FfPpDdiRIAHTO";

    public TicketFlags(boolean[] flags) {
        super(flags);
    }

    public TicketFlags(DerValue encoding) throws IOException {
        super(encoding);
    }

    /**
     * Returns true if the ticket has each of the flags 1 to 8 that the
     * login options ask for.
     */
    public boolean match(LoginOptions options) {
        // Only flags 1 to 8 are compared; for example, options asking for forwardable and
        // renewable reject a ticket that has F but no R.
        for (int i = 1; i <= 8; i++)
            if (options.get(i) && !get(i))
                return false;
        return true;
    }

    /**
     * Returns the letters of the set flags, e.g. "FRIA".
     */
    public String toString() {
        StringBuffer s = new StringBuffer();
        // Flag i maps to letters[i - 1], so flag 1 prints F and flag 13 prints O; flag 0 is never
        // shown.
        for (int i = 1; i <= letters.length(); i++)
            if (get(i))
                s.append(letters.charAt(i - 1));
        return s.toString();
    }
}
