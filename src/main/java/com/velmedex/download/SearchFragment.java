/*
 * Shows search results as a scrolling list of cards and drives downloads and streamed previews for
 * each row. Queries from the search view or a share intent go to TrackRetriever, which reports
 * back through the SearchResultListener callbacks (onStart, onComplete, onError, onAllInfoLoaded);
 * onComplete appends each page to the single static adapter and starts a TrackInfoLoader to fill
 * in details. Download events raised elsewhere reach the onDownload… methods, which hand them to
 * the adapter; it finds the row by idx or id, updates its flags and redraws that row. Each row's
 * holder sends start and cancel requests to DownloadService, opens finished files through
 * FileProvider and plays previews on one static MediaPlayer. The player, the previewed position,
 * the seekbar updater and the handler are static and shared by every row.
 */
package com.velmedex.download;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;

public class SearchFragment extends Fragment implements SearchResultListener {
    /**
     * Request code passed to requestPermissions when storage writing is not granted. The request
     * is made on the activity, so the result is delivered to the activity's
     * onRequestPermissionsResult rather than to this fragment.
     */
    private static final int MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 3;

    /**
     * Created in the static initializer, so it is bound to the looper of the thread that first
     * initializes this class; the wait-dialog countdown and the seekbar updater both post to it.
     */
    private static final Handler handler;
    /**
     * Static so the loaded rows outlive the fragment's view: onCreateView reuses it when it
     * already exists, and the static holder reaches it without a fragment reference.
     */
    private static MyRecyclerViewAdapter mRecyclerAdapter;
    private RecyclerView mRecyclerView;

    /**
     * The most recent PreviewTask; it is cancelled when the user stops the preview or switches to
     * another row.
     */
    private static AsyncTask<Void, Void, Boolean> taskPreview;
    /**
     * Built in the player's onPrepared callback; the seekbar removes it while the user drags and
     * posts it again on release.
     */
    private static Runnable mSeekbarUpdater;
    /**
     * The single preview player shared by all rows; null whenever no preview is loaded.
     */
    private static MediaPlayer mPlayer;
    /**
     * Adapter position of the row whose preview is active, or -1 when there is none.
     */
    private static int currentPreviewingTrackPosition;
    /**
     * Seconds left on the wait dialog's countdown; each dialog sets it before its first tick and
     * the runnable decrements it.
     */
    private static int wait_seconds;

    /**
     * Created in onCreateView. retrieve(query, true) starts a new search; retrieve(null, false)
     * asks for the next page of the current one.
     */
    private TrackRetriever retriever;
    /**
     * The loader for the latest page; search cancels it so that details for an old query are not
     * written into a new list.
     */
    private TrackInfoLoader infoLoader;
    private Context mContext;
    private SearchView mSearchView;
    private MenuItem mSearchMenuItem;

    /**
     * Paging gate: the scroll listener clears it when it asks for a page, and onComplete sets it
     * again, so only one page request is outstanding at a time.
     */
    private boolean loading = true;
    /**
     * Scroll metrics refreshed on every onScrolled call and read only there.
     */
    private int pastVisiblesItems, visibleItemCount, totalItemCount;

    static {
        // The handler and default counters are set once, when the class is initialized, not per
        // fragment instance.
        handler = new Handler();
        // -1 marks "no preview"; playTrackPreviewAt tests for a value above -1 before resetting an
        // earlier row.
        currentPreviewingTrackPosition = -1;
        wait_seconds = 15;
    }

    /**
     * Stores the activity rather than the context argument, because later code casts mContext to
     * MainActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = getActivity();
    }

    /**
     * Enables the options menu so onCreateOptionsMenu runs; an exception from the superclass is
     * printed and the menu is still enabled.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to the container; the fragment manager adds the returned
        // view.
        View rootView = inflater.inflate(R.layout.cpxzxgup, container, false);
        mRecyclerView = rootView.findViewById(R.id.sLqTxCoEYoNkRqU);

        // Row size does not depend on adapter contents, so the RecyclerView can skip a relayout of
        // itself when items change.
        mRecyclerView.setHasFixedSize(true);

        // No item animator, so the frequent notifyItemChanged calls from progress and preview
        // updates redraw rows in place without change animations.
        mRecyclerView.setItemAnimator(null);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager);
        // A new adapter is made only the first time; later views reattach the existing one with
        // its results intact.
        if (mRecyclerAdapter == null) {
            mRecyclerAdapter = new MyRecyclerViewAdapter();
        }

        mRecyclerView.setAdapter(mRecyclerAdapter);
        // Requests the next page when the last row comes into view.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = layoutManager.getChildCount();

                totalItemCount = layoutManager.getItemCount();

                pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                // load the next page once the end of the list is reached
                if (loading && visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount > 10) {
                    // Cleared before the request so later scroll events do not fire again until
                    // onComplete. Example: 20 rows, first visible 15, 5 visible gives 15 + 5 >= 20
                    // with 20 > 10, so a page is requested; a list of 10 rows or fewer never
                    // pages.
                    loading = false;
                    retriever.retrieve(null, false);
                }
            }
        });

        // Built after the scroll listener is attached; searchFromShare then runs a search at once
        // if the activity was launched by a share intent.
        retriever = new TrackRetriever(this, mContext, AppConfig.getInstance(mContext).isTester);
        searchFromShare();

        return rootView;
    }

    /**
     * Sets up the search action view, falling back to the activity's search dialog when that
     * fails, and opens the search field automatically on an empty, non-shared start.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.xfkiidatdj, menu);

        SearchManager searchManager = (SearchManager) mContext.getSystemService(Context.SEARCH_SERVICE);

        mSearchMenuItem = menu.findItem(R.id.lnLxYqbvydy);

        try {
            // The cast, the system lookup or the cast of mContext to MainActivity can throw; any
            // exception leaves mSearchView null, which selects the fallback below.
            mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(((MainActivity) mContext).getComponentName()));

            mSearchView.setQueryRefinementEnabled(true);

            mSearchView.setQueryHint(DownloadConstants.str_searchview_hint);

        } catch (Exception e) {
            mSearchView = null;

            e.printStackTrace();
        }
        // Without a usable SearchView, tapping the menu item opens the activity's search dialog
        // instead.
        if (mSearchView == null) {
            try {
                mSearchMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return ((MainActivity) mContext).onSearchRequested();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The search field is opened only when the list is empty and the launch was not a share; a
        // shared launch has already searched from searchFromShare.
        Activity act = getActivity();
        Intent intent = null;

        if (act != null) {
            intent = act.getIntent();
        }
        if (mRecyclerAdapter.getItemCount() == 0 && intent != null && !Intent.ACTION_SEND.equals(intent.getAction()))

        {
            try {
                if (mSearchView != null) {
                    // On API 14 and up the framework's expandActionView is used directly; older
                    // versions go through MenuItemCompat.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        mSearchMenuItem.expandActionView();
                    } else {
                        MenuItemCompat.expandActionView(mSearchMenuItem);
                    }
                    // Un-iconifying and focusing the view makes it ready for typing straight away.
                    mSearchView.setIconified(false);
                    mSearchView.requestFocus();

                } else {
                    ((MainActivity) mContext).onSearchRequested();
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Adds nothing to the superclass; the preview player keeps running across a pause.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shows the query in the search view, cancels any running info loader and starts a fresh
     * retrieval. The null checks matter because searchFromShare calls this from onCreateView,
     * before the options menu exists.
     */
    public void search(String data) {
        if (mSearchMenuItem != null) {
            MenuItemCompat.expandActionView(mSearchMenuItem);
        }
        if (mSearchView != null) {
            mSearchView.setQuery(data, false);
            // Clearing focus hides the query as editable input while results load.
            mSearchView.clearFocus();
        }
        if (retriever != null) {
            if (infoLoader != null) {
                // Cancelled and dropped before the new retrieval so that it cannot write details
                // into rows from the new query.
                infoLoader.cancel(true);

                infoLoader = null;
            }
            // true marks a new request, which makes onStart clear the list and stop any preview.
            retriever.retrieve(data, true);
        }
    }

