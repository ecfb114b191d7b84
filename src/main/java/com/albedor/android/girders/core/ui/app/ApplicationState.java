package com.albedor.android.girders.core.ui.app;

/**
 * The states an application goes through, as tracked by {@link StateHandlingApp}.
 */
public enum ApplicationState {
    /**
     * The application is not running in front: it was not started yet or it went to the background.
     * The next resumed activity sends the application started broadcast.
     */
    TERMINATED,
    /**
     * The application is running in front.
     */
    RUNNING,
    /**
     * The application is shutting down: every resumed activity finishes itself.
     */
    SHUTTING_DOWN
}
