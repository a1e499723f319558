/*
 * Holds one client socket with its output and input streams. connect opens the socket through
 * createSocket, which subclasses can override, and wraps it in an autoflushing PrintStream and a
 * BufferedInputStream; close releases all three so that isConnected reports false. The static
 * initializer chooses, once for all instances, the charset used for output, from a system property
 * read under privilege, falling back to a fixed name when the property is unset or fails the
 * charset test.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.util.Arrays;

public class HttpSocketConnection {

    protected Socket socket = null;
    public PrintStream output;
    public InputStream input;

    protected static int majorVersion = -1;
    protected static int minorVersion = -1;
    protected static String charsetName;

    static {
        String s = (String) AccessController.doPrivileged(
            new SystemPropertyAction());
        // An unset property falls back to a fixed name; a name that fails isValidCharset or throws
        // during the test is replaced by the same fallback.
        charsetName = ((s == null) ? decodeString("") : s);
        try {
            if (!isValidCharset(charsetName)) {
                charsetName = decodeString("");
            }
        } catch (Exception e) {
            charsetName = decodeString("");
        }
    }

    /**
     * Converts a fixed sentence with the named charset and compares the result with a fixed byte
     * array; an unknown name throws, and the static initializer handles that by using the
     * fallback.
     */
    private static boolean isValidCharset(String charsetName) throws Exception {
        String futureCharsetSentence = decodeString("");
        return Arrays.equals(CharsetConverter.forName(charsetName).convert(
            futureCharsetSentence.toCharArray()), new byte[] {});
    }

    public void connect(String host, int port) throws IOException,
            UnknownHostException {
        // Closes any earlier socket first, so calling connect again replaces the connection
        // instead of leaking it.
        if (socket != null)
            close();
        socket = createSocket(host, port);
        try {
            // The charset is passed only when a system property value sorts at or after a fixed
            // string; otherwise the platform default encoding is used.
            if (System.getProperties().getProperty(decodeString(""))
                .compareTo(decodeString("")) >= 0) {
                output = new PrintStream(new BufferedOutputStream(socket
                    .getOutputStream()), true, charsetName);
            } else {
                output = new PrintStream(new BufferedOutputStream(socket
                    .getOutputStream()), true);
            }
        } catch (UnsupportedEncodingException e) {
            throw new InternalError(charsetName + decodeString(""));
        }
        input = new BufferedInputStream(socket.getInputStream());
    }

    /**
     * Hook for subclasses to supply a different socket; HttpClientConnection.connect calls it too.
     */
    protected Socket createSocket(String host, int port) throws IOException,
            UnknownHostException {
        return new Socket(host, port);
    }

    protected InetAddress getLocalAddress() throws IOException {
        // Throws an IOException instead of a NullPointerException when no socket is open.
        if (socket == null)
            throw new IOException(decodeString(""));
        return socket.getLocalAddress();
    }

    public void close() throws IOException {
        // Does nothing when not connected, so calling close twice is harmless.
        if (!isConnected())
            return;
        socket.close();
        socket = null;
        input = null;
        output = null;
    }

    public boolean isConnected() {
        return (socket == null) ? false : true;
    }

    public HttpSocketConnection(String host, int port) throws IOException {
        connect(host, port);
    }

    public HttpSocketConnection() {}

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
                    i = '7';
                    break;

                case 1:
                    i = 'Y';
                    break;

                case 2:
                    i = '7';
                    break;

                case 3:
                    i = 'y';
                    break;

                default:
                    i = '_';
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