    /**
     * Uses the EXTRA_TEXT of an ACTION_SEND launch intent as the query; other actions, or no
     * activity, do nothing. A share without that extra passes null to search.
     */
    public void searchFromShare() {
        Activity act = getActivity();
        if (act != null) {
            Intent intent = getActivity().getIntent();

            if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())) {
                final String data = intent.getStringExtra(Intent.EXTRA_TEXT);

                search(data);
            }
        }
    }

    /**
     * Called by the retriever when it begins. A new request empties the list, forgets the
     * previewed row, hides the keyboard and releases the player; a paging request keeps
     * everything.
     */
    @Override
    public void onStart(boolean isNewRequest) {
        // mSearchView can be null here; showProgressBar catches the resulting exception.
        showProgressBar(mSearchView, mContext);
        if (isNewRequest) {
            mRecyclerAdapter.clearItems();
            // the rows are new, so no position still names the previewed track
            currentPreviewingTrackPosition = -1;
            MainActivity.hideKeyboard(mContext);
            if (mSearchView != null) {
                mSearchView.clearFocus();
            }
            // Released in the same pause, reset, release order that destroyPlayer uses.
            if (mPlayer != null) {
                mPlayer.pause();
                mPlayer.reset();
                mPlayer.release();
                mPlayer = null;
            }
        }
    }

    /**
     * Appends the page, starts a TrackInfoLoader on just that page with the retriever's message
     * and reopens paging.
     */
    @Override
    public void onComplete(ArrayList<DownloadItem> list, String msg) {
        hideProgressBar(mSearchView);

        mRecyclerAdapter.addItems(list);
        infoLoader = new TrackInfoLoader(msg, this, mRecyclerAdapter);

        // The page travels as the loader's single varargs argument, wrapped in an array.
        infoLoader.execute(new ArrayList[]{list});
        loading = true;
    }

    /**
     * Called when the loader has filled in every item; redraws the whole list through
     * MainActivity.
     */
    @Override
    public void onAllInfoLoaded() {
        MainActivity.notifyDatasetChanged(mRecyclerAdapter);
    }

    /**
     * On failure only the spinner is hidden; loading stays as it was.
     */
    @Override
    public void onError() {
        hideProgressBar(mSearchView);
    }

    /**
     * Looks up the search_plate child inside the SearchView. The first call inflates the progress
     * layout and inserts it at index 1; later calls only make it visible. A null search view or a
     * missing plate throws, and the exception is printed and ignored.
     */
    private void showProgressBar(SearchView searchView, Context context) {
        try {
            View searchplate = searchView.findViewById(R.id.search_plate);
            if (searchplate.findViewById(R.id.jsBnVGKWzwFa) != null) {
                searchplate.findViewById(R.id.jsBnVGKWzwFa).setVisibility(View.VISIBLE);
            } else {
                View v = LayoutInflater.from(context).inflate(R.layout.rgmorpcnv, null);
                ((ViewGroup) searchplate).addView(v, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the progress view only if showProgressBar has already added it; failures are printed
     * and ignored.
     */
    private void hideProgressBar(SearchView searchView) {
        try {
            View searchplate = searchView.findViewById(R.id.search_plate);

            if (searchplate.findViewById(R.id.jsBnVGKWzwFa) != null) {
                searchplate.findViewById(R.id.jsBnVGKWzwFa).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The download callbacks below each forward one event to the adapter method of the same kind;
     * the adapter finds the row whose idx matches the event's item and redraws only that row.
     */
    public void onDownloadMp4Finished(DownloadItem track) {
        mRecyclerAdapter.setMp4Finished(track);
    }

    public void onDownloadMp3Finished(DownloadItem track) {
        mRecyclerAdapter.setMp3Finished(track);
    }

    public void onDownloadMp4Started(DownloadItem track) {
        mRecyclerAdapter.setMp4Started(track);
    }

    public void onDownloadMp3Started(DownloadItem track) {
        mRecyclerAdapter.setMp3Started(track);
    }

    public void onDownloadMp4Cancelled(DownloadItem track) {
        mRecyclerAdapter.setMp4Cancelled(track);
    }

    public void onDownloadMp3Cancelled(DownloadItem track) {
        mRecyclerAdapter.setMp3Cancelled(track);
    }

    public void onDownloadMp4Failed(DownloadItem track) {
        mRecyclerAdapter.setMp4Failed(track);
    }

    public void onDownloadMp3Failed(DownloadItem track) {
        mRecyclerAdapter.setMp3Failed(track);
    }

    /**
     * Progress arrives as a row idx and a percentage rather than a full item.
     */
    public void onDownloadMp4Progress(int idx, int progress) {
        mRecyclerAdapter.setMp4Progress(idx, progress);
    }

    public void onDownloadMp3Progress(int idx, int progress) {
        mRecyclerAdapter.setMp3Progress(idx, progress);
    }

    public void onDownloadMp4Queued(DownloadItem track) {
        mRecyclerAdapter.setMp4Queued(track);
    }

    public void onDownloadMp3Queued(DownloadItem track) {
        mRecyclerAdapter.setMp3Queued(track);
    }

    /**
     * Deletion is matched by the item's id string, not by idx.
     */
    public void setDeleted(String id) {
        mRecyclerAdapter.setDeleted(id);
    }

    public void setDeletedVideo(String id) {
        mRecyclerAdapter.setDeletedVideo(id);
    }

    /**
     * Carries the converter index and its success flag, which the status badges display.
     */
    public void onDownloadConverterStatusChanged(DownloadItem track) {
        mRecyclerAdapter.setConverterStatus(track);
    }

    /**
     * Holds the result list and binds each row. As an inner class it reads the fragment's mContext
     * and can call getActivity to refill it.
     */
    class MyRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The rows in display order; clearItems empties it, addItems appends to it, and every
         * state setter scans it.
         */
        private final ArrayList<DownloadItem> mData;

        MyRecyclerViewAdapter() {
            mData = new ArrayList<>();
        }

        /**
         * A single row layout and view type is used for every item.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tvdqrzvyfm, parent, false);
            return new ViewHolderRecycler(v);
        }

        /**
         * Binds one item's texts, thumbnail, middle pane and download buttons. Panes are switched
         * only when they are not already in the wanted state, which keeps the repeated rebinds
         * from progress updates cheap.
         */
        @Override
        @SuppressLint("SetTextI18n")
        public void onBindViewHolder(RecyclerView.ViewHolder holderObject, int position) {
            // getTrackAtIndex returns null for a position at or beyond the list size, in which
            // case nothing is bound.
            DownloadItem t = getTrackAtIndex(position);

            if (t != null) {
                final ViewHolderRecycler holder = (ViewHolderRecycler) holderObject;

                holder.txtTitle.setText(t.title);

                // The float rating is truncated to an int, so 3.7 shows as 3; a rating of exactly
                // 0 hides the bar but keeps its space (INVISIBLE).
                holder.prgRate.setProgress((int) t.rating);

                if (t.rating == 0f) {
                    holder.prgRate.setVisibility(View.INVISIBLE);
                } else {
                    holder.prgRate.setVisibility(View.VISIBLE);
                }

                holder.txtCount.setText(t.viewCount);
                holder.txtDate.setText(t.published);

                // The context is refetched if it is null; Picasso and AppConfig below need it.
                if (mContext == null) {
                    mContext = getActivity();
                }
                // An empty link shows the warning icon without a network request; the link must
                // not be null for isEmpty to work.
                if (t.thumbnailLink.isEmpty()) {
                    holder.imgThumb.setImageResource(android.R.drawable.stat_sys_warning);
                } else {
                    // Picasso reports the load through this target, which writes the bitmap or the
                    // placeholder/error drawable into the reused holder.
                    Target target = new Target() {

                        @Override
                        public void onBitmapLoaded(Bitmap loadedBitmap, Picasso.LoadedFrom from) {
                            // With the palette option on, the card is tinted with the image's
                            // light muted colour, falling back to white; otherwise it is plain
                            // white. The CardView is reached three parents above the thumbnail, so
                            // the row layout must keep that nesting; a wrong cast is caught and
                            // printed.
                            if (DownloadConstants.option_use_color_palette) {
                                try {
                                    Palette palette = Palette.from(loadedBitmap).generate();
                                    ((CardView) holder.imgThumb.getParent().getParent().getParent()).setCardBackgroundColor(palette.getLightMutedColor(Color.WHITE));

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    ((CardView) holder.imgThumb.getParent().getParent().getParent()).setCardBackgroundColor(Color.WHITE);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            holder.imgThumb.setImageBitmap(loadedBitmap);
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            holder.imgThumb.setImageDrawable(errorDrawable);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            holder.imgThumb.setImageDrawable(placeHolderDrawable);
                        }
                    };

                    // the tag keeps a strong reference so Picasso's weakly held target is not collected
                    holder.imgThumb.setTag(target);
                    // The placeholder shows while loading and the warning icon on failure, both
                    // passed to the target's callbacks above.
                    Picasso.with(mContext)
                            .load(t.thumbnailLink)
                            .placeholder(android.R.drawable.ic_popup_sync)
                            .error(android.R.drawable.stat_sys_warning)
                            .into(target);
                }

                // Testers get no preview button.
                holder.btnPreview.setVisibility(AppConfig.getInstance(mContext).isTester ? View.GONE : View.VISIBLE);

                // One of three middle panes is shown: the seekbar while previewing, the converter
                // status while a converter is working and option_status is on, and the details
                // otherwise.
                if (t.isPreviewingMp3) {
                    // Previewing clears the converter index, so this row's status pane stays
                    // hidden during playback.
                    t.convertingWith = -1;

                    if (holder.seekbarLayout.getVisibility() != View.VISIBLE) {
                        holder.detailsLayout.setVisibility(View.GONE);

                        holder.statusLayout.setVisibility(View.GONE);

                        holder.seekbarLayout.setVisibility(View.VISIBLE);
                    }

                    // Both values are percentages: previewTime is position / duration × 100 from
                    // the seekbar updater, bufferedPercentage comes from the player's buffering
                    // callback.
                    holder.seekbar.setProgress(t.previewTime);
                    holder.seekbar.setSecondaryProgress(t.bufferedPercentage);
                    holder.btnPreview.setText(DownloadConstants.fa_pause + " " + DownloadConstants.str_stop);

                    // While previewing, the duration slot shows the text StringDecryptor yields
                    // for resource string WAwjHPbYF instead of the track's duration.
                    holder.txtDuration.setText(StringDecryptor.getInstance().decryptedstr(mContext.getString(R.string.WAwjHPbYF)));

                } else {
                    // Back to details when no converter is active (or status display is off); to
                    // the status pane when a converter is working and status display is on.
                    if (holder.detailsLayout.getVisibility() != View.VISIBLE && (t.convertingWith == -1 || !DownloadConstants.option_status)) {
                        holder.seekbarLayout.setVisibility(View.GONE);

                        holder.statusLayout.setVisibility(View.GONE);

                        holder.detailsLayout.setVisibility(View.VISIBLE);

                        holder.txtDuration.setText(t.duration);
                    } else if (holder.statusLayout.getVisibility() != View.VISIBLE && t.convertingWith != -1 && DownloadConstants.option_status) {
                        holder.seekbarLayout.setVisibility(View.GONE);

                        holder.detailsLayout.setVisibility(View.GONE);

                        holder.statusLayout.setVisibility(View.VISIBLE);
                    }
                    // Between the click and the first buffering update the button shows the queued
                    // icon and the duration slot the same resource text as during playback.
                    if (t.isPreparingMp3) {
                        holder.btnPreview.setText(DownloadConstants.fa_queued + " " + DownloadConstants.str_stop);

                        holder.txtDuration.setText(StringDecryptor.getInstance().decryptedstr(mContext.getString(R.string.WAwjHPbYF)));
                    } else {
                        holder.txtDuration.setText(t.duration);
                        holder.btnPreview.setText(DownloadConstants.fa_play + " " + DownloadConstants.str_preview);
                    }
                }
                // Tester mode shows a lower-cased title with the resource text from bLMZlmCXwR
                // removed, and updates only the MP3 buttons; the MP4 buttons and status pane are
                // left untouched.
                if (AppConfig.getInstance(mContext).isTester) {
                    holder.txtTitle.setText(t.title.toLowerCase().replace(StringDecryptor.getInstance().decryptedstr(mContext.getString(R.string.bLMZlmCXwR)), ""));
                    // Checked in this order: downloaded, then queued, then downloading, then the
                    // plain download button. The adapter setters keep these flags exclusive, so
                    // the order only matters if an item arrives with more than one set.
                    if (t.isDownloaded) {
                        setButtonMp3Downloaded(holder);
                    } else if (t.isQueued) {
                        setButtonMp3Queued(holder);

                        holder.btnMp3Queued.setText(String.valueOf(DownloadConstants.fa_str_mp3 + DownloadConstants.fa_queued));

                    } else if (t.isDownloading) {
                        // A running download reuses the queued button with a progress label;
                        // progress 42 shows the mp3 icon, the downloading icon, " 42" and the
                        // percent symbol.
                        if (holder.btnMp3Queued.getVisibility() != View.VISIBLE) {
                            setButtonMp3Queued(holder);
                        }
                        holder.btnMp3Queued.setText(DownloadConstants.fa_str_mp3 + DownloadConstants.fa_downloading + " " + t.progress + DownloadConstants.symPercent);
                    } else {
                        setButtonMp3Normal(holder);
                    }
                } else {
                    if (t.isDownloaded) {
                        setButtonMp3Downloaded(holder);

                    } else if (t.isQueued) {
                        setButtonMp3Queued(holder);

                        holder.btnMp3Queued.setText(String.valueOf(DownloadConstants.fa_str_mp3 + DownloadConstants.fa_queued));

                    } else if (t.isDownloading) {
                        if (holder.btnMp3Queued.getVisibility() != View.VISIBLE) {
                            setButtonMp3Queued(holder);
                        }
                        holder.btnMp3Queued.setText(DownloadConstants.fa_str_mp3 + DownloadConstants.fa_downloading + " " + t.progress + DownloadConstants.symPercent);
                    } else {
                        setButtonMp3Normal(holder);
                    }
                    // MP4 buttons are refreshed only when the MP4 feature flag is on; otherwise
                    // they keep whatever visibility the holder already had.
                    if (DownloadConstants.isMp4ButtonEnabled) {
                        if (t.isDownloadedVideo) {
                            setButtonMp4Downloaded(holder);

                        } else if (t.isQueuedVideo) {
                            setButtonMp4Queued(holder);

                            holder.btnMp4Queued.setText(String.valueOf(DownloadConstants.fa_str_mp4 + DownloadConstants.fa_queued));

                        } else if (t.isDownloadingVideo) {
                            if (holder.btnMp4Queued.getVisibility() != View.VISIBLE) {
                                setButtonMp4Queued(holder);
                            }
                            holder.btnMp4Queued.setText(DownloadConstants.fa_str_mp4 + DownloadConstants.fa_downloading + " " + t.progressVideo + DownloadConstants.symPercent);

                        } else {
                            setButtonMp4Normal(holder);
                        }
                    }
                    // A converter index of -1 means no converter is working; the badges are
                    // repainted only when one is.
                    if (t.convertingWith == -1 || !DownloadConstants.option_status) {
                        holder.statusLayout.setVisibility(View.GONE);

                    } else {
                        if (holder.statusLayout.getVisibility() != View.VISIBLE)
                            holder.statusLayout.setVisibility(View.VISIBLE);

                        setStatusState(holder, t, position);
                    }
                }
            }
        }

        /**
         * Paints the four converter badges by walking converterOrder, whose values index
         * txtStatus. Converters listed before the current one are marked failed; the current one
         * shows the working animation, or the success mark plus a delayed clear when it succeeded.
         * Example: order {2,0,1,3}, convertingWith 0, not succeeded gives badge 2 failed, badge 0
         * working, and badges 1 and 3 left as they were because of the break.
         */
        private void setStatusState(final ViewHolderRecycler holder, final DownloadItem t, final int position) {
            boolean clearStatus = false;

            // converters tried before the current one are marked failed
            for (int i = 0; i < DownloadConstants.converterOrder.length; i++) {
                if (DownloadConstants.converterOrder[i] != t.convertingWith) {
                    holder.txtStatus[DownloadConstants.converterOrder[i]].setBackgroundDrawable(DownloadConstants.drwStatusFail);
                } else {
                    // drwStatusWorking is one shared drawable; it is stopped before being set on
                    // this badge and started again afterwards, which restarts its animation on the
                    // newly bound view.
                    if (DownloadConstants.converterOrder[i] == t.convertingWith && !t.convertingSucceeded) {
                        DownloadConstants.drwStatusWorking.stop();
                        holder.txtStatus[DownloadConstants.converterOrder[i]].setBackgroundDrawable(DownloadConstants.drwStatusWorking);

                        DownloadConstants.drwStatusWorking.start();

                        break;
                    } else if (DownloadConstants.converterOrder[i] == t.convertingWith && t.convertingSucceeded) {
                        // A succeeded converter gets the success mark, the shared working drawable
                        // is stopped and the pane is scheduled to clear.
                        holder.txtStatus[DownloadConstants.converterOrder[i]].setBackgroundDrawable(DownloadConstants.drwStatusSuccess);

                        DownloadConstants.drwStatusWorking.stop();

                        clearStatus = true;
                        break;
                    }
                }
            }
            // Two seconds after success the pane is hidden, the converter index is reset and the
            // row is rebound at the position captured when this bind ran.
            if (clearStatus) {
                holder.statusLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holder.statusLayout.setVisibility(View.GONE);

                        t.convertingWith = -1;
                        mRecyclerAdapter.notifyItemChanged(position);
                    }
                }, 2000);
            }
        }

        /**
         * The six setters below each show exactly one of a format's three buttons (download,
         * queued, downloaded) and hide the other two. In tester mode the plain MP3 download button
         * stays hidden, so such rows show no MP3 control until a download state exists.
         */
        private void setButtonMp3Normal(ViewHolderRecycler holder) {
            holder.btnMp3.setVisibility(AppConfig.getInstance(mContext).isTester ? View.GONE : View.VISIBLE);

            holder.btnMp3Queued.setVisibility(View.GONE);

            holder.btnMp3Downloaded.setVisibility(View.GONE);

        }

        /**
         * Also used for downloads in progress; onBindViewHolder then overwrites the label with the
         * percentage.
         */
        private void setButtonMp3Queued(ViewHolderRecycler holder) {
            holder.btnMp3.setVisibility(View.GONE);

            holder.btnMp3Queued.setVisibility(View.VISIBLE);

            holder.btnMp3Downloaded.setVisibility(View.GONE);

        }

        /**
         * The downloaded button opens the saved file through FileProvider.
         */
        private void setButtonMp3Downloaded(ViewHolderRecycler holder) {
            holder.btnMp3.setVisibility(View.GONE);

            holder.btnMp3Queued.setVisibility(View.GONE);

            holder.btnMp3Downloaded.setVisibility(View.VISIBLE);

        }

        /**
         * Unlike the MP3 variant, this one has no tester check; onBindViewHolder simply never
         * calls it in tester mode.
         */
        private void setButtonMp4Normal(ViewHolderRecycler holder) {
            holder.btnMp4.setVisibility(View.VISIBLE);

            holder.btnMp4Queued.setVisibility(View.GONE);

            holder.btnMp4Downloaded.setVisibility(View.GONE);

        }

        /**
         * Shared by queued and downloading MP4 rows, as with MP3.
         */
        private void setButtonMp4Queued(ViewHolderRecycler holder) {
            holder.btnMp4.setVisibility(View.GONE);

            holder.btnMp4Queued.setVisibility(View.VISIBLE);

            holder.btnMp4Downloaded.setVisibility(View.GONE);

        }

        /**
         * Leaves only the button that opens the saved video.
         */
        private void setButtonMp4Downloaded(ViewHolderRecycler holder) {

            holder.btnMp4.setVisibility(View.GONE);

            holder.btnMp4Queued.setVisibility(View.GONE);

            holder.btnMp4Downloaded.setVisibility(View.VISIBLE);

        }

        /**
         * The RecyclerView asks for this count before binding; it is also checked in
         * onCreateOptionsMenu to decide whether to open the search field.
         */
        @Override
        public int getItemCount() {
            return mData.size();
        }

        /**
         * Returns null for any index at or beyond the size; a negative index, such as the -1 that
         * getLayoutPosition returns for a detached row, makes ArrayList.get throw.
         */
        DownloadItem getTrackAtIndex(int i) {

            return mData.size() > i
                    ? mData.get(i) : null;
        }

        /**
         * Returns the first item whose id equals the argument, or null when none does; every item
         * must have a non-null id for equals to be called.
         */
        DownloadItem getTrackById(String id) {
            for (DownloadItem d : mData) {

                if (d.id.equals(id)) {
                    return d;
                }
            }

            return null;
        }

        /**
         * Redraws every row after emptying the list, so no stale holder keeps old data.
         */
        void clearItems() {
            mData.clear();
            notifyDataSetChanged();
        }

        /**
         * Both branches append at the end of the list; a null list makes addAll throw. The whole
         * list is redrawn afterwards.
         */
        void addItems(ArrayList<DownloadItem> list) {
            if (mData.size() == 0) {
                mData.addAll(0, list);

            } else {
                mData.addAll(mData.size(), list);
            }
            notifyDataSetChanged();
        }

        /**
         * Like every setter below, scans the rows in order, counting positions, and updates only
         * the first row whose idx matches, then redraws that position; with no match nothing
         * changes.
         */
        void setMp3Queued(DownloadItem track) {
            int i = 0;
            for (Object obj : mData) {
                if (obj instanceof DownloadItem) {
                    DownloadItem t = (DownloadItem) obj;
                    if (t.idx == track.idx) {
                        t.isQueued = true;
                        t.isDownloaded = false;
                        t.isDownloading = false;
                        notifyItemChanged(i);
                        break;
                    }
                }
                i++;
            }
        }

        /**
         * The video counterpart of setMp3Queued, using the video flags.
         */
        void setMp4Queued(DownloadItem track) {
            int i = 0;
            for (Object obj : mData) {
                if (obj instanceof DownloadItem) {
                    DownloadItem t = (DownloadItem) obj;
                    if (t.idx == track.idx) {
                        t.isQueuedVideo = true;
                        t.isDownloadedVideo = false;
                        t.isDownloadingVideo = false;
                        notifyItemChanged(i);
                        break;
                    }
                }
                i++;
            }
        }

        /**
         * Besides the state flags it copies the file path, the direct MP3 link and the converter
         * index; playTrackPreviewAt later streams from that direct link when it is set.
         */
        void setMp3Started(DownloadItem track) {
            int i = 0;
            for (Object obj : mData) {
                if (obj instanceof DownloadItem) {
                    DownloadItem t = (DownloadItem) obj;
                    if (t.idx == track.idx) {
                        t.isDownloading = true;
                        t.isQueued = false;
                        t.isDownloaded = false;
                        t.filePath = track.filePath;
                        t.directLinkToMp3 = track.directLinkToMp3;
                        t.convertingWith = track.convertingWith;
                        notifyItemChanged(i);
                        break;
                    }
                }
                i++;
            }
        }

        /**
         * Copies only the video path along with the flags.
         */
        void setMp4Started(DownloadItem track) {
            int i = 0;
            for (Object obj : mData) {
                if (obj instanceof DownloadItem) {
                    DownloadItem t = (DownloadItem) obj;
                    if (t.idx == track.idx) {
                        t.isDownloadingVideo = true;
                        t.isQueuedVideo = false;
                        t.isDownloadedVideo = false;
                        t.filePathVideo = track.filePathVideo;
                        notifyItemChanged(i);
                        break;
                    }
                }
                i++;
            }
        }

        /**
         * Matches on the raw idx argument; the percentage is what the downloading label shows at
         * the next bind.
         */
        void setMp3Progress(int idx, int progress) {
            int i = 0;
            for (Object obj : mData) {
                if (obj instanceof DownloadItem) {
                    DownloadItem t = (DownloadItem) obj;
                    if (t.idx == idx) {
                        t.progress = progress;
                        notifyItemChanged(i);
                        break;
                    }
                }
                i++;
            }
        }

        /**
         * Stores the video percentage shown by the MP4 downloading label.
         */
        void setMp4Progress(int idx, int progress) {
            int i = 0;
            for (Object obj : mData) {
                if (obj instanceof DownloadItem) {
                    DownloadItem t = (DownloadItem) obj;
                    if (t.idx == idx) {
                        t.progressVideo = progress;
                        notifyItemChanged(i);
                        break;
                    }
                }
                i++;
            }
        }

        /**
         * Resets progress to 0 and clears every MP3 flag, returning the row to the plain download
         * button, while still copying the path and converter index from the event.
         */
        void setMp3Failed(DownloadItem track) {
            int i = 0;
            for (Object obj : mData) {
                if (obj instanceof DownloadItem) {
                    DownloadItem t = (DownloadItem) obj;
                    if (t.idx == track.idx) {
                        t.progress = 0;
                        t.isDownloading = false;
                        t.isDownloaded = false;
                        t.isQueued = false;
                        t.filePath = track.filePath;
                        t.convertingWith = track.convertingWith;
                        notifyItemChanged(i);
                        break;
                    }
                }
                i++;
            }
        }

        /**
         * Same reset for the video side.
         */
        void setMp4Failed(DownloadItem track) {
            int i = 0;
            for (Object obj : mData) {
                if (obj instanceof DownloadItem) {
                    DownloadItem t = (DownloadItem) obj;
                    if (t.idx == track.idx) {
                        t.progressVideo = 0;
                        t.isDownloadingVideo = false;
                        t.isDownloadedVideo = false;
                        t.isQueuedVideo = false;
                        t.filePathVideo = track.filePathVideo;
                        notifyItemChanged(i);
                        break;
                    }
                }
                i++;
            }
        }

        /**
         * Cancelling leaves the row exactly as a failure does.
         */
        void setMp3Cancelled(DownloadItem track) {
            int i = 0;
            for (Object obj : mData) {
                if (obj instanceof DownloadItem) {
                    DownloadItem t = (DownloadItem) obj;
                    if (t.idx == track.idx) {
                        t.progress = 0;
                        t.isDownloading = false;
                        t.isDownloaded = false;
                        t.isQueued = false;
                        t.filePath = track.filePath;
                        t.convertingWith = track.convertingWith;
                        notifyItemChanged(i);
                        break;
                    }
                }
                i++;
            }
        }

        /**
         * Video cancel mirrors the video failure reset.
         */
        void setMp4Cancelled(DownloadItem track) {
            int i = 0;
            for (Object obj : mData) {
                if (obj instanceof DownloadItem) {
                    DownloadItem t = (DownloadItem) obj;
                    if (t.idx == track.idx) {
                        t.progressVideo = 0;
                        t.isDownloadingVideo = false;
                        t.isDownloadedVideo = false;
                        t.isQueuedVideo = false;
                        t.filePathVideo = track.filePathVideo;
                        notifyItemChanged(i);
                        break;
                    }
                }
                i++;
            }
        }

        /**
         * Progress is set to 100 and the path copied, which is the file the downloaded button
         * opens.
         */
        void setMp3Finished(DownloadItem track) {
            int i = 0;
            for (Object obj : mData) {
                if (obj instanceof DownloadItem) {
                    DownloadItem t = (DownloadItem) obj;
                    if (t.idx == track.idx) {
                        t.progress = 100;
                        t.isDownloading = false;
                        t.isDownloaded = true;
                        t.isQueued = false;
                        t.filePath = track.filePath;
                        notifyItemChanged(i);
                        break;
                    }
                }
                i++;
            }
        }

        /**
         * The stored video path is what btnMp4Downloaded opens.
         */
        void setMp4Finished(DownloadItem track) {
            int i = 0;
            for (Object obj : mData) {
                if (obj instanceof DownloadItem) {
                    DownloadItem t = (DownloadItem) obj;
                    if (t.idx == track.idx) {
                        t.progressVideo = 100;
                        t.isDownloadingVideo = false;
                        t.isDownloadedVideo = true;
                        t.isQueuedVideo = false;
                        t.filePathVideo = track.filePathVideo;
                        notifyItemChanged(i);
                        break;
                    }
                }
                i++;
            }
        }

        /**
         * Matched by id; the path is nulled, so the row falls back to the plain download button.
         */
        void setDeleted(String id) {
            int i = 0;
            for (Object obj : mData) {
                if (obj instanceof DownloadItem) {
                    DownloadItem t = (DownloadItem) obj;
                    if (t.id.equals(id)) {
                        t.progress = 0;
                        t.isDownloading = false;
                        t.isDownloaded = false;
                        t.isQueued = false;
                        t.filePath = null;
                        notifyItemChanged(i);
                        break;
                    }
                }
                i++;
            }
        }

        /**
         * Video deletion clears the video path and flags the same way.
         */
        void setDeletedVideo(String id) {
            int i = 0;
            for (Object obj : mData) {
                if (obj instanceof DownloadItem) {
                    DownloadItem t = (DownloadItem) obj;
                    if (t.id.equals(id)) {
                        t.progressVideo = 0;
                        t.isDownloadingVideo = false;
                        t.isDownloadedVideo = false;
                        t.isQueuedVideo = false;
                        t.filePathVideo = null;
                        notifyItemChanged(i);
                        break;
                    }
                }
                i++;
            }
        }

        /**
         * Only the converter index and success flag change; the rebind then calls setStatusState
         * to repaint the badges.
         */
        void setConverterStatus(DownloadItem track) {
            int i = 0;
            for (Object obj : mData) {
                if (obj instanceof DownloadItem) {
                    DownloadItem t = (DownloadItem) obj;
                    if (t.idx == track.idx) {
                        t.convertingWith = track.convertingWith;
                        t.convertingSucceeded = track.convertingSucceeded;
                        notifyItemChanged(i);
                        break;
                    }
                }
                i++;
            }
        }
    }

    /**
     * Static, so it holds no fragment reference and works through the static adapter, player,
     * handler and preview position. The constructor finds every view, sets fixed labels and wires
     * all click and seek listeners.
     */
    private static class ViewHolderRecycler extends RecyclerView.ViewHolder implements View.OnClickListener {
        final Context context;
        final ImageView imgThumb;
        final Button btnMp3, btnMp3Queued, btnMp3Downloaded, btnMp4, btnMp4Queued, btnMp4Downloaded, btnPreview;
        /**
         * Four converter badges, indexed by the converter numbers stored in
         * DownloadConstants.converterOrder and DownloadItem.convertingWith.
         */
        final TextView[] txtStatus;
        final TextView txtDuration, txtTitle, txtCount, txtDate;
        final ProgressBar prgRate;
        final SeekBar seekbar;
        final LinearLayout seekbarLayout, detailsLayout, statusLayout;

        ViewHolderRecycler(View itemView) {
            super(itemView);

            // Used for intents, dialogs and permission requests; several paths cast it to
            // MainActivity, so the row must be inflated with that activity as its context.
            context = itemView.getContext();

            imgThumb = itemView.findViewById(R.id.teLBHckLnFkEAz);

            btnMp3 = itemView.findViewById(R.id.BSwyRllatUv);

            btnMp3Queued = itemView.findViewById(R.id.ggRGYXtfU);

            btnMp3Downloaded = itemView.findViewById(R.id.fmHqbBmJuRNF);

            btnMp4 = itemView.findViewById(R.id.epyvLXVhBU);

            btnMp4Queued = itemView.findViewById(R.id.DoFocEWhccy);

            btnMp4Downloaded = itemView.findViewById(R.id.gDGrDwCYFyYJPG);

            btnPreview = itemView.findViewById(R.id.xMryZhBhjXHM);

            txtStatus = new TextView[]{itemView.findViewById(R.id.lGRpKpWjYWX),
                    itemView.findViewById(R.id.ThYIwWOyziPXd),
                    itemView.findViewById(R.id.uPTnbUDiGspcNy),
                    itemView.findViewById(R.id.awsPynpXfGapMSY)};

            // setAllCaps exists from API 14, so older versions keep the default caps behaviour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                btnMp3.setAllCaps(false);
                btnMp3Queued.setAllCaps(false);
                btnMp3Downloaded.setAllCaps(false);
                btnMp4.setAllCaps(false);
                btnMp4Queued.setAllCaps(false);
                btnMp4Downloaded.setAllCaps(false);
                btnPreview.setAllCaps(false);
            }

            // All seven buttons use DownloadConstants.awsomeFont, the face their fa_ labels are
            // drawn in.
            btnMp3.setTypeface(DownloadConstants.awsomeFont);
            btnMp3Queued.setTypeface(DownloadConstants.awsomeFont);
            btnMp3Downloaded.setTypeface(DownloadConstants.awsomeFont);
            btnMp4.setTypeface(DownloadConstants.awsomeFont);
            btnMp4Queued.setTypeface(DownloadConstants.awsomeFont);
            btnMp4Downloaded.setTypeface(DownloadConstants.awsomeFont);
            btnPreview.setTypeface(DownloadConstants.awsomeFont);

            // These labels are fixed for the holder's life; only the queued buttons' labels are
            // rewritten at bind time.
            btnMp3Downloaded.setText(String.valueOf(DownloadConstants.fa_str_mp3 + DownloadConstants.fa_play));
            btnMp4Downloaded.setText(String.valueOf(DownloadConstants.fa_str_mp4 + DownloadConstants.fa_play));
            btnMp3Queued.setText(String.valueOf(DownloadConstants.fa_str_mp3 + DownloadConstants.fa_queued));
            btnMp4Queued.setText(String.valueOf(DownloadConstants.fa_str_mp4 + DownloadConstants.fa_queued));
            btnMp3.setText(String.valueOf(DownloadConstants.fa_str_mp3 + DownloadConstants.fa_download));
            btnMp4.setText(String.valueOf(DownloadConstants.fa_str_mp4 + DownloadConstants.fa_download));
            final TextView converterView = itemView.findViewById(R.id.poHOXuZNI);
            converterView.setText(DownloadConstants.str_converters);
            // Each badge is labelled from symHashtag and its index and starts with the neutral
            // background until setStatusState repaints it.
            for (int i = 0; i < txtStatus.length; i++) {
                txtStatus[i].setText(String.valueOf(DownloadConstants.symHashtag + i));
                txtStatus[i].setBackgroundDrawable(DownloadConstants.drwStatusNatural);
            }

            // In tester mode the download and preview buttons are hidden and a tap on the whole
            // row opens lyrics instead.
            if (AppConfig.getInstance(context).isTester) {
                btnMp3.setVisibility(View.GONE);

                btnMp4.setVisibility(View.GONE);

                btnPreview.setVisibility(View.GONE);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLyrics(getLayoutPosition());
                    }
                });

            }

            // Opens the saved MP3 in another app through a FileProvider content URI, granting read
            // access. A null path, a file outside the provider's paths or no matching app throws,
            // and any exception shows the no-app toast.
            btnMp3Downloaded.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        File f = new File(mRecyclerAdapter.getTrackAtIndex(getLayoutPosition()).filePath);

                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(
                                FileProvider.getUriForFile(context, "com.example.byt" + DownloadConstants.str_suffix_provider, f),
                                DownloadConstants.str_for_mimetype_Audio_Mpeg);

                        v.getContext().startActivity(intent);

                    } catch (Exception e) {
                        Toast.makeText(context, DownloadConstants.str_no_app_for_mp3, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Cancels a queued or running MP3 by sending the item to DownloadService with the
            // cancel action.
            btnMp3Queued.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent s = new Intent(v.getContext(), DownloadService.class);
                    s.putExtra(DownloadConstants.strT, mRecyclerAdapter.getTrackAtIndex(getLayoutPosition()));
                    s.putExtra(DownloadConstants.strAction, DownloadService.SERVICE_DOWNLOAD_MP3_CANCELLED);
                    v.getContext().startService(s);
                }
            });
            // Without storage permission the tap only requests it, so the user must tap again once
            // it is granted. With permission, the download either starts at once or, when the
            // MainActivity flag tested below is true, after the wait dialog closes.
            btnMp3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions((MainActivity) context,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
                    } else {

                        if (MainActivity.admobDisabled) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(context);

                            // the download starts once the dialog is dismissed
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    Intent s = new Intent(context, DownloadService.class);
                                    s.putExtra(DownloadConstants.strT, mRecyclerAdapter.getTrackAtIndex(getLayoutPosition()));
                                    s.putExtra(DownloadConstants.strAction, DownloadService.SERVICE_DOWNLOAD_MP3);
                                    context.startService(s);
                                }
                            });
                            // Not cancelable and with the OK button disabled, so only the
                            // countdown can close the dialog.
                            dialog.setCancelable(false);

                            dialog.setTitle(StringDecryptor.getInstance().decryptedstr(context.getString(R.string.hANVVyrKnKxF)));

                            dialog.setMessage(StringDecryptor.getInstance().decryptedstr(context.getString(R.string.SWvLmtwKxgrKX)));

                            dialog.setPositiveButton(context.getString(android.R.string.ok), null);

                            final AlertDialog alertDialog = dialog.create();
                            // counts down on the disabled OK button, then dismisses the dialog
                            final Runnable runnable = new Runnable() {
                                @SuppressLint("SetTextI18n")
                                @Override
                                public void run() {
                                    // Trace: wait_seconds is set to 10 and the first run comes one
                                    // second later, labelling OK with 10; runs at seconds 1 to 10
                                    // show 10 down to 1, and the run at second 11 sees 0 and
                                    // dismisses, which fires the dismiss listener and starts the
                                    // download.
                                    if (wait_seconds <= 0) {
                                        alertDialog.dismiss();

                                    } else {
                                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                                .setText(
                                                        context.getString(android.R.string.ok)
                                                                + DownloadConstants.symParantesisNormalOpen
                                                                + String.valueOf(wait_seconds)
                                                                + DownloadConstants.symParantesisNormalClose);

                                        wait_seconds--;

                                        handler.postDelayed(this, 1000);

                                    }
                                }
                            };
                            // The positive button can be fetched only after show, so it is
                            // disabled after the dialog appears.
                            alertDialog.show();
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            // Set after show and before the first tick; being static, it is shared
                            // by any other countdown running at the same time.
                            wait_seconds = 10;

                            handler.postDelayed(runnable, 1000);

                        } else {

                            Intent s = new Intent(v.getContext(), DownloadService.class);
                            s.putExtra(DownloadConstants.strT, mRecyclerAdapter.getTrackAtIndex(getLayoutPosition()));
                            s.putExtra(DownloadConstants.strAction, DownloadService.SERVICE_DOWNLOAD_MP3);
                            v.getContext().startService(s);

                        }

                    }

                }
            });

            // Same as the MP3 open, using the video path and the video MIME type constant, with
            // the MP4 no-app toast on failure.
            btnMp4Downloaded.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        File f = new File(mRecyclerAdapter.getTrackAtIndex(getLayoutPosition()).filePathVideo);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(
                                FileProvider.getUriForFile(context, "com.example.byt" + DownloadConstants.str_suffix_provider, f),
                                DownloadConstants.str_for_mimetype_Video_Mpeg);
                        v.getContext().startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, DownloadConstants.str_no_app_for_mp4, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Sends the MP4 cancel action to DownloadService with the row's item.
            btnMp4Queued.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent s = new Intent(v.getContext(), DownloadService.class);
                    s.putExtra(DownloadConstants.strT, mRecyclerAdapter.getTrackAtIndex(getLayoutPosition()));
                    s.putExtra(DownloadConstants.strAction, DownloadService.SERVICE_DOWNLOAD_MP4_CANCELLED);
                    v.getContext().startService(s);
                }
            });
            // Mirrors the MP3 flow: permission check, optional wait dialog, then DownloadService
            // with the MP4 action.
            btnMp4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions((MainActivity) context,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
                    } else {

                        if (MainActivity.admobDisabled) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(context);

                            // the download starts once the dialog is dismissed
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    Intent s = new Intent(context, DownloadService.class);
                                    s.putExtra(DownloadConstants.strT, mRecyclerAdapter.getTrackAtIndex(getLayoutPosition()));
                                    s.putExtra(DownloadConstants.strAction, DownloadService.SERVICE_DOWNLOAD_MP4);
                                    context.startService(s);
                                }
                            });
                            dialog.setCancelable(false);

                            dialog.setTitle(StringDecryptor.getInstance().decryptedstr(context.getString(R.string.hANVVyrKnKxF)));

                            dialog.setMessage(StringDecryptor.getInstance().decryptedstr(context.getString(R.string.SWvLmtwKxgrKX)));

                            dialog.setPositiveButton(context.getString(android.R.string.ok), null);

                            final AlertDialog alertDialog = dialog.create();
                            // counts down on the disabled OK button, then dismisses the dialog
                            final Runnable runnable = new Runnable() {
                                @SuppressLint("SetTextI18n")
                                @Override
                                public void run() {
                                    if (wait_seconds <= 0) {
                                        alertDialog.dismiss();

                                    } else {
                                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                                .setText(
                                                        context.getString(android.R.string.ok)
                                                                + DownloadConstants.symParantesisNormalOpen
                                                                + String.valueOf(wait_seconds)
                                                                + DownloadConstants.symParantesisNormalClose);

                                        wait_seconds--;

                                        handler.postDelayed(this, 1000);

                                    }
                                }
                            };
                            alertDialog.show();
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            wait_seconds = 10;

                            handler.postDelayed(runnable, 1000);

                        } else {

                            Intent s = new Intent(v.getContext(), DownloadService.class);
                            s.putExtra(DownloadConstants.strT, mRecyclerAdapter.getTrackAtIndex(getLayoutPosition()));
                            s.putExtra(DownloadConstants.strAction, DownloadService.SERVICE_DOWNLOAD_MP4);
                            v.getContext().startService(s);

                        }

                    }

                }
            });

            // Any exception from preparing the preview is printed and ignored, leaving the row
            // flags as far as they were set.
            btnPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        playTrackPreviewAt(getLayoutPosition());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // starts the preview of the given track, or stops it if that track is already playing
                private void playTrackPreviewAt(int trackPosition) throws Exception {
                    // Starts a preview when another row is tapped or no player exists; tapping the
                    // row that is already playing stops it.
                    if (currentPreviewingTrackPosition != trackPosition || mPlayer == null) {
                        // The earlier row's preview state is reset, both rows are redrawn and its
                        // preview task is cancelled.
                        if (currentPreviewingTrackPosition > -1 && currentPreviewingTrackPosition != trackPosition) {
                            DownloadItem t = mRecyclerAdapter.getTrackAtIndex(currentPreviewingTrackPosition);
                            t.isPreparingMp3 = false;

                            t.isPreviewingMp3 = false;

                            t.previewTime = 0;

                            t.bufferedPercentage = 0;

                            MainActivity.notifyDatasetChanged(mRecyclerAdapter, currentPreviewingTrackPosition);

                            MainActivity.notifyDatasetChanged(mRecyclerAdapter, trackPosition);

                            if (taskPreview != null) {
                                taskPreview.cancel(true);
                            }
                        }

                        // The old player is released before the new one is created, so at most one
                        // MediaPlayer exists.
                        destroyPlayer();

                        currentPreviewingTrackPosition = trackPosition;
                        final DownloadItem track = mRecyclerAdapter.getTrackAtIndex(trackPosition);

                        // The preparing flag makes the row show the queued icon until the first
                        // buffering update.
                        track.isPreparingMp3 = true;

                        MainActivity.notifyDatasetChanged(mRecyclerAdapter, trackPosition);

                        createPlayerForTrack(track);

                        // A direct link, which setMp3Started copies from a download event, is
                        // streamed at once; otherwise PreviewTask receives the player, adapter and
                        // position to provide the source.
                        if (track.directLinkToMp3 != null && !track.directLinkToMp3.equals("")) {
                            mPlayer.setDataSource(track.directLinkToMp3);
                            mPlayer.prepareAsync();

                            MainActivity.notifyDatasetChanged(mRecyclerAdapter, trackPosition);
                        } else {

                            taskPreview = new PreviewTask(track, mPlayer, mRecyclerAdapter, currentPreviewingTrackPosition);

                            taskPreview.execute();
                        }

                    } else {

                        // Stop branch: clears the row's preview state, redraws it, cancels the
                        // task and releases the player; currentPreviewingTrackPosition keeps its
                        // value, and the null player sends the next tap to the start branch.
                        DownloadItem t = mRecyclerAdapter.getTrackAtIndex(currentPreviewingTrackPosition);
                        t.isPreparingMp3 = false;
                        t.isPreviewingMp3 = false;

                        t.previewTime = 0;

                        t.bufferedPercentage = 0;

                        MainActivity.notifyDatasetChanged(mRecyclerAdapter, trackPosition);

                        if (taskPreview != null) {
                            taskPreview.cancel(true);
                        }

                        destroyPlayer();
                    }
                }

            });

            // Opens lyrics for the row's title.
            imgThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showLyrics(getLayoutPosition());
                }
            });

            txtDuration = itemView.findViewById(R.id.YUkyyPRbabEDVfr);

            txtTitle = itemView.findViewById(R.id.NsPUDbvtmzojS);

            prgRate = itemView.findViewById(R.id.biBvobvxLcLeUK);

            // The rating bar draws with the drawable built by ProgressDrawableFactory.
            prgRate.setProgressDrawable(ProgressDrawableFactory.createDrawable());

            txtCount = itemView.findViewById(R.id.XyMAmLiWHWAtiyY);

            txtDate = itemView.findViewById(R.id.WvVfUBueYp);

            seekbar = itemView.findViewById(R.id.iXlhVDLAX);

            seekbarLayout = itemView.findViewById(R.id.fwpZmOXiBVaANFs);

            detailsLayout = itemView.findViewById(R.id.uNmANyOmPpXz);

            statusLayout = itemView.findViewById(R.id.TBupTiwiBBaHhH);

            // The seekbar works in percent, so a user drag is converted to milliseconds: duration
            // 200000 ms at 25 gives (200000 / 100) × 25 = 50000 ms. The integer division drops
            // remainders, so 199999 ms maps 25 to 49975.
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && mPlayer != null) {
                        mPlayer.seekTo((mPlayer.getDuration() / 100) * progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // The updater is paused while the user drags so it does not move the thumb,
                    // and posted again on release.
                    handler.removeCallbacks(mSeekbarUpdater);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    handler.post(mSeekbarUpdater);
                }

            });

            // Outside tester mode the row click goes to this holder's onClick.
            if (!AppConfig.getInstance(context).isTester)
                itemView.setOnClickListener(this);

        }

        /**
         * Pauses, resets, releases and clears the shared player; does nothing when no player
         * exists.
         */
        private static void destroyPlayer() {
            if (mPlayer != null) {
                mPlayer.pause();

                mPlayer.reset();

                mPlayer.release();

                mPlayer = null;
            }
        }

        /**
         * Creates the shared player with listeners bound to this track; the caller must set the
         * data source and start preparation afterwards.
         */
        private static void createPlayerForTrack(DownloadItem track) {
            mPlayer = new MediaPlayer();

            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback starts as soon as preparation completes, and the position updater
                    // begins.
                    mp.start();
                    // refreshes the preview position once a second while playing
                    mSeekbarUpdater = new Runnable() {
                        @Override
                        public void run() {
                            if (mPlayer != null) {
                                if (mPlayer.isPlaying()) {
                                    // The position is stored as a percentage: 30000 ms of 120000
                                    // ms gives 25. The updater reposts itself only while playing,
                                    // so it stops once paused or finished until a seekbar release
                                    // posts it again.
                                    track.previewTime = (int) (100d * ((double) mPlayer.getCurrentPosition() / mPlayer.getDuration()));

                                    MainActivity.notifyDatasetChanged(mRecyclerAdapter, currentPreviewingTrackPosition);

                                    handler.postDelayed(mSeekbarUpdater, 1000);
                                }
                            }
                        }
                    };
                    handler.post(mSeekbarUpdater);
                }
            });

            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // At the end of the preview the row's flags are reset, it is redrawn and the
                    // player is released.
                    if (mp.isPlaying()) {
                        mp.stop();
                    }
                    track.isPreviewingMp3 = false;

                    track.isPreparingMp3 = false;
                    track.previewTime = 0;
                    MainActivity.notifyDatasetChanged(mRecyclerAdapter, currentPreviewingTrackPosition);
                    destroyPlayer();
                }
            });

            mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    // The first buffering update moves the row from preparing to previewing; at
                    // 100 percent the listener removes itself. No redraw happens here, so the
                    // change appears at the next updater tick or rebind.
                    track.bufferedPercentage = percent;

                    track.isPreviewingMp3 = percent >= 0;

                    track.isPreparingMp3 = false;
                    if (percent == 100) {
                        mp.setOnBufferingUpdateListener(null);
                    }
                }
            });

        }

        /**
         * Passes the title of the row at pos to MainActivity.openLyrics; the item must exist at
         * that position.
         */
        private void showLyrics(int pos) {
            ((MainActivity) context).openLyrics(mRecyclerAdapter.getTrackAtIndex(pos).title);
        }

        /**
         * Row clicks in non-tester mode reach this method, which does nothing.
         */
        @Override
        public void onClick(View v) {
        }
    }
}
