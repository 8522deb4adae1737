package com.velmedex.download;

import android.content.Context;

/** Settings the server hands the app at run time; tester mode is set by the daily update check. */
class AppConfig {
    private static AppConfig mInstance;
    boolean isTester = false;

    static synchronized AppConfig getInstance(Context context) {
        if (mInstance == null)
            mInstance = new AppConfig();
        return mInstance;
    }
}
