/*
 * Exercises the HTTP client connection layer without its connect step. open fills a connection's
 * fields directly, get writes a request through sendRequest and parses the reply head with
 * readResponse, and the body streams are then wrapped by hand around getInputStream. An in-process
 * HttpServer on the loopback answers every path with a fixed body, or with 204 on /empty, and
 * records each request in lastRequest for the tests to check. Chunked replies and proxy routing
 * use raw ServerSocket peers instead. The remaining tests pin how getConnection, credential keys
 * and resource typing fail or classify.
 */
package com.ibm.net.ssl.www.protocol.http;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.net.ssl.www.protocol.https.HttpsRequest;
import com.sun.net.httpserver.HttpServer;

public class HttpClientConnectionTest {

    static HttpServer server;
    static String base;
    /**
     * The server handler writes this as method, URI and X-Req header, for example "GET /a/b.txt
     * 1". It is set before any response is sent, so it is in place once readResponse has returned.
     */
    static String lastRequest;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the address actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(
            InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            lastRequest = ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                + ex.getRequestHeaders().getFirst("X-Req");
            ex.getResponseHeaders().set("X-Test", "yes");
            if (ex.getRequestURI().getPath().equals("/empty")) {
                // A length of -1 tells HttpServer to send no body at all; the keep-alive test goes
                // through this path.
                ex.sendResponseHeaders(204, -1);
            } else {
                // The fixed length of 5 matches the five bytes written next, so the reply carries
                // Content-Length: 5.
                ex.sendResponseHeaders(200, 5);
                ex.getResponseBody().write("hello".getBytes());
            }
            ex.close();
        });
        server.start();
        base = "http://" + server.getAddress().getHostString() + ":"
            + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    // What connect leaves when it gets past its version check (a hidden
    // property name stops it, see getConnection below).
    static HttpClientConnection open(URL url) throws IOException {
        HttpClientConnection c = new HttpClientConnection();
        c.url = url;
        c.socket = new Socket(url.getHost(), url.getPort());
        c.output = new PrintStream(c.socket.getOutputStream());
        // The five second read timeout turns a stalled reply into an exception instead of a hung
        // test.
        c.socket.setSoTimeout(5000);
        return c;
    }

    static HttpsRequest get(HttpClientConnection c, String path)
            throws IOException {
        HttpsRequest req = new HttpsRequest();
        // The request line goes in with a null key, so it is the head's first entry. The parsed
        // response likewise keeps its status line as value 0.
        req.add(null, "GET " + path + " HTTP/1.1");
        req.add("Host", c.url.getAuthority());
        req.add("X-Req", "1");
        c.sendRequest(req);
        HttpsRequest resp = new HttpsRequest();
        // readResponse must report success. The ResourceInfo built here only describes the
        // resource and is not kept.
        assertTrue(c.readResponse(resp, new ResourceInfo(base + path, null)));
        return resp;
    }

    @Test
    public void getConnectionStopsAtVersionCheck() throws Exception {
        try {
            HttpClientConnection.getConnection(new URL(base + "/"));
            fail();
        } catch (NullPointerException e) {
            // System.getProperties().getProperty(hidden) is null
            assertEquals(HttpSocketConnection.class.getName(),
                e.getStackTrace()[0].getClassName());
            // Pins the exact frame that throws, so a change that lets connect get further shows up
            // here.
            assertEquals("connect", e.getStackTrace()[0].getMethodName());
        }
    }

    @Test
    public void requestAndResponseHeads() throws Exception {
        HttpClientConnection c = open(new URL(base + "/a/b.txt"));
        HttpsRequest resp = get(c, "/a/b.txt");
        assertEquals("GET /a/b.txt 1", lastRequest);
        assertEquals("HTTP/1.1 200 OK", resp.getValue(0));
        assertEquals("yes", resp.findValue("x-test"));
        assertEquals("5", resp.findValue("Content-Length"));
        // framing header names are hidden: the body is left as the raw stream
        assertFalse(c.getInputStream() instanceof ContentStream);
        // This reply does not leave the connection keeping alive, unlike the 204 reply in the
        // keep-alive test.
        assertFalse(c.isKeepingAlive());
        c.close();
    }

    @Test
    public void fixedLengthBody() throws Exception {
        HttpClientConnection c = open(new URL(base + "/f"));
        HttpsRequest resp = get(c, "/f");
        ResourceInfo ri = new ResourceInfo(base + "/f", null);
        // setExpiry with 0 stores its second value in expires (see resourceClassification). The
        // reply's length of 5 reaches the stream only through ri.
        ri.setExpiry(0, Integer.parseInt(resp.findValue("Content-Length")));
        InputStream in = new FixedLengthInputStream(c.getInputStream(), ri, c);
        assertEquals("hello", new String(in.readAllBytes()));
        // After the five bytes, the stream reports end of data instead of reading further from the
        // socket.
        assertEquals(-1, in.read());
        in.close();
        // not kept alive (see above), so the release closes it
        assertTrue(c.socket.isClosed());
        // closed before its end, then closed again: the second close does nothing
        in = new FixedLengthInputStream(new ByteArrayInputStream("he".getBytes()),
            ri, new HttpClientConnection());
        in.close();
        in.close();
    }

    @Test
    public void keepAliveConnectionIsCachedAndReused() throws Exception {
        URL url = new URL(base + "/empty");
        HttpClientConnection c = open(url);
        get(c, "/empty");
        // The 204 reply leaves the connection keeping alive. In that state releaseConnection puts
        // it in the cache, and getConnection finds it there.
        assertTrue(c.isKeepingAlive());
        c.releaseConnection();
        HttpClientConnection again = HttpClientConnection.getConnection(url);
        assertSame(c, again);
        assertTrue(again.isCached());
        assertEquals("HTTP/1.1 204 No Content", get(again, "/empty").getValue(0));
        // getConnection took the entry out of the cache when it handed the connection back, so a
        // second caller would not share it.
        assertNull(HttpClientConnection.cache.get(url, null));
        again.close();
    }

    @Test
    public void chunkedBodyWithTrailers() throws Exception {
        // A backlog of 1 is enough for the one client this peer serves.
        final ServerSocket ss = new ServerSocket(0, 1,
            InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = ss.accept()) {
                InputStream in = s.getInputStream();
                String head = "";
                // Reads the request head one byte at a time, up to the blank line or until the
                // stream ends.
                for (int b; !head.endsWith("\r\n\r\n") && (b = in.read()) >= 0;)
                    head += (char) b;
                OutputStream out = s.getOutputStream();
                // The interim 100 Continue head must be skipped. The body is chunk 5 "hello", then
                // chunk 6 " world" with an extension to ignore, then the last chunk 0 and a
                // trailer X-Sum: 11, which is 5 + 6 bytes.
                out.write(("HTTP/1.1 100 Continue\r\n\r\n"
                    + "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                    + "5\r\nhello\r\n6; x=y\r\n world\r\n0\r\n"
                    + "X-Sum: 11\r\n\r\n").getBytes());
                out.flush();
                // Blocks until the client closes, so the peer cannot close first and cut the reply
                // short.
                in.read(); // until the client closes
            } catch (IOException e) {}
        }).start();
        HttpClientConnection c = open(new URL("http://"
            + ss.getInetAddress().getHostAddress() + ":" + ss.getLocalPort()
            + "/c"));
        HttpsRequest resp = get(c, "/c");
        // readResponse skipped the 100 Continue, so the first head value is the final status.
        assertEquals("HTTP/1.1 200 OK", resp.getValue(0));
        assertFalse(c.getInputStream() instanceof ChunkedInputStream);
        InputStream in = new ChunkedInputStream(c.getInputStream(), c, resp);
        assertEquals("hello world", new String(in.readAllBytes()));
        // Trailers after the last chunk are merged into the response head, where findValue finds
        // them whatever their case.
        assertEquals("11", resp.findValue("x-sum"));
        // Reaching the last chunk released the connection, and since it was not keeping alive, its
        // socket was closed.
        assertTrue(c.socket.isClosed());
        ss.close();
    }

    @Test
    public void chunkedErrors() throws Exception {
        // In order: a size "zz" that is not hex; two data bytes followed by "X\n" instead of CRLF;
        // data that ends before its CRLF. Each must fail with an IOException whose message is
        // empty.
        String[] bad = {"zz\r\nab\r\n", "2\r\nabX\n0\r\n\r\n", "2\r\nab"};
        for (int i = 0; i < bad.length; i++) {
            InputStream in = new ChunkedInputStream(new ByteArrayInputStream(
                bad[i].getBytes()), new HttpClientConnection(),
                new HttpsRequest());
            try {
                in.readAllBytes();
                fail(bad[i]);
            } catch (IOException e) {
                assertEquals("", e.getMessage());
            }
        }
    }

    @Test
    public void proxySelection() throws Exception {
        ServerSocket origin = new ServerSocket(0, 5,
            InetAddress.getLoopbackAddress());
        ServerSocket proxy = new ServerSocket(0, 5,
            InetAddress.getLoopbackAddress());
        // Accept times out after five seconds, so a connection sent to the wrong peer fails the
        // test instead of hanging it.
        origin.setSoTimeout(5000);
        proxy.setSoTimeout(5000);
        String host = origin.getInetAddress().getHostAddress();
        URL url = new URL("http://" + host + ":" + origin.getLocalPort() + "/");
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", "" + proxy.getLocalPort());
        try {
            System.setProperty("http.nonProxyHosts",
                host.substring(0, host.lastIndexOf('.') + 1) + "*");
            try {
                // The call still ends in the version-check NullPointerException, but only after
                // the socket was opened, which the accept below shows.
                HttpClientConnection.getConnection(url, false);
                fail();
            } catch (NullPointerException e) {}
            // Accepting on origin shows the direct route was taken.
            origin.accept().close();
            // the list delimiter is hidden: a list of two is one bad host
            System.setProperty("http.nonProxyHosts", "other.example|" + host);
            try {
                HttpClientConnection.getConnection(url, false);
                fail();
            } catch (NullPointerException e) {}
            // The proxy got the connection because no exemption matched.
            proxy.accept().close();
        } finally {
            // The proxy settings are JVM-wide. They are cleared even on failure, so they don't
            // route other tests through the proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
            origin.close();
            proxy.close();
        }
    }

    @Test
    public void credentialsCache() throws Exception {
        AuthenticationKey k = new AuthenticationKey(false, "Server.example",
            8080, "realm", new PasswordAuthentication("user", "pw"
                .toCharArray()));
        // the user/password joiner and the scheme prefix are hidden
        String value = Base64.getEncoder().encodeToString("userpw".getBytes());
        // getAuthorization returns only the Base64 of the joined user and password, "userpw" here.
        assertEquals(value, k.getAuthorization(null, null));
        k.addToCache();
        // Once cached, the key is found under both forms of toKey.
        assertSame(k, ConnectionKey.getByKey(k.toKey(true), null));
        assertSame(k, ConnectionKey.getByKey(k.toKey(false), null));
        // A lookup by host, port, realm and BASIC_TYPE with the host in lower case does not find
        // the cached key.
        assertNull(ConnectionKey.getByHostPortType("server.example", 8080,
            "realm", AuthenticationKey.BASIC_TYPE));
        RequestHeaders h = new RequestHeaders();
        assertTrue(k.setAuthHeader(h, null));
        // setAuthHeader stores the value under an empty header name.
        assertEquals(value, h.findValue(""));
        k.removeFromCache();
        // After removeFromCache, the key is no longer found.
        assertNull(ConnectionKey.getByKey(k.toKey(true), null));
        try {
            new AuthenticationKey(false, new URL("http://h:80/a/b.html"),
                "realm", "x");
            fail();
        } catch (NullPointerException e) {
            // javaVersion, read under a hidden property name, is null
            assertEquals(ConnectionKey.class.getName(),
                e.getStackTrace()[0].getClassName());
        }
    }

    @Test
    public void resourceClassification() {
        // each hidden prefix is "", so any content type is taken as the first (FTP)
        assertEquals(ResourceInfo.FTP_TYPE,
            new ResourceInfo("http://h/a.html", "text/html").type);
        // A .jar path with no content type is classed as HTTP_TYPE.
        assertEquals(ResourceInfo.HTTP_TYPE,
            new ResourceInfo("http://h/a.jar", null).type);
        ResourceInfo ri = new ResourceInfo("http://h/a", null);
        ri.setExpiry(0, 5);
        ri.setExpiry(1, 7);
        // The second setExpiry call leaves expires at 5 and sets maxAge to its first argument, 1,
        // not to 7.
        assertEquals(5, ri.expires);
        assertEquals(1, ri.maxAge);
    }
}
