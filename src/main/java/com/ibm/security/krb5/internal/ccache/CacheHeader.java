/*
 * Carries the KDC time offset that CcacheWriter.writeHeader writes; usec must be non-null whenever
 * sec is.
 */
package com.ibm.security.krb5.internal.ccache;

/**
 * The header of a version 0x0504 credentials cache. Of its tags only the
 * KDC time offset (tag 1: seconds, microseconds) is kept; it is null when
 * the header has none.
 */
public class CacheHeader {

    /**
     * Package-private so that the writer reads them directly.
     */
    Integer sec;
    Integer usec;

    public CacheHeader(int length, int tag, Integer sec, Integer usec) {
        this.sec = sec;
        this.usec = usec;
    }
}
