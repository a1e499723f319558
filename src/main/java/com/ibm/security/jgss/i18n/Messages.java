/*
 * Catalog subclass with its own single instance; getMsg is format under another name, so
 * getMsg("k", {"a"}) gives "k a".
 */
package com.ibm.security.jgss.i18n;

/**
 * The message catalog under the names the Kerberos tools use.
 */
public class Messages extends MessageCatalog {

    private static final Messages instance = new Messages();

    public static Messages getInstance() {
        return instance;
    }

    public String getMsg(String key) {
        return format(key, null);
    }

    public String getMsg(String key, Object[] args) {
        return format(key, args);
    }
}
