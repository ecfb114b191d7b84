/*
 * Builds and launches a queued update of offline resource files. Each (URL, destination) pair is
 * kept only if the offline resources manifest reports its URL as needing an update. Each kept pair
 * becomes download, extract and delete steps under a timestamped temp folder, followed by steps
 * that delete the old content and move the extracted files into place, and finally per-resource
 * update steps. The whole list is passed in an intent to the InstructionsExecutor service, which
 * performs the work. updateId marks an update as in progress from startUpdate until finishUpdate
 * clears it and removes the temp directory.
 */
package com.albedor.android.girders.offline.update;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.concurrent.instruction_executor.AbstractInstruction;
import com.albedor.android.girders.core.concurrent.instruction_executor.DeleteInstruction;
import com.albedor.android.girders.core.concurrent.instruction_executor.DownloadInstruction;
import com.albedor.android.girders.core.concurrent.instruction_executor.ExtractInstruction;
import com.albedor.android.girders.core.concurrent.instruction_executor.InstructionsExecutor;
import com.albedor.android.girders.core.concurrent.instruction_executor.MoveInstruction;
import com.albedor.android.girders.core.network.http.ApacheClientHTTPS;
import com.albedor.android.girders.core.network.http.HttpConfiguration;
import com.albedor.android.girders.offline.OfflineResource;
import com.albedor.android.girders.offline.OfflineResourcesManifest;
import com.albedor.android.girders.offline.decorator.HttpOfflineResourcesSupport;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UpdateInstaller {

    private static final String LOG_TAG = "UpdateInstaller";
    private static final String UPDATE_TEMP_DIR = "update/";
    
    private String updateId = null;
    /**
     * Each entry pairs a resource URL with its final destination path. A URL is only picked up
     * when its external form equals an OfflineResource URL exactly.
     */
    private List<Map.Entry<URL, String>> allFiles;
    
    public UpdateInstaller(List<Map.Entry<URL, String>> files) {
        this.allFiles = files;
    }
    
    /**
     * Filters allFiles against the manifest at call time, so files that became current since
     * construction are not downloaded again.
     */
    public void startUpdate(Context context) {
        // re-evaluate which files are outdated right before updating
        List<Map.Entry<URL, String>> updatedFiles = getOutdatedFiles();
        startUpdate(context, updatedFiles);
    }
    
    /**
     * Nested scan that keeps the order of allFiles. The break adds each file at most once, even if
     * several resources match it. Returns an empty list when no resource needs an update.
     */
    private List<Map.Entry<URL, String>> getOutdatedFiles() {
        HttpOfflineResourcesSupport httpOfflineResourcesSupport = 
                HttpOfflineResourcesStack.getInstance().getHttpOfflineResourcesSupport();
        OfflineResourcesManifest offlineResourcesManifest = httpOfflineResourcesSupport.getOfflineResourcesManifest();
        List<OfflineResource> resourcesNeedingUpdate = 
                httpOfflineResourcesSupport.getResourcesNeedingUpdate(offlineResourcesManifest);
        List<Map.Entry<URL, String>> updatedFiles = new ArrayList<Map.Entry<URL, String>>(allFiles.size());
        for (Map.Entry<URL, String> file : allFiles) {
            URL url = file.getKey();
            for (OfflineResource offlineResource : resourcesNeedingUpdate) {
                if (url.toExternalForm().equals(offlineResource.getUrl())) {
                    updatedFiles.add(file);
                    break;
                }
            }
        }
        return updatedFiles;
    }
    
    /**
     * Unlike the one-argument overload, this uses the given files as they are, without checking
     * the manifest.
     */
    public void startUpdate(Context context, List<Map.Entry<URL, String>> files) {     
        // generate update id to use as temp folder name
        updateId = generateUpdateId();
        
        // create all needed download, extract, and remove instructions,
        // plus one OfflineResourceUpdateInstruction per downloaded resource
        ArrayList<AbstractInstruction> instructions = new ArrayList<AbstractInstruction>();
        // A set, so files that share a final destination get a single delete-and-move pair, and
        // both are extracted into the same temp folder.
        Set<String> destinations = new HashSet<String>();
        List<AbstractInstruction> updateOfflineResourcesInstructions = new ArrayList<AbstractInstruction>();
        for (Map.Entry<URL, String> updatedFileUrlAndDestination : files) {
            
            // add download instruction
            URL updatedFileUrl = updatedFileUrlAndDestination.getKey();
            String urlString = updatedFileUrl.toExternalForm();
            String filename = getFilename(urlString);
            // For a URL ending in "/pack.zip" and an updateId of "update/12345", the archive is
            // saved to "update/12345/pack.zip".
            String destination = updateId + "/" + filename;
            DownloadInstruction downloadInstruction = getResourceDownloadInstruction(urlString, destination);
            instructions.add(downloadInstruction);
            
            // add update offline resource instruction
            OfflineResourceUpdateInstruction offlineResourceUpdateInstruction = new OfflineResourceUpdateInstruction(urlString);
            updateOfflineResourcesInstructions.add(offlineResourceUpdateInstruction);
            
            // add extract instruction
            String finalDestination = updatedFileUrlAndDestination.getValue();
            // The archive is extracted beside it, so a final destination "www" becomes
            // "update/12345/www" until the move step.
            String extractedDestination = updateId + "/" + finalDestination; 
            instructions.add(new ExtractInstruction(destination, extractedDestination));
            destinations.add(finalDestination);
            
            // add remove temporary archive instruction
            instructions.add(new DeleteInstruction(destination, false));
        }
        
        // after all downloads, remove the content that will be overwritten with the update
        // and move the extracted files to their final location
        for (String finalDestination : destinations) {
            // add remove old content instruction
            String extractedDestination = updateId + "/" + finalDestination;
            // In list order, old content is deleted only after every download, extraction and
            // archive removal, and it is followed directly by its move. The
            // OfflineResourceUpdateInstructions come last, so resources are marked updated only
            // after all moves.
            instructions.add(new DeleteInstruction(finalDestination, true));
            // add move the extracted content instruction
            instructions.add(new MoveInstruction(extractedDestination, finalDestination));
        }
        
        // finish off with update offline resource instruction, after the update has 
        // effectively succeeded
        instructions.addAll(updateOfflineResourcesInstructions);
        
        // start executor
        Intent intent = new Intent(context, InstructionsExecutor.class);
        // updateId is used as both the queue id and the queue name, so each update run gets its
        // own queue.
        intent.setPackage(InstructionsExecutor.PACKAGE);
        intent.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_ID, updateId);
        intent.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_INSTRUCTIONS_LIST, instructions);
        intent.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_NAME, updateId);
        context.startService(intent);
    }
    
    /**
     * Creates the download instruction for a resource; can be overridden.
     */
    protected DownloadInstruction getResourceDownloadInstruction(String urlString, String destination) {
        return new OfflineResourceDownloadInstruction(urlString, destination, 0);
    }
    
    /**
     * the shared temporary folder will be deleted
     */
    public void finishUpdate() {
        // Cleared before the cleanup, so isUpdateInProgress returns false even if deleting the
        // temp files fails.
        updateId = null;
        
        // clean up update temp folder
        try {
            // This is the "update/" directory under the app files directory, which is the prefix
            // shared by every updateId.
            File file = new File(GirdersApp.getInstance().getFilesDir(), UPDATE_TEMP_DIR);
            if (file.exists()) {
                deleteRecursive(file);
            }  
        } catch (RuntimeException e) {
            // Only RuntimeExceptions are caught, and the exception itself is not logged.
            Log.e(LOG_TAG, "Error cleaning temporary files");
        }
    }

    public boolean isUpdateInProgress() {
        return updateId != null;
    }
    
    public String getUpdateId() {
        return updateId;
    }
    
    /**
     * Runs the full manifest check again on every call.
     */
    public boolean hasUpdate() {
        return getUpdatedFiles().size() > 0;
    }
    
    public List<Map.Entry<URL, String>> getUpdatedFiles() {
        return getOutdatedFiles();
    }
    
    /**
     * Produces a value such as "update/12345", which is the temp folder path and, through the
     * intent, the executor queue id.
     */
    private String generateUpdateId() {
        return UPDATE_TEMP_DIR + System.currentTimeMillis();
    }
    
    private String getFilename(String urlString) {
        int pos = urlString.lastIndexOf('/');
        return urlString.substring(pos + 1);
    }
    
    /**
     * Deletes children before the directory, because File.delete fails on a non-empty directory.
     * Returns true only if this entry and every descendant were deleted. finishUpdate ignores the
     * result.
     */
    private boolean deleteRecursive(File fileOrDirectory) {
        boolean result = false;
        boolean childDeleteSuccess = true;
        
        if (fileOrDirectory.isDirectory()){
            for (File child : fileOrDirectory.listFiles()){
                if(!deleteRecursive(child)) {
                    childDeleteSuccess = false;
                }
            }
        }
        
        boolean success = fileOrDirectory.delete();
        if(success && childDeleteSuccess) {
            result = true;
        }
        return result;
    }
    
    /**
     * Helper class to obtain a thread safe instance
     *
     */
    public static final class HttpOfflineResourcesStack {

        /**
         * Created lazily by getInstance and shared by all UpdateInstaller instances.
         */
        private static HttpOfflineResourcesStack httpOfflineResourcesStack = null;
        
        private HttpOfflineResourcesSupport httpOfflineResourcesSupport = null;
        
        private HttpOfflineResourcesStack() {
            // Builds its own HTTPS client from a configuration with offline resources support
            // turned off, and wraps it in the HttpOfflineResourcesSupport used for the outdated
            // check.
            HttpConfiguration httpConfiguration =
                    HttpConfiguration.from(null);
            httpConfiguration.setEnableOfflineResourcesSupport(false);
            ApacheClientHTTPS http = new ApacheClientHTTPS(httpConfiguration);
            httpOfflineResourcesSupport = new HttpOfflineResourcesSupport(http, httpConfiguration);
        }

        /**
         * The synchronized method locks the class, so concurrent first calls create only one
         * instance.
         */
        public synchronized static HttpOfflineResourcesStack getInstance() {
            if (httpOfflineResourcesStack == null) {
                httpOfflineResourcesStack = new HttpOfflineResourcesStack();
            }
            return httpOfflineResourcesStack;
        }

        public HttpOfflineResourcesSupport getHttpOfflineResourcesSupport() {
            return httpOfflineResourcesSupport;
        }
    }

}
