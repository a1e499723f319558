/*
 * Picks a URL, either the argument or one served by a local server started here, then runs one
 * request through the connection. The request line and Host header are built in an HttpsRequest
 * and sent with sendRequest, the response head is read into a second HttpsRequest with
 * readResponse, and the body is read to end of stream and closed. The finally block stops the
 * local server whether or not the fetch succeeded.
 */
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import com.ibm.net.ssl.www.protocol.http.HttpClientConnection;
import com.ibm.net.ssl.www.protocol.http.ResourceInfo;
import com.ibm.net.ssl.www.protocol.https.HttpsRequest;
import com.sun.net.httpserver.HttpServer;

/**
 * Fetches a URL with HttpClientConnection: sends a request head, prints the
 * response head and body, and closes the body stream, which releases the
 * connection. Without a URL it serves a page from a local server on the
 * loopback address.
 *
 *   java -cp target/classes examples/HttpExample.java [http://host:port/path]
 */
public class HttpExample {

    public static void main(String[] args) throws Exception {
        HttpServer server = null;
        String u;
        if (args.length > 0) {
            u = args[0];
        } else {
            // Port 0 lets the system pick a free port on the loopback address, and backlog 0 keeps
            // the system default.
            server = HttpServer.create(new InetSocketAddress(
                InetAddress.getLoopbackAddress(), 0), 0);
            // The context "/" catches every path, so "/hello.txt" gets this reply; its
            // Content-Length comes from b.length.
            server.createContext("/", ex -> {
                byte[] b = "Hello from the local server\n".getBytes();
                ex.getResponseHeaders().set("Content-Type", "text/plain");
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            });
            server.start();
            InetSocketAddress a = server.getAddress();
            u = "http://" + a.getHostString() + ":" + a.getPort() + "/hello.txt";
        }
        URL url = new URL(u);
        try {
            System.out.println("GET " + url);
            HttpClientConnection conn = HttpClientConnection.getConnection(url);
            HttpsRequest request = new HttpsRequest();
            // The request line goes in with a null key, ahead of the Host field that HTTP/1.1
            // requires.
            request.add(null, "GET " + conn.getRequestFile() + " HTTP/1.1");
            request.add("Host", url.getAuthority());
            conn.sendRequest(request);
            HttpsRequest response = new HttpsRequest();
            conn.readResponse(response, new ResourceInfo(u, null));
            response.print(System.out);
            InputStream in = conn.getInputStream();
            for (int c; (c = in.read()) != -1;)
                System.out.write(c);
            in.close();
            System.out.flush();
        } catch (Exception e) {
            // Only the frame where the exception was thrown is printed.
            System.out.println("stopped: " + e + "\n  at " + e.getStackTrace()[0]);
        } finally {
            // server is null when a URL was given, so only a server started here is stopped.
            if (server != null)
                server.stop(0);
        }
    }
}
