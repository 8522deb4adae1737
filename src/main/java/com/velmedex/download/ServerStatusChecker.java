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
            URL u = new URL(DownloadConstants.str_link_to_google_compute_host);
            HttpURLConnection huc = (HttpURLConnection) u.openConnection();
            huc.setRequestMethod(DownloadConstants.strGET);
            huc.setConnectTimeout(4000);
            huc.connect();
            responseCode = huc.getResponseCode();
            huc.disconnect();
        } catch (IOException ignored) {
        }
        return responseCode;
    }

    @Override
    protected void onPostExecute(Integer responseCode) {
        super.onPostExecute(responseCode);
        if (responseCode != null && responseCode == 200) {
            listener.onServerOnline();
        } else {
            listener.onServerOffline();
        }
    }
}
