package com.albedor.android.girders.core.concurrent.instruction_executor;

import java.io.File;
import java.io.IOException;

/**
 * Moves a file or a folder, creating the parent folder of the target if needed.
 */
public class MoveInstruction extends AbstractInstruction {

    private static final long serialVersionUID = 1L;

    private final String from;
    private final String to;

    /**
     * @param from file or folder to move, relative to the files folder
     * @param to   new path, relative to the files folder
     */
    public MoveInstruction(String from, String to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public void execute(File baseDir) throws Exception {
        File source = new File(baseDir, from);
        File target = new File(baseDir, to);
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create folder '" + parent + "'");
        }
        if (!source.renameTo(target)) {
            throw new IOException("Cannot move '" + source + "' to '" + target + "'");
        }
    }

    @Override
    public String toString() {
        return "MoveInstruction [" + from + " -> " + to + "]";
    }
}
