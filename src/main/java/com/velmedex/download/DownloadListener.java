package com.velmedex.download;

/** Told when a background task starts and what it ended with. */
interface DownloadListener {
    void preExecute();

    void postExecute(Object result);
}
