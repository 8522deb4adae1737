/*
 * Runs a paged track search: retrieve starts a new query or asks for the current one's next page,
 * and a PageTask fetches that page off the main thread, builds DownloadItems marked with what
 * DownloadDatabase has saved, and reports to the listener. mQuery and mNextPageToken are shared by
 * both; the token changes only when a page finishes on the main thread, and a new query cancels
 * the running task so its results are not delivered.
 */
package com.velmedex.download;

import android.content.Context;
import android.os.AsyncTask;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Searches tracks page by page; the results go to the listener on the main thread. */
class TrackRetriever {
    private static final int MAX_RESULTS = 15;

    private final SearchResultListener mListener;
    private final Context mContext;
    /**
     * Already holds the lyrics suffix in tester mode, so later pages search the same text.
     */
    private String mQuery;
    /**
     * Null means no further page is known, so a next-page request does nothing.
     */
    private String mNextPageToken;
    private PageTask mTask;

    /**
     * isTester is tester mode as the search page was built; each search reads it again, since the
     * update check may turn it on after that.
     */
    TrackRetriever(SearchResultListener listener, Context context, boolean isTester) {
        this.mListener = listener;
        this.mContext = context.getApplicationContext();
    }

    /** A new request searches the query's first page; otherwise the last query's next page, if any. */
    void retrieve(String query, boolean isNewRequest) {
        if (isNewRequest) {
            if (query == null)
                return;
            // tester mode looks for the tracks with lyrics
            mQuery = AppConfig.getInstance(mContext).isTester ? query + " " + DownloadConstants.strLyrics : query;
            // Clearing the token makes the task fetch the first page and blocks next-page requests
            // until it finishes.
            mNextPageToken = null;
            if (mTask != null)
                mTask.cancel(true);
        } else if (mQuery == null || mNextPageToken == null) {
            return;
        }
        mListener.onStart(isNewRequest);
        mTask = new PageTask(mQuery, mNextPageToken);
        mTask.execute();
    }

    private class PageTask extends AsyncTask<Void, Void, ArrayList<DownloadItem>> {
        private final String query;
        private final String pageToken;
        private String nextPageToken;
        private final StringBuilder ids = new StringBuilder();

        PageTask(String query, String pageToken) {
            this.query = query;
            this.pageToken = pageToken;
        }

        @Override
        protected ArrayList<DownloadItem> doInBackground(Void... params) {
            try {
                // The query is URL-encoded in UTF-8; max asks for 15 items, and pageToken is sent
                // only for pages after the first.
                String data = HttpUtil.get(DownloadConstants.str_link_to_search + URLEncoder.encode(query, DownloadConstants.strUTF8)
                        + "&max=" + MAX_RESULTS + (pageToken == null ? "" : "&pageToken=" + pageToken));
                if (data == null)
                    return null;
                JSONObject json = new JSONObject(data);
                // The null fallback leaves nextPageToken null when the reply has no further page.
                nextPageToken = json.optString("nextPageToken", null);
                JSONArray items = json.getJSONArray("items");
                String videoLinkPrefix = StringDecryptor.getInstance().decryptedstr(mContext.getString(R.string.video_link_prefix));
                DownloadDatabase db = DownloadDatabase.getInstance(mContext);
                ArrayList<DownloadItem> list = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String id = item.getString(DownloadConstants.strId);
                    // one row per track, so its paths also tell what is downloaded
                    String[] path = db.getPath(id);
                    // Index 0 holds the MP3 path and index 1 the MP4 path; a non-null one sets the
                    // matching downloaded flag.
                    DownloadItem t = new DownloadItem(DownloadConstants.strYoutube, id, item.getString("published"),
                            item.getString(DownloadConstants.strTitle), item.getString("description"), videoLinkPrefix + id,
                            item.getString("thumbnail"), 0f, null, null, path[0] != null, path[1] != null);
                    t.thumbnailLinkHigh = item.getString("thumbnailHigh");
                    t.filePath = path[0];
                    t.filePathVideo = path[1];
                    list.add(t);
                    // Builds the id list with no leading comma, e.g. a,b,c, for the details
                    // request.
                    ids.append(ids.length() == 0 ? "" : ",").append(id);
                }
                return list;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<DownloadItem> list) {
            if (list == null) {
                mListener.onError();
            } else {
                // The token advances only on success, so after an error the same page can be asked
                // for again.
                mNextPageToken = nextPageToken;
                mListener.onComplete(list, ids.toString());
            }
        }
    }
}
