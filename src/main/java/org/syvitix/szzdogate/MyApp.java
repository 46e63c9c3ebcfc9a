/*
 * Publishes the Application through a static field at startup, then sets up storage, settings and
 * folder configuration before any activity runs. The bookmark database helper is created only when
 * first requested.
 */
package org.syvitix.szzdogate;

import android.app.Application;
import android.content.Context;
import android.os.StrictMode;

import unnamed.AppSettings;
import unnamed.BookmarkDbHelper;
import unnamed.StorageConfig;
import unnamed.StorageVolumes;

/**
 * The Application: holds the app context that the static helpers read, and the bookmark database.
 */
public class MyApp extends Application {
    private static MyApp instance;
    private BookmarkDbHelper helper;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getAppContext returns a context for everything called after this line.
        instance = this;
        // the browser shares file:// addresses: no death on their exposure (on since Android 7)
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // the storage the app sees, the settings, then the app folders and SMS snippets
        StorageVolumes.init(this);
        AppSettings.loadSettings();
        StorageConfig.loadConfig();
    }

    public static MyApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance == null ? null : instance.getApplicationContext();
    }

    /**
     * Synchronized so that two first calls at once still create only one helper.
     */
    public synchronized BookmarkDbHelper getHelper() {
        if (helper == null) {
            helper = new BookmarkDbHelper(this);
        }
        return helper;
    }
}
