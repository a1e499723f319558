/*
 * Parses the value once into lowercased names, which findInt then looks up.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The parameters of a keep-alive header value, such as "timeout=5, max=100".
 */
class KeepAliveHeader {

    private Hashtable params = new Hashtable();

    KeepAliveHeader(String value) {
        if (value == null)
            return;
        StringTokenizer st = new StringTokenizer(value, ",");
        while (st.hasMoreTokens()) {
            String p = st.nextToken();
            int eq = p.indexOf('=');
            // Tokens without '=', or starting with it, are dropped; " Timeout = 5" stores
            // "timeout" as "5", and a repeated name keeps its last value.
            if (eq > 0)
                params.put(p.substring(0, eq).trim().toLowerCase(), p
                    .substring(eq + 1).trim());
        }
    }

    // Returns the parameter as a number, or def when absent or not a number.
    int findInt(String key, int def) {
        try {
            // An absent key gives null, whose NumberFormatException is caught like a bad number.
            return Integer.parseInt((String) params.get(key.toLowerCase()));
        } catch (Exception e) {
            return def;
        }
    }
}
