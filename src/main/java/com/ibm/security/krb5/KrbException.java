package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.MessageBundle;
import com.ibm.security.jgss.i18n.MessageCatalog;
import com.ibm.security.krb5.internal.Krb5;

/**
 * An exception that is raised when errors related to Kerberos occur. It
 * carries a Kerberos return code and a message, which is localized unless it
 * is marked as already localized.
 */
public class KrbException extends Exception {

    private int returnCode;

    private String message;

    private String className = decryptString("");

    public static boolean traceEnabled = false;

    /**
     * Creates an exception from a return code, reported under the given class
     * name.
     */
    protected KrbException(String thisClass, int rc) {
        this(rc);
        if (thisClass != null)
            this.className = thisClass;
    }

    /**
     * Creates an exception with a message key and a variable number of
     * arguments, reported under the given class name.
     * 
     * @param rp
     *            a message key.
     * @param rtparams
     *            run time parameters that will be inserted into the message.
     */
    protected KrbException(String thisClass, String rp, Object[] rtparams) {
        this(rp, rtparams);
        if (thisClass != null)
            this.className = thisClass;
    }

    /**
     * Creates an exception with a return code, a message key and arguments,
     * reported under the given class name.
     */
    protected KrbException(String thisClass, int rc, String msg, Object[] parms) {
        this(rc, msg, parms);
        if (thisClass != null)
            this.className = thisClass;
    }

    /**
     * Creates an exception with a message or message key, reported under the
     * given class name.
     */
    protected KrbException(String thisClass, String msgKey, boolean trans) {
        this(msgKey, trans);
        if (thisClass != null)
            this.className = thisClass;
    }

    /**
     * Constructs an KrbException object.
     * 
     * @param key
     *            the key to the message for the exception
     * @param args
     *            the Object array that contains the arguments to be plugged
     *            into the message for the exception
     */
    public KrbException(String key, Object[] args) {

        if (key != null) {
            MessageCatalog rb = MessageCatalog.getInstance();
            if (Asn1Exception.mode == 0 && args != null) {
                message = rb.format(key, args);
                return;
            }
            message = rb.getMessage(key);
        }
    }

    /**
     * Constructor with a return code. The message is generated based on the
     * return code.
     * 
     * @param rc
     *            The return code passed from lower Kerberos layers.
     */

    public KrbException(int rc) {
        returnCode = rc;
        message = errorMessage(rc);
    }

    /**
     * Constructor with a return code, a message key and a variable-length
     * array of arguments.
     * 
     * @param msgKey
     *            message key.
     * @param rtparams
     *            run time parameters used for creating the final exception
     *            message.
     */

    public KrbException(int rc, String msgKey, Object[] rtparams) {
        this(msgKey, rtparams);
        returnCode = rc;
    }

    /**
     * Constructs a KrbException with a message or message key and a Krb5
     * return code.
     * 
     * @param rc
     *            Krb5 return code.
     * @param msgKey
     *            Krb error message or key.
     * @param xlate
     *            <code>true</code> if <code>msgKey</code> is a message that
     *            is used as it is, <code>false</code> if it is a key to be
     *            localized.
     */
    public KrbException(int rc, String msgKey, boolean xlate) {
        if (Asn1Exception.mode == 0 && xlate) {
            message = msgKey;
        } else {
            MessageCatalog rb = MessageCatalog.getInstance();
            message = rb.getMessage(msgKey);
        }
        returnCode = rc;
    }

    /**
     * Constructor with a message or message key.
     * 
     * @param msgKey
     *            message key or message.
     * @param xlate
     *            <code>true</code> if <code>msgKey</code> is a message that
     *            is used as it is, <code>false</code> if it is a key to be
     *            localized.
     */

    public KrbException(String msgKey, boolean xlate) {
        if (Asn1Exception.mode == 0 && xlate) {
            message = msgKey;
        } else {
            MessageCatalog rb = MessageCatalog.getInstance();
            message = rb.getMessage(msgKey);
        }
    }

    /** Returns the return code, or 0 if none was set. */

    public int returnCode() {
        return returnCode;
    }

    /**
     * Returns the message mapped to the return code of this exception.
     */
    public String returnCodeMessage() {
        return errorMessage(returnCode);
    }

    public static String errorMessage(int rc) {
        MessageCatalog rb = MessageCatalog.getInstance();

        String msg = Krb5.getErrorMessageKey(rc);
        if (Asn1Exception.mode == 0) {
            if (msg == null)
                return null;
            msg = rb.getMessage(msg);
        }
        return msg;

    }

    /**
     * Create a detailed message from the exception.
     */

    public String toString() {
        MessageCatalog rb = MessageCatalog.getDisplayInstance();
        if (Asn1Exception.mode != 0) {
            return message;
        }
        if (message == null) {
            return rb
                    .format(decryptString(""), new Object[] { className,
                            Integer.valueOf(returnCode) });
        } else {
            return rb.format(decryptString(""), new Object[] { className,
                    Integer.valueOf(returnCode), message });
        }
    }

    /**
     * Returns the same text as {@link #toString()}.
     * 
     * @return the detailed message.
     */

    public String getMessage() {
        return toString();
    }

    /**
     * Constructs an KrbException object with a message bundle, so that an
     * existing bundle can be reused.
     * 
     * @param key
     *            the key to the message for the exception
     * @param args
     *            the Object array that contains the arguments to be plugged
     *            into the message for the exception
     * @param bundle
     *            the bundle to retrieve the localized message from
     */
    public KrbException(String key, Object[] args, MessageBundle bundle) {
        if (key == null || bundle == null)
            return;

        if (args != null) {
            message = bundle.format(key, args);
            if (Asn1Exception.mode == 0) {
                return;
            }
        }
        message = bundle.getMessage(key);
    }

    /**
     * Constructs an KrbException object with a return code and with a message
     * bundle.
     * 
     * @param rc
     *            the return code from a Krb5 error
     * @param key
     *            the key to the message for the exception
     * @param args
     *            the Object array that contains the arguments to be plugged
     *            into the message for the exception
     * @param bundle
     *            the bundle to retrieve the localized message from
     */
    public KrbException(int rc, String key, Object[] args, MessageBundle bundle) {
        this(key, args, bundle);
        returnCode = rc;
    }

    private static String decryptString(String s) {
        char[] ac = s.toCharArray();
        int n = ac.length;
        for (int i = 0; i < n; i++) {
            int n4 = i % 5;
            ac[i] = (char) (ac[i] ^ (n4 != 0 ? ((n4 != 1) ? ((n4 != 2) ? ((n4 != 3) ? '\u001d' : 'Z') : '\\') : '\u001e') : '\u000e'));
        }
        return new String(ac);
    }

}
