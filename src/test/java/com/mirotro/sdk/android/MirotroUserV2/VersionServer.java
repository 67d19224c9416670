/*
 * Local HTTP server for hot update tests: /rpc records each request body and answers versionAnswer
 * with versionStatus, while /res.zip serves the zip bytes with zipStatus. offer writes a version
 * answer pointing at the zip, zipOf builds zip bytes, and await keeps the main looper running
 * while the client works elsewhere. It implements AutoCloseable for try-with-resources, where
 * close stops the server.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The hot update's version server and file host, on this machine's loopback address.
 */
public class VersionServer implements AutoCloseable {
    public final List<String> requests = new ArrayList<>();
    /**
     * Volatile because tests change the answers while the server's own threads read them.
     */
    public volatile int versionStatus = 200;
    public volatile String versionAnswer = "";
    public volatile int zipStatus = 200;
    public volatile byte[] zip = new byte[0];
    private final HttpServer server;

    public VersionServer() throws IOException {
        // Port 0 takes any free loopback port; url reads the real port back from the server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/rpc", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(exchange, versionStatus, versionAnswer.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/res.zip", exchange -> reply(exchange, zipStatus, zip));
        server.start();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, byte[] body) throws IOException {
        // A length of -1 tells HttpServer there is no body, so an empty array such as the default
        // zip answers with no content.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    /** The server offers this resource version as the zip it serves. */
    public void offer(int resVersion) {
        // zip.length is read when offer runs, so set zip first; e.g. a 120-byte zip gives "size":
        // 120 with the url of /res.zip.
        versionAnswer = "{\"id\": 1, \"type\": 1, \"encode\": 0, \"data\": {\"waiting\": false, \"resVersion\": " + resVersion
                + ", \"zips\": [{\"url\": \"" + url("/res.zip") + "\", \"hash\": \"\", \"size\": " + zip.length + ", \"type\": \"android\"}]}}";
    }

    /** A zip with these entries, each holding its own name. */
    public static byte[] zipOf(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Runs the main looper until the condition holds (ten seconds at the most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 10_000_000_000 ns is ten seconds; each round idles the main looper, checks the
        // condition, then sleeps 20 ms.
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges in progress.
        server.stop(0);
    }
}
