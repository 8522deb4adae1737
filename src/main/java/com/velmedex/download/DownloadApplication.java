/*
 * Sets up the app once per process: fills the shared constants first, since the crash reporter's
 * form address is one of them.
 */
package com.velmedex.download;

import android.app.Application;

import org.acra.ACRA;
import org.acra.config.ConfigurationBuilder;

public class DownloadApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DownloadConstants.init(this);
        // crash reports go to the app's server
        ACRA.init(this, new ConfigurationBuilder(this).setFormUri(DownloadConstants.str_link_to_reports).build());
    }
}
