/*
 * Walks the app's chain of activities under Robolectric and reports the one it ends on. It starts
 * from the package's launch intent, builds and sets up each activity, and lets the looper run
 * until that activity starts another one or the wait runs out. It then takes the next intent, if
 * there is one. The last activity's decor view is laid out at 720x1280, its visible text is
 * printed depth-first by print, and the view is drawn into a PNG.
 */
package ch.albedor.polizeigraubunden;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test): Robolectric plays the host. It creates the app from the manifest, starts the
 * launcher activity, follows each activity it starts, prints what the screen shows and saves a picture
 * of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // The loop stops once an activity starts nothing within the wait, because the next intent
        // is then null.
        while (intent != null) {
            System.out.println("Starting " + intent.getComponent().getClassName());
            activity = (Activity) Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // lets the looper and the background work run, as the device would
            for (int i = 0; i < 40 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
                // Each round sleeps 50 ms of real time and advances the main looper by 100 ms.
                // With at most 40 rounds, an activity gets about 2 s of real time and 4 s of
                // looper time to start its successor.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // getNextStartedActivity takes the intent off the shadow's queue, while
            // peekNextStartedActivity above only looks at it.
            intent = shadowOf(activity).getNextStartedActivity();
        }

        View screen = activity.getWindow().getDecorView();
        // The window has no real display, so the view is measured and laid out at exact sizes
        // before its text is read and it is drawn.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
        print(screen);

        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
