/*
 * Launches the app's launcher activity under Robolectric with native graphics, saves a PNG of the
 * screen and prints every visible text. start resolves the launcher activity from the package
 * manager, builds it and idles the main looper. shoot renders the decor view to a bitmap, writes
 * it under target and calls printTexts. findDrawer lets start take a second shot with the
 * navigation drawer open.
 */
package co.fenlafen.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import co.fenlafen.server.Servers;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program: the manifest's launcher activity in the Robolectric host with the stand-ins.
 * Writes target/screen.png and prints the texts on screen. Run with {@code mvn -B test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Servers.start();
        // Querying ACTION_MAIN with CATEGORY_LAUNCHER, limited to this package, follows the
        // manifest instead of naming a class; get(0) throws if nothing matches.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        // Class.forName returns Class<?>, so the manifest's activity name is cast on the
        // assumption that it names an Activity subclass.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        // Idling the main looper runs posted work so the screen is captured in its settled state.
        shadowOf(activity.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        shoot(root, "screen.png", "Started " + cls.getName());
        // a screen with a navigation drawer: the drawer opened, too
        DrawerLayout drawer = findDrawer(root);
        // Only screens containing a DrawerLayout get the second image; opening without animation
        // plus another idle makes the open state visible in it.
        if (drawer != null) {
            drawer.openDrawer(GravityCompat.START, false);
            shadowOf(activity.getMainLooper()).idle();
            shoot(root, "screen-drawer.png", "Opened the drawer");
        }
    }

    private static void shoot(View root, String name, String what) throws Exception {
        // The bitmap takes the decor view's laid-out size; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must already exist; the quality
        // of 100 has no effect on lossless PNG.
        File png = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(what + ", screenshot " + png.getAbsolutePath());
        printTexts(root);
    }

    /**
     * Depth-first search returning the first DrawerLayout found, the given view included; the loop
     * condition also ends at views that are not groups.
     */
    private static DrawerLayout findDrawer(View view) {
        if (view instanceof DrawerLayout) {
            return (DrawerLayout) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            DrawerLayout found = findDrawer(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        // Invisible or gone views are skipped with all their children; each non-empty TextView
        // prints indented by two spaces, in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
