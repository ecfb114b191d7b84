package com.albedor.android.girders.core.ui.activity;

import android.os.Bundle;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.albedor.android.girders.core.ui.common.IActivityLifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that hands each lifecycle hook to the delegates registered with it, after its own
 * handling. Registering a delegate fills its {@code @Inject} fields.
 */
public abstract class DelegatesSupportActivity extends ApplicationStateSupportActivity {

    private List<IActivityLifecycle> delegates = new ArrayList<IActivityLifecycle>();

    /**
     * Fills the delegates' injected fields; created with the first delegate.
     */
    private Injector injector;

    /**
     * Registers a delegate: its {@code @Inject} fields are filled and it receives every lifecycle
     * hook of this activity from now on.
     * 
     * @param delegate
     *            the delegate
     */
    public void registerDelegate(IActivityLifecycle delegate) {
        if (this.injector == null) {
            this.injector = Guice.createInjector();
        }
        this.injector.injectMembers(delegate);
        this.delegates.add(delegate);
    }

    @Override
    public void activityCreate(Bundle savedInstanceState) {
        super.activityCreate(savedInstanceState);
        for (IActivityLifecycle delegate : this.delegates) {
            delegate.activityCreate(savedInstanceState);
        }
    }

    @Override
    public void activityPostCreate(Bundle savedInstanceState) {
        super.activityPostCreate(savedInstanceState);
        for (IActivityLifecycle delegate : this.delegates) {
            delegate.activityPostCreate(savedInstanceState);
        }
    }

    /**
     * {@inheritDoc}
     * Any extending class must call super.activityResume()
     */
    @Override
    public void activityResume() {
        super.activityResume();
        for (IActivityLifecycle delegate : this.delegates) {
            delegate.activityResume();
        }
    }

    @Override
    public void activityPostResume() {
        super.activityPostResume();
        for (IActivityLifecycle delegate : this.delegates) {
            delegate.activityPostResume();
        }
    }

    /**
     * {@inheritDoc}
     * Any extending class must call super.activityPause()
     */
    @Override
    public void activityPause() {
        super.activityPause();
        for (IActivityLifecycle delegate : this.delegates) {
            delegate.activityPause();
        }
    }

    @Override
    public void activityStop() {
        super.activityStop();
        for (IActivityLifecycle delegate : this.delegates) {
            delegate.activityStop();
        }
    }

    @Override
    public void activityRestart() {
        super.activityRestart();
        for (IActivityLifecycle delegate : this.delegates) {
            delegate.activityRestart();
        }
    }

    @Override
    public void activityStart() {
        super.activityStart();
        for (IActivityLifecycle delegate : this.delegates) {
            delegate.activityStart();
        }
    }

    @Override
    public void activityDestroy() {
        super.activityDestroy();
        for (IActivityLifecycle delegate : this.delegates) {
            delegate.activityDestroy();
        }
    }
}
