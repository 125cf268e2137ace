/*
 * Tracks whether the app is visible by counting activities that have started but not yet stopped,
 * using lifecycle callbacks it registers on itself in onCreate; isInForeground reads that count.
 * onCreate also hands the application context to ApiSession before any activity runs, so session
 * reads made from activities find their preferences ready.
 */
package bralavio;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import bralavio.api.ApiSession;

/**
 * Opens the session store and counts the started activities, so TaxistaService can tell whether
 * the app is in the foreground.
 */
public class MyApp extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Rises on each onActivityStarted and falls on each onActivityStopped. Moving from one
     * activity to another goes 1, 2, 1, because the new activity starts before the old one stops,
     * so the count only reaches 0 when nothing is visible.
     */
    private int actividadesVisibles = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        ApiSession.setContext(this);
        registerActivityLifecycleCallbacks(this);
    }

    public boolean isInForeground() {
        return actividadesVisibles > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        actividadesVisibles++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        actividadesVisibles--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
