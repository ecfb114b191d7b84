package com.albedor.android.girders.core.cache;

import android.util.Log;

import com.albedor.android.girders.core.concurrent.dispatch.ThreadSafe;
import com.google.common.cache.AbstractCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A {@link com.google.common.cache.Cache} keeping every entry in its own file under a folder, so the
 * entries survive a restart of the application.
 * <p/>
 * The file name is the SHA-1 hash of the key; the file holds the key and the serialized
 * {@link ExpirableResource}. Nothing is kept in memory: every read goes to the folder, so several
 * <code>DiskCache</code> objects on the same folder see each other's entries.
 * <p/>
 * When the files together take more than the maximum size, the oldest files are deleted.
 */
public class DiskCache extends AbstractCache<String, ExpirableResource<byte[]>> implements Closeable, ThreadSafe {

    private static final String LOG_TAG = "DiskCache";

    /**
     * Suffix of files being written, they are renamed to the entry's file name when complete
     */
    private static final String TEMP_SUFFIX = ".tmp";

    private final File storageDir;

    private final long maxBytes;

    /**
     * @param storageDir folder holding the entries, created if missing
     * @param maxBytes   maximum size in bytes of all entry files together
     * @throws IOException if the folder cannot be created
     */
    public DiskCache(File storageDir, long maxBytes) throws IOException {
        if (!storageDir.isDirectory() && !storageDir.mkdirs()) {
            throw new IOException("Cannot create disk cache folder " + storageDir);
        }
        this.storageDir = storageDir;
        this.maxBytes = maxBytes;
    }

    @Override
    public ExpirableResource<byte[]> getIfPresent(Object key) {
        String stringKey = String.valueOf(key);
        File file = getFile(stringKey);
        if (!file.isFile()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
            String storedKey = (String) in.readObject();
            if (!stringKey.equals(storedKey)) {
                return null;
            }
            @SuppressWarnings("unchecked")
            ExpirableResource<byte[]> resource = (ExpirableResource<byte[]>) in.readObject();
            return resource;
        } catch (Exception e) {
            // a file removed meanwhile or left unreadable counts as a miss
            Log.w(LOG_TAG, "Cannot read cache entry for '" + stringKey + "'", e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    @Override
    public synchronized void put(String key, ExpirableResource<byte[]> value) {
        File file = getFile(key);
        File tempFile = null;
        ObjectOutputStream out = null;
        try {
            // written to a temporary file and renamed, so a reader never sees half an entry
            tempFile = File.createTempFile(file.getName(), TEMP_SUFFIX, storageDir);
            out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
            out.writeObject(key);
            out.writeObject(value);
            out.close();
            out = null;
            if (!tempFile.renameTo(file)) {
                throw new IOException("Cannot rename " + tempFile + " to " + file);
            }
            tempFile = null;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Cannot store cache entry for '" + key + "'", e);
        } finally {
            closeQuietly(out);
            if (tempFile != null) {
                tempFile.delete();
            }
        }
        trimToSize(file);
    }

    @Override
    public void invalidate(Object key) {
        File file = getFile(String.valueOf(key));
        if (file.exists() && !file.delete()) {
            Log.w(LOG_TAG, "Cannot delete cache entry for '" + key + "'");
        }
    }

    @Override
    public synchronized void invalidateAll() {
        for (File file : listEntryFiles()) {
            file.delete();
        }
    }

    /**
     * Entries are written to disk on every {@link #put(String, ExpirableResource)}, so nothing is
     * left to release here.
     */
    @Override
    public void close() {
        Log.d(LOG_TAG, "Disk cache in " + storageDir + " closed");
    }

    /**
     * Deletes the oldest entry files until all together take at most <code>maxBytes</code>.
     * The entry just written is deleted last.
     */
    private void trimToSize(final File newest) {
        List<File> files = listEntryFiles();
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        if (total <= maxBytes) {
            return;
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                if (lhs.equals(newest) != rhs.equals(newest)) {
                    return lhs.equals(newest) ? 1 : -1;
                }
                long l = lhs.lastModified();
                long r = rhs.lastModified();
                return l < r ? -1 : (l == r ? 0 : 1);
            }
        });
        for (File file : files) {
            if (total <= maxBytes) {
                break;
            }
            long length = file.length();
            if (file.delete()) {
                total -= length;
                Log.d(LOG_TAG, "Deleted cache file " + file.getName() + " to keep the cache under " + maxBytes + " bytes");
            }
        }
    }

    private List<File> listEntryFiles() {
        List<File> entries = new ArrayList<File>();
        File[] files = storageDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && !file.getName().endsWith(TEMP_SUFFIX)) {
                    entries.add(file);
                }
            }
        }
        return entries;
    }

    private File getFile(String key) {
        return new File(storageDir, hash(key));
    }

    private static String hash(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
