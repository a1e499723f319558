/*
 * Records what is known about a fetched resource: its kind as one of five type constants, the
 * expires and maxAge values, and a flag that can be set once. classify sets the kind from a
 * content type prefix and falls back to tests on the URL's ending only while the kind is still
 * unknown; HttpClientConnection.parseResponse calls classify and setExpiry once a body length is
 * known, and markUsed lets exactly one caller claim the resource.
 */
package com.ibm.net.ssl.www.protocol.http;

public class ResourceInfo implements HttpResource {

    public static final int HTTP_TYPE = 0;
    public static final int FTP_TYPE = 1;
    public static final int FILE_TYPE = 2;
    public static final int JAR_TYPE = 3;
    public static final int UNKNOWN_TYPE = 4;
    public int expires;
    public int maxAge;
    public int lastModified;
    public int contentLength;
    public int type;
    public String url;
    public boolean used;

    public ResourceInfo(String url, String type) {
        expires = 0;
        maxAge = 0;
        used = false;
        this.url = url;
        // The type starts unknown so that classify's URL fallback runs when the content type
        // matches nothing.
        this.type = UNKNOWN_TYPE;
        expires = 0;
        classify(url, type);
    }

    // Sets the type from the content type, else from the URL's ending.
    public void classify(String url, String type) {
        // type is overwritten only on a match, so a later call cannot turn a known type back into
        // UNKNOWN_TYPE.
        if (type != null)
            if (type.startsWith(decodeString(""))) {
                this.type = FTP_TYPE;
            } else if (type.startsWith(decodeString(""))) {
                this.type = JAR_TYPE;
            } else if (type.equals(decodeString(""))) {
                this.type = FILE_TYPE;
            } else if (type.startsWith(decodeString(""))) {
                this.type = HTTP_TYPE;
            }
        if (this.type == UNKNOWN_TYPE)
            if (url.endsWith(decodeString("")) || url.endsWith("")
                || url.endsWith(decodeString(""))) {
                this.type = HTTP_TYPE;
            } else if (url.endsWith(decodeString(""))) {
                this.type = FILE_TYPE;
            } else if (url.endsWith(decodeString(""))
                || url.endsWith(decodeString(""))
                || url.endsWith(decodeString(""))
                || url.endsWith(decodeString(""))
                || url.endsWith(decodeString(""))) {
                this.type = FTP_TYPE;
            } else if (url.endsWith(decodeString(""))) {
                this.type = JAR_TYPE;
            }
    }

    /**
     * expires is set only while it is 0, but maxAge is replaced on every call: setExpiry(0, 1200)
     * then setExpiry(5, 500) leaves expires 1200 and maxAge 5.
     */
    public void setExpiry(int freshness_lifetime, int lastModified) {
        if (expires == 0)
            expires = lastModified;
        maxAge = freshness_lifetime;
    }

    /**
     * Returns whether the resource was already used; being synchronized, only the first caller
     * sees false.
     */
    public synchronized boolean markUsed() {
        if (!used) {
            used = true;
            return false;
        } else {
            return true;
        }
    }

    // Decodes a string literal that was XOR-encoded with a five-character key.
    private static String decodeString(String str) {
        int i = 0, j = 0;
        char[] c = str.toCharArray();
        int len = c.length;
        boolean change = (len > -1) ? true : false;
        while (true) {
            if (change) {
                if (j < len) {
                    change = false;
                } else
                    break;
            }
            char C = c[j];
            switch (j % 5) {
                case 0:
                    i = '*';
                    break;

                case 1:
                    i = '*';
                    break;

                case 2:
                    i = 'k';
                    break;

                case 3:
                    i = '\r';
                    break;

                default:
                    i = 'T';
                    break;
            }
            C ^= i;
            c[j] = C;
            j++;
            if (len != 0) {
                change = true;
            } else {
                c = c;
                change = false;
            }
        }
        return new String(c);
    }
}
