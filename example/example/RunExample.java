package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import adserver.AdServer;
import config.AdApiConfig;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Runs ExampleActivity under Robolectric, the Android host here: starts the ad server's stand-in
 * on a free loopback port, points the SDK at it, starts the Activity, lets the loads finish, then
 * prints the views that each container holds. It asserts nothing.
 *
 *   mvn -B -q test -Dtest=RunExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(0, ExampleActivity.SECRET_KEY, new File("stubs/ad-server/data"));
        // This must be set before the Activity starts, because AdApiClient reads the property on
        // each request.
        System.setProperty(AdApiConfig.SERVER_PROPERTY, server.url());
        System.out.println("ad server stand-in at " + server.url());
        // frames only as the clock moves: Robolectric's running Choreographer never ends the start
        // delay of a view animation
        ShadowChoreographer.setPaused(true);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Each ad is done once it has presented or failed. The loop gives up after 30 s of wall
        // time.
        long deadline = System.currentTimeMillis() + 30000;
        while (activity.callbacks.stream().filter(line -> line.endsWith("onAdPresent") || line.contains("Failed")).count()
                < activity.containers.size() && System.currentTimeMillis() < deadline) {
            // Advances the paused main looper by 1 ms. The sleep gives background downloads real
            // time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            Thread.sleep(5);
        }
        // Another 100 ms of looper time lets delayed view animations run before the views are
        // printed.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            Thread.sleep(5);
        }
        for (String name : activity.containers.keySet()) {
            System.out.println(name + "'s container:");
            print(activity.containers.get(name), "  ");
        }
        server.stop();
    }

    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Views without an id are skipped, because looking up NO_ID as a resource would throw.
        if (view.getId() != View.NO_ID) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            // Shows whether the image came from a drawable, only a background, or nothing.
            line.append(image.getDrawable() != null ? " (image)" : image.getBackground() != null ? " (background)" : " (no image)");
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
