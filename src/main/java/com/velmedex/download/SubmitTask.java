/*
 * Posts user feedback off the main thread: onPreExecute tells the listener it starts,
 * doInBackground sends the three params under type, message and contact to the feedback link, and
 * onPostExecute hands the reply string back to the listener.
 */
package com.velmedex.download;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

/** Sends feedback: params are the type (1 bug report, 2 suggestion), the message and the contact. */
class SubmitTask extends AsyncTask<String, Void, String> {
    private final DownloadListener mListener;

    SubmitTask(Context context, DownloadListener listener) {
        this.mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mListener.preExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        HashMap<String, String> data = new HashMap<>();
        // execute must get at least three params in this order; fewer throws
        // ArrayIndexOutOfBoundsException in the background.
        data.put("type", params[0]);
        data.put("message", params[1]);
        data.put("contact", params[2]);
        return HttpUtil.post(DownloadConstants.str_link_to_feedback, data);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        mListener.postExecute(result);
    }
}
