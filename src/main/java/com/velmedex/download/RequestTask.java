/*
 * Sends a background GET to the first argument and ignores the reply.
 */
package com.velmedex.download;

import android.os.AsyncTask;

class RequestTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {
        HttpUtil.get(params[0]);
        return null;
    }

}
