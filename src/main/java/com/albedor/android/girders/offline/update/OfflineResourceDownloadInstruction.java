package com.albedor.android.girders.offline.update;

import ch.boye.httpclientandroidlib.Header;

import com.albedor.android.girders.core.concurrent.instruction_executor.DownloadInstruction;
import com.albedor.android.girders.core.network.http.model.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Download of an offline resource. Keeps the headers the server sent with it (ETag, Last-Modified, ...)
 * for the {@link OfflineResourceUpdateInstruction} of the same URL, which stores the resource in the
 * offline cache once the update is in place.
 */
public class OfflineResourceDownloadInstruction extends DownloadInstruction {

    private static final long serialVersionUID = 1L;

    /**
     * Server headers of downloaded resources, by URL, until their update instruction takes them.
     * Kept outside the instructions, which travel serialized.
     */
    private static final Map<String, Header[]> DOWNLOADED_HEADERS = new HashMap<String, Header[]>();

    public OfflineResourceDownloadInstruction(String url, String destination, int retries) {
        super(url, destination, retries);
    }

    @Override
    protected void onDownloaded(Response response) {
        synchronized (DOWNLOADED_HEADERS) {
            DOWNLOADED_HEADERS.put(getUrl(), response.getAllHeaders());
        }
    }

    /**
     * @return the server headers kept for the downloaded <code>url</code>, or <code>null</code>;
     * they are not kept any longer
     */
    static Header[] takeDownloadedHeaders(String url) {
        synchronized (DOWNLOADED_HEADERS) {
            return DOWNLOADED_HEADERS.remove(url);
        }
    }
}
