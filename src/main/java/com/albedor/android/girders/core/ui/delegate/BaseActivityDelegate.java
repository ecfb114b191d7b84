package com.albedor.android.girders.core.ui.delegate;

import android.app.Activity;
import android.os.Bundle;

import com.google.inject.Inject;
import com.albedor.android.girders.core.ui.activity.ApplicationStateSupportActivity;
import com.albedor.android.girders.core.ui.activity.DelegatesSupportActivity;
import com.albedor.android.girders.core.ui.common.BroadcastReceivers;
import com.albedor.android.girders.core.ui.common.IActivityLifecycle;

/**
 * Implements all the methods defined in the {@link IActivityLifecycle} interface and
 * adds support for the {@link BroadcastReceivers} through the annotations. The
 * receivers are registered in {@link #activityResume()} and unregistered in
 * {@link #activityPause()}.
 */
public abstract class BaseActivityDelegate implements IActivityLifecycle {
    /**
     * Field injection fills this after construction. Until then activityResume and activityPause
     * would fail on a null field.
     */
    @Inject
    private BroadcastReceivers broadcastReceivers;
    
    private DelegatesSupportActivity activity;
    
    /**
     * Constructor
     * @param activity The Delegate Support activity that need to be passed here. If this is not the case, this
     * Delegate will be useless and all its methods will not be called.
     */
    public BaseActivityDelegate(Activity activity) {        
        // Any other activity type leaves activity null and does not register the delegate, so no
        // lifecycle callbacks reach it.
        if(activity != null && activity instanceof DelegatesSupportActivity) {
            this.activity = (DelegatesSupportActivity) activity;
            this.activity.registerDelegate(this);
        }        
    }
    
    @Override
    public void activityCreate(Bundle savedInstanceState) {
        //do nothing
    }

    @Override
    public void activityPostCreate(Bundle savedInstanceState) {
        //do nothing
    }

    /**
     * Subclasses overriding this must call super, or the annotated broadcast receivers are never
     * registered.
     */
    @Override
    public void activityResume() {
        //inject all the broadcast receivers in annotations
        this.broadcastReceivers.processAnnotations(this);
    }

    @Override
    public void activityPostResume() {
        //do nothing     
    }

    /**
     * Pairs with activityResume: receivers are registered only between resume and pause. Overrides
     * must call super so they are unregistered.
     */
    @Override
    public void activityPause() {
        //remove all the broadcast receivers annotations
        this.broadcastReceivers.unregisterReceivers(this);
    }

    @Override
    public void activityStop() {
        //do nothing
    }

    @Override
    public void activityRestart() {
        //do nothing
    }

    @Override
    public void activityStart() {
        //do nothing
    }

    @Override
    public void activityDestroy() {
      //do nothing
    }
    
    /**
     * Returns a reference to the {@link DelegatesSupportActivity} that this dalegate is using.
     *  
     * @return the activity, or null if none was registered
     */
    public ApplicationStateSupportActivity getActivity() {
        // Null when the constructor got an activity that is not a DelegatesSupportActivity.
        return this.activity;
    }

}
