/*
 * Opens HTTP client socket connections, choosing between a direct connection and a proxy, sends
 * requests and reads the response head to decide whether the socket may be reused. getConnection
 * either takes a connection from the shared static ConnectionCache or builds a new one, whose
 * constructor resolves the host and calls connectToHost. Callers then call sendRequest, then
 * readResponse, which rewraps the input stream to match how the body is framed, and finally
 * releaseConnection, which puts the connection back in the cache or closes it. The cache, the
 * keep-alive switch and the parsed non-proxy host set are static and shared by all instances.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

import com.ibm.net.ssl.www.protocol.https.HostSet;
import com.ibm.net.ssl.www.protocol.https.HostSyntaxException;
import com.ibm.net.ssl.www.protocol.https.HttpsRequest;

public class HttpClientConnection extends HttpSocketConnection {

    /**
     * Set by getConnection when this instance comes from the cache; isCached reports it.
     */
    protected boolean usingCachedHost = false;
    private boolean keepAliveRequested;
    HttpsRequest request;
    RequestBody requestBody = null;
    /**
     * Limits readResponse and parseResponse to one reconnect-and-resend after a failure; it is
     * cleared again once a reusable body stream is set up.
     */
    boolean retried = false;
    /**
     * The parsed non-proxy set and the property string it came from; isNonProxyHost parses again
     * only when the string changes.
     */
    private static HostSet nonProxyHosts = null;
    private static String lastNonProxyHosts = null;
    private static final int HTTP_CONTINUE = 100;
    static final int DEFAULT_PORT = 80;
    public static String proxyHost = null;
    public static int proxyPort = DEFAULT_PORT;
    /**
     * Proxy endpoint: taken from the constructor arguments when not direct, or recorded after a
     * successful proxy connect in connectToHost.
     */
    private String cachedHost = null;
    private int cachedPort = -1;
    /**
     * When true, connectToHost ignores both the caller-supplied proxy and the system proxy.
     */
    protected boolean direct;
    public boolean usingProxy = false;
    protected String hostAddress;
    protected int port;
    protected static ConnectionCache cache;
    private static boolean keepAliveEnabled;
    /**
     * Decided again for each response by parseResponse; while true, connectToHost returns early
     * and the open socket is reused.
     */
    boolean keepingAlive = false;
    /**
     * Acts as a count of remaining uses: parseResponse sets it for each response and
     * releaseConnection decrements it; -1 means the response gave no keep-alive information.
     */
    int keepAliveTimeout = -1;
    int keepAliveMax = 0;

    static {
        cache = new ConnectionCache();
        keepAliveEnabled = true;
        // keepAliveEnabled stays true unless the action returns a string, which Boolean.valueOf
        // turns false for any text other than "true" in any case.
        String s = (String) AccessController
            .doPrivileged(new KeepAliveAction());
        if (s != null)
            keepAliveEnabled = (Boolean.valueOf(s)).booleanValue();
        else
            keepAliveEnabled = true;
    }

    protected int getDefaultPort() {
        return DEFAULT_PORT;
    }

    public static synchronized void clearCache() {}

    protected URL url;

    int getKeepAliveMax() {
        return keepAliveMax;
    }

    /**
     * Asks ProxyHostAction first and DefaultProxyHostAction only if that yields null; an empty
     * result is turned into null so callers only need a null test.
     */
    private String getProxyHost() {
        String s = (String) AccessController.doPrivileged(new ProxyHostAction(
            this));
        if (s == null)
            s = (String) AccessController.doPrivileged(new DefaultProxyHostAction(
                this));
        if (s != null && s.length() == 0)
            s = null;
        return s;
    }

    private int getProxyPort() {
        // The action writes its answer into this one-element array; if it writes nothing, the port
        // returned is 0.
        int result[] = {0};
        AccessController.doPrivileged(new ProxyPortAction(this, result));
        return result[0];
    }

    public boolean isKeepAliveEnabled() {
        return keepAliveEnabled;
    }

    private boolean isNonProxyHost(String host) {
        // Locks the class object because nonProxyHosts and lastNonProxyHosts are static and shared
        // by every connection.
        synchronized (getClass()) {
            String hosts = (String) AccessController
                .doPrivileged(new NonProxyHostAction(this));
            // An unset property clears the set, so every later lookup returns false until the
            // property is set again.
            if (hosts == null)
                nonProxyHosts = null;
            else if (!hosts.equals(lastNonProxyHosts)) {
                HostSet hostset = new HostSet();
                StringTokenizer stringtokenizer = new StringTokenizer(hosts,
                    "", false);
                try {
                    while (stringtokenizer.hasMoreTokens())
                        hostset.put(stringtokenizer.nextToken().toLowerCase(),
                            Boolean.TRUE);
                } catch (HostSyntaxException hostsyntaxexception) {
                    // A syntax error ends parsing; the entries added before it are still kept as
                    // the new set.
                    System.err.println((new StringBuffer())
                        .append(decodeString2("")).append(
                            hostsyntaxexception).toString());
                }
                nonProxyHosts = hostset;
            }
            // Remembered even after a failed parse, so the same bad string is not parsed again on
            // each call.
            lastNonProxyHosts = hosts;
            if (nonProxyHosts == null)
                return false;
            // Entries are stored lowercased, so the lookup matches only if the caller passes a
            // lowercased name; connectToHost passes the lowercased URL host and the numeric
            // address.
            if (nonProxyHosts.get(host) == null)
                return false;
            else
                return true;
        }
    }

    protected HttpClientConnection() {}

    private HttpClientConnection(URL url) throws IOException {
        this(url, null, -1, false);
    }

    protected HttpClientConnection(URL url, boolean direct) throws IOException {
        this(url, null, -1, direct);
    }

    public HttpClientConnection(URL url, String host, int port)
            throws IOException {
        this(url, host, port, false);
    }

    private HttpClientConnection(URL url, String host, int port, boolean direct)
            throws IOException {
        // The caller-supplied host and port are stored only when not direct; a negative port
        // becomes 80, so (host, -1) gives cachedPort 80.
        this.direct = direct;
        if (!direct) {
            cachedHost = host;
            cachedPort = (port >= 0) ? port : getDefaultPort();
        }
        try {
            // Resolves the URL host to a numeric address; if resolution fails, the name itself is
            // kept and name lookup happens again when the socket is created.
            hostAddress = InetAddress.getByName(url.getHost()).getHostAddress(
                );
        } catch (UnknownHostException e) {
            hostAddress = url.getHost();
        }
        this.url = url;
        // URL.getPort returns -1 when the URL has no port, which becomes 80 here.
        this.port = url.getPort();
        if (this.port == -1)
            this.port = getDefaultPort();
        // Opening the socket is part of construction, so a new instance is already connected or
        // the constructor has thrown.
        connectToHost();
    }

    public static HttpClientConnection getConnection(URL url)
            throws IOException {
        return getConnection(url, true);
    }

    public static HttpClientConnection getConnection(URL url, boolean useCache)
            throws IOException {
        return getConnection(url, null, -1, useCache);
    }

    public static HttpClientConnection getConnection(URL url, String host,
            int port, boolean useCache) throws IOException {

        HttpClientConnection httpclientconnection = null;
        if (useCache) {
            // The cache is keyed by URL alone, so the host and port arguments only matter when a
            // new connection has to be built.
            httpclientconnection = (HttpClientConnection) cache.get(url, null);
            if (httpclientconnection != null)
                synchronized (httpclientconnection) {
                    httpclientconnection.usingCachedHost = true;
                }
        }
        if (httpclientconnection == null) {
            httpclientconnection = new HttpClientConnection(url, host, port);
        } else {
            SecurityManager securitymanager = System.getSecurityManager();
            // A reused connection skips connectToHost and its security check, so the check runs
            // here instead.
            if (securitymanager != null)
                securitymanager
                    .checkConnect(url.getHost(), url.getPort());
            // Replaces the URL so getRequestFile and classify use the path of the new request.
            httpclientconnection.url = url;
        }
        return httpclientconnection;
    }

    public void releaseConnection() {
        // Decrements before testing, so a header value of 5 becomes 4 and the connection is
        // cached, while a value of 1 becomes 0 and the socket is closed.
        keepAliveTimeout--;
        // checkError flushes the stream and reports any earlier write failure, so a connection
        // whose writes failed is never cached.
        if (keepAliveTimeout > 0 && isKeepingAlive()
            && !output.checkError())
            returnToCache();
        else
            close();
    }

    protected synchronized void returnToCache() {
        cache.put(url, null, this);
    }

    public void connect(String host, int port) throws IOException {
        // Unlike the base connect, this neither closes an earlier socket nor sets input;
        // readResponse creates the input stream later.
        socket = createSocket(host, port);
        try {
            // The charset is passed only when a system property value sorts at or after a fixed
            // string; otherwise the platform default encoding is used. Autoflush is off, so
            // senders must call flush.
            if (System.getProperties().getProperty(decodeString2(""))
                .compareTo(decodeString2("")) >= 0) {
                output = new PrintStream(new BufferedOutputStream(socket
                    .getOutputStream()), false, HttpSocketConnection.charsetName);
            } else {
                output = new PrintStream(new BufferedOutputStream(socket
                    .getOutputStream()), false);
            }
        } catch (UnsupportedEncodingException e) {
            throw new InternalError(HttpSocketConnection.charsetName
                + decodeString2(""));
        }
        // Turns off Nagle's algorithm so small request writes go out without waiting for more
        // data.
        socket.setTcpNoDelay(true);
    }

    public boolean isPipelined() {
        return false;
    }

    public boolean isCached() {
        return usingCachedHost;
    }

    public void prepareConnect() throws IOException, UnknownHostException {}

    private synchronized void connectPrivileged(String host, int port)
            throws IOException {
        // Exceptions thrown inside the action arrive wrapped in PrivilegedActionException; the
        // cause is rethrown as an IOException so connectToHost's catch can fall back to a direct
        // connection.
        try {
            AccessController.doPrivileged(new PrivilegedConnectAction(this,
                host, port));
        } catch (PrivilegedActionException privilegedactionexception) {
            throw (IOException) privilegedactionexception.getException();
        }
    }

    /**
     * Gives connectInternal a way to reach the base connect, which closes any earlier socket and
     * also creates a buffered input stream and an autoflushing output stream.
     */
    private void connectViaSuper(String host, int port) throws IOException,
            UnknownHostException {
        super.connect(host, port);
    }

    private synchronized void connectPrivilegedProxy(String host, int port)
            throws IOException {
        try {
            AccessController.doPrivileged(new PrivilegedProxyConnectAction(
                this, host, port));
        } catch (PrivilegedActionException privilegedactionexception) {
            throw (IOException) privilegedactionexception.getException();
        }
    }

    // Checks for the loopback name or a dotted four-part address starting with 127.
    private boolean isLocalAddress(String host) {
        if (host == null || host.length() == 0)
            return false;
        if (host.equalsIgnoreCase(decodeString2("")))
            return true;
        if (!Character.isDigit(host.charAt(0)))
            return false;
        boolean first = true;
        int parts = 0;
        char chars[] = host.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c < '0' || c > '9')
                return false;
            int value = 0;
            // Collects the digits of one part until a dot or the end of the string; the outer
            // loop's i++ then steps over the dot.
            for (; c != '.'; c = chars[i]) {
                if (c < '0' || c > '9')
                    return false;
                value = value * 10 + c - 48;
                i++;
                if (i >= chars.length)
                    break;
            }

            if (value > 255)
                return false;
            if (first) {
                first = false;
                if (value != 127)
                    return false;
            }
            parts++;
        }

        if (parts == 4 && !host.endsWith(""))
            return true;
        else
            return false;
    }

    protected synchronized void connectToHost() throws IOException {
        // The check is made against the target address and port even when the socket actually goes
        // to a proxy.
        SecurityManager securitymanager = System.getSecurityManager();
        if (securitymanager != null)
            securitymanager.checkConnect(hostAddress, port);
        // A kept-alive socket is still open, so nothing is reconnected; close clears keepingAlive
        // so that a retry really reconnects.
        if (keepingAlive)
            return;
        String host = url.getHost().toLowerCase();
        boolean local = isLocalAddress(host);
        // For either of two fixed protocol names the privileged connect and this class's connect
        // are used; every other protocol goes through connectPrivilegedProxy and the base class
        // connect.
        if (url.getProtocol().equals(decodeString2(""))
            || url.getProtocol().equals(decodeString2(""))) {
            // A proxy given by the caller or recorded earlier takes priority, except for local
            // hosts, which always connect directly.
            if (cachedHost != null && !local) {
                connectPrivileged(cachedHost, cachedPort);
                usingProxy = true;
            } else {
                String proxy = getProxyHost();
                // The system proxy is skipped when none is set, when direct is set, for local
                // hosts, and when either the host name or its address is in the non-proxy set.
                if (proxy == null || direct || local || isNonProxyHost(host)
                    || isNonProxyHost(hostAddress)) {
                    connect(hostAddress, port);
                    usingProxy = false;
                } else {
                    // cachedHost and cachedPort are updated only after the proxy connect succeeds;
                    // any IOException falls back to a direct connection to the target.
                    try {
                        int proxyPortNumber = getProxyPort();
                        connectPrivileged(proxy, proxyPortNumber);
                        cachedHost = proxy;
                        cachedPort = proxyPortNumber;
                        usingProxy = true;
                    } catch (IOException _ex) {
                        connect(hostAddress, port);
                        usingProxy = false;
                    }
                }
            }
        } else if (cachedHost != null && !local) {
            connectPrivilegedProxy(cachedHost, cachedPort);
            usingProxy = true;
        } else {
            String proxy = getProxyHost();
            if (proxy == null || direct || local || isNonProxyHost(host)
                || isNonProxyHost(hostAddress)) {
                super.connect(hostAddress, port);
                usingProxy = false;
            } else {
                try {
                    int proxyPortNumber = getProxyPort();
                    connectPrivilegedProxy(proxy, proxyPortNumber);
                    cachedHost = proxy;
                    cachedPort = proxyPortNumber;
                    usingProxy = true;
                } catch (IOException _ex) {
                    super.connect(hostAddress, port);
                    usingProxy = false;
                }
            }
        }
    }

    public String getRequestFile() throws IOException {
        // Without a proxy the request line carries just the URL's file part, with an empty string
        // when the URL has none.
        String s = url.getFile();
        if (s == null || s.length() == 0)
            s = "";
        // Through a proxy the target must be named in full: the protocol, a fixed separator, the
        // host and, when the URL has an explicit port, a separator and the port are put in front
        // of the path.
        if (usingProxy) {
            String prefix = (new StringBuffer()).append(url.getProtocol())
                .append(decodeString2(""))
                .append(url.getHost()).toString();
            if (url.getPort() != -1)
                prefix = (new StringBuffer()).append(prefix).append("")
                    .append(url.getPort()).toString();
            s = (new StringBuffer()).append(prefix).append(s).toString();
        }
        // A path containing a newline would split the request line, so it is rejected with
        // MalformedURLException.
        if (s.indexOf('\n') == -1)
            return s;
        else
            throw new MalformedURLException(decodeString2(""));
    }

    public void sendRequest(HttpsRequest request) {
        this.request = request;
        // Clears any stored body so that a retry in readResponse does not resend the body of an
        // earlier request.
        this.requestBody = null;
        this.request.print(output);
        output.flush();
    }

    public void sendRequest(HttpsRequest request, RequestBody requestbody)
            throws IOException {
        this.request = request;
        this.request.print(output);
        // Both request and body are kept so that readResponse can send them again after
        // reconnecting.
        this.requestBody = requestbody;
        if (this.requestBody != null)
            requestBody.writeTo(output);
        output.flush();
    }

    public boolean readResponse(HttpsRequest r, ResourceInfo ri)
            throws IOException {
        try {
            // A new BufferedInputStream is needed each time, both because connect does not create
            // input and because parseResponse relies on mark and reset.
            input = socket.getInputStream();
            input = new BufferedInputStream(input);
            return parseResponse(r, ri);
        } catch (IOException ioe) {
            // close clears keepingAlive, so the connectToHost call below opens a new socket
            // instead of returning early.
            close();
            // Only one retry is made, only for sockets that are not SSLSocket and only if a
            // request was sent; once retried is true, a second failure is thrown to the caller.
            if (!retried && request != null && !(socket instanceof SSLSocket)) {
                retried = true;
                connectToHost();
                sendRequest(request, requestBody);
                return readResponse(r, ri);
            } else
                throw ioe;
        }
    }

    private boolean parseResponse(HttpsRequest r, ResourceInfo ri)
            throws IOException {
        // Reset so that values from an earlier response on a reused socket do not carry over.
        keepAliveTimeout = -1;
        keepAliveMax = 0;
        byte status_line[] = new byte[8];
        int i = 0;
        boolean isHttp = false;
        try {
            int code = -1;
            // The mark allows the eight status bytes to be read and then unread, so the header
            // parser still sees the whole status line.
            input.mark(10);
            int k;
            // Loops because a single read may return fewer bytes than asked; stops early at end of
            // stream, leaving i below 8.
            for (; i < status_line.length; i += k) {
                k = input.read(status_line, i, status_line.length - i);
                if (k < 0)
                    break;
            }

            String s = null;
            // Response starts with "HTTP/1."
            isHttp = status_line[0] == 72 && status_line[1] == 84
                && status_line[2] == 84 && status_line[3] == 80
                && status_line[4] == 47 && status_line[5] == 49
                && status_line[6] == 46;
            input.reset();
            if (isHttp) {
                r.parseHeader(input);
                // Through a proxy one header is looked up first; if it is missing, another header
                // is looked up instead.
                if (usingProxy)
                    s = r.findValue(decodeString2(""));
                if (s == null)
                    s = r.findValue(decodeString2(""));
                // When the value matches a fixed token, the timeout and maximum come from
                // KeepAliveHeader parameters, each 5 if the parameter is missing.
                if (s != null && s.toLowerCase().equals(
                    decodeString2(""))) {
                    KeepAliveHeader keepaliveheader = new KeepAliveHeader(r
                        .findValue(decodeString2("")));
                    if (keepaliveheader != null) {
                        keepAliveTimeout = keepaliveheader.findInt(
                            decodeString2(""), 5);
                        keepAliveMax = keepaliveheader.findInt(
                            decodeString2(""), 5);
                    }
                } else if (status_line[7] != 48) {
                    // When the eighth status byte is not the digit 0, the timeout is 1 if the
                    // header was present and 2 if it was absent; releaseConnection caches only
                    // when the decremented value is still above 0.
                    if (s != null)
                        keepAliveTimeout = 1;
                    else
                        keepAliveTimeout = 2;
                }
            } else if (i != status_line.length) {
                // Fewer than eight bytes without an HTTP prefix means the stream ended early,
                // which is handled like a dropped connection: one resend, otherwise a
                // SocketException.
                if (!retried && request != null
                    && !(socket instanceof SSLSocket)) {
                    retried = true;
                    close();
                    connectToHost();
                    sendRequest(request, requestBody);
                    return readResponse(r, ri);
                } else {
                    throw new SocketException(decodeString2(""));
                }
            } else {
                // Eight bytes that do not begin with the HTTP prefix: a fixed header entry is
                // recorded and the body is read from the current position.
                r
                    .set(
                        decodeString2(""),
                        decodeString2(""));
            }
            try {
                // Takes the three characters after the first run of spaces, so "HTTP/1.1 200 OK"
                // gives 200; with no space, charAt(-1) throws and code stays -1.
                String statusText = r.getValue(0);
                int l = statusText.indexOf(' ');
                for (; statusText.charAt(l) == ' '; l++)
                    ;
                code = Integer.parseInt(statusText.substring(l, l + 3));
            } catch (Exception _ex) {}
            // A 100 response is only an interim reply: the headers are cleared and the next
            // response on the same stream is parsed.
            if (code == HTTP_CONTINUE) {
                r.reset();
                return parseResponse(r, ri);
            }
            int contentLength = -1;
            String transferEncoding = null;
            try {
                transferEncoding = r.findValue(decodeString2(""));
            } catch (Exception _ex) {}
            // When one header value matches a fixed token, the body is read through
            // ChunkedInputStream and the connection is kept alive with a timeout of at least 1.
            if (transferEncoding != null
                && transferEncoding.equalsIgnoreCase(decodeString2(""))) {
                input = new ChunkedInputStream(input, this, r);
                if (keepAliveTimeout < 0)
                    keepAliveTimeout = 1;
                keepingAlive = true;
                retried = false;
            } else {
                try {
                    contentLength = Integer.parseInt(r
                        .findValue(decodeString2("")));
                } catch (Exception _ex) {}
                // Otherwise keep-alive holds only if the timeout is above 1 and the body end is
                // known: a parsable length, or a 304 or 204 response, which carry no body.
                if (keepAliveTimeout > 1
                    && (contentLength >= 0 || code == HttpURLConnection.HTTP_NOT_MODIFIED
                    || code == HttpURLConnection.HTTP_NO_CONTENT)) {
                    keepingAlive = true;
                } else if (keepingAlive) {
                    keepingAlive = false;
                }
            }
            if (contentLength > 0) {
                ri.classify(url.getFile(), r.findValue(decodeString2("")));
                ri.setExpiry(0, contentLength);
                // When kept alive, the body is read through FixedLengthInputStream, which limits
                // reading to contentLength bytes, so the next response on the socket is not
                // consumed.
                if (isKeepingAlive()) {
                    input = new FixedLengthInputStream(input, ri, this);
                    retried = false;
                } else {
                    input = new ContentStream(input, ri);
                }
                return isHttp;
            } else {
                // With no positive length, the resource is removed from CacheRegistry and input is
                // left as the plain buffered stream.
                CacheRegistry.instance.remove(ri);
                return isHttp;
            }
        } catch (IOException e) {
            throw e;
        }
    }

    public synchronized InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public String toString() {
        return (new StringBuffer()).append(getClass().getName()).append("")
            .append(url).append("").toString();
    }

    public final boolean isKeepingAlive() {
        // Requires both the global keep-alive switch and the decision made by parseResponse for
        // the last response.
        return isKeepAliveEnabled() && keepingAlive;
    }

    protected void finalize() throws Throwable {}

    public void close() {
        try {
            // Cleared before closing so connectToHost reconnects; unlike the base close, the
            // socket and stream fields are not set to null, and any failure is ignored.
            keepingAlive = false;
            socket.close();
        } catch (Exception _ex) {}
    }

    public String getCachedHostName() {
        // Returns null for a direct connection, even when the constructor stored a caller-supplied
        // host.
        if (!usingProxy)
            return null;
        else
            return cachedHost;
    }

    public int getCachedPort() {
        return cachedPort;
    }

    /**
     * Static entry point that lets other classes in the package reach the base class connect of a
     * given connection.
     */
    static void connectInternal(HttpClientConnection conn,
            String host, int port) throws IOException, UnknownHostException {
        conn.connectViaSuper(host, port);
    }

    // Decodes a string literal that was XOR-encoded with a five-character key.
    private static String decodeString2(String str) {
        // Each character is XORed in place with the key character at position j mod 5; the change
        // flag makes the loop check j against the length after every step, so it ends when j
        // reaches the length.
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
                    i = 'g';
                    break;

                case 1:
                    i = ':';
                    break;

                case 2:
                    i = '!';
                    break;

                case 3:
                    i = '\032';
                    break;

                default:
                    i = '\020';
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
