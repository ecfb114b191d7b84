/*
 * Checks the offline update flow end to end against a real local HTTP server that returns a
 * two-entry zip archive with an ETag. Before each test, setUp clears the resource stack's static
 * instance by reflection and starts the server; tearDown stops it. The test registers the archive
 * URL as an offline resource and lets UpdateInstaller start the InstructionsExecutor service. It
 * hands the service a parcelled copy of the intent and polls until the service stops itself. It
 * then checks the unpacked files, the cached ETag and that finishUpdate removes the work folder.
 */
package com.albedor.android.girders.offline.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import com.albedor.android.girders.core.concurrent.instruction_executor.InstructionsExecutor;
import com.albedor.android.girders.offline.OfflineResource;
import com.albedor.android.girders.offline.UpdatePolicy;
import com.albedor.android.girders.offline.decorator.HttpOfflineResourcesSupport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UpdateInstallerTest {

    /**
     * Created and started in each setUp and stopped in tearDown, so no test sees another test's
     * server.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // the stack is a process-wide singleton: build it again on this test's files folder
        Field instance = UpdateInstaller.HttpOfflineResourcesStack.class.getDeclaredField("httpOfflineResourcesStack");
        instance.setAccessible(true);
        // A null target object in Field.set only works for a static field; nulling it makes
        // getInstance create a new stack.
        instance.set(null, null);

        // The archive bytes are built once and captured by the handler, so every request gets the
        // same body; the second entry sits in a subfolder, so nested paths must be created on
        // unpacking.
        final byte[] zip = zip("index.html", "new page", "img/logo.txt", "logo");
        // Port 0 lets the system pick a free port, read back later through getAddress; a backlog
        // of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/packages/pages.zip", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Headers must be added before sendResponseHeaders, which sends them; this quoted
                // ETag is the value the test later expects as the cached server ETag.
                exchange.getResponseHeaders().add("ETag", "\"v2\"");
                exchange.getResponseHeaders().add("Content-Type", "application/zip");
                // Passing the exact length gives a fixed-length body rather than a chunked one,
                // and close ends the exchange.
                exchange.sendResponseHeaders(200, zip.length);
                exchange.getResponseBody().write(zip);
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void updateReplacesDestinationWithArchiveContentAndMarksResourceUpdated() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File filesDir = app.getFilesDir();
        File destination = new File(filesDir, "offline/pages");
        // mkdirs returns false if the folder already exists, so this also asserts a fresh folder.
        assertTrue(destination.mkdirs());
        // A file the archive does not contain; its absence afterwards shows the folder is
        // replaced, not merged.
        Files.write(new File(destination, "old.html").toPath(), "old page".getBytes(StandardCharsets.UTF_8));

        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/packages/pages.zip";
        HttpOfflineResourcesSupport support =
                UpdateInstaller.HttpOfflineResourcesStack.getInstance().getHttpOfflineResourcesSupport();
        // Registered under the same URL and relative folder as the install list below, so the
        // cache entry read at the end is keyed by the URL used here.
        support.addAdditionalOfflineResource(new OfflineResource(url, true, null, null,
                new UpdatePolicy(60, UpdatePolicy.AutoUpdate.per_resource), "offline/pages"));
        List<Map.Entry<URL, String>> files = Collections.<Map.Entry<URL, String>>singletonList(
                new AbstractMap.SimpleEntry<URL, String>(new URL(url), "offline/pages"));
        UpdateInstaller installer = new UpdateInstaller(files);
        // hasUpdate must be true before the run and false after it.
        assertTrue(installer.hasUpdate());

        // Clearing earlier records makes getNextStartedService return the service this call
        // starts.
        shadowOf(app).clearStartedServices();
        installer.startUpdate(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(InstructionsExecutor.class.getName(), started.getComponent().getClassName());
        // the host hands the service a parcelled copy of the intent
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        // Rewinds the parcel to the start; without this, createFromParcel would read from the end
        // of the written data.
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // startCommand passes flags 0 and start id 1; the command does not finish on return, so
        // the test waits below.
        InstructionsExecutor service = Robolectric.buildService(InstructionsExecutor.class, delivered)
                .create().startCommand(0, 1).get();
        awaitStoppedBySelf(service);

        assertEquals("new page", read(new File(destination, "index.html")));
        assertEquals("logo", read(new File(destination, "img/logo.txt")));
        assertFalse(new File(destination, "old.html").exists());
        assertFalse(installer.hasUpdate());
        assertEquals("\"v2\"", support.getCache().getIfPresent(url).getServerEtag());

        // The update work folder exists after the run and is only removed by finishUpdate.
        assertTrue(new File(filesDir, "update").exists());
        installer.finishUpdate();
        assertFalse(new File(filesDir, "update").exists());
    }

    private static void awaitStoppedBySelf(InstructionsExecutor service) throws InterruptedException {
        // Polls every 20 ms for up to 10 s of wall-clock time; the assertion after the loop gives
        // a message if the service never called stopSelf.
        long end = System.currentTimeMillis() + 10000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("service did not stop itself", shadowOf(service).isStoppedBySelf());
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // Arguments come in name and content pairs: four strings give two entries, and an odd
        // count throws on the last name.
        for (int i = 0; i < namesAndContents.length; i += 2) {
            zip.putNextEntry(new ZipEntry(namesAndContents[i]));
            zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        // Closing writes the zip central directory, so reading the bytes before this would give an
        // incomplete archive.
        zip.close();
        return bytes.toByteArray();
    }
}
