// Stands in for the vendor's update server (GET /update) and registration (licence) server
// (POST /register), on localhost. The licence stand-in always refuses: its reply never holds "<L>1".
package com.seltevia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class VendorServers {

    private final String version;
    private HttpServer server;

    /** version: the latest version the update server announces, e.g. "1.5". */
    public VendorServers(String version) {
        this.version = version;
    }

    /** Starts on 127.0.0.1:port (0 picks a free port) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/update", ex -> reply(ex, "{\"version\":\"" + version + "\",\"url\":\"http://"
                + ex.getRequestHeaders().getFirst("Host") + "/download/wandhelper-" + version + ".apk\"}"));
        server.createContext("/register", ex -> {
            String sn = "";
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                if (pair.startsWith("sn=")) {
                    sn = URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8);
                }
            }
            reply(ex, "<L>0<M>Serial " + sn + " is not licensed.");
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Args: [port, default 8080] [latest version, default 1.5]. */
    public static void main(String[] args) throws IOException {
        int port = new VendorServers(args.length > 1 ? args[1] : "1.5").start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Update and licence stand-ins on http://127.0.0.1:" + port);
    }
}
