package com.ibm.security.jgss.i18n;

/**
 * The message catalog under the short names the ktab tool uses.
 */
public class c extends MessageCatalog {

    private static final c instance = new c();

    public static c d() {
        return instance;
    }

    public String a(String key) {
        return format(key, null);
    }

    public String a(String key, Object[] args) {
        return format(key, args);
    }
}
