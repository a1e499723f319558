/*
 * Carries a Kerberos error code for ASN.1 input that cannot be decoded, and offers two static int
 * switches that other Kerberos classes read.
 */
package com.ibm.security.krb5;

/**
 * Signals a malformed ASN.1 (DER) encoding. It also holds two switches that
 * the Kerberos classes read; they stay 0.
 */
public class Asn1Exception extends KrbException {

    public static int mode;

    public static int controlFlag;

    public Asn1Exception(int errorCode) {
        super(errorCode);
    }
}
