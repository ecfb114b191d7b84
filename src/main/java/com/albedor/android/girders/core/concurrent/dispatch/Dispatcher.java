package com.albedor.android.girders.core.concurrent.dispatch;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on a pool of background threads.
 *
 * @see Dispatch#getGlobalDispatcher()
 */
public class Dispatcher implements ThreadSafe {

    private static final String LOG_TAG = "Dispatcher";

    private final ExecutorService executor;

    /**
     * @param name prefix of the names of the pool's threads
     */
    public Dispatcher(final String name) {
        this.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
                // the pool's threads never keep the process alive
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Runs <code>task</code> on a background thread. An exception thrown by the task is logged and
     * handed on through the returned {@link Future}.
     *
     * @return the task's pending result
     */
    public <T> Future<T> execute(final Callable<T> task) {
        return executor.submit(new Callable<T>() {
            @Override
            public T call() throws Exception {
                try {
                    return task.call();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Background task failed", e);
                    throw e;
                }
            }
        });
    }
}
