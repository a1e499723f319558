/*
 * Records the time of one authenticator as milliseconds plus microseconds. Equality covers both
 * fields, so entries can be found in hashed collections.
 */
package com.ibm.security.krb5.internal.rcache;

/**
 * The time of one authenticator seen: milliseconds and microseconds.
 */
public class ReplayEntry {

    public long timestamp;
    public int usec;

    public ReplayEntry(long timestamp, int usec) {
        this.timestamp = timestamp;
        this.usec = usec;
    }

    public boolean equals(Object o) {
        return (o instanceof ReplayEntry) && timestamp == ((ReplayEntry) o).timestamp
                && usec == ((ReplayEntry) o).usec;
    }

    public int hashCode() {
        // The cast keeps the low 32 bits of timestamp before the XOR, so equal entries always hash
        // alike.
        return (int) timestamp ^ usec;
    }
}
