package com.ibm.security.krb5.internal.ktab;

/**
 * Marks the classes that read and write the keytab format (versions
 * 0x0501 and 0x0502).
 */
public interface KeyTabConstants {
}
