package com.albedor.android.girders.core.concurrent.instruction_executor;

import java.io.File;
import java.io.Serializable;

/**
 * One step of a queue run by {@link InstructionsExecutor}.
 * <p/>
 * Instructions are {@link Serializable}, since the queue is handed to the executor as an
 * <code>ArrayList</code> extra of the starting <code>Intent</code>. All paths an instruction holds
 * are relative to the folder it is executed against, the app's files folder.
 */
public abstract class AbstractInstruction implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Executes this instruction.
     *
     * @param baseDir the folder all paths of the instruction are relative to
     * @throws Exception if the instruction failed; the executor then stops the queue
     */
    public abstract void execute(File baseDir) throws Exception;
}
