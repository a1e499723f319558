/*
 * put checks the syntax, lowercases the host, and files exact names in a table and patterns in two
 * parallel lists kept at the same index. get tries the exact name first, then the patterns in the
 * order they were put.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A set of host names and host patterns, such as the hosts reached without
 * a proxy. A pattern has a '*' at its start ("*.example.com") or at its end
 * ("192.168.*").
 */
public class HostSet {

    private Hashtable names = new Hashtable();
    private Vector patterns = new Vector();
    private Vector patternValues = new Vector();

    public synchronized void put(String host, Object value)
            throws HostSyntaxException {
        int n = host.length();
        if (n == 0)
            throw new HostSyntaxException(host);
        for (int i = 0; i < n; i++) {
            char c = host.charAt(i);
            // A '*' is allowed only first or last, so "a*b" is rejected while a lone "*" is
            // accepted.
            if ((c == '*') ? (i != 0 && i != n - 1)
                : !(Character.isLetterOrDigit(c) || "-._:[]".indexOf(c) >= 0))
                throw new HostSyntaxException(host);
        }
        host = host.toLowerCase();
        if (host.indexOf('*') < 0) {
            // Putting the same name again replaces its value.
            names.put(host, value);
        } else {
            // A repeated pattern is added again, and get returns the value of the first one.
            patterns.addElement(host);
            patternValues.addElement(value);
        }
    }

    // Returns the value put for the host, or null when no name or pattern matches.
    public synchronized Object get(String host) {
        host = host.toLowerCase();
        Object value = names.get(host);
        for (int i = 0; value == null && i < patterns.size(); i++) {
            String p = (String) patterns.elementAt(i);
            // "*.x.com" matches "a.x.com" but not "x.com"; a lone "*" leaves an empty suffix and
            // matches every host.
            if (p.startsWith("*") ? host.endsWith(p.substring(1))
                : host.startsWith(p.substring(0, p.length() - 1)))
                value = patternValues.elementAt(i);
        }
        return value;
    }
}
