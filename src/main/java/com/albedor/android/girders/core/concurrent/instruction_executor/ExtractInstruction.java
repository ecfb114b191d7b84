/*
 * Unpacks a zip archive from the files folder into a destination folder, entry by entry through a
 * ZipInputStream. Folder entries become folders, and file entries are copied through one buffer
 * after their parent folder exists. The shared mkdirs helper fails with an IOException, like any
 * read error, which stops the instruction queue.
 */
package com.albedor.android.girders.core.concurrent.instruction_executor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip archive into a folder. The folder is created even for an empty archive.
 */
public class ExtractInstruction extends AbstractInstruction {

    private static final long serialVersionUID = 1L;

    private final String archive;
    private final String destination;

    /**
     * @param archive     zip file, relative to the files folder
     * @param destination folder the content is extracted into, relative to the files folder
     */
    public ExtractInstruction(String archive, String destination) {
        this.archive = archive;
        this.destination = destination;
    }

    @Override
    public void execute(File baseDir) throws Exception {
        File destinationDir = new File(baseDir, destination);
        // This is made before the archive is opened, so an archive with no entries still leaves
        // the destination folder behind.
        mkdirs(destinationDir);
        ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(new File(baseDir, archive))));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(destinationDir, entry.getName());
                if (entry.isDirectory()) {
                    mkdirs(file);
                } else {
                    // Archives need not list a folder entry before its files, so each file's
                    // parent is created; "a/b.txt" with no "a/" entry still gets folder a.
                    mkdirs(file.getParentFile());
                    OutputStream out = new FileOutputStream(file);
                    try {
                        int read;
                        // The ZipInputStream reports -1 at the end of the current entry, not of
                        // the archive, so this loop copies exactly one entry.
                        while ((read = zip.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        out.close();
                    }
                }
                zip.closeEntry();
            }
        } finally {
            zip.close();
        }
    }

    private static void mkdirs(File dir) throws IOException {
        // An existing folder passes without calling mkdirs, because mkdirs returns false for a
        // folder that is already there.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create folder '" + dir + "'");
        }
    }

    @Override
    public String toString() {
        return "ExtractInstruction [" + archive + " -> " + destination + "]";
    }
}
