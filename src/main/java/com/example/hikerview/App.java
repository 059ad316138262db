/*
 * Keeps the Application as a static context for code that has none of its own, and registers
 * ActivityManager to follow every activity's lifecycle.
 */
package com.example.hikerview;

import android.app.Application;
import android.content.Context;

import com.example.hikerview.ui.ActivityManager;
import com.example.hikerview.ui.setting.webdav.WebDavBackupUtil;
import com.example.hikerview.utils.HeavyTaskUtil;

public class App extends Application {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getContext() is null only before onCreate runs.
        context = this;
        registerActivityLifecycleCallbacks(ActivityManager.getInstance());
        // Every start backs up to WebDav once the chosen interval has passed.
        HeavyTaskUtil.executeNewTask(() -> WebDavBackupUtil.autoBackup(this));
    }
}
