package com.albedor.android.girders.core.ui.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that receives the local broadcasts with the given actions once
 * {@link BroadcastReceivers#processAnnotations(Object)} ran for its object. The method may take the
 * {@link android.content.Context} and the {@link android.content.Intent} as parameters.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnBroadcast {

    /**
     * @return the actions of the broadcasts to receive
     */
    String[] value();
}
