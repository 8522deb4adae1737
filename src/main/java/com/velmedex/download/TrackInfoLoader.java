/*
 * Fetches the details of one page of search results in a single request, using the comma-joined
 * ids, and copies them into that page's items. doInBackground only fills mDetails, keyed by id;
 * onPostExecute then writes duration, view count and rating on the main thread and calls the
 * listener once. A failed request leaves the items and the listener untouched, and an item with no
 * entry keeps its fields.
 */
package com.velmedex.download;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fills in the duration, view count and rating of a page of search results. */
class TrackInfoLoader extends AsyncTask<ArrayList<DownloadItem>, Void, Boolean> {
    private final String mIds;
    private final SearchResultListener mListener;
    private ArrayList<DownloadItem> mList;
    private final HashMap<String, JSONObject> mDetails = new HashMap<>();

    /** The listener's onAllInfoLoaded rebinds the adapter's rows. */
    TrackInfoLoader(String ids, SearchResultListener listener, SearchFragment.MyRecyclerViewAdapter adapter) {
        this.mIds = ids;
        this.mListener = listener;
    }

    @SafeVarargs
    @Override
    protected final Boolean doInBackground(ArrayList<DownloadItem>... lists) {
        mList = lists[0];
        try {
            String data = HttpUtil.get(DownloadConstants.str_link_to_details + mIds);
            if (data == null)
                return false;
            JSONArray items = new JSONObject(data).getJSONArray("items");
            // A repeated id in the reply keeps its last entry.
            for (int i = 0; i < items.length(); i++)
                mDetails.put(items.getJSONObject(i).getString(DownloadConstants.strId), items.getJSONObject(i));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // on the main thread, where the rows read these fields; a cancelled loader never gets here
    @Override
    protected void onPostExecute(Boolean loaded) {
        if (!loaded)
            return;
        for (DownloadItem t : mList) {
            JSONObject details = mDetails.get(t.id);
            if (details == null)
                continue;
            int seconds = details.optInt("duration");
            long likes = details.optLong("likes");
            long votes = likes + details.optLong("dislikes");
            // 245 seconds gives 4:05; Locale.US fixes the digits and the comma grouping, as in
            // 1,234 views.
            t.duration = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
            t.viewCount = String.format(Locale.US, "%,d views", details.optLong("views"));
            // Liked share in percent: 30 likes and 10 dislikes give 75, and no votes gives 0
            // rather than a division by zero.
            t.rating = votes == 0 ? 0f : 100f * likes / votes;
        }
        mListener.onAllInfoLoaded();
    }
}
