/*
 * Stand-in for the com.ibm.sslite TLS engine's alert exception (the engine is outside code that is
 * not in this repository): a handshake or certificate failure with a reason code.
 */
package com.ibm.sslite;

public class SSLAlertException extends Exception {

    // Reasons raised by this stand-in: 2 = certificate cannot be decoded, 10 = certificate
    // is not the issuer of the one before it, 14 = signature does not verify,
    // 23 = trust anchor not valid now.
    public int reason;

    public SSLAlertException(int reason, String message) {
        super(message);
        this.reason = reason;
    }
}
