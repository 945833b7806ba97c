/*
 * Saves the application context in a static field when the application is created, so
 * getAppContext can return it from anywhere; it returns null before onCreate runs.
 */
package pl.weldevo.guitarstuner;

import android.app.Application;
import android.content.Context;

public class MetronomeAndTunerApplication extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        return MetronomeAndTunerApplication.appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MetronomeAndTunerApplication.appContext = getApplicationContext();
    }
}
