/*
 * Asks a server for the latest version code off the main thread and reports whether it is greater
 * than 65. checkStarted runs before the request, and checkFinished receives the outcome.
 */
package com.velmedex.download;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

class VersionCheckTask extends AsyncTask<Void, Void, Boolean> {
    private final WeakReference<Context> mContext;
    private final UpdaterClassListener listener;



    VersionCheckTask(Context c, UpdaterClassListener l){
        this.mContext = new WeakReference<>(c);
        this.listener = l;
    }

    interface UpdaterClassListener {
        void checkStarted();
        void checkFinished(boolean isNewVersionAvailable);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.checkStarted();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Server answers with the latest version code; compare it with this build's
            String result = HttpUtil.get(StringDecryptor.getInstance().decryptedstr(mContext.get().getString(R.string.version_check_url)));
            // A null or non-numeric reply makes parseInt throw NumberFormatException, which is
            // caught and reported as no new version; a reply equal to 65 also gives false.
            if (Integer.parseInt(result) > 65) return true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean isNewVersionAvailable) {
        super.onPostExecute(isNewVersionAvailable);

        listener.checkFinished(isNewVersionAvailable);
    }
}
