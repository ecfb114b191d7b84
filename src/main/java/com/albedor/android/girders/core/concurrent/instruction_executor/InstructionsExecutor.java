package com.albedor.android.girders.core.concurrent.instruction_executor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service running queues of {@link AbstractInstruction}s on a background thread.
 * <p/>
 * Every start <code>Intent</code> carries one queue: its id ({@link #INTENT_EXTRAS_KEY_QUEUE_ID}),
 * name ({@link #INTENT_EXTRAS_KEY_QUEUE_NAME}) and the instructions as a serializable
 * <code>ArrayList</code> ({@link #INTENT_EXTRAS_KEY_QUEUE_INSTRUCTIONS_LIST}). The queues run one after
 * another, their instructions in order and against the app's files folder. A failing instruction
 * stops its queue. The service stops itself when no queue is left.
 */
public class InstructionsExecutor extends Service {

    private static final String LOG_TAG = "InstructionsExecutor";

    /**
     * Package of the app running the service.
     */
    public static final String PACKAGE = "ch.albedor.polizeigraubunden";

    public static final String INTENT_EXTRAS_KEY_QUEUE_ID = "instructions.executor.queue.id";

    public static final String INTENT_EXTRAS_KEY_QUEUE_INSTRUCTIONS_LIST = "instructions.executor.queue.instructions";

    public static final String INTENT_EXTRAS_KEY_QUEUE_NAME = "instructions.executor.queue.name";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Number of queues started and not yet finished, guarded by <code>this</code>.
     */
    private int pendingQueues = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        List<AbstractInstruction> instructions = null;
        if (intent != null) {
            instructions = getInstructions(intent);
        }
        if (instructions == null) {
            Log.w(LOG_TAG, "Started without a queue of instructions");
            synchronized (this) {
                if (pendingQueues == 0) {
                    stopSelf(startId);
                }
            }
            return START_NOT_STICKY;
        }

        final String queueId = intent.getStringExtra(INTENT_EXTRAS_KEY_QUEUE_ID);
        final String queueName = intent.getStringExtra(INTENT_EXTRAS_KEY_QUEUE_NAME);
        final List<AbstractInstruction> queue = instructions;
        final File baseDir = getFilesDir();
        synchronized (this) {
            pendingQueues++;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runQueue(queueId, queueName, queue, baseDir);
                } finally {
                    queueFinished();
                }
            }
        });
        return START_NOT_STICKY;
    }

    @SuppressWarnings("unchecked")
    private List<AbstractInstruction> getInstructions(Intent intent) {
        return (List<AbstractInstruction>) intent.getSerializableExtra(INTENT_EXTRAS_KEY_QUEUE_INSTRUCTIONS_LIST);
    }

    /**
     * Executes the instructions in order; the first failing one stops the queue.
     */
    private void runQueue(String queueId, String queueName, List<AbstractInstruction> queue, File baseDir) {
        Log.i(LOG_TAG, "Queue '" + queueName + "' (" + queueId + ") started, " + queue.size() + " instructions");
        for (AbstractInstruction instruction : queue) {
            try {
                Log.d(LOG_TAG, "Queue '" + queueName + "' executing " + instruction);
                instruction.execute(baseDir);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Queue '" + queueName + "' (" + queueId + ") stopped, instruction failed: " + instruction, e);
                return;
            }
        }
        Log.i(LOG_TAG, "Queue '" + queueName + "' (" + queueId + ") finished");
    }

    private synchronized void queueFinished() {
        pendingQueues--;
        if (pendingQueues == 0) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
