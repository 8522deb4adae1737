/*
 * Hosts a two-page ViewPager, search at position 0 and downloads at 1, and keeps references to
 * both fragments as the adapter instantiates them. Two local broadcast receivers, registered in
 * onCreate and removed in onDestroy, send the download service's events to both pages and drive
 * the progress dialog and install prompt for a new app build. Search and share intents go to the
 * search page, both at start and through onNewIntent. onCreate also starts UpdateCheckTask;
 * pageRequests and setBannedState are package-level entry points for further server checks and the
 * ban dialog. Static helpers let other threads post list refreshes to the main thread.
 */
package com.velmedex.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.File;

import org.json.JSONObject;

/**
 * The start: the search page and the downloads page side by side. It hands searches and the
 * download service's broadcasts to both pages and runs the daily update check.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Item id of the one menu entry, added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int MENU_FEEDBACK = 1;

    /** No ad network in this build: downloads start after the countdown dialog. */
    static boolean admobDisabled = true;

    private ViewPager mPager;
    /**
     * Set in instantiateItem rather than getItem, so they also point at fragments the fragment
     * manager restores; both stay null until the pager first lays out its pages.
     */
    private SearchFragment mSearchFragment;
    private DownloadListFragment mDownloadListFragment;
    private ProgressDialog mNewAppProgress;

    private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Events that arrive before the pager has created both pages are dropped rather than
            // delivered to one page only.
            if (mSearchFragment == null || mDownloadListFragment == null)
                return;
            // Only some actions carry each extra: t is null when absent, and idx and progress fall
            // back to 0.
            DownloadItem t = (DownloadItem) intent.getSerializableExtra(DownloadConstants.strT);
            int idx = intent.getIntExtra(DownloadConstants.strIdx, 0);
            int progress = intent.getIntExtra(DownloadConstants.strProgress, 0);
            String mb = intent.getStringExtra(DownloadConstants.strMb);
            // Each case hands the same event to both pages, search first; the converter status
            // update goes to the search page alone.
            switch (intent.getIntExtra(DownloadConstants.strAction, 0)) {
                case DownloadService.SERVICE_DOWNLOAD_MP3:
                    mSearchFragment.onDownloadMp3Queued(t);
                    mDownloadListFragment.onDownloadMp3Queued(t);
                    break;
                case DownloadService.SERVICE_DOWNLOAD_MP4:
                    mSearchFragment.onDownloadMp4Queued(t);
                    mDownloadListFragment.onDownloadMp4Queued(t);
                    break;
                case DownloadService.SERVICE_DOWNLOAD_MP3_PROGRESS:
                    mSearchFragment.onDownloadMp3Progress(idx, progress);
                    mDownloadListFragment.onDownloadMp3Progress(idx, progress, mb);
                    break;
                case DownloadService.SERVICE_DOWNLOAD_MP4_PROGRESS:
                    mSearchFragment.onDownloadMp4Progress(idx, progress);
                    mDownloadListFragment.onDownloadMp4Progress(idx, progress, mb);
                    break;
                case DownloadService.SERVICE_DOWNLOAD_MP3_FINISHED:
                    mSearchFragment.onDownloadMp3Finished(t);
                    mDownloadListFragment.onDownloadMp3Finished(t);
                    break;
                case DownloadService.SERVICE_DOWNLOAD_MP4_FINISHED:
                    mSearchFragment.onDownloadMp4Finished(t);
                    mDownloadListFragment.onDownloadMp4Finished(t);
                    break;
                case DownloadService.SERVICE_DOWNLOAD_MP3_FAILED:
                    mSearchFragment.onDownloadMp3Failed(t);
                    mDownloadListFragment.onDownloadMp3Failed(t);
                    break;
                case DownloadService.SERVICE_DOWNLOAD_MP4_FAILED:
                    mSearchFragment.onDownloadMp4Failed(t);
                    mDownloadListFragment.onDownloadMp4Failed(t);
                    break;
                case DownloadService.SERVICE_DOWNLOAD_MP3_CANCELLED:
                    mSearchFragment.onDownloadMp3Cancelled(t);
                    mDownloadListFragment.onDownloadMp3Cancelled(t);
                    break;
                case DownloadService.SERVICE_DOWNLOAD_MP4_CANCELLED:
                    mSearchFragment.onDownloadMp4Cancelled(t);
                    mDownloadListFragment.onDownloadMp4Cancelled(t);
                    break;
                case DownloadService.SERVICE_DOWNLOAD_MP3_STARTED:
                    mSearchFragment.onDownloadMp3Started(t);
                    mDownloadListFragment.onDownloadMp3Started(t);
                    break;
                case DownloadService.SERVICE_DOWNLOAD_MP4_STARTED:
                    mSearchFragment.onDownloadMp4Started(t);
                    mDownloadListFragment.onDownloadMp4Started(t);
                    break;
                case DownloadService.SERVICE_DOWNLOAD_STATUS_UPDATE:
                    mSearchFragment.onDownloadConverterStatusChanged(t);
                    break;
            }
        }
    };

    /** Progress of the new app's download (FileDownloadService), then the offer to install it. */
    private final BroadcastReceiver mNewAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // STARTED and UPDATE_PROGRESS both just set the bar, so the start event also resets it
            // to the progress it carries, 0 when it carries none.
            switch (intent.getIntExtra(DownloadConstants.strAction, 0)) {
                case FileDownloadService.STARTED:
                case FileDownloadService.UPDATE_PROGRESS:
                    mNewAppProgress.setProgress(intent.getIntExtra(DownloadConstants.strProgress, 0));
                    break;
                case FileDownloadService.FINISHED:
                    // The bar goes away before the non-cancelable prompt, so back can't close the
                    // prompt and install is its only button.
                    mNewAppProgress.dismiss();
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(R.string.new_app_ready)
                            .setCancelable(false)
                            .setPositiveButton(R.string.new_app_install, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent install = new Intent(Intent.ACTION_VIEW);
                                    // The read grant lets the package installer open the content
                                    // URI; NEW_TASK starts it as its own task.
                                    install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // The authority joins a fixed prefix with str_suffix_provider
                                    // and must match a FileProvider the app declares; the file
                                    // must also lie under a path that provider exposes, or
                                    // getUriForFile throws IllegalArgumentException.
                                    install.setDataAndType(FileProvider.getUriForFile(MainActivity.this, "com.example.byt" + DownloadConstants.str_suffix_provider,
                                            new File(DownloadConstants.str_PathForDownloadYT3)), "application/vnd.android.package-archive");
                                    startActivity(install);
                                }
                            })
                            .show();
                    break;
                case FileDownloadService.FAILED:
                    mNewAppProgress.dismiss();
                    Toast.makeText(MainActivity.this, R.string.new_app_failed, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // A stored ad type replaces the in-memory value; with none stored, iAd keeps what it had.
        DownloadConstants.iAd = PreferenceManager.getDefaultSharedPreferences(this).getInt(DownloadConstants.strPref_ad_type, DownloadConstants.iAd);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Only asked when no fragment exists yet for the position.
                return position == 0 ? new SearchFragment() : new DownloadListFragment();
            }

            // also called for the pages the fragment manager brings back after a restart
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Object page = super.instantiateItem(container, position);
                if (position == 0)
                    mSearchFragment = (SearchFragment) page;
                else
                    mDownloadListFragment = (DownloadListFragment) page;
                return page;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.page_search : R.string.page_downloads);
            }
        });

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        // Local broadcasts stay inside this process; the two actions keep download events and
        // new-app events on separate receivers.
        broadcasts.registerReceiver(mDownloadReceiver, new IntentFilter(DownloadConstants.strDownloadServiceYt3));
        broadcasts.registerReceiver(mNewAppReceiver, new IntentFilter(DownloadConstants.strProgressBanned));

        // the pages exist once the pager is laid out; a shared text is searched by the page itself
        mPager.post(new Runnable() {
            @Override
            public void run() {
                handleSearch(getIntent());
            }
        });
        // Runs on every onCreate, so also each time a configuration change re-creates the
        // activity.
        new UpdateCheckTask(this).execute();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls return this newest intent rather than the launch
        // one.
        setIntent(intent);
        handleSearch(intent);
        // A shared text switches to the search page and lets the fragment read the share itself;
        // handleSearch above ignores it, as it only acts on ACTION_SEARCH.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            mPager.setCurrentItem(0);
            mSearchFragment.searchFromShare();
        }
    }

    private void handleSearch(Intent intent) {
        // Any other action, including a plain launch, does nothing; when it does act it relies on
        // the pager having set mSearchFragment.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            mPager.setCurrentItem(0);
            mSearchFragment.search(intent.getStringExtra(SearchManager.QUERY));
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the manager would keep this activity
        // alive through the two receivers, which refer to it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNewAppReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_FEEDBACK, Menu.NONE, R.string.menu_feedback);
        // Calling super keeps any items the base class adds; its result decides whether the menu
        // shows.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_FEEDBACK) {
            new FeedbackDialog().show(getSupportFragmentManager(), null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Null until the pager has created page 0.
     */
    SearchFragment GetSearchFragment() {
        return mSearchFragment;
    }

    /**
     * Does nothing for a non-Activity context or when no view has focus, since the window token
     * comes from the focused view.
     */
    static void hideKeyboard(Context context) {
        if (context instanceof Activity) {
            View focus = ((Activity) context).getCurrentFocus();
            if (focus != null)
                ((InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** Rebinds every row, on the main thread: players and tasks call this from other threads. */
    static void notifyDatasetChanged(final RecyclerView.Adapter adapter) {
        // Posting, rather than calling directly, also defers the refresh when already on the main
        // thread, so it runs after the caller returns; each call makes a new Handler on the main
        // looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    static void notifyDatasetChanged(final RecyclerView.Adapter adapter, final int position) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Rebinds one row only; position must still be valid when the post runs, since
                // items may move in between.
                adapter.notifyItemChanged(position);
            }
        });
    }

    /** Shows the lyrics of a track. */
    void openLyrics(final String title) {
        // The anonymous listener refers to this activity, which the lyrics search keeps alive
        // until it ends; the title serves both as the search text and as the dialog title.
        new LyricsFetchTask(new LyricsFetchTask.LyricsFinderAsyncListener() {
            @Override
            public void onStarted() {
                Toast.makeText(MainActivity.this, R.string.lyrics_searching, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String lyrics) {
                showLyrics(lyrics);
            }

            @Override
            public void onFailed() {
                showLyrics(getString(R.string.lyrics_not_found));
            }

            private void showLyrics(String text) {
                // A dialog on a finishing activity has no usable window and could fail to show, so
                // late results are dropped.
                if (!isFinishing())
                    new AlertDialog.Builder(MainActivity.this).setTitle(title).setMessage(text)
                            .setPositiveButton(android.R.string.ok, null).show();
            }
        }).execute(title);
    }

    /** The server has banned this app: nothing but the download of the new app is offered. */
    void setBannedState(JSONObject json) {
        // Non-cancelable with a single button, so the only way on is the new app's download.
        new AlertDialog.Builder(this)
                .setTitle(json.optString(DownloadConstants.strTi))
                .setMessage(json.optString(DownloadConstants.strTx))
                .setCancelable(false)
                .setPositiveButton(R.string.new_app_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadNewApp();
                    }
                })
                .show();
    }

    private void downloadNewApp() {
        // A fresh dialog on each call replaces the field, so the receiver always works on the
        // latest one.
        mNewAppProgress = new ProgressDialog(this);
        mNewAppProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mNewAppProgress.setMessage(getString(R.string.new_app_downloading));
        mNewAppProgress.setCancelable(false);
        mNewAppProgress.show();
        // The service is started with no extras; mNewAppReceiver expects its progress on
        // strProgressBanned broadcasts.
        startService(new Intent(this, FileDownloadService.class));
    }

    /** Once a day, after a fresh update check: the own server, the version and a converter. */
    void pageRequests() {
        // Four tasks start here; only the server status, version and converter checks report back,
        // and this first one just requests the own host.
        new RequestTask().execute(DownloadConstants.str_link_to_google_compute_host);
        // Only the offline result is shown to the user; start and online are ignored.
        new ServerStatusChecker(new ServerStatusChecker.ServerStatusCheckerListener() {
            @Override
            public void onCheckStarted() {
            }

            @Override
            public void onServerOnline() {
            }

            @Override
            public void onServerOffline() {
                Toast.makeText(MainActivity.this, R.string.server_offline, Toast.LENGTH_LONG).show();
            }
        }).execute();
        new VersionCheckTask(this, new VersionCheckTask.UpdaterClassListener() {
            @Override
            public void checkStarted() {
            }

            @Override
            public void checkFinished(boolean isNewVersionAvailable) {
                // isFinishing guards the dialog as in openLyrics; cancel just closes it.
                if (isNewVersionAvailable && !isFinishing())
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.new_version_title)
                            .setMessage(R.string.new_version_message)
                            .setPositiveButton(R.string.new_app_download, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    downloadNewApp();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
            }
        }).execute();
        // Checks only the first converter in converterOrder, 0 the own server unless the array has
        // been reordered.
        new Mp3LinkTask(this, new DownloadListener() {
            @Override
            public void preExecute() {
            }

            @Override
            public void postExecute(Object result) {
                // Boolean.TRUE.equals counts null or any non-Boolean result as failure, so only an
                // explicit true stays silent.
                if (!Boolean.TRUE.equals(result))
                    Toast.makeText(MainActivity.this, R.string.converter_failed, Toast.LENGTH_LONG).show();
            }
        }).execute(DownloadConstants.converterOrder[0]);
    }
}
