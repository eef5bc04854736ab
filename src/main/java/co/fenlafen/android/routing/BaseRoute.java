package co.fenlafen.android.routing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** A screen of the app with what it shows, opened by startActivity(). */
public abstract class BaseRoute {
    protected final Context context;

    protected BaseRoute(Context context) {
        this.context = context;
    }

    protected abstract Intent getIntent();

    public void startActivity() {
        Intent intent = getIntent();
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
