/*
 * Base for the Robolectric tests: before each test it starts StubServer on the port of the app's
 * stub_server setting and resets the static singletons and flags a new process would start
 * without, and after each test it drains queued AsyncTasks. The helpers drive the UI by idling the
 * main looper: start launches MainActivity, search sends a search intent and waits for the first
 * row, and row scrolls a list so the holder exists before a view is read.
 */
package com.velmedex.download;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StubServer;

/** Starts the stand-in server and the app as Android would, with the app's process state fresh. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void freshProcess() throws Exception {
        // the app's one setting for the stand-in server (pom property stub.server)
        int port = java.net.URI.create(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.stub_server)).getPort();
        // A URL with no explicit port gives -1 from getPort, so the server then takes 80, the HTTP
        // default.
        StubServer.start(port == -1 ? 80 : port);
        StubServer.reset();
        // a new process starts with these unset
        setStatic(SearchFragment.class, "mRecyclerAdapter", null);
        setStatic(SearchFragment.class, "mPlayer", null);
        setStatic(SearchFragment.class, "currentPreviewingTrackPosition", -1);
        setStatic(DownloadListFragment.class, "mRecyclerAdapter", null);
        setStatic(DownloadDatabase.class, "mInstance", null);
        setStatic(AppConfig.class, "mInstance", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(FileProvider.class, "sCache", new HashMap<>());
        // Plain static flags are set back by value, since a test may change them and they would
        // otherwise carry into the next test.
        DownloadConstants.isMp4ButtonEnabled = true;
        DownloadConstants.iAd = 0;
    }

    /** Lets the background tasks started so far end, within the test and not in the next one. */
    @After
    public void drain() {
        // The first marker runs after every task queued so far; waitFor's looper idling lets their
        // results post and start follow-up tasks, which the second marker waits behind.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            waitFor(() -> done.getCount() == 0);
        }
    }

    /**
     * Reflection reaches private static fields; a wrong name throws NoSuchFieldException and fails
     * the setup.
     */
    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    static void waitFor(BooleanSupplier condition) {
        // Gives up after 40 seconds of wall time; each round idles the main looper so posted
        // results run, then sleeps 20 ms so background threads can progress.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle runs what was posted as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    MainActivity start(Intent intent) {
        // setup takes the activity through create, start, resume and visible, as a launch would.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    RecyclerView results() {
        return (RecyclerView) activity.findViewById(R.id.sLqTxCoEYoNkRqU);
    }

    RecyclerView downloads() {
        return (RecyclerView) activity.findViewById(R.id.EymQPilQNKEC);
    }

    /** Searches as the search field does, and waits for the rows' details. */
    void search(String query) {
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        // The first row must exist and its view with that id must show text; an empty list or an
        // unbound row keeps the wait going.
        waitFor(() -> results().getAdapter().getItemCount() > 0 && row(0, R.id.XyMAmLiWHWAtiyY) != null
                && text(0, R.id.XyMAmLiWHWAtiyY).length() > 0);
    }

    /** A view of the search page's row at the position, scrolled into sight. */
    View row(int position, int id) {
        return row(results(), position, id);
    }

    String text(int position, int id) {
        return text(results(), position, id);
    }

    static String text(RecyclerView list, int position, int id) {
        View v = row(list, position, id);
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static String title(Dialog d) {
        return text(d, android.support.v7.appcompat.R.id.alertTitle);
    }

    static View row(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition only finds holders already laid out, so scroll and idle
        // first; a row still not laid out gives null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView.findViewById(id);
    }
}
