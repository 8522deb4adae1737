/*
 * Tests the downloads page against one track already downloaded in both formats: before each test
 * the server's MP3 and MP4 media for ID are saved into the download folder, both paths are
 * recorded in DownloadDatabase, and the app starts. The tests cover listing, opening through the
 * file provider, dropping rows whose files are gone, confirmed deletion, deletion after a rotation
 * and sharing, and check each time that the search row's four buttons follow the database.
 */
package com.velmedex.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class DownloadsPageTest extends AppTestSupport {
    static final String ID = "Qx7Lm2Np4Rt", TITLE = "Morning Rain Song";
    Application app = RuntimeEnvironment.getApplication();
    DownloadDatabase db;
    File mp3, mp4;

    @Before
    public void finishedDownloads() throws Exception {
        // Both files are real copies of the server's media, so opening checks can compare byte
        // counts.
        mp3 = file(".mp3");
        mp4 = file(".mp4");
        db = DownloadDatabase.getInstance(app);
        db.addDownload(ID, mp3.getPath(), TITLE);
        db.addDownloadVideo(ID, mp4.getPath(), TITLE);
        start();
    }

    // the downloads page lists the database at start; search rows of downloaded tracks show their downloaded buttons
    @Test
    public void databaseListedAndSearchRowsShowDownloadedButtons() {
        // One track gives two rows, MP3 first, each with its title and format icon.
        assertEquals(2, downloads().getAdapter().getItemCount());
        assertEquals(TITLE + " " + TITLE + " " + DownloadConstants.fa_music + DownloadConstants.fa_video,
                text(downloads(), 0, R.id.NsPUDbvtmzojS) + " " + text(downloads(), 1, R.id.NsPUDbvtmzojS) + " " + text(downloads(), 0, R.id.teLBHckLnFkEAz) + text(downloads(), 1, R.id.teLBHckLnFkEAz));
        search("song");
        // Row 0 is the downloaded track and shows only its done buttons; row 1 shows only the
        // download buttons.
        assertButtons(0, View.GONE, View.VISIBLE, View.GONE, View.VISIBLE);
        assertButtons(1, View.VISIBLE, View.GONE, View.VISIBLE, View.GONE);
    }

    // a downloads row tap and a search row's downloaded button open the file through the file provider
    @Test
    public void tapsOpenFilesAsContentUris() throws Exception {
        item(0).performClick();
        assertOpened(mp3, "audio/mpeg");
        item(1).performClick();
        assertOpened(mp4, "video/mp4");
        search("song");
        row(0, R.id.fmHqbBmJuRNF).performClick();
        assertOpened(mp3, "audio/mpeg");
        row(0, R.id.gDGrDwCYFyYJPG).performClick();
        assertOpened(mp4, "video/mp4");
    }

    // tapping a row whose file is gone drops the row and its database path and resets the search row
    @Test
    public void tapOnGoneFileDropsRowPathAndSearchButton() {
        search("song");
        // With the MP3 gone from disk, the tap starts no viewer and clears only that format's
        // path, leaving one row.
        mp3.delete();
        item(0).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, downloads().getAdapter().getItemCount());
        assertArrayEquals(new String[]{null, mp4.getPath()}, db.getPath(ID));
        mp4.delete();
        item(0).performClick();
        assertEquals(0, downloads().getAdapter().getItemCount());
        // new String[2] is {null, null}: no path is left for either format.
        assertArrayEquals(new String[2], db.getPath(ID));
        assertButtons(0, View.VISIBLE, View.GONE, View.VISIBLE, View.GONE);
    }

    // delete asks first; confirmed, it removes the file, its database path and the row, and resets the search row
    @Test
    public void deleteAfterConfirmationRemovesFilePathRowAndSearchButton() throws Exception {
        search("song");
        // Declining the confirmation, whose message ends with the file path, leaves the file in
        // place.
        row(downloads(), 1, R.id.JnXiDLsjAp).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().endsWith(mp4.getPath()));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertTrue(mp4.exists());
        confirmDelete(1);
        assertFalse(mp4.exists());
        assertArrayEquals(new String[]{mp3.getPath(), null}, db.getPath(ID));
        assertButtons(0, View.GONE, View.VISIBLE, View.VISIBLE, View.GONE);
        // Clearing the cached list adapter and starting again makes the page reload from the
        // database, showing the delete persisted.
        setStatic(DownloadListFragment.class, "mRecyclerAdapter", null);
        start();
        assertEquals(1, downloads().getAdapter().getItemCount());
        confirmDelete(0);
        assertFalse(mp3.exists());
        assertEquals(0, downloads().getAdapter().getItemCount());
        assertArrayEquals(new String[2], db.getPath(ID));
        assertButtons(0, View.VISIBLE, View.GONE, View.VISIBLE, View.GONE);
    }

    // after a rotation, the list kept from before asks on the new screen and deletes
    @Test
    public void deleteAfterRotationAsksOnTheNewScreen() {
        controller.recreate();
        activity = controller.get();
        row(downloads(), 1, R.id.JnXiDLsjAp).performClick();
        Context c = ShadowDialog.getLatestDialog().getContext();
        // The dialog's context is unwrapped through ContextWrapper layers until an Activity
        // appears, which must be the recreated one.
        while (!(c instanceof Activity))
            c = ((ContextWrapper) c).getBaseContext();
        assertSame(activity, c);
        confirmDelete(1);
        assertFalse(mp4.exists());
        assertEquals(1, downloads().getAdapter().getItemCount());
    }

    // a long press offers Share, which starts the chooser with the file as EXTRA_STREAM
    @Test
    public void longPressSharesTheFile() throws Exception {
        // Each row in turn: row 0 shares the MP3, row 1 the MP4.
        for (int i = 0; i < 2; i++) {
            assertTrue(item(i).performLongClick());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Share", dialog.getListView().getAdapter().getItem(0));
            dialog.getListView().performItemClick(null, 0, 0);
            Intent chooser = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(i == 0 ? "audio/mpeg" : "video/mp4", send.getType());
            assertEquals(uri(i == 0 ? mp3 : mp4), send.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    /**
     * Writes the server's media for ID with the given extension into the download folder, creating
     * the folder if needed and overwriting any existing file.
     */
    private File file(String ext) throws Exception {
        File f = new File(DownloadConstants.str_PathForDownloads, ID + ext);
        f.getParentFile().mkdirs();
        try (var in = new URL(app.getString(R.string.stub_server) + "/media/" + ID + ext).openStream()) {
            Files.write(f.toPath(), in.readAllBytes());
        }
        return f;
    }

    /**
     * Expected content URI for a file in the download folder under the provider's external path.
     */
    private static Uri uri(File f) {
        return Uri.parse("content://com.example.byt.fileprovider/external/Download/" + f.getName());
    }

    /**
     * Takes the next started activity, checks its action, MIME type and URI, then reads the URI
     * through the content resolver to prove it serves the whole file.
     */
    private void assertOpened(File f, String type) throws Exception {
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(type, view.getType());
        assertEquals(uri(f), view.getData());
        assertEquals(f.length(), app.getContentResolver().openInputStream(view.getData()).readAllBytes().length);
    }

    /**
     * Taps delete on the row, confirms, and waits until the dialog has closed before the caller
     * checks.
     */
    private void confirmDelete(int position) {
        row(downloads(), position, R.id.JnXiDLsjAp).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    /**
     * Compares the visibility of a search row's MP3, MP3 done, MP4 and MP4 done buttons in that
     * order.
     */
    private void assertButtons(int position, int mp3, int mp3Done, int mp4, int mp4Done) {
        assertArrayEquals(new int[]{mp3, mp3Done, mp4, mp4Done}, new int[]{row(position, R.id.BSwyRllatUv).getVisibility(),
                row(position, R.id.fmHqbBmJuRNF).getVisibility(), row(position, R.id.epyvLXVhBU).getVisibility(),
                row(position, R.id.gDGrDwCYFyYJPG).getVisibility()});
    }

    /**
     * The delete button's parent is taken as the whole row, which receives taps and long presses.
     */
    private View item(int position) {
        return (View) row(downloads(), position, R.id.JnXiDLsjAp).getParent();
    }

}
