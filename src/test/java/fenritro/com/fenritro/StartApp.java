/*
 * Starts the app from its manifest launcher entry with the backend routed to the local
 * BackendServer. It waits for the first load and for the images after it, then prints the screen's
 * texts and the visible drawer items. Last, it draws the screen, and then the screen with its
 * drawer open, to PNG files under target.
 */
package fenritro.com.fenritro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the manifest's launcher activity against the backend stand-in, waits for its
 * first load, prints what the screen shows and saves target/start.png. Not a test: `mvn test` leaves
 * it out; README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Called before the screen starts, so the first load already goes through the proxy
        // properties set here.
        StandIn.up();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Asks the package manager which activity of this package answers MAIN/LAUNCHER, then
        // names it on the intent, so the screen gets the intent a launch from the home screen
        // would carry.
        ResolveInfo launcher = context.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(context, launcher.activityInfo.name);
        @SuppressWarnings("unchecked")
        Activity screen = Screens.start((Class<Activity>) Class.forName(launcher.activityInfo.name), launch);
        View progress = screen.findViewById(R.id.progress);
        // The progress view hides once the first load is shown; the view is looked up once,
        // outside the lambda, since await runs the condition on every pass.
        Screens.await(() -> progress.getVisibility() != View.VISIBLE);
        long loaded = System.currentTimeMillis();
        // Counts wall-clock time, not looper time: the images load off the main thread, so the
        // looper is idled for two seconds while they come in.
        Screens.await(() -> System.currentTimeMillis() > loaded + 2000); // Glide's images arrive
        Screens.screenshot(screen, "start"); // Glide fades its images in, timed from their first drawing
        // Moves the looper clock past the fade that the drawing above started, so the start.png
        // written below replaces the first one with the images fully shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        System.out.println("== " + launcher.activityInfo.name + " ==");
        System.out.print(Screens.texts(screen.getWindow().getDecorView()));
        System.out.println("== drawer menu ==");
        Menu menu = ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items are skipped, so the printed list matches what the drawer shows.
            if (menu.getItem(i).isVisible()) {
                System.out.println(menu.getItem(i).getTitle());
            }
        }
        System.out.println("screenshot: " + Screens.screenshot(screen, "start").getAbsolutePath());
        ((DrawerLayout) screen.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // A condition that already holds makes await idle the looper just once, running whatever
        // the opening queued before the drawing.
        Screens.await(() -> true);
        System.out.println("screenshot: " + Screens.screenshot(screen, "start-drawer").getAbsolutePath());
    }
}
