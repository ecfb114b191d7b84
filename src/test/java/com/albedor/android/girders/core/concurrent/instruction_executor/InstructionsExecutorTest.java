/*
 * Tests the instruction service. A queue stops at its first failing instruction, and a delete
 * removes a non-empty folder only when it is recursive. setUp gives every test the same tree in
 * the app's files directory: folder/sub/file.txt plus a separate other.txt.
 */
package com.albedor.android.girders.core.concurrent.instruction_executor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class InstructionsExecutorTest {

    private File filesDir;
    private File folder;

    @Before
    public void setUp() throws IOException {
        filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        folder = new File(filesDir, "folder");
        // mkdirs creates both folder and folder/sub, so the later file creation has a parent to go
        // into.
        assertTrue(new File(folder, "sub").mkdirs());
        assertTrue(new File(folder, "sub/file.txt").createNewFile());
        assertTrue(new File(filesDir, "other.txt").createNewFile());
    }

    @Test
    public void failingInstructionStopsItsQueue() throws Exception {
        ArrayList<AbstractInstruction> queue = new ArrayList<AbstractInstruction>();
        // folder has content, so this non-recursive delete fails, and the delete of other.txt
        // after it must never run.
        queue.add(new DeleteInstruction("folder", false));
        queue.add(new DeleteInstruction("other.txt", false));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstructionsExecutor.class);
        intent.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_ID, "q");
        intent.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_NAME, "q");
        // The instruction list travels as a serializable extra next to the queue id and name.
        intent.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_INSTRUCTIONS_LIST, queue);

        // The service runs the queue away from the test thread, so the test polls every 20 ms, for
        // at most 10 s, until the service stops itself.
        InstructionsExecutor service = Robolectric.buildService(InstructionsExecutor.class, intent)
                .create().startCommand(0, 1).get();
        long end = System.currentTimeMillis() + 10000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        assertTrue(shadowOf(service).isStoppedBySelf());
        // Both paths still exist, which shows the failure of the first delete kept the second from
        // running.
        assertTrue(folder.exists());
        assertTrue(new File(filesDir, "other.txt").exists());
    }

    @Test
    public void deleteRemovesFolderContentOnlyWhenRecursive() throws Exception {
        try {
            // Each path is resolved against the directory handed to execute.
            new DeleteInstruction("folder", false).execute(filesDir);
            fail("a folder with content was deleted without recursive");
        } catch (IOException expected) {
            assertTrue(new File(folder, "sub/file.txt").exists());
        }

        new DeleteInstruction("folder", true).execute(filesDir);
        assertFalse(folder.exists());
        // a missing path, e.g. the destination of a first install, is no failure
        new DeleteInstruction("folder", true).execute(filesDir);
    }
}
