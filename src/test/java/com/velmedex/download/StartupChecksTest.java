package com.velmedex.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StubServer;

public class StartupChecksTest extends AppTestSupport {
    private static final String ANNOUNCEMENT = "{\"t\":1,\"i\":7,\"ti\":\"News\",\"tx\":\"Read this\",\"p\":\"http://example.org/n\",\"pb\":\"Open\",\"cb\":\"Later\",\"nb\":\"Never\"}";

    @Test // announcement, its link, "never again", and the same-day answer
    public void announcementOpensLinkAndRefusedOneStaysHidden() {
        StubServer.updater(ANNOUNCEMENT);
        AlertDialog d = startForDialog();
        assertEquals("News", title(d));
        assertEquals("Read this", text(d, android.R.id.message));
        assertEquals("Later", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        click(d, AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.org/n", view.getDataString());
        AlertDialog again = startForDialog();
        assertNotSame(d, again);
        assertEquals(1, count("POST /updater"));
        click(again, AlertDialog.BUTTON_NEGATIVE);
        yesterday();
        start();
        drain();
        assertSame(again, ShadowDialog.getLatestDialog());
        assertEquals(2, count("POST /updater"));
        assertEquals(2, count("GET /version"));
    }

    @Test // "ad": -1 turns on tester mode, kept by the same-day answer
    public void testerModeRowsHaveNoButtonsAndShowLyrics() {
        StubServer.updater("{\"t\":0,\"ad\":-1}");
        start();
        drain();
        start();
        search("song");
        assertEquals(View.GONE, row(0, R.id.BSwyRllatUv).getVisibility());
        assertEquals(View.GONE, row(0, R.id.epyvLXVhBU).getVisibility());
        assertEquals(View.GONE, row(0, R.id.xMryZhBhjXHM).getVisibility());
        assertEquals("little boat song ()", ((TextView) row(0, R.id.NsPUDbvtmzojS)).getText().toString());
        results().findViewHolderForAdapterPosition(0).itemView.performClick();
        AlertDialog d = waitForDialog(null);
        assertEquals("Little Boat Song (Lyrics)", title(d));
        assertTrue(text(d, android.R.id.message).startsWith("Little boat of paper\nSailing on the lake"));
    }

    @Test // another ad type is saved and read back at the next start
    public void adTypeIsReadBackAtNextStart() {
        StubServer.updater("{\"t\":0,\"ad\":3}");
        start();
        drain();
        assertEquals(3, prefs().getInt(DownloadConstants.strPref_ad_type, 0));
        DownloadConstants.iAd = 0;
        StubServer.updater("{\"t\":0}");
        yesterday();
        start();
        drain();
        assertEquals(2, count("POST /updater"));
        assertEquals(3, DownloadConstants.iAd);
    }

    @Test // a banned app downloads the new file and offers to install it
    public void bannedAppDownloadsNewAppToInstall() {
        StubServer.updater("{\"t\":2,\"pn\":\"com.other.app\",\"ti\":\"Moved\",\"tx\":\"Get the new app\"}");
        AlertDialog d = startForDialog();
        assertEquals("Moved", title(d));
        assertEquals("Get the new app", text(d, android.R.id.message));
        click(d, AlertDialog.BUTTON_POSITIVE);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        AlertDialog install = runNewAppDownload();
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        assertEquals(8192, new File(DownloadConstants.str_PathForDownloadYT3).length());
        click(install, AlertDialog.BUTTON_POSITIVE);
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("content", i.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", i.getType());
    }

    @Test // a ban naming this app blocks nothing and the daily checks still run
    public void banOfThisAppIsIgnored() {
        StubServer.updater("{\"t\":2,\"pn\":\"com.velmedex.download\",\"ti\":\"Moved\",\"tx\":\"x\"}");
        start();
        drain();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, count("GET /version"));
    }

    @Test // a newer version offers the download; the page request reaches the own server
    public void newerVersionOffersDownload() {
        StubServer.latestVersion(66);
        AlertDialog d = startForDialog();
        assertEquals(activity.getString(R.string.new_version_title), title(d));
        assertEquals(2, count("GET /own/"));
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(newAppService());
        drain();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test // an unreachable own server and a failing converter give their toasts
    public void ownServerDownGivesToasts() {
        StubServer.down("own");
        start();
        drain();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.server_offline)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.converter_failed)));
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static Intent newAppService() {
        Intent s;
        do s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!s.getComponent().getClassName().equals(FileDownloadService.class.getName()));
        return s;
    }

    private AlertDialog runNewAppDownload() {
        Intent s = newAppService();
        Dialog before = ShadowDialog.getLatestDialog();
        new File(DownloadConstants.str_PathForDownloads).mkdirs();
        Robolectric.buildService(FileDownloadService.class, s).create().startCommand(0, 1);
        return waitForDialog(before);
    }

    private AlertDialog startForDialog() {
        Dialog before = ShadowDialog.getLatestDialog();
        start();
        return waitForDialog(before);
    }

    private static AlertDialog waitForDialog(Dialog before) {
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        waitFor(() -> !d.isShowing());
    }

    private static long count(String request) {
        return StubServer.requests().stream().filter(r -> r.startsWith(request)).count();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void yesterday() {
        prefs().edit().putLong(DownloadConstants.strPref_last_update_check, System.currentTimeMillis() - 86400000L).commit();
    }

}
