package com.albedor.android.girders.core.concurrent.dispatch;

/**
 * Marker interface: the implementing class may be used from several threads at the same time,
 * e.g. from the background tasks run by {@link Dispatch#getGlobalDispatcher()}.
 */
public interface ThreadSafe {
}
