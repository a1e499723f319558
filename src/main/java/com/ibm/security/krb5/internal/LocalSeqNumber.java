/*
 * Thread-safe counter for outgoing message sequence numbers; every method is synchronized on the
 * instance.
 */
package com.ibm.security.krb5.internal;

/**
 * A sequence number kept by this side, starting at 0 unless given.
 */
public class LocalSeqNumber implements SeqNumber {

    private int lastSeqNumber;

    public LocalSeqNumber() {
    }

    public LocalSeqNumber(int start) {
        init(start);
    }

    public LocalSeqNumber(Integer start) {
        init(start.intValue());
    }

    public synchronized void init(int start) {
        lastSeqNumber = start;
    }

    public synchronized int current() {
        return lastSeqNumber;
    }

    public synchronized int step() {
        // Returns the number before advancing: after init(7), step() gives 7 and current() then
        // gives 8.
        return lastSeqNumber++;
    }
}
