package com.albedor.android.girders.core.concurrent.instruction_executor;

import java.io.File;
import java.io.IOException;

/**
 * Deletes a file, or a folder together with its content when <code>recursive</code> is set.
 * A path that does not exist counts as deleted.
 */
public class DeleteInstruction extends AbstractInstruction {

    private static final long serialVersionUID = 1L;

    private final String path;
    private final boolean recursive;

    /**
     * @param path      file or folder to delete, relative to the files folder
     * @param recursive if <code>true</code> a folder is deleted with its content, otherwise only
     *                  a file or an empty folder can be deleted
     */
    public DeleteInstruction(String path, boolean recursive) {
        this.path = path;
        this.recursive = recursive;
    }

    @Override
    public void execute(File baseDir) throws Exception {
        File file = new File(baseDir, path);
        // nothing to delete, e.g. the destination of a first install
        if (!file.exists()) {
            return;
        }
        delete(file);
    }

    private void delete(File file) throws IOException {
        if (recursive && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        if (!file.delete()) {
            throw new IOException("Cannot delete '" + file + "'");
        }
    }

    @Override
    public String toString() {
        return "DeleteInstruction [" + path + ", recursive=" + recursive + "]";
    }
}
