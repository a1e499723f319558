/*
 * Read or take-and-advance contract that LocalSeqNumber implements for sequence numbers.
 */
package com.ibm.security.krb5.internal;

/**
 * A message sequence number (RFC 4120 5.5.1, 5.6.1).
 */
public interface SeqNumber {

    public int current();

    /**
     * Returns the current number and advances to the next one.
     */
    public int step();
}
