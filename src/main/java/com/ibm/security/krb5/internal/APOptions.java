/*
 * Bit-flag set for AP-REQ options, either empty or decoded from DER by BitFlags.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.internal.util.BitFlags;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The options of an AP-REQ (RFC 4120 5.5.1): 1 use-session-key,
 * 2 mutual-required.
 */
public class APOptions extends BitFlags {

    public APOptions() {
    }

    public APOptions(DerValue encoding) throws IOException {
        super(encoding);
    }
}
