/*
 * Catalog subclass with its own single instance; getInstance hides the inherited one but formats
 * the same way.
 */
package com.ibm.security.jgss.i18n;

/**
 * The message catalog as the Kerberos credential element uses it.
 */
public class MessageFormatter extends MessageCatalog {

    private static final MessageFormatter instance = new MessageFormatter();

    public static MessageFormatter getInstance() {
        return instance;
    }
}
