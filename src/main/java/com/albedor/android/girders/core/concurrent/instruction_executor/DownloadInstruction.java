package com.albedor.android.girders.core.concurrent.instruction_executor;

import android.util.Log;

import ch.boye.httpclientandroidlib.HttpStatus;

import com.albedor.android.girders.core.network.http.ApacheClientHTTPS;
import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.core.network.http.HttpConfiguration;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

/**
 * Downloads a URL into a file, creating the parent folder of the file if needed.
 */
public class DownloadInstruction extends AbstractInstruction {

    private static final long serialVersionUID = 1L;

    private static final String LOG_TAG = "DownloadInstruction";

    private final String url;
    private final String destination;
    /**
     * Number of further attempts after a failed download, 0 tries once.
     */
    private final int retries;

    /**
     * @param url         URL to download
     * @param destination file to download into, relative to the files folder
     * @param retries     number of further attempts after a failed download
     */
    public DownloadInstruction(String url, String destination, int retries) {
        this.url = url;
        this.destination = destination;
        this.retries = retries;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void execute(File baseDir) throws Exception {
        Response response = null;
        for (int attempt = 0; response == null; attempt++) {
            try {
                response = download();
            } catch (Exception e) {
                if (attempt >= retries) {
                    throw e;
                }
                Log.w(LOG_TAG, "Download of '" + url + "' failed, retrying", e);
            }
        }

        File file = new File(baseDir, destination);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create folder '" + parent + "'");
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] data = response.getResponseData();
            if (data != null) {
                out.write(data);
            }
        } finally {
            out.close();
        }
        onDownloaded(response);
    }

    /**
     * Requests the URL through the framework's HTTP client.
     *
     * @throws IOException if the server does not answer with 200
     */
    private Response download() throws Exception {
        Http http = new ApacheClientHTTPS(HttpConfiguration.from(null));
        try {
            Response response = http.get(new Request(new URI(url)));
            if (response.getStatusCode() != HttpStatus.SC_OK) {
                throw new IOException("Download of '" + url + "' failed with status " + response.getStatusCode());
            }
            return response;
        } finally {
            http.cleanUp();
        }
    }

    /**
     * Called after the downloaded data has been written to the file; does nothing by default.
     */
    protected void onDownloaded(Response response) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" + url + " -> " + destination + "]";
    }
}
