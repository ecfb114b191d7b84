package com.albedor.android.girders.offline.update;

import android.util.Log;

import com.albedor.android.girders.core.concurrent.instruction_executor.AbstractInstruction;
import com.albedor.android.girders.offline.OfflineResource;
import com.albedor.android.girders.offline.decorator.HttpOfflineResourcesSupport;

import java.io.File;

/**
 * Marks an offline resource updated: stores it in the offline cache, with the headers the server
 * sent for its download, so that it no longer needs an update. Queued after the downloaded content
 * is in place.
 */
public class OfflineResourceUpdateInstruction extends AbstractInstruction {

    private static final long serialVersionUID = 1L;

    private static final String LOG_TAG = "OfflineResUpdateInstr";

    private final String url;

    public OfflineResourceUpdateInstruction(String url) {
        this.url = url;
    }

    @Override
    public void execute(File baseDir) throws Exception {
        HttpOfflineResourcesSupport httpOfflineResourcesSupport =
                UpdateInstaller.HttpOfflineResourcesStack.getInstance().getHttpOfflineResourcesSupport();
        OfflineResource offlineResource =
                httpOfflineResourcesSupport.getOfflineResourcesManifest().findOfflineResouce(url);
        if (offlineResource == null) {
            throw new IllegalStateException("'" + url + "' is not an offline resource");
        }
        // the content itself now lives in its destination folder, the cache entry only records
        // the update and what the server said of it
        httpOfflineResourcesSupport.storeModifiedResponse(offlineResource, new byte[0],
                OfflineResourceDownloadInstruction.takeDownloadedHeaders(url));
        Log.i(LOG_TAG, "Offline resource '" + url + "' marked updated");
    }

    @Override
    public String toString() {
        return "OfflineResourceUpdateInstruction [" + url + "]";
    }
}
