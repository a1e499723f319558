/*
 * One shared instance answers every getter. Each lookup method, whatever its name, ends in format,
 * so a message depends only on its key and arguments.
 */
package com.ibm.security.jgss.i18n;

/**
 * The message catalog. No message text ships with the product, so a message
 * is its key followed by its arguments, separated by spaces; empty parts are
 * left out. Every message of the package is made by {@link #format}.
 */
public class MessageCatalog implements MessageBundle {

    /**
     * The catalog has no per-instance fields, so every caller of every getter gets identical
     * results.
     */
    private static final MessageCatalog instance = new MessageCatalog();

    public static MessageCatalog getInstance() {
        return instance;
    }

    public static MessageCatalog getErrorCatalog() {
        return instance;
    }

    public static MessageCatalog getContextCatalog() {
        return instance;
    }

    public static MessageCatalog getDisplayInstance() {
        return instance;
    }

    public String getMessage(String key) {
        return format(key, null);
    }

    public String getMessage(String key, Object[] args) {
        return format(key, args);
    }

    public String getString(String key) {
        return format(key, null);
    }

    public String formatMessage(String key, Object[] args) {
        return format(key, args);
    }

    public String format(String key, Object[] args) {
        // A null key starts the text empty, so format(null, {"a"}) gives "a" with no leading
        // space.
        StringBuffer sb = new StringBuffer(key == null ? "" : key);
        for (int i = 0; args != null && i < args.length; i++) {
            // String.valueOf turns a null argument into "null"; only empty string forms are
            // dropped, so key "k" with {"a", "", null} gives "k a null".
            String s = String.valueOf(args[i]);
            if (s.length() == 0)
                continue;
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(s);
        }
        return sb.toString();
    }
}
