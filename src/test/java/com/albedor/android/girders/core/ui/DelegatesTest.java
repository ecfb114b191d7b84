/*
 * Tests the activity delegates. A delegate created as a field of a DelegatesSupportActivity
 * receives the PING broadcast through its @OnBroadcast method while the activity is resumed, and
 * stops receiving it once the activity is paused. An exception thrown by an activityCreate hook is
 * logged once under the tag ExceptionSafeActivity instead of failing setup.
 */
package com.albedor.android.girders.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.ui.activity.DelegatesSupportActivity;
import com.albedor.android.girders.core.ui.common.OnBroadcast;
import com.albedor.android.girders.core.ui.delegate.BaseActivityDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Activity delegates: the lifecycle reaches them, their annotated receivers listen between resume
 * and pause; an exception in a hook is logged.
 */
@RunWith(RobolectricTestRunner.class)
public class DelegatesTest {

    /**
     * The action the delegate listens for and that ping sends.
     */
    private static final String PING = "test.delegate.ping";

    /** A delegate as a caller writes it. */
    public static class PingDelegate extends BaseActivityDelegate {
        int pings;

        public PingDelegate(Activity activity) {
            super(activity);
        }

        /**
         * The annotation alone makes this method a receiver for PING; the delegate registers
         * nothing itself.
         */
        @OnBroadcast(PING)
        void onPing(Intent intent) {
            pings++;
        }
    }

    public static class DelegatingActivity extends DelegatesSupportActivity {
        /**
         * Created while the activity is being built; the test counts on DelegatesSupportActivity
         * picking this delegate up by itself.
         */
        final PingDelegate delegate = new PingDelegate(this);
    }

    public static class FailingActivity extends DelegatesSupportActivity {
        @Override
        public void activityCreate(Bundle savedInstanceState) {
            // Thrown inside the create hook to check that the activity logs the exception rather
            // than crashing setup.
            throw new IllegalStateException("failing hook");
        }
    }

    @Test
    public void annotatedMethodReceivesBetweenResumeAndPause() {
        ActivityController<DelegatingActivity> controller = Robolectric.buildActivity(DelegatingActivity.class).setup();
        PingDelegate delegate = controller.get().delegate;
        ping();
        // setup leaves the activity resumed, so the first ping arrives.
        assertEquals(1, delegate.pings);

        controller.pause();
        ping();
        // After pause the receiver is gone, so the count stays at 1.
        assertEquals(1, delegate.pings);
    }

    @Test
    public void exceptionInHookIsLogged() {
        Robolectric.buildActivity(FailingActivity.class).setup();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ExceptionSafeActivity");
        // Exactly one log entry under this tag, and its throwable is the exception from the hook.
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).throwable instanceof IllegalStateException);
    }

    private static void ping() {
        // Local broadcasts are delivered on the main looper, so it is idled before the count is
        // read.
        GirdersApp.getInstance().sendLocalBroadcast(new Intent(PING));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
