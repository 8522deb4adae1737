package com.velmedex.download;

import java.util.ArrayList;

/** Told of a search's progress; the callbacks run on the main thread. */
interface SearchResultListener {
    void onStart(boolean isNewRequest);

    /** ids: the page's comma-separated ids, for TrackInfoLoader. */
    void onComplete(ArrayList<DownloadItem> list, String ids);

    void onAllInfoLoaded();

    void onError();
}
