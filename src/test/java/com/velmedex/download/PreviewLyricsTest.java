package com.velmedex.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.StubServer;

public class PreviewLyricsTest extends AppTestSupport {
    private static final String PLAY = DownloadConstants.fa_play + " Preview", STOP = DownloadConstants.fa_pause + " Stop";

    @Test // preview plays the converter's MP3 link, follows and seeks, switches rows and stops
    public void previewPlaysSeeksSwitchesAndStops() {
        start();
        DataSource first = media("Qx7Lm2Np4Rt"), second = media("Bv8Kc1Zd9We");
        search("song");
        tap(0);
        assertEquals(DownloadConstants.fa_queued + " Stop", text(0, R.id.xMryZhBhjXHM));
        assertEquals("Preview", text(0, R.id.YUkyyPRbabEDVfr));
        MediaPlayer p = playing(first);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(STOP, text(0, R.id.xMryZhBhjXHM));
        SeekBar bar = (SeekBar) row(0, R.id.iXlhVDLAX);
        assertEquals(30, bar.getProgress());
        touch(bar, bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f);
        assertEquals(50, bar.getProgress());
        assertEquals(5000, p.getCurrentPosition(), 100);
        tap(1);
        assertEquals(State.END, shadowOf(p).getState());
        assertEquals(PLAY, text(0, R.id.xMryZhBhjXHM));
        p = playing(second);
        tap(1);
        assertEquals(State.END, shadowOf(p).getState());
        assertNull(ReflectionHelpers.getStaticField(SearchFragment.class, "mPlayer"));
        assertEquals(PLAY, text(1, R.id.xMryZhBhjXHM));
        assertEquals(View.GONE, row(1, R.id.fwpZmOXiBVaANFs).getVisibility());
        DataSource third = media("Hn5Tg3Yu6Io");
        search("kitchen");
        tap(0);
        playing(third);
    }

    @Test // when no converter finds a link, the row leaves the preparing state and nothing plays
    public void previewWithoutLinkReturnsToPreview() {
        start();
        search("song");
        StubServer.down("own", "e1", "e2", "e3");
        tap(0);
        assertEquals(DownloadConstants.fa_queued + " Stop", text(0, R.id.xMryZhBhjXHM));
        waitFor(() -> PLAY.equals(text(0, R.id.xMryZhBhjXHM)));
        MediaPlayer p = ReflectionHelpers.getStaticField(SearchFragment.class, "mPlayer");
        assertNull(shadowOf(p).getDataSource());
    }

    @Test // the thumbnail shows the catalogue lyrics, or says none were found
    public void thumbnailShowsLyricsOrNone() {
        start();
        search("song");
        row(0, R.id.teLBHckLnFkEAz).performClick();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.lyrics_searching)));
        Dialog d = lyrics("Morning Rain Song");
        assertEquals("Rain on the glass\nGrey light on the floor\nI put the kettle on\nAnd wait by the door\n\n", text(d, android.R.id.message));
        row(2, R.id.teLBHckLnFkEAz).performClick();
        assertEquals(activity.getString(R.string.lyrics_not_found), text(lyrics("The Kitchen Song"), android.R.id.message));
    }

    private DataSource media(String id) {
        DataSource s = DataSource.toDataSource(activity.getString(R.string.stub_server) + "/media/" + id + ".mp3");
        ShadowMediaPlayer.addMediaInfo(s, new MediaInfo(10000, 0));
        return s;
    }

    private static MediaPlayer playing(DataSource source) {
        waitFor(() -> {
            MediaPlayer p = ReflectionHelpers.getStaticField(SearchFragment.class, "mPlayer");
            return p != null && shadowOf(p).getState() == State.STARTED && source.equals(shadowOf(p).getDataSource());
        });
        MediaPlayer p = ReflectionHelpers.getStaticField(SearchFragment.class, "mPlayer");
        ((MediaPlayer.OnBufferingUpdateListener) ReflectionHelpers.getField(p, "mOnBufferingUpdateListener")).onBufferingUpdate(p, 100);
        return p;
    }

    private void tap(int position) {
        row(position, R.id.xMryZhBhjXHM).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View v, float x) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, v.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog lyrics(String title) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(title, title(d));
        d.dismiss();
        return d;
    }

}
