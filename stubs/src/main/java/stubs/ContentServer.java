/*
 * Stand-in for the content server the app talks to (it can't be had here): serves a folder over HTTP
 * with ETag and Last-Modified, and answers 304 to a matching If-None-Match or If-Modified-Since.
 * Run: java -cp stubs/target/stubs-1.2.0.jar stubs.ContentServer PORT FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public class ContentServer {

    private final File root;
    private final HttpServer server;

    /**
     * @param root the folder to serve
     * @param port the port on localhost, 0 for any free one
     */
    public ContentServer(File root, int port) throws IOException {
        this.root = root;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
    }

    public ContentServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * @return the base URL, ending with a slash
     */
    public String getBaseUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
            send(exchange, HttpURLConnection.HTTP_NOT_FOUND, new byte[0]);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        ZonedDateTime modified = ZonedDateTime.ofInstant(
                java.time.Instant.ofEpochMilli(file.lastModified()), ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
        String etag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(data)) + "-" + data.length + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(modified));
        String type = URLConnection.guessContentTypeFromName(file.getName());
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);

        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        boolean notModified;
        if (ifNoneMatch != null) {
            notModified = ifNoneMatch.equals(etag);
        } else {
            notModified = ifModifiedSince != null && !modified.isAfter(parseDate(ifModifiedSince));
        }
        send(exchange, notModified ? HttpURLConnection.HTTP_NOT_MODIFIED : HttpURLConnection.HTTP_OK, notModified ? null : data);
    }

    private static ZonedDateTime parseDate(String value) {
        try {
            return ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME);
        } catch (RuntimeException e) {
            return ZonedDateTime.ofInstant(java.time.Instant.EPOCH, ZoneOffset.UTC);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data == null ? -1 : data.length);
        if (data != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        ContentServer server = new ContentServer(new File(args[1]), port).start();
        System.out.println("Serving " + args[1] + " at " + server.getBaseUrl());
    }
}
