/*
 * Checks in the background whether a fixed host answers an HTTP GET with status 200, and reports
 * the outcome through a listener. onCheckStarted fires before the request, then exactly one of
 * onServerOnline or onServerOffline fires on the main thread. Any IOException leaves the code
 * null, which is reported as offline, and so is every status other than 200. The strings passed to
 * execute are not used.
 */
package com.velmedex.download;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class ServerStatusChecker extends AsyncTask<String, Void, Integer> {

    interface ServerStatusCheckerListener {

        void onCheckStarted();

        void onServerOnline();

        void onServerOffline();

    }

    private final ServerStatusCheckerListener listener;

    ServerStatusChecker(ServerStatusCheckerListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onCheckStarted();
    }

    @Override
    protected Integer doInBackground(String... strings) {
        Integer responseCode = null;
        try {
            URL url = new URL(DownloadConstants.str_link_to_google_compute_host);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(DownloadConstants.strGET);
            // Only the connect time is limited to four seconds; no read timeout is set.
            connection.setConnectTimeout(4000);
            connection.connect();
            responseCode = connection.getResponseCode();
            connection.disconnect();
        } catch (IOException ignored) {
        }
        return responseCode;
    }

    @Override
    protected void onPostExecute(Integer responseCode) {
        super.onPostExecute(responseCode);
        // The null check must come first, because comparing a null Integer with an int would unbox
        // it and throw.
        if (responseCode != null && responseCode == HttpURLConnection.HTTP_OK) {
            listener.onServerOnline();
        } else {
            listener.onServerOffline();
        }
    }
}
