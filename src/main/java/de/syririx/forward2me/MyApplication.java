package de.syririx.forward2me;

import android.app.Application;
import android.content.Context;

import org.tinylog.configuration.Configuration;

/**
 * Keeps the application context for code that has none at hand, and sends every log tag to
 * log.txt in the app's external files folder, where LogActivity and LogDeleteActivity find it.
 */
public class MyApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // tinylog takes its configuration once, at the first log call
        if (!Configuration.isFrozen()) {
            Configuration.set("writer", "file");
            Configuration.set("writer.file", getExternalFilesDir(null) + "/log.txt");
            Configuration.set("writer.append", "true");
            Configuration.set("writer.format", "{date: yyyy-MM-dd HH:mm:ss} [{tag}] {level}: {message}");
        }
    }

    public static Context getAppContext() {
        return context;
    }
}
