package com.albedor.android.girders.core.concurrent.dispatch;

/**
 * Access to the dispatchers that run tasks in the background.
 */
public final class Dispatch {

    /**
     * The dispatcher shared by the whole application, created on first use
     */
    private static Dispatcher globalDispatcher;

    private Dispatch() {
    }

    /**
     * @return the dispatcher shared by the whole application; it runs tasks on a pool of
     * background threads
     */
    public static synchronized Dispatcher getGlobalDispatcher() {
        if (globalDispatcher == null) {
            globalDispatcher = new Dispatcher("global-dispatch");
        }
        return globalDispatcher;
    }
}
