package com.velmedex.download;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import standin.StubServer;

public class SearchTest extends AppTestSupport {
    // a typed query lists rows with details and thumbnail (rating bar hidden until rated); the end loads the next page
    @Test
    public void typedQueryListsRowsAndLoadsNextPageAtTheEnd() throws Exception {
        start();
        CountDownLatch page = hold();
        query("song");
        CountDownLatch details = hold();
        page.countDown();
        waitFor(() -> count() == 15);
        assertEquals(View.INVISIBLE, row(0, R.id.biBvobvxLcLeUK).getVisibility());
        details.countDown();
        waitFor(() -> text(0, R.id.XyMAmLiWHWAtiyY).length() > 0);
        assertEquals("Morning Rain Song 2014-03-02 120,345 views 3:05", text(0, R.id.NsPUDbvtmzojS) + " "
                + text(0, R.id.WvVfUBueYp) + " " + text(0, R.id.XyMAmLiWHWAtiyY) + " " + text(0, R.id.YUkyyPRbabEDVfr));
        ProgressBar rating = (ProgressBar) row(0, R.id.biBvobvxLcLeUK);
        assertEquals(View.VISIBLE, rating.getVisibility());
        assertEquals(98, rating.getProgress());
        waitFor(() -> ((ImageView) row(0, R.id.teLBHckLnFkEAz)).getDrawable() instanceof BitmapDrawable);
        assertEquals(32, ((BitmapDrawable) ((ImageView) row(0, R.id.teLBHckLnFkEAz)).getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, progress().getVisibility());
        row(14, R.id.NsPUDbvtmzojS);
        waitFor(() -> count() == 20 && text(19, R.id.XyMAmLiWHWAtiyY).length() > 0);
        assertEquals("Goodnight Song", text(19, R.id.NsPUDbvtmzojS));
        assertTrue(StubServer.requests().contains("GET /search?q=song&max=15&pageToken=15"));
    }

    // shared text is searched at start and when delivered while the app is on top
    @Test
    public void sharedTextIsSearched() {
        start(share("lantern"));
        waitFor(() -> count() == 1);
        assertEquals("Lantern Song (Lyrics)", text(0, R.id.NsPUDbvtmzojS));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        controller.newIntent(share("kitchen"));
        waitFor(() -> text(0, R.id.XyMAmLiWHWAtiyY).equals("45,012 views"));
        assertEquals("The Kitchen Song", text(0, R.id.NsPUDbvtmzojS));
        assertEquals(1, count());
        assertEquals(0, pager.getCurrentItem());
    }

    // a query with no match, or a failing search, empties the list and hides the progress view
    @Test
    public void searchWithoutRowsEmptiesListAndHidesProgress() {
        start();
        search("song");
        query("zzqx");
        assertEquals(0, count());
        assertEquals(View.VISIBLE, progress().getVisibility());
        waitFor(() -> progress().getVisibility() == View.GONE);
        assertEquals(0, count());
        StubServer.down("search");
        query("song");
        assertEquals(View.VISIBLE, progress().getVisibility());
        waitFor(() -> progress().getVisibility() == View.GONE);
        assertEquals(0, count());
        assertTrue(StubServer.requests().contains("GET /search?q=zzqx&max=15"));
    }

    // in tester mode, set by the update check after the page is built, the query is searched with "lyrics" added
    @Test
    public void testerModeSearchesWithLyricsAdded() {
        StubServer.updater("{\"t\":0,\"ad\":-1}");
        CountDownLatch check = hold();
        start();
        check.countDown();
        waitFor(() -> AppConfig.getInstance(activity).isTester);
        search("song");
        assertEquals(8, count());
        assertTrue(StubServer.requests().contains("GET /search?q=song+lyrics&max=15"));
    }

    /** Holds back the background tasks queued after this point until released. */
    private static CountDownLatch hold() {
        CountDownLatch latch = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                latch.await(20, SECONDS);
            } catch (InterruptedException e) {
            }
        });
        return latch;
    }

    private void query(String q) {
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, q));
    }

    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    private int count() {
        return results().getAdapter().getItemCount();
    }

    private View progress() {
        return activity.findViewById(R.id.search_plate).findViewById(R.id.jsBnVGKWzwFa);
    }
}
