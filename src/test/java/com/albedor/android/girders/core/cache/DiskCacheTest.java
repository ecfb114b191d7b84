/*
 * Tests DiskCache against a temporary folder. Several instances opened on the same directory read
 * each other's entries, and puts and invalidations through one instance show up in the others.
 * Once the total size passes the maximum, the entry with the oldest file is dropped. Each test
 * builds its entries with the entry helper.
 */
package com.albedor.android.girders.core.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiskCacheTest {

    /**
     * JUnit makes a fresh temporary root for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void entriesSurviveANewCacheOnTheSameFolderAndAreSharedWithIt() throws Exception {
        File dir = new File(folder.getRoot(), "cache");
        DiskCache first = new DiskCache(dir, 1024 * 1024);
        // Stores ten zero bytes with last-modified 1234 and ETag "v1".
        first.put("http://localhost/a", entry(10, "\"v1\""));
        // The first instance is closed before the second opens, so the second can only get the
        // entry from the files on disk.
        first.close();

        DiskCache second = new DiskCache(dir, 1024 * 1024);
        ExpirableResource<byte[]> read = second.getIfPresent("http://localhost/a");
        assertArrayEquals(new byte[10], read.getValue());
        assertEquals(1234L, read.getLastModified());
        assertEquals("\"v1\"", read.getServerEtag());

        // The third instance opens while the second is still in use, so the writes from here on
        // test two live instances sharing one folder.
        DiskCache third = new DiskCache(dir, 1024 * 1024);
        third.put("http://localhost/a", entry(3, "\"v2\""));
        assertEquals("\"v2\"", second.getIfPresent("http://localhost/a").getServerEtag());
        second.invalidate("http://localhost/a");
        assertNull(third.getIfPresent("http://localhost/a"));
        third.put("http://localhost/b", entry(3, null));
        second.invalidateAll();
        assertNull(third.getIfPresent("http://localhost/b"));
    }

    @Test
    public void oldestEntriesAreDroppedPastTheMaximumSize() throws Exception {
        // The limit is 5000 bytes, and three 2000-byte entries make 6000, so at least one entry
        // has to go.
        DiskCache cache = new DiskCache(folder.getRoot(), 5000);
        cache.put("a", entry(2000, null));
        // make the first entry clearly the oldest file
        folder.getRoot().listFiles()[0].setLastModified(System.currentTimeMillis() - 60000);
        // Once "c" is added the total exceeds the limit, and the backdated file of "a" is the one
        // expected to be removed.
        cache.put("b", entry(2000, null));
        cache.put("c", entry(2000, null));

        assertNull(cache.getIfPresent("a"));
        assertNotNull(cache.getIfPresent("b"));
        assertNotNull(cache.getIfPresent("c"));
    }

    /**
     * Builds a zero-filled payload of the given size with the fixed last-modified 1234, and adds
     * an ETag header only when etag is non-null.
     */
    private static ExpirableResource<byte[]> entry(int size, String etag) {
        return new ExpirableResource<byte[]>(new byte[size], 1234L,
                etag == null ? null : Collections.singletonMap("ETag", etag));
    }
}
