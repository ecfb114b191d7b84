/*
 * Sends requests through the app's own HTTP stack to an in-process server bound to an ephemeral
 * port on 127.0.0.1. The server has four contexts: echo, 304, a slow reply, and a manifest
 * resource that answers only to a marker header. The base URL and a 1 s socket timeout go into
 * system properties before any test runs, so the app created for each test reads them. The tests
 * cover GET and POST, error statuses, timeouts, refused connections, offline and asset resources,
 * and the no-connection messages chosen from network and airplane state.
 */
package com.albedor.android.girders.core.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.albedor.android.girders.core.io.IOUtils;
import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.core.network.http.RequestConfiguration;
import com.albedor.android.girders.core.network.http.exception.HttpCommunicationException;
import com.albedor.android.girders.core.network.http.exception.HttpErrorException;
import com.albedor.android.girders.core.network.http.exception.HttpTimeoutException;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.plus.GirdersPlusApp;
import com.albedor.android.girders.plus.R;
import com.albedor.android.girders.plus.mbridge.util.PlusUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.Executors;

/**
 * The app's own HTTP stack (GirdersPlusApp.getHttpStack(), built by the app's onCreate) against a
 * local server, and the no-connection messages.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpStackTest {

    /**
     * Shared by every test and stopped once in stopServer.
     */
    private static HttpServer server;

    /**
     * Always ends with a slash, so tests append bare paths such as "echo".
     */
    private static String baseUrl;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the 3 s slow handler run without holding up the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        // echoes the method, the request header X-Test and the request body
        server.createContext("/echo", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = IOUtils.readString(exchange.getRequestBody(), "UTF-8");
                if (exchange.getRequestHeaders().containsKey("X-Test")) {
                    exchange.getResponseHeaders().add("X-Echo", exchange.getRequestHeaders().getFirst("X-Test"));
                }
                exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
                send(exchange, 200, exchange.getRequestMethod() + ":" + body);
            }
        });
        server.createContext("/not-modified", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A length of -1 sends no body, as a 304 requires.
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
            }
        });
        server.createContext("/slow", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    // Three seconds is well past the 1000 ms socket timeout set below, so the
                    // client gives up first.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                send(exchange, 200, "late");
            }
        });
        // an offline resource of the bundled manifest; answered only to requests marked X-Direct
        server.createContext("/navigation.json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean direct = exchange.getRequestHeaders().containsKey("X-Direct");
                // Without the marker the server answers 404 with an empty body, so any content a
                // test gets for an unmarked request must come from the bundled copy.
                send(exchange, direct ? 200 : 404, direct ? "from-server" : "");
            }
        });
        server.start();
        // The real port is only known after start, since the server was bound to port 0.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // read by the app's configuration when Robolectric creates the app for each test
        System.setProperty("plus.baseUrl", baseUrl);
        // Kept well under the 3 s delay of /slow.
        System.setProperty("plus.mbridge.http.socketTimeoutMillis", "1000");
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("plus.baseUrl");
        System.clearProperty("plus.mbridge.http.socketTimeoutMillis");
        // Stops at once without waiting for exchanges still in progress.
        server.stop(0);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] data = body.getBytes("UTF-8");
        // In this server a length of 0 means a chunked body, so an empty body is sent as -1 (no
        // body). "late", for example, goes out with length 4.
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }

    /**
     * Returns the stack of the app instance created for the current test, so it carries that
     * test's configuration.
     */
    private static Http stack() {
        return GirdersPlusApp.getInstance().getHttpStack();
    }

    private static byte[] asset(String path) throws IOException {
        InputStream in = GirdersPlusApp.getInstance().getAssets().open(path);
        // ISO-8859-1 maps each byte to exactly one char and back, so the round trip returns the
        // asset's raw bytes unchanged.
        return IOUtils.readString(in, "ISO-8859-1").getBytes("ISO-8859-1");
    }

    @Test
    public void getAndPostThroughTheAppStack() throws Exception {
        Request get = new Request(URI.create(baseUrl + "echo"));
        // The server copies this header back as X-Echo.
        get.setHeaders(Collections.singletonMap("X-Test", "sent"));
        Response response = stack().get(get);
        assertEquals(200, response.getStatusCode());
        assertEquals("sent", response.getHeaders().get("X-Echo"));
        // read the way WebViewActivity and PlusUtil read it
        HttpResponse httpResponse = response;
        assertEquals("text/plain; charset=UTF-8", httpResponse.getEntity().getContentType().getValue());
        assertEquals("UTF-8", EntityUtils.getContentCharSet(httpResponse.getEntity()));
        // The body is "GET:" because a GET sends an empty body to the echo.
        assertEquals("GET:", IOUtils.readString(PlusUtil.getInputStreamFromResource(httpResponse), null));

        Request post = new Request(URI.create(baseUrl + "echo"));
        post.setBody("payload".getBytes("UTF-8"));
        response = stack().post(post);
        assertEquals(200, response.getStatusCode());
        // The echo joins method and body, giving "POST:payload".
        assertEquals("POST:payload", new String(response.getResponseData(), "UTF-8"));
    }

    @Test
    public void errorStatusThrowsWithErrorHandlingButNotModifiedDoesNot() throws Exception {
        try {
            // No context matches /missing, so the server answers 404, and the stack turns that
            // into HttpErrorException carrying the status.
            stack().get(new Request(URI.create(baseUrl + "missing")));
            fail("404 must throw");
        } catch (HttpErrorException e) {
            assertEquals(404, e.getStatusCode());
        }
        // A 304 comes back as an ordinary response with its status and is not thrown.
        assertEquals(304, stack().get(new Request(URI.create(baseUrl + "not-modified"))).getStatusCode());
    }

    @Test
    public void timeoutAndRefusedConnection() throws Exception {
        try {
            // The 1000 ms socket timeout runs out during the 3 s sleep, and the stack reports it
            // as HttpTimeoutException rather than a general communication error.
            stack().get(new Request(URI.create(baseUrl + "slow")));
            fail("a slow answer must time out");
        } catch (HttpTimeoutException expected) {
            // socket timeout of the configuration
        }
        // Binds a free local port and closes it at once, so nothing is listening there when the
        // request below connects.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int closedPort = socket.getLocalPort();
        socket.close();
        try {
            stack().get(new Request(URI.create("http://127.0.0.1:" + closedPort + "/")));
            fail("a refused connection must throw");
        } catch (HttpCommunicationException expected) {
            // connection refused
        }
    }

    @Test
    public void requestSwitchingOffOfflineSupportGoesToTheServer() throws Exception {
        URI navigation = URI.create(baseUrl + "navigation.json");
        // Offline support is on by default, so the unmarked request gets the bundled
        // navigation.json even though the server would have answered 404.
        assertArrayEquals(asset("bundle/navigation.json"), stack().get(new Request(navigation)).getResponseData());

        Request direct = new Request(navigation);
        direct.setHeaders(Collections.singletonMap("X-Direct", "1"));
        RequestConfiguration configuration = new RequestConfiguration();
        // Turning offline support off for this one request sends it to the server, which answers
        // "from-server" because of the X-Direct header.
        configuration.setEnableOfflineResourcesSupport(false);
        direct.setRequestConfiguration(configuration);
        assertEquals("from-server", new String(stack().get(direct).getResponseData(), "UTF-8"));
    }

    @Test
    public void localResourceIsServedFromAssets() throws Exception {
        String path = "bundle/static_html/about_en.html";
        Response response = stack().get(new Request(URI.create("file:///android_asset/" + path)));
        assertEquals(200, response.getStatusCode());
        assertEquals("text/html", response.getContentType());
        assertArrayEquals(asset(path), response.getResponseData());
    }

    @Test
    public void noConnectionMessages() {
        GirdersPlusApp app = GirdersPlusApp.getInstance();
        // The default environment reports an active network, so the generic error text is chosen.
        assertEquals(app.getString(R.string.error), PlusUtil.getNoConnectionMessage());

        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the message changes to no_connection.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.no_connection), PlusUtil.getNoConnectionMessage());

        // Airplane mode is checked on top of the missing network and gives the flight-mode text.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertEquals(app.getString(R.string.no_connection_flight_mode), PlusUtil.getNoConnectionMessage());
    }
}
