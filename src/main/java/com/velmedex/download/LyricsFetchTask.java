/*
 * Fetches lyrics for a song title off the main thread by scraping a lyrics site. onPreExecute
 * reports the start. doInBackground cleans the title into a search query, loads the search page,
 * follows the first result's link and cuts the lyric text out of that page. Any exception there is
 * caught and becomes null. onPostExecute sends a null or empty result to onFailed and anything
 * else to onSuccess.
 */
package com.velmedex.download;

import android.os.AsyncTask;

import java.net.URLEncoder;

class LyricsFetchTask extends AsyncTask<String, Void, String> {
    private final LyricsFinderAsyncListener listener;

    LyricsFetchTask(LyricsFinderAsyncListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks run on the UI thread: onStarted comes before the request, then onSuccess or
     * onFailed once doInBackground ends.
     */
    interface LyricsFinderAsyncListener {
        void onStarted();
        void onSuccess(String lyrics);
        void onFailed();
    }

    @Override
    protected void onPreExecute() {
        listener.onStarted();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            // Only the first argument is used; calling with no arguments throws inside the outer
            // try and ends in onFailed.
            String searchTerm = strings[0];
            searchTerm = searchTerm.toLowerCase();
            // Cuts the title at the first symParantesisNormalOpen; when it is absent, indexOf
            // gives -1, substring(0, -1) throws, and the title stays unchanged.
            try {
                searchTerm = searchTerm.substring(0, searchTerm.indexOf(DownloadConstants.symParantesisNormalOpen));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                searchTerm = searchTerm.substring(0, searchTerm.indexOf(DownloadConstants.symParantesisSquareOpen));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each marker is replaced by a space rather than removed, so the words on either side
            // stay separated.
            searchTerm = searchTerm.replace(DownloadConstants.strFt + DownloadConstants.symDot, " ");
            searchTerm = searchTerm.replace(DownloadConstants.strFeat + DownloadConstants.symDot, " ");
            searchTerm = searchTerm.replace(DownloadConstants.strMinusMark, " ");
            searchTerm = searchTerm.replace(DownloadConstants.strLyrics, " ");
            // Encoding makes the cleaned title usable as the last path segment of the search URL.
            searchTerm = URLEncoder.encode(searchTerm, DownloadConstants.strUTF8);

            // Search page: take the link of the first result, then extract the lyrics from that page
            String html = HttpUtil.get(DownloadConstants.str_link_for_lyrics_musixmatch + DownloadConstants.strSearch + DownloadConstants.strSlashMark + searchTerm);
            if (html != null) {
                // When a marker is missing, indexOf returns -1 and substring throws, which skips
                // to the outer catch and yields null.
                html = html.substring(html.indexOf(DownloadConstants.strMain + DownloadConstants.strMinusMark + DownloadConstants.strPanel));
                html = html.substring(html.indexOf(DownloadConstants.symLT + DownloadConstants.strLi + " " + DownloadConstants.strClass), html.indexOf(DownloadConstants.symLT + DownloadConstants.strSlashMark + DownloadConstants.strLi + DownloadConstants.symGT));
                // Empty here means the first list item's opening and closing markers start at the
                // same index.
                if (!html.equals("")) {
                    html = html.substring(html.indexOf(DownloadConstants.strHref + DownloadConstants.strEquationMark));
                    // With the next line, this keeps the text from the seventh character after the
                    // href marker up to the next strQuoteMark, which is then used as a path on the
                    // site.
                    html = html.substring(6);
                    html = html.substring(1, html.indexOf(DownloadConstants.strQuoteMark));
                    // The result page is requested with a POST that carries no form data.
                    html = HttpUtil.post(DownloadConstants.str_link_for_lyrics_musixmatch + html, null);

                    if(html != null && !html.equals("")) {
                        String ret = "";

                        String tempHTML = html;
                        // Keeps what follows the first strMxm_lyrics__content marker, skips past
                        // the next symGT, and takes the text before the next symLT as the first
                        // block.
                        tempHTML = tempHTML.substring(tempHTML.indexOf(DownloadConstants.strMxm_lyrics__content));
                        tempHTML = tempHTML.substring(tempHTML.indexOf(DownloadConstants.symGT)+1);
                        ret += tempHTML.substring(0, tempHTML.indexOf(DownloadConstants.symLT))+"\n";
                        // Searching again on the already-trimmed text finds the second content
                        // block; if there is none, indexOf gives -1, the call throws, and the
                        // first block is lost too.
                        tempHTML = tempHTML.substring(tempHTML.indexOf(DownloadConstants.strMxm_lyrics__content));
                        tempHTML = tempHTML.substring(tempHTML.indexOf(DownloadConstants.symGT)+1);
                        ret += tempHTML.substring(0, tempHTML.indexOf(DownloadConstants.symLT));


                        return ret+"\n\n";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String lyrics) {
        // Null covers every exception path as well as a missing search page.
        if (lyrics == null || lyrics.length() == 0) {
            listener.onFailed();
        } else {
            listener.onSuccess(lyrics);
        }
        super.onPostExecute(lyrics);
    }
}
