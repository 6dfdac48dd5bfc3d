package com.fenvozo;

import android.app.Application;

import com.fenvozo.db.LocalData;

/**
 * The application: holds the one LocalData that every screen reads.
 */
public class FenvozoApp extends Application {

    public static FenvozoApp instance;

    private LocalData localData;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        localData = new LocalData(this);
    }

    public LocalData getLocalData() {
        return localData;
    }
}
