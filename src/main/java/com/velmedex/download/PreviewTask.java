package com.velmedex.download;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;

/** Finds a track's MP3 link with the converters, then streams it in the given player. */
class PreviewTask extends AsyncTask<Void, Void, Boolean> {
    private final DownloadItem mTrack;
    private final MediaPlayer mPlayer;
    private final RecyclerView.Adapter mAdapter;
    private final int mPosition;

    PreviewTask(DownloadItem track, MediaPlayer player, RecyclerView.Adapter adapter, int position) {
        this.mTrack = track;
        this.mPlayer = player;
        this.mAdapter = adapter;
        this.mPosition = position;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return mTrack.generateDireckLinkToMp3(null);
    }

    @Override
    protected void onPostExecute(Boolean found) {
        try {
            if (found) {
                mPlayer.setDataSource(mTrack.directLinkToMp3);
                mPlayer.prepareAsync();
            } else {
                mTrack.isPreparingMp3 = false;
            }
        } catch (Exception e) {
            // the player was released meanwhile, or can't take the link
            e.printStackTrace();
            mTrack.isPreparingMp3 = false;
        }
        MainActivity.notifyDatasetChanged(mAdapter, mPosition);
    }
}
