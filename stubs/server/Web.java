/*
 * Stands in for the internet as the app reaches it through an HTTP proxy: a server
 * (com.sun.net.httpserver) on the loopback address at a free port. Point the JVM's
 * http.proxyHost/http.proxyPort at it; each request goes to the site registered for the host
 * of its URL, and a host with no site gets 502 Bad Gateway, as from a proxy that cannot reach it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Web {

    private final Map<String, HttpHandler> sites = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final ServerSocket front;

    public Web() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String host = exchange.getRequestURI().getHost();
                HttpHandler site = sites.get(String.valueOf(host));
                if (site != null) {
                    site.handle(exchange);
                } else {
                    answer(exchange, 502, "text/plain", "Bad Gateway: " + host + " cannot be reached");
                }
            }
        });
        server.start();
        // HttpServer finds no context for a URL with an empty path ("GET http://host HTTP/1.1",
        // as HttpURLConnection sends it to a proxy), so the proxy port is a front that adds the
        // "/" to the first request line of each connection and relays the rest.
        front = new ServerSocket(0, 50, loopback);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket client = front.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                connect(client);
                            }
                        }).start();
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }).start();
    }

    private void connect(Socket client) {
        try {
            Socket back = new Socket(front.getInetAddress(), server.getAddress().getPort());
            InputStream in = client.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1 && b != '\n'; ) {
                line.write(b);
            }
            String first = line.toString("ISO-8859-1").replaceFirst("^(\\S+ \\w+://[^/\\s]+) ", "$1/ ");
            back.getOutputStream().write((first + "\n").getBytes(StandardCharsets.ISO_8859_1));
            relay(in, back);
            relay(back.getInputStream(), client);
        } catch (IOException e) {
            // the client or the server went away
        }
    }

    private static void relay(final InputStream in, final Socket to) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream out = to.getOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    to.shutdownOutput();
                } catch (IOException e) {
                    // the other side closed
                }
            }
        }).start();
    }

    public void site(String host, HttpHandler handler) {
        sites.put(host, handler);
    }

    public String host() {
        return front.getInetAddress().getHostAddress();
    }

    public int port() {
        return front.getLocalPort();
    }

    public void stop() throws IOException {
        front.close();
        server.stop(0);
    }

    static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
