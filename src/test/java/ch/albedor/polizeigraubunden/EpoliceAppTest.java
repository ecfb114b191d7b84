/*
 * Inspects the application that Robolectric creates from the manifest, using its static instance
 * accessor. It checks the HTTP stack layer by layer, outermost first: offline resources, local
 * resources, error handling, then the Apache client. After the main looper has run its queued
 * work, it checks that the state service field is set. It also checks the navigation's handler
 * order and its loader registration. Private fields are read through reflection by the field
 * helper.
 */
package ch.albedor.polizeigraubunden;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.albedor.android.epolice.handlers.LocatemeHandler;
import com.albedor.android.epolice.handlers.MapsHandler;
import com.albedor.android.epolice.model.EmergencyNumberNavigationItemLoader;
import com.albedor.android.epolice.ui.EmergencyNumbersActivity;
import com.albedor.android.girders.core.network.http.ApacheClientHTTPS;
import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.core.network.http.decorator.HttpDecorator;
import com.albedor.android.girders.core.network.http.decorator.HttpErrorHandlingSupport;
import com.albedor.android.girders.core.ui.app.StateHandlingApp;
import com.albedor.android.girders.offline.decorator.HttpLocalResourceSupport;
import com.albedor.android.girders.offline.decorator.HttpOfflineResourcesSupport;
import com.albedor.android.girders.plus.mbridge.navigation.NavigationCenter;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app that the host creates from the manifest builds its HTTP stack and navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class EpoliceAppTest {

    @Test
    public void onCreateBuildsTheHttpStackBindsTheStateServiceAndRegistersHandlers() throws Exception {
        EpoliceApp app = (EpoliceApp) RuntimeEnvironment.getApplication();
        assertSame(app, EpoliceApp.getInstance());

        Http stack = app.getHttpStack();
        assertTrue(stack instanceof HttpOfflineResourcesSupport);
        assertSame(stack, app.getOfflineResourcesSupport());
        // Each getDecorated call peels off one layer, so the chain of assertions fixes the exact
        // order of the decorators; adding or swapping a layer fails here.
        Http local = ((HttpDecorator) stack).getDecorated();
        assertTrue(local instanceof HttpLocalResourceSupport);
        Http errors = ((HttpDecorator) local).getDecorated();
        assertTrue(errors instanceof HttpErrorHandlingSupport);
        assertTrue(((HttpDecorator) errors).getDecorated() instanceof ApacheClientHTTPS);

        // Work queued on the main looper during startup runs first, so the service field is only
        // checked after it had the chance to be set.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(field(StateHandlingApp.class, app, "applicationStateService"));

        NavigationCenter navigation = app.getNavigation();
        List<?> handlers = (List<?>) field(NavigationCenter.class, navigation, "handlers");
        // Positions 0 and 1 are asserted, so changing the order in which handlers are registered
        // fails the test.
        assertTrue(handlers.get(0) instanceof LocatemeHandler);
        assertTrue(handlers.get(1) instanceof MapsHandler);
        Map<?, ?> loaders = (Map<?, ?>) field(NavigationCenter.class, navigation, "navigationItemLoaders");
        // Loaders are keyed by the fully qualified name of the activity class.
        assertTrue(loaders.get(EmergencyNumbersActivity.class.getName()) instanceof EmergencyNumberNavigationItemLoader);
    }

    private static Object field(Class<?> type, Object target, String name) throws Exception {
        // getDeclaredField only sees fields declared on the given type, not inherited ones. That
        // is why callers pass the declaring class, such as StateHandlingApp for the app object.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
