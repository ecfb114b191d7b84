/*
 * Runs a test activity through the application-state support. A receiver counts the started
 * broadcasts, while the activity counts its background and foreground actions. On each pause the
 * activity hands one background and one foreground Runnable to the app. The test then advances the
 * main looper's clock and fakes the task in front, which decides whether the app counts as
 * backgrounded. Other tests cover allowed external apps and shutDownApp, which finishes the
 * current activity at once and an earlier one when it next resumes.
 */
package com.albedor.android.girders.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.ui.activity.ApplicationStateSupportActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * The application state as an activity of a caller sees it: the started broadcast, the background
 * and foreground actions, the allowed external apps and the shutdown.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStateTest {

    /** Schedules its actions on pause, as a caller of the library does. */
    public static class StateActivity extends ApplicationStateSupportActivity {
        /**
         * Counts the background Runnables that ran; only read on the test thread after the looper
         * has been idled.
         */
        int backgroundRuns;
        /**
         * Counts the foreground Runnables run when the app comes back after a background run.
         */
        int foregroundRuns;

        @Override
        public void activityPause() {
            // The actions are registered before super.activityPause, so they are in place before
            // the pause-time state check is scheduled.
            GirdersApp.getInstance().executeActionOnAppStateChange(new Runnable() {
                @Override
                public void run() {
                    backgroundRuns++;
                }
            }, new Runnable() {
                @Override
                public void run() {
                    foregroundRuns++;
                }
            });
            super.activityPause();
        }
    }

    private GirdersApp app;
    private int started;
    /**
     * Counts every APPLICATION_STARTED_ACTION local broadcast during a test.
     */
    private final BroadcastReceiver startedCounter = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            started++;
        }
    };

    @Before
    public void setUp() {
        app = (GirdersApp) RuntimeEnvironment.getApplication();
        // The receiver is registered on the app's LocalBroadcastManager; tearDown removes it so
        // receivers do not pile up from one test to the next.
        LocalBroadcastManager.getInstance(app).registerReceiver(startedCounter,
                new IntentFilter(ApplicationStateSupportActivity.APPLICATION_STARTED_ACTION));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(startedCounter);
    }

    @Test
    public void startedOnFirstResumeAndAgainAfterBackground() {
        ActivityController<StateActivity> controller = Robolectric.buildActivity(StateActivity.class).setup();
        StateActivity activity = controller.get();
        // Local broadcasts are delivered through the main looper, so it has to be idled before
        // started shows the first broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, started);

        // pause and resume within the app: no background
        controller.pause();
        // The tests count on the check scheduled at pause running within these 300 ms of looper
        // time.
        passCheckInterval();
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // No other app was put in front, so the pause counts as a move inside the app: no second
        // started broadcast and no background run.
        assertEquals(1, started);
        assertEquals(0, activity.backgroundRuns);

        controller.pause();
        // With another package's activity on top, the pending check finds the app in the
        // background and runs the background action once.
        putInFront("com.example.other");
        passCheckInterval();
        assertEquals(1, activity.backgroundRuns);
        assertEquals(0, activity.foregroundRuns);

        putInFront(app.getPackageName());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Coming back from the background sends a second started broadcast and runs the foreground
        // action once.
        assertEquals(2, started);
        assertEquals(1, activity.foregroundRuns);
    }

    @Test
    public void allowedExternalAppInFrontIsNotBackground() {
        // Packages on this list count as part of the app when their activity is in front.
        app.setAllowedExternalApps(Arrays.asList("com.example.allowed"));
        ActivityController<StateActivity> controller = Robolectric.buildActivity(StateActivity.class).setup();
        controller.pause();
        putInFront("com.example.allowed");
        passCheckInterval();
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, controller.get().backgroundRuns);
        // Only the started broadcast from setup was counted, since the allowed app in front did
        // not send the app to the background.
        assertEquals(1, started);
    }

    @Test
    public void shutDownFinishesCurrentActivityAndLaterResumedOnes() {
        ActivityController<StateActivity> first = Robolectric.buildActivity(StateActivity.class).setup();
        ActivityController<StateActivity> current = Robolectric.buildActivity(StateActivity.class).setup();
        // Only the activity resumed last is finished right away; the earlier one is finished when
        // it is next resumed.
        app.shutDownApp();
        assertTrue(current.get().isFinishing());
        assertFalse(first.get().isFinishing());
        first.pause().resume();
        assertTrue(first.get().isFinishing());
    }

    private static void passCheckInterval() {
        // Moves the main looper's clock forward by 300 ms and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
    }

    /**
     * Replaces the faked running tasks with one task whose top activity belongs to packageName.
     */
    private void putInFront(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".MainActivity");
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setTasks(Collections.singletonList(task));
    }
}
