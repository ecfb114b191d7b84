package com.albedor.android.girders.core.ui.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.albedor.android.girders.core.GirdersApp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers with the {@link LocalBroadcastManager} a receiver for each method of an object that is
 * marked with {@link OnBroadcast}, and removes them again.
 */
public class BroadcastReceivers {

    private static final String LOG_TAG = "BroadcastReceivers";

    /**
     * The receivers registered for each object.
     */
    private Map<Object, List<BroadcastReceiver>> receivers = new HashMap<Object, List<BroadcastReceiver>>();

    /**
     * Registers a receiver for each method of the target (and of its superclasses) marked with
     * {@link OnBroadcast}, for the actions the annotation names.
     * 
     * @param target
     *            the object whose methods receive the broadcasts
     */
    public void processAnnotations(Object target) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(GirdersApp.getInstance());
        List<BroadcastReceiver> targetReceivers = this.receivers.get(target);
        if (targetReceivers == null) {
            targetReceivers = new ArrayList<BroadcastReceiver>();
            this.receivers.put(target, targetReceivers);
        }
        for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                OnBroadcast annotation = method.getAnnotation(OnBroadcast.class);
                if (annotation != null) {
                    IntentFilter filter = new IntentFilter();
                    for (String action : annotation.value()) {
                        filter.addAction(action);
                    }
                    method.setAccessible(true);
                    BroadcastReceiver receiver = new MethodReceiver(target, method);
                    broadcastManager.registerReceiver(receiver, filter);
                    targetReceivers.add(receiver);
                }
            }
        }
    }

    /**
     * Removes the receivers registered for the target.
     * 
     * @param target
     *            the object passed to {@link #processAnnotations(Object)}
     */
    public void unregisterReceivers(Object target) {
        List<BroadcastReceiver> targetReceivers = this.receivers.remove(target);
        if (targetReceivers != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(GirdersApp.getInstance());
            for (BroadcastReceiver receiver : targetReceivers) {
                broadcastManager.unregisterReceiver(receiver);
            }
        }
    }

    /**
     * Calls the annotated method with the context and the intent, as its parameters ask for them.
     */
    private static class MethodReceiver extends BroadcastReceiver {

        private final Object target;

        private final Method method;

        MethodReceiver(Object target, Method method) {
            this.target = target;
            this.method = method;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Class<?>[] parameterTypes = this.method.getParameterTypes();
            Object[] arguments = new Object[parameterTypes.length];
            for (int i = 0; i < parameterTypes.length; i++) {
                if (parameterTypes[i] == Intent.class) {
                    arguments[i] = intent;
                } else if (parameterTypes[i] == Context.class) {
                    arguments[i] = context;
                }
            }
            try {
                this.method.invoke(this.target, arguments);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Problem calling " + this.method.getName() + " for " + intent.getAction(), e);
            }
        }
    }
}
