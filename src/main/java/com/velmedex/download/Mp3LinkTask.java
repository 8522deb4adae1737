/*
 * Runs a link-generation step for one item off the main thread, and reports the start and the
 * boolean result to a DownloadListener on the main thread. doInBackground builds a DownloadItem
 * from a string resource and sets its videoLink to a resource prefix plus the item's id. It then
 * returns the result of generateDireckLinkToMp3 called with the first integer passed to execute.
 */
package com.velmedex.download;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

class Mp3LinkTask extends AsyncTask<Integer, Void, Boolean> {
  /**
   * Held weakly so that a running task does not keep the context alive.
   */
  private final WeakReference<Context> mContext;
  private final DownloadListener mListener;

  Mp3LinkTask(Context context, DownloadListener downloadTaskListener) {
    this.mContext = new WeakReference<>(context);
    this.mListener = downloadTaskListener;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    mListener.preExecute();
  }

  @Override
  protected Boolean doInBackground(Integer... params) {
    DownloadItem t = new DownloadItem(StringDecryptor.getInstance().decryptedstr(mContext.get().getString(R.string.mp3_track_source)));
    t.videoLink = StringDecryptor.getInstance().decryptedstr(mContext.get().getString(R.string.video_link_prefix)) + t.id;
    // execute must be given at least one Integer, or this index throws.
    return t.generateDireckLinkToMp3(params[0]);
  }

  @Override
  protected void onPostExecute(Boolean result) {
    super.onPostExecute(result);
    mListener.postExecute(result);
  }
}
