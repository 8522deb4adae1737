/*
 * End-to-end download tests driven from the search page: each picks a row, taps MP3 or MP4, waits
 * out the dialog that closes by itself, runs DownloadService with the intent the app started, and
 * then checks the saved file, its DownloadDatabase path, the rows, notifications and the requests
 * StubServer recorded. StubServer.down makes the named routes fail, which pushes the app onto its
 * later sources and engines.
 */
package com.velmedex.download;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.util.Base64;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StubServer;

public class DownloadTest extends AppTestSupport {
    /**
     * Search-row MP3 and MP4 buttons, the MP3 progress label shown while that download is pending,
     * and a downloads row's status text.
     */
    static final int MP3 = R.id.BSwyRllatUv, MP4 = R.id.epyvLXVhBU, MP3_QUEUED = R.id.ggRGYXtfU, STATUS = R.id.finVLCqFQjyyD;
    final android.app.Application app = RuntimeEnvironment.getApplication();
    final String base = app.getString(R.string.stub_server);
    ServiceController<DownloadService> svc;
    int startId;

    @Test
    public void mp3IsSavedTaggedRecordedNotifiedAndShownDone() throws Exception {
        start();
        search("song");
        tap(2, MP3);
        // Without the storage permission, the tap only asks for it and opens no dialog.
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        download(2, MP3);
        waitFor(() -> shown(2, R.id.fmHqbBmJuRNF));
        // Audio comes from own with t=1, so none of e1 to e3 is asked for this track.
        assertTrue(asked(r -> r.startsWith("POST /own/convert?") && r.contains("t=1") && r.contains("id=Hn5Tg3Yu6Io")));
        assertFalse(asked(r -> r.matches(".*/e[123]/.*Hn5Tg3Yu6Io.*")));
        File f = file("The Kitchen Song.mp3");
        assertEquals(f.getPath(), DownloadDatabase.getInstance(app).getPath("Hn5Tg3Yu6Io")[0]);
        assertEquals("Downloaded", text(downloads(), 0, STATUS));
        assertEquals(100, ((android.widget.ProgressBar) row(downloads(), 0, R.id.QcEKUrYhVl)).getProgress());
        assertEquals("Downloaded", note());
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.example.byt.fileprovider", open.getData().getAuthority());
        assertEquals("audio/mpeg", open.getType());
        // The row's done button opens the same content URI as the notification.
        tap(2, R.id.fmHqbBmJuRNF);
        assertEquals(open.getData(), shadowOf(activity).getNextStartedActivity().getData());
        // The ID3 tag may be written after the row shows done, so wait until one can be read.
        waitFor(() -> tag(f) != null);
        byte[] saved = Files.readAllBytes(f.toPath()), media = read(new URL(base + "/media/Hn5Tg3Yu6Io.mp3").openStream());
        assertArrayEquals(saved, app.getContentResolver().openInputStream(open.getData()).readAllBytes());
        // The saved file ends with the server's exact media bytes; the bytes before them hold the
        // tag.
        assertArrayEquals(media, Arrays.copyOfRange(saved, saved.length - media.length, saved.length));
        ID3v2 tag = tag(f);
        assertEquals("The Kitchen Song", tag.getTitle());
        byte[] art = tag.getAlbumImage();
        // The art must decode as an image, here 32 pixels wide, with its stored MIME type matching
        // its bytes.
        assertEquals(32, ImageIO.read(new ByteArrayInputStream(art)).getWidth());
        assertEquals(URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(art)), tag.getAlbumImageMimeType());
    }

    @Test
    public void mp4ComesFromFirstSourceIn360pOnDefaultMobileNetwork() throws Exception {
        start();
        search("song");
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        download(1, MP4);
        waitFor(() -> shown(1, R.id.gDGrDwCYFyYJPG));
        // Robolectric's default active network is mobile, the case this test covers.
        assertEquals(ConnectivityManager.TYPE_MOBILE, ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getType());
        File f = file("Little Boat Song (Lyrics).mp4");
        // These tests tell quality by size: 4096 bytes for 360p, 8192 for the 720p file in the
        // wifi test.
        assertEquals(4096, f.length());
        assertEquals(f.getPath(), DownloadDatabase.getInstance(app).getPath("Bv8Kc1Zd9We")[1]);
        // wp gets the watch URL Base64-encoded without line wraps as url64, and nothing later is
        // asked.
        assertTrue(asked(("GET /wp/api?url64=" + Base64.encodeToString((base + "/watch?v=Bv8Kc1Zd9We").getBytes(), Base64.NO_WRAP))::equals));
        assertFalse(asked(r -> r.startsWith("POST /gv") || r.contains("t=2")));
        assertEquals("Downloaded", text(downloads(), 0, STATUS));
    }

    @Test // second and third source; 720p only on wifi
    public void mp4FallsBackToLaterSourcesAndTakes720pOnlyOnWifi() throws Exception {
        start();
        search("song");
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // On wifi with wp down, the MP4 must come from gv, the second source, in 720p.
        StubServer.down("wp");
        download(0, MP4);
        waitFor(() -> shown(0, R.id.gDGrDwCYFyYJPG));
        assertTrue(asked(r -> r.startsWith("POST /gv/?url=")));
        assertEquals(8192, file("Morning Rain Song.mp4").length());
        // Back on mobile with wp and gv down, own with t=2 is the third source, again at the 360p
        // size.
        shadowOf(cm).setActiveNetworkInfo(mobile);
        StubServer.down("wp", "gv");
        download(1, MP4);
        waitFor(() -> shown(1, R.id.gDGrDwCYFyYJPG));
        assertTrue(asked(r -> r.startsWith("POST /own/convert?") && r.contains("t=2") && r.contains("Bv8Kc1Zd9We")));
        assertEquals(4096, file("Little Boat Song (Lyrics).mp4").length());
    }

    @Test // a second cancel tap, after the job is gone, leaves its later downloads alone
    public void queuedAndRunningDownloadsAreCancelled() throws Exception {
        start();
        search("song");
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // own is down, so the MP3 moves on to e1; waiting for its iteminfo request keeps it
        // running when the MP4 is added.
        StubServer.down("own");
        download(0, MP3);
        waitFor(() -> asked(r -> r.contains("/e1/iteminfo")));
        download(1, MP4);
        // The newer MP4 waits behind the running MP3: it is listed first, as Queued, while the MP3
        // label stays at 0%.
        assertEquals("MP4 \uf017", text(results(), 1, R.id.DoFocEWhccy));
        assertEquals("MP3 \uf01a 0%", text(results(), 0, MP3_QUEUED));
        assertEquals("Queued", text(downloads(), 0, STATUS));
        assertEquals("Downloading", text(downloads(), 1, STATUS));
        // Two cancel taps each start the service, and both runs are served before the checks.
        row(downloads(), 0, R.id.JnXiDLsjAp).performClick();
        row(downloads(), 0, R.id.JnXiDLsjAp).performClick();
        runService();
        runService();
        assertTrue(shown(1, MP4));
        assertEquals(1, downloads().getAdapter().getItemCount());
        tap(0, MP3_QUEUED);
        runService();
        assertTrue(shown(0, MP3));
        assertEquals(0, downloads().getAdapter().getItemCount());
        // With every route back, a new MP4 download of the same track must still finish despite
        // the extra cancel.
        StubServer.down();
        download(1, MP4);
        waitFor(() -> shown(1, R.id.gDGrDwCYFyYJPG));
        // The cancelled MP3 left no file or database mark and never reached e1's getvideo step.
        assertFalse(file("Morning Rain Song.mp3").exists());
        assertFalse(DownloadDatabase.getInstance(app).isDownloaded("Qx7Lm2Np4Rt")[0]);
        // One notification and one wp request show the cancelled MP4 never reached its first
        // source.
        assertEquals(1, shadowOf(notifications()).size());
        assertFalse(asked(r -> r.startsWith("GET /e1/getvideo")));
        assertEquals(1, StubServer.requests().stream().filter(r -> r.startsWith("GET /wp/")).count());
    }

    @Test
    public void failedDownloadNotifiesAndErrorActivityShowsReason() throws Exception {
        start();
        search("song");
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // With all four MP3 engines down, each is tried for the track before the failure is
        // reported.
        StubServer.down("own", "e1", "e2", "e3");
        download(2, MP3);
        waitFor(() -> note().startsWith("Download failed"));
        assertEquals("Download failed: No download link was found", note());
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        for (String e : new String[] {"POST /own/convert", "GET /e1/pushitem", "GET /e2/api", "GET /e3/fetch"})
            assertTrue(e, asked(r -> r.startsWith(e) && r.contains("Hn5Tg3Yu6Io")));
        assertFalse(file("The Kitchen Song.mp3").exists());
        assertTrue(shown(2, MP3));
        assertEquals(0, downloads().getAdapter().getItemCount());
        // The notification opens DownloadErrorActivity, which shows the reason and finishes once
        // its dialog is dismissed.
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(DownloadErrorActivity.class.getName(), i.getComponent().getClassName());
        DownloadErrorActivity a = Robolectric.buildActivity(DownloadErrorActivity.class, i).setup().get();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("No download link was found", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test // later engines in converterOrder, shown in the row's status view
    public void nextEngineIsUsedWhenEarlierOnesFailAndStatusShowsIt() throws Exception {
        start();
        search("song");
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // ids[e] and links[e] give row e's track and the request that fetches its file when engine
        // e is the first one up; index 0 goes unused since own is down in every round.
        String[] engines = {"own", "e1", "e2", "e3"};
        String[] ids = {null, "Bv8Kc1Zd9We", "Hn5Tg3Yu6Io", "Pa2Sd4Fg6Hj"};
        String[] links = {null, "GET /e1/getvideo/?video_id=%s&", "GET /media/%s.mp3", "GET /media/%s.mp3?src=e3&version=2"};
        for (int e = 1; e <= 3; e++) {
            final int p = e;
            // copyOf takes the first e names, so each round downs one more engine.
            StubServer.down(Arrays.copyOf(engines, e));
            download(e, MP3);
            waitFor(() -> shown(p, R.id.fmHqbBmJuRNF));
            assertTrue(file(text(results(), e, R.id.NsPUDbvtmzojS) + ".mp3").exists());
            assertTrue(asked(r -> r.startsWith(String.format(links[p], ids[p]))));
            assertTrue(shown(e, R.id.TBupTiwiBBaHhH));
            // Engines before e show failure, e shows success and later ones stay neutral.
            int[] status = {R.id.lGRpKpWjYWX, R.id.ThYIwWOyziPXd, R.id.uPTnbUDiGspcNy, R.id.awsPynpXfGapMSY};
            for (int k = 0; k < 4; k++)
                assertEquals(k < e ? R.drawable.status_fail : k == e ? R.drawable.status_success : R.drawable.status_natural,
                        shadowOf(row(e, status[k]).getBackground()).getCreatedFromResId());
        }
        // The status view must hide again within two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(shown(3, R.id.TBupTiwiBBaHhH));
    }

    void tap(int pos, int id) {
        row(pos, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The dialog opens with its positive button disabled and must close by itself within 12
     * seconds of looper time; the service is then run.
     */
    void download(int pos, int button) {
        tap(pos, button);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing() && !((android.support.v7.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertFalse(d.isShowing());
        runService();
    }

    void runService() {
        Intent i;
        // Started-service intents are read in order until one for DownloadService; one must have
        // been started.
        do i = shadowOf(app).getNextStartedService();
        while (!i.getComponent().getClassName().equals(DownloadService.class.getName()));
        // A Parcel round trip gives the service only what survives parceling, as across processes.
        Parcel p = Parcel.obtain();
        i.writeToParcel(p, 0);
        p.setDataPosition(0);
        i = Intent.CREATOR.createFromParcel(p);
        // One controller is kept, so later intents reach the same created service, as repeated
        // startService calls would.
        svc = svc == null ? Robolectric.buildService(DownloadService.class, i).create() : svc.withIntent(i);
        svc.startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean shown(int pos, int id) {
        return row(pos, id).getVisibility() == VISIBLE;
    }

    static boolean asked(Predicate<String> p) {
        return StubServer.requests().stream().anyMatch(p);
    }

    static File file(String name) {
        return new File(DownloadConstants.str_PathForDownloads, name);
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    String note() {
        java.util.List<Notification> all = shadowOf(notifications()).getAllNotifications();
        return all.isEmpty() ? "" : all.get(0).extras.getString(Notification.EXTRA_TEXT);
    }

    static byte[] read(java.io.InputStream in) throws Exception {
        try (in) {
            return in.readAllBytes();
        }
    }

    /**
     * Any read or parse failure, or no tag, gives null so waitFor can keep polling.
     */
    static ID3v2 tag(File f) {
        try {
            return new Mp3File(f.getPath()).getId3v2Tag();
        } catch (Exception e) {
            return null;
        }
    }
}
