/*
 * Runs once when the process starts: it plants a debug log tree unless one is already planted,
 * creates the shared services, and then gives drawer images a URL-based loader.
 */
package co.fenlafen.android;

import android.app.Application;

import com.mikepenz.materialdrawer.util.DrawerImageLoader;

import co.fenlafen.android.service.Services;
import co.fenlafen.android.util.IconsUtils;
import timber.log.Timber;

/** The application: sets up logging and the services. */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        if (Timber.treeCount() == 0) Timber.plant(new Timber.DebugTree());
        Services.create(this);
        DrawerImageLoader.init(new IconsUtils.UrlImageLoader());
    }
}
