/*
 * Holds an HTTP message head as two parallel vectors: parseHeader reads it from a stream, add, set
 * and reset change it, findValue and getValue query it, and print writes it back. Name lookups
 * ignore case and stop at the first match. A repeated field keeps every entry, but only its first
 * is reachable by name and the rest only by index.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Vector;

/**
 * An ordered list of HTTP header fields, used for request and response
 * heads alike. The first line of a head (request line or status line) is
 * an entry with a null key.
 */
public class HttpsRequest {

    /**
     * Index i of keys pairs with index i of values; every change goes through add, set or reset,
     * which keep both vectors the same length.
     */
    private Vector keys = new Vector();
    private Vector values = new Vector();

    public synchronized void add(String key, String value) {
        keys.addElement(key);
        values.addElement(value);
    }

    // Replaces the value of the first field of that name, else adds the field.
    public synchronized void set(String key, String value) {
        int i = indexOf(key);
        if (i < 0)
            add(key, value);
        else
            values.setElementAt(value, i);
    }

    public synchronized String findValue(String key) {
        int i = indexOf(key);
        return (i < 0) ? null : (String) values.elementAt(i);
    }

    public synchronized String getValue(int index) {
        if (index < 0 || index >= values.size())
            return null;
        return (String) values.elementAt(index);
    }

    public synchronized void reset() {
        keys.removeAllElements();
        values.removeAllElements();
    }

    private int indexOf(String key) {
        for (int i = 0; i < keys.size(); i++) {
            String k = (String) keys.elementAt(i);
            // A null key matches only a null-key entry, so findValue(null) gives the first line of
            // the head.
            if ((k == null) ? key == null : k.equalsIgnoreCase(key))
                return i;
        }
        return -1;
    }

    // Prints the head: one line per field, then the empty line.
    public synchronized void print(PrintStream out) {
        for (int i = 0; i < keys.size(); i++) {
            String k = (String) keys.elementAt(i);
            String v = (String) values.elementAt(i);
            if (k == null)
                out.print(v + "\r\n");
            else if (v == null)
                out.print(k + "\r\n");
            else
                out.print(k + ": " + v + "\r\n");
        }
        out.print("\r\n");
    }

    // Reads a head from the stream up to and including its empty line.
    public synchronized void parseHeader(InputStream in) throws IOException {
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            // The test is on the entry count, not on lines read, so parsing into a head that isn't
            // empty treats its first line as a field. A line such as "Host: a:8080" splits at the
            // first colon into "Host" and "a:8080".
            if (keys.size() == 0 || colon < 0)
                add(null, line);
            else
                add(line.substring(0, colon).trim(), line.substring(colon + 1)
                    .trim());
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        // Bytes are cast straight to chars and every CR is dropped, so only single-byte text reads
        // as sent. At end of stream a partial line is returned and an empty one gives null, which
        // ends parseHeader.
        while ((c = in.read()) != '\n') {
            if (c < 0)
                return (sb.length() == 0) ? null : sb.toString();
            if (c != '\r')
                sb.append((char) c);
        }
        return sb.toString();
    }
}
