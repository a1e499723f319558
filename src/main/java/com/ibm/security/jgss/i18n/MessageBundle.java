/*
 * Contract MessageCatalog implements: a key's message, with or without arguments.
 */
package com.ibm.security.jgss.i18n;

/**
 * A source of messages looked up by key.
 */
public interface MessageBundle {

    String getMessage(String key);

    String format(String key, Object[] args);
}
