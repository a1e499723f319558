/*
 * Represents a Kerberos time as milliseconds since the epoch plus extra microseconds. It converts
 * the time to and from a DER GeneralizedTime and compares times with each other and with the
 * clock, allowing for a configured skew. Encoding goes through toDate, so the extra microseconds
 * never reach the encoding; they travel separately via getMicroSeconds.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Date;

/**
 * A Kerberos time (RFC 4120 5.2.3: a GeneralizedTime with whole seconds),
 * held in milliseconds plus the microseconds below them, as the
 * authenticators carry them.
 */
public class KerberosTime {

    private long kerberosTime; // milliseconds since the epoch
    private int microSeconds;  // microseconds below the millisecond

    /**
     * The zero time, 19700101000000Z (as a requested end time: no limit).
     */
    public KerberosTime() {
    }

    /**
     * The current time if <code>initToNow</code>, else the zero time.
     */
    public KerberosTime(boolean initToNow) {
        if (initToNow)
            kerberosTime = System.currentTimeMillis();
    }

    public KerberosTime(long time) {
        kerberosTime = time;
    }

    public KerberosTime(Date time) {
        kerberosTime = time.getTime();
    }

    public KerberosTime(DerValue encoding) throws Asn1Exception, IOException {
        // 0x18 is the universal GeneralizedTime tag; a decoded time has no extra microseconds, so
        // that field stays 0.
        if (encoding.getTag() != 0x18)
            throw new Asn1Exception(906);
        kerberosTime = encoding.getGeneralizedTime().getTime();
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putGeneralizedTime(toDate());
        return out.toByteArray();
    }

    public long getTime() {
        return kerberosTime;
    }

    public Date toDate() {
        return new Date(kerberosTime);
    }

    /**
     * Returns the microseconds within the second.
     */
    public int getMicroSeconds() {
        // Example: a time ending in 123 ms with 456 extra microseconds gives 123 * 1000 + 456 =
        // 123456.
        return (int) (kerberosTime % 1000) * 1000 + microSeconds;
    }

    /**
     * Sets the microseconds within the second; null leaves the time as it is.
     */
    public void setMicroSeconds(Integer usec) {
        if (usec == null)
            return;
        int u = usec.intValue();
        // The sub-second part is replaced, not added to: for u = 123456 the milliseconds end in
        // 123 and microSeconds becomes 456, so getMicroSeconds returns u again.
        kerberosTime = kerberosTime - kerberosTime % 1000 + u / 1000;
        microSeconds = u % 1000;
    }

    public boolean isZero() {
        return kerberosTime == 0 && microSeconds == 0;
    }

    public boolean greaterThan(KerberosTime time) {
        return kerberosTime > time.kerberosTime || kerberosTime == time.kerberosTime
                && microSeconds > time.microSeconds;
    }

    /**
     * Returns true if this time is later than <code>time</code> by more
     * than the allowed clock skew.
     */
    public boolean greaterThanWRTClockSkew(KerberosTime time) {
        // Only milliseconds are compared; with the default skew of 300 s this is true when this
        // time is more than 300000 ms later.
        return kerberosTime - time.kerberosTime > getClockSkew() * 1000L;
    }

    /**
     * Returns true if this time is within the allowed clock skew of now.
     */
    public boolean inClockSkew() {
        return Math.abs(kerberosTime - System.currentTimeMillis()) <= getClockSkew() * 1000L;
    }

    /**
     * The allowed clock skew in seconds: "clockskew" of [libdefaults], by
     * default 300.
     */
    private static int getClockSkew() {
        // Integer.MIN_VALUE marks a missing setting: it survives when the lookup throws, and 300
        // then replaces it. The configuration is read again on every call.
        int skew = Integer.MIN_VALUE;
        try {
            skew = Config.getInstance().getDefaultIntValue("clockskew", "libdefaults");
        } catch (KrbException e) {
        }
        return (skew == Integer.MIN_VALUE) ? 300 : skew;
    }

    public boolean equals(Object o) {
        return (o instanceof KerberosTime) && kerberosTime == ((KerberosTime) o).kerberosTime
                && microSeconds == ((KerberosTime) o).microSeconds;
    }

    public int hashCode() {
        // Uses both fields that equals compares, so equal times hash alike.
        return (int) kerberosTime ^ microSeconds;
    }

    public String toString() {
        return toDate().toString();
    }
}
