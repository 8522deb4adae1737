/*
 * Downloads MP3 and MP4 files in the background, one at a time, on a single handler thread.
 * onStartCommand turns each request intent into a Message keyed by the item's idx, positive for
 * MP3 and negative for MP4, and the same signed key is used as the notification id. ServiceHandler
 * finds a download link (direct for MP3, from up to three extractors for MP4), streams the file to
 * storage, records it in DownloadDatabase and, for MP3s, may embed a thumbnail as ID3v2 cover art.
 * Cancellation goes through the shared cancelledOperations list, which the worker polls at
 * checkpoints and on every read. Each state change is posted both as a notification and as a local
 * broadcast.
 */
package com.velmedex.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service {

    /**
     * Action codes carried in the action extra of incoming intents and outgoing local broadcasts.
     * Codes 1 and 2 request a download, and codes 9 and 10 are accepted as cancel requests and
     * echoed back when a cancel takes effect; the other codes appear only in broadcasts.
     */
    public static final int SERVICE_DOWNLOAD_MP3 = 1;
    public static final int SERVICE_DOWNLOAD_MP4 = 2;
    public static final int SERVICE_DOWNLOAD_MP3_PROGRESS = 3;
    public static final int SERVICE_DOWNLOAD_MP4_PROGRESS = 4;
    public static final int SERVICE_DOWNLOAD_MP3_FINISHED = 5;
    public static final int SERVICE_DOWNLOAD_MP4_FINISHED = 6;
    public static final int SERVICE_DOWNLOAD_MP3_FAILED = 7;
    public static final int SERVICE_DOWNLOAD_MP4_FAILED = 8;
    public static final int SERVICE_DOWNLOAD_MP3_CANCELLED = 9;
    public static final int SERVICE_DOWNLOAD_MP4_CANCELLED = 10;
    public static final int SERVICE_DOWNLOAD_MP3_STARTED = 11;
    public static final int SERVICE_DOWNLOAD_MP4_STARTED = 12;
    public static final int SERVICE_DOWNLOAD_STATUS_UPDATE = 13;
    /**
     * Signed keys (idx or -idx) of downloads asked to stop while already running. The list is
     * static and synchronized because the main thread adds to it and the handler thread reads it
     * and removes from it; the worker clears its own key when it finishes.
     */
    private static final List<Integer> cancelledOperations = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * Regex character class of characters that are replaced by the underscore constant in file
     * names: | ? * < " : > + [ ] / ' and backslash.
     */
    private static final String ReservedChars = "[|?*<\":>+\\[\\]/'\\\\]";
    /**
     * Both flags are written on the handler thread and read on the main thread in startDownload
     * and cancelDownload, so they are volatile; -1 in handlerWorkingWhat means no download is
     * running.
     */
    private volatile boolean handlerWorking = false;
    private volatile int handlerWorkingWhat = -1;
    private ConnectivityManager connectivityManager;
    private NotificationManager mNotifyManager;
    private ServiceHandler mServiceHandler;
    /**
     * Compiled on first use by extractMp4UrlFromGetVideoOrg and reused for every later call.
     */
    private Pattern linkPattern;

    @Override
    public void onCreate() {
        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // When the constant is null, the thread name comes from resource RUztTQiGpZ, and all
        // notifications this app has posted are cleared as well.
        String threadName = DownloadConstants.strDownloadServiceYt3Handler;
        if (threadName == null) {
            threadName = StringDecryptor.getInstance().decryptedstr(getString(R.string.RUztTQiGpZ));
            mNotifyManager.cancelAll();
        }
        // One background thread means queued downloads run strictly in arrival order, and a second
        // request waits until the current one ends.
        HandlerThread thread = new HandlerThread(threadName, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceHandler = new ServiceHandler(thread.getLooper(), this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started through intents; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent reaches here when the system restarts the service after killing it; with
        // no request to act on, it just defers to the default.
        if (intent == null) {
            return super.onStartCommand(null, flags, startId);
        }
        // The item may be null; startDownload would then fail when reading t.idx, while
        // cancelDownload returns early.
        DownloadItem t = (DownloadItem) intent.getSerializableExtra(DownloadConstants.strT);
        int action = intent.getIntExtra(DownloadConstants.strAction, 0);
        switch (action) {
            case SERVICE_DOWNLOAD_MP3:
            case SERVICE_DOWNLOAD_MP4:
                startDownload(t, action, startId);
                break;
            case SERVICE_DOWNLOAD_MP3_CANCELLED:
            case SERVICE_DOWNLOAD_MP4_CANCELLED:
                cancelDownload(t, action);
                break;
        }
        // Any action other than the four handled above is ignored, but the default return value is
        // still given.
        return super.onStartCommand(intent, flags, startId);
    }

    private void startDownload(final DownloadItem t, final int action, int startId) {
        Message msg = mServiceHandler.obtainMessage();
        Bundle data = new Bundle();
        data.putSerializable(DownloadConstants.strT, t);
        data.putSerializable(DownloadConstants.strAction, action);
        msg.setData(data);
        // The signed key lets an MP3 and an MP4 of the same item be queued at once without
        // colliding. For example, idx 7 gives what 7 for MP3 and -7 for MP4.
        msg.what = action == SERVICE_DOWNLOAD_MP3 ? t.idx : -t.idx;
        msg.arg1 = startId;
        msg.arg2 = action;
        // Drops duplicates: a request is ignored when the same key is already waiting in the
        // queue, is the download in progress, or is still marked cancelled. Only requests that
        // pass are announced as queued.
        if (!mServiceHandler.hasMessages(msg.what) && !(handlerWorkingWhat == msg.what) && !cancelledOperations.contains(msg.what)) {
            notifyDownloadQueued(t, action);
            mServiceHandler.sendMessage(msg);
        }
    }

    private void cancelDownload(DownloadItem t, int action) {
        if (t == null) {
            return;
        }
        try {
            synchronized (this) {
                // A queued request is removed from the handler queue before it starts; a running
                // one can only be flagged, and the worker notices the flag at its next check. A
                // key that is neither queued nor running changes nothing, so no cancel broadcast
                // is sent.
                if (mServiceHandler.hasMessages((action == SERVICE_DOWNLOAD_MP3_CANCELLED ? t.idx : -t.idx))) {
                    mServiceHandler.removeMessages((action == SERVICE_DOWNLOAD_MP3_CANCELLED ? t.idx : -t.idx));
                    notifyDownloadCancelled(t, action);
                } else if (handlerWorking && handlerWorkingWhat == (action == SERVICE_DOWNLOAD_MP3_CANCELLED ? t.idx : -t.idx)) {
                    cancelledOperations.add((action == SERVICE_DOWNLOAD_MP3_CANCELLED ? t.idx : -t.idx));
                    notifyDownloadCancelled(t, action);
                }
            }
        } catch (Exception e) {
            // Failures are reported without a crash, so a bad cancel request does not take down
            // the service.
            ACRA.getErrorReporter().handleException(e, false);
        }
    }

    private void notifyDownloadCompleted(NotificationCompat.Builder mBuilder, final File savePath, final DownloadItem t, final int action) {
        // The progress notification is dismissed and then reposted with the same id, so the
        // finished state replaces it instead of stacking.
        mNotifyManager.cancel((action == SERVICE_DOWNLOAD_MP3 ? t.idx : -t.idx));
        mBuilder
                .setContentText(DownloadConstants.str_downloaded)
                // Removes the progress bar
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setProgress(0, 0, false);
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The URI is built through FileProvider so the viewer app can read the file through the
        // granted read permission; the authority is a fixed prefix plus the suffix constant and
        // must match a FileProvider declared for the app. The MIME type follows the action, audio
        // for MP3 and video otherwise.
        viewIntent.setDataAndType(FileProvider.getUriForFile(DownloadService.this,
                "com.example.byt" + DownloadConstants.str_suffix_provider, savePath), action == SERVICE_DOWNLOAD_MP3 ? DownloadConstants.str_for_mimetype_Audio_Mpeg : DownloadConstants.str_for_mimetype_Video_Mpeg);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        getApplicationContext(),
                        0,
                        viewIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        // Auto-cancel dismisses the notification once the user taps it to open the file.
        mBuilder.setAutoCancel(true);
        mNotifyManager.notify((action == SERVICE_DOWNLOAD_MP3 ? t.idx : -t.idx), mBuilder.build());
        Intent in = new Intent(DownloadConstants.strDownloadServiceYt3);
        in.putExtra(DownloadConstants.strT, t);
        // Listeners receive the whole item with a FINISHED code, so they can read the filePath or
        // filePathVideo set during the download.
        in.putExtra(DownloadConstants.strAction, action == SERVICE_DOWNLOAD_MP3 ? SERVICE_DOWNLOAD_MP3_FINISHED : SERVICE_DOWNLOAD_MP4_FINISHED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(in);
    }

    private void notifyDownloadProgress(NotificationCompat.Builder mBuilder, final int progress, final DownloadItem t, final int action, String sizeAsMb) {
        // Shows a determinate bar out of 100 plus a text made from the size in MB and the
        // percentage; for example, progress 42 with sizeAsMb " 5 MB" gives the downloading text
        // followed by " 5 MB (42%)", assuming the symbol constants are a parenthesis and a percent
        // sign.
        mBuilder
                .setProgress(100, progress, false)
                .setContentText(DownloadConstants.str_downloading + sizeAsMb + " " + DownloadConstants.symParantesisNormalOpen + String.valueOf(progress) + DownloadConstants.symPercent + DownloadConstants.symParantesisNormalClose);
        mNotifyManager.notify((action == SERVICE_DOWNLOAD_MP3 ? t.idx : -t.idx), mBuilder.build());

        Intent in = new Intent(DownloadConstants.strDownloadServiceYt3);
        // Unlike the other broadcasts, this one carries the unsigned idx rather than the item, so
        // receivers tell MP3 from MP4 by the progress action code.
        in.putExtra(DownloadConstants.strIdx, t.idx);
        in.putExtra(DownloadConstants.strProgress, progress);
        in.putExtra(DownloadConstants.strMb, sizeAsMb);
        in.putExtra(DownloadConstants.strAction, action == SERVICE_DOWNLOAD_MP3 ? SERVICE_DOWNLOAD_MP3_PROGRESS : SERVICE_DOWNLOAD_MP4_PROGRESS);
        LocalBroadcastManager.getInstance(this).sendBroadcast(in);
    }

    private void notifyDownloadPreparing(final DownloadItem t, final int action) {
        // The content intent is empty and only makes the notification tappable; it opens nothing
        // in particular.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        Notification n = mBuilder
                .setContentTitle(t.title)
                .setContentText(DownloadConstants.str_download_preparing)
                .setContentIntent(pendingIntent)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
        mNotifyManager.notify((action == SERVICE_DOWNLOAD_MP3 ? t.idx : -t.idx), n);

        Intent in = new Intent(DownloadConstants.strDownloadServiceYt3);
        in.putExtra(DownloadConstants.strT, t);
        in.putExtra(DownloadConstants.strAction, action == SERVICE_DOWNLOAD_MP3 ? SERVICE_DOWNLOAD_MP3_STARTED : SERVICE_DOWNLOAD_MP4_STARTED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(in);
    }

    private void notifyDownloadFailed(final DownloadItem t, File file, final String reason, int action) {
        Intent intent = new Intent(this, DownloadErrorActivity.class);
        // Each failure gets a random request code, so its PendingIntent is new and keeps its own
        // reason instead of reusing the extras of an earlier failure notification.
        intent.putExtra(StringDecryptor.getInstance().decryptedstr(getString(R.string.gCeKowcExvNrwlO)), reason);
        PendingIntent pIntent = PendingIntent.getActivity(this, UUID.randomUUID().hashCode(), intent, 0);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        Notification n = mBuilder.setContentTitle(t.title)
                .setContentText(DownloadConstants.str_download_failed + DownloadConstants.symColon + " " + reason)
                .setContentIntent(pIntent)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .build();
        mNotifyManager.notify((action == SERVICE_DOWNLOAD_MP3 ? t.idx : -t.idx), n);
        try {
            // Removes the partly written file so a failed download leaves nothing behind; a failed
            // delete is only logged.
            if (file != null) {
                if (file.exists() && !file.delete()) {
                    Log.e(String.valueOf(65), file.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent in = new Intent(DownloadConstants.strDownloadServiceYt3);
        in.putExtra(DownloadConstants.strT, t);
        in.putExtra(DownloadConstants.strAction, action == SERVICE_DOWNLOAD_MP3 ? SERVICE_DOWNLOAD_MP3_FAILED : SERVICE_DOWNLOAD_MP4_FAILED);
        in.putExtra(DownloadConstants.strError, reason);
        LocalBroadcastManager.getInstance(this).sendBroadcast(in);
    }

    private void notifyDownloadQueued(final DownloadItem t, final int action) {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        Notification n = mBuilder
                .setContentTitle(t.title)
                .setContentText(DownloadConstants.str_download_queued)
                .setProgress(100, 0, true)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .build();
        mNotifyManager.notify((action == SERVICE_DOWNLOAD_MP3 ? t.idx : -t.idx), n);

        Intent in = new Intent(DownloadConstants.strDownloadServiceYt3);
        in.putExtra(DownloadConstants.strT, t);
        // Passes on the original request code (1 or 2), so listeners read the queued state from
        // the download codes themselves.
        in.putExtra(DownloadConstants.strAction, action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(in);
    }

    private void notifyDownloadCancelled(final DownloadItem t, final int action) {
        // The notification id is derived from the cancel code, so callers must pass MP3_CANCELLED
        // or MP4_CANCELLED; the download loop maps its action before calling.
        mNotifyManager.cancel((action == SERVICE_DOWNLOAD_MP3_CANCELLED ? t.idx : -t.idx));

        Intent in = new Intent(DownloadConstants.strDownloadServiceYt3);
        in.putExtra(DownloadConstants.strT, t);
        in.putExtra(DownloadConstants.strAction, action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(in);
    }

    private boolean isWifi() {
        // Compares the type of the active network; it and isMobile decide whether 720p may be
        // chosen.
        return connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
    }

    private boolean isMobile() {
        return connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private String extractMp4UrlFromWpYtApi(final String videoLink) {
        try {
            // The video link is Base64 encoded with NO_WRAP, so it stays on one line as a query
            // value appended to the extractor URL.
            String get = HttpUtil.get(DownloadConstants.str_link_to_video_link_extractor + DownloadConstants.strUrl64 + DownloadConstants.strEquationMark + Base64.encodeToString(videoLink.getBytes(), Base64.NO_WRAP));
            final JSONObject json = new JSONObject(get);
            if (json.length() > 0) {
                // Picks 720p when the key exists and HD is enabled for the current network type
                // (general option on Wi-Fi, mobile option on mobile data); otherwise 360p. A
                // missing 360p key throws JSONException, which is caught and turns into null.
                return (DownloadConstants.option_hd_general && isWifi()) && json.has(DownloadConstants.str720p) ? json.getString(DownloadConstants.str720p) : (DownloadConstants.option_hd_mobile && isMobile()) && json.has(DownloadConstants.str720p) ? json.getString(DownloadConstants.str720p) : json.getString(DownloadConstants.str360p);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty JSON object or a parse error both end here, and the caller then moves on to the
        // next extractor.
        return null;
    }

    private String extractMp4UrlFromGetVideoOrg(final String videoLink) {
        HashMap<String, String> data = new HashMap<>();
        // Posts the video link as a single form field, using the field name and endpoint from
        // resources sqcXFGhesYZ and atOWeLFZ.
        data.put(StringDecryptor.getInstance().decryptedstr(getString(R.string.sqcXFGhesYZ)), videoLink);
        String response = HttpUtil.post(StringDecryptor.getInstance().decryptedstr(getString(R.string.atOWeLFZ)), data);
        if (linkPattern == null)
            linkPattern = Pattern.compile(ProgressDrawableFactory.stripCDATA(StringDecryptor.getInstance().decryptedstr(getString(R.string.pPFlieDcEBUxw))));
        if (response != null) {
            final Matcher m = linkPattern.matcher(response);
            while (m.find()) {
                // A quality group that is not numeric throws NumberFormatException, which the
                // handler's catch turns into a failure notification.
                int quality = Integer.valueOf(m.group(2));
                String type = m.group(3);
                String link = m.group(1);
                if (type.equals(StringDecryptor.getInstance().decryptedstr(getString(R.string.fqXoVqrQeOlJM)))) {
                    // For matches of the wanted type, scanned in order: below the first threshold,
                    // the first such match ends the search, giving its link when quality is at
                    // most the second threshold and null when above it. At or above the first
                    // threshold, the link is taken only when HD is allowed on the current network,
                    // and otherwise the scan moves on.
                    if (quality < Integer.valueOf(StringDecryptor.getInstance().decryptedstr(getString(R.string.iIuVPcLwa)))) {
                        if (quality > Integer.valueOf(StringDecryptor.getInstance().decryptedstr(getString(R.string.yYeeXlSZjsSUfQv))))
                            return null;
                        else
                            return link;
                    }
                    else if ((DownloadConstants.option_hd_general && isWifi()) || (DownloadConstants.option_hd_mobile && isMobile()))
                        return link;
                }
            }
            // No match of the wanted type, or only HD matches when HD is not allowed, gives null.
            return null;
        } else
            return null;
    }

    private String extractMp4UrlFromMyServer(final String videoId) {
        HashMap<String, String> data = new HashMap<>();
        data.put(DownloadConstants.strId, videoId);
        // The request sends the item id plus a fixed t value of 2 to the endpoint made from the
        // two host and page constants.
        data.put(DownloadConstants.strT, String.valueOf(2));
        String htmlResult = HttpUtil.post(DownloadConstants.str_link_to_google_compute_host + DownloadConstants.str_link_to_google_compute_page_convert, data);
        if (htmlResult != null) {
            JSONObject json;
            try {
                json = new JSONObject(htmlResult);
                if (json.length() > 0) {
                    // Same choice between 720p and 360p as in extractMp4UrlFromWpYtApi, applied to
                    // this server's JSON reply.
                    return (DownloadConstants.option_hd_general && isWifi()) && json.has(DownloadConstants.str720p) ? json.getString(DownloadConstants.str720p) : (DownloadConstants.option_hd_mobile && isMobile()) && json.has(DownloadConstants.str720p) ? json.getString(DownloadConstants.str720p) : json.getString(DownloadConstants.str360p);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {

        /**
         * Kept so that Picasso, called later on the main thread, is given the service as its
         * context.
         */
        private final Context mContext;

        ServiceHandler(Looper looper, Context context) {
            super(looper);
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // Locks on the handler itself; since the handler has one thread, messages run one
            // after another anyway.
            synchronized (this) {
                super.handleMessage(msg);
                // Marks the key as running before any work, so startDownload rejects duplicates
                // and cancelDownload flags it instead of trying to remove it from the queue.
                handlerWorking = true;
                handlerWorkingWhat = msg.what;
                int action = msg.getData().getInt(DownloadConstants.strAction);
                if (action == SERVICE_DOWNLOAD_MP3 || action == SERVICE_DOWNLOAD_MP4) {
                    final DownloadItem t = (DownloadItem) msg.getData().getSerializable(DownloadConstants.strT);
                    // A message without an item returns at once, before the try block that would
                    // reset the working flags.
                    if (t == null)
                        return;
                    Exception errorException = null;
                    File file = null;
                    try {
                        // First of four cancel checkpoints: before the file is set up, after the
                        // folder is made, after the link is found, and on each chunk read.
                        if (cancelledOperations.contains(msg.what)) {
                            stopSelfResult(msg.arg1);
                            return;
                        }
                        String savePath = DownloadConstants.str_PathForDownloads;
                        String fileName = t.title + DownloadConstants.strDotMark + (action == SERVICE_DOWNLOAD_MP3 ? DownloadConstants.strMp3 : DownloadConstants.strMp4);
                        // Replaces every reserved character, so a title such as "A/B: live"
                        // becomes "A_B_ live" plus the extension, if the underscore constant is
                        // "_".
                        fileName = fileName.replaceAll(ReservedChars, DownloadConstants.symUnderLine);
                        file = new File(savePath + DownloadConstants.strSlashMark + fileName);
                        int i = 0;
                        // Picks a free name by cutting the last four characters and adding a
                        // counter in parentheses before the extension; for example, with the usual
                        // constants "Song.mp3" taken leads to "Song(1).mp3", then "Song(2).mp3".
                        while (file.exists()) {
                            file = new File(savePath + DownloadConstants.strSlashMark + fileName.substring(0, fileName.length() - 4) + DownloadConstants.symParantesisNormalOpen + (++i) + DownloadConstants.symParantesisNormalClose + DownloadConstants.strDotMark + (action == SERVICE_DOWNLOAD_MP3 ? DownloadConstants.strMp3 : DownloadConstants.strMp4));
                        }
                        File parent = file.getParentFile();
                        try {
                            if (!parent.exists()) {
                                // A folder that can't be made is only logged; opening the output
                                // stream later then fails and is reported as a download error.
                                if (!parent.mkdirs()) {
                                    Log.e(String.valueOf(65), parent.getAbsolutePath());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (cancelledOperations.contains(msg.what)) {
                            stopSelf(msg.arg1);
                            return;
                        }
                        notifyDownloadPreparing(t, action);
                        String linkToDownload = null;
                        if (action == SERVICE_DOWNLOAD_MP3) {
                            // An MP3 uses the item's stored direct link when it is not empty;
                            // otherwise generateDireckLinkToMp3 is asked to produce one, and it
                            // gets the broadcast manager to report on its work.
                            if (t.directLinkToMp3 != null && !t.directLinkToMp3.equals("")) {
                                linkToDownload = t.directLinkToMp3;
                            } else if (t.generateDireckLinkToMp3(LocalBroadcastManager.getInstance(DownloadService.this))) {
                                linkToDownload = t.directLinkToMp3;
                            }
                        } else {
                            // The MP4 sources are tried in order, and each later one runs only
                            // when HttpUtil.isPageOK rejects the link found so far.
                            linkToDownload = extractMp4UrlFromWpYtApi(t.videoLink);
                            if (!HttpUtil.isPageOK(linkToDownload))
                                linkToDownload = extractMp4UrlFromGetVideoOrg(t.videoLink);
                            if (!HttpUtil.isPageOK(linkToDownload))
                                linkToDownload = extractMp4UrlFromMyServer(t.id);
                        }
                        if (cancelledOperations.contains(msg.what)) {
                            stopSelf(msg.arg1);
                            return;
                        }
                        if (linkToDownload != null) {
                            notifyDownloadPreparing(t, action);
                        } else throw new Exception(DownloadConstants.str_error_msg_link_extraction_failed);
                        URL url = new URL(linkToDownload);
                        URLConnection connection = url.openConnection();
                        // Connect timeout of 10 s and read timeout of 60 s; the same headers are
                        // sent on every redirect hop below.
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(60000);
                        connection.setRequestProperty(DownloadConstants.strUser_Agent, DownloadConstants.str_user_agent);
                        connection.setRequestProperty(DownloadConstants.strAccept, DownloadConstants.strAsterixSlashAsterix);
                        connection.connect();
                        // For items with convertingWith 2, the connection is reopened up to five
                        // more times while the server reports a length below 1.
                        if (t.convertingWith == 2) {
                            for (int retries = 0; retries < 5 && connection.getContentLength() < 1; retries++) {
                                connection = url.openConnection();
                                connection.connect();
                            }
                        }
                        int redirects = 0;
                        String location = connection.getHeaderField(DownloadConstants.strLocation);
                        // Follows at most five Location headers by hand. Each hop opens a new
                        // connection, so the timeouts and headers are set again; a sixth redirect
                        // is not followed and its response is read as is.
                        while (location != null && redirects < 5) {
                            redirects++;
                            url = new URL(location);
                            connection = url.openConnection();
                            connection.setConnectTimeout(10000);
                            connection.setReadTimeout(60000);
                            connection.setRequestProperty(DownloadConstants.strUser_Agent, DownloadConstants.str_user_agent);
                            connection.setRequestProperty(DownloadConstants.strAccept, DownloadConstants.strAsterixSlashAsterix);
                            connection.connect();
                            location = connection.getHeaderField(DownloadConstants.strLocation);
                        }
                        int fileLength = connection.getContentLength();
                        // Whole megabytes by integer division: 5,767,168 bytes gives " 5 " plus
                        // the MB constant, and an unknown length of -1 gives 0.
                        String sizeAsMb = " " + (fileLength / 1024) / 1024 + " " + DownloadConstants.strMb;
                        // this will be useful to display download percentage
                        // might be -1: server did not report the length
                        // download the file
                        InputStream input = new BufferedInputStream(connection.getInputStream());
                        OutputStream output = new FileOutputStream(file);
                        // The path is stored on the item before the loop so that the FINISHED
                        // broadcast carries it.
                        if (action == SERVICE_DOWNLOAD_MP3)
                            t.filePath = file.getAbsolutePath();
                        else
                            t.filePathVideo = file.getAbsolutePath();
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());
                        mBuilder
                                .setContentTitle(t.title)
                                .setContentText(DownloadConstants.str_downloading + sizeAsMb + " " + DownloadConstants.symParantesisNormalOpen + String.valueOf(0) + DownloadConstants.symPercent + DownloadConstants.symParantesisNormalClose)
                                .setProgress(100, 0, true)
                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0));
                        // Reads in 100 KB chunks.
                        byte data[] = new byte[1024 * 100];
                        long total = 0;
                        int count;
                        int progressTmp = -1;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // Example: 51,200 of 204,800 bytes gives 25. An unknown length (-1) or
                            // a length of 0 keeps it at 0 until the download ends.
                            final int progress = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
                            // A cancel seen mid-transfer sends the cancel broadcast, deletes the
                            // partial file and closes both streams; the chunk just read is never
                            // written.
                            if (cancelledOperations.contains(msg.what)) {
                                stopSelf(msg.arg1);
                                notifyDownloadCancelled(t, action == SERVICE_DOWNLOAD_MP3 ? SERVICE_DOWNLOAD_MP3_CANCELLED : SERVICE_DOWNLOAD_MP4_CANCELLED);
                                if (!file.delete()) {
                                    Log.e(String.valueOf(65), file.getAbsolutePath());
                                }
                                output.flush();
                                output.close();
                                input.close();
                                return;
                            }
                            // A notification and broadcast go out only when the whole percentage
                            // changes, so there are at most about 101 updates however many chunks
                            // arrive.
                            if (progressTmp != progress) {
                                notifyDownloadProgress(mBuilder, progress, t, action, sizeAsMb);
                                progressTmp = progress;
                            }
                            output.write(data, 0, count);
                        }
                        output.flush();
                        output.close();
                        input.close();
                        if (action == SERVICE_DOWNLOAD_MP3) {
                            // The download is recorded only after both streams close without
                            // error, MP3s and videos each through their own method.
                            DownloadDatabase.getInstance(getApplication()).addDownload(t.id, file.getAbsolutePath(), t.title);
                        } else {
                            DownloadDatabase.getInstance(getApplication()).addDownloadVideo(t.id, file.getAbsolutePath(), t.title);
                        }
                        // Completion is announced before the optional tag step, which runs later
                        // on the main thread.
                        notifyDownloadCompleted(mBuilder, file, t, action);
                        // Cover art is added only when the option is on, the item has a thumbnail
                        // link and the file is an MP3; every other path just asks the media
                        // scanner to index the file.
                        if (DownloadConstants.option_add_thumbs && (!t.thumbnailLink.isEmpty())) {
                            if (action == SERVICE_DOWNLOAD_MP3) {
                                final File finalFile = file;
                                try {
                                    Target target = new Target() {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                            try {
                                                File tempFile = new File(finalFile.getAbsolutePath() + DownloadConstants.strProgress);
                                                // mp3agic reads from one path and saves to another,
                                                // so the finished file is moved to a temporary name
                                                // and the tagged copy is written back to the
                                                // original path.
                                                if (!finalFile.renameTo(tempFile)) {
                                                    Log.e(String.valueOf(65), tempFile.getAbsolutePath());
                                                }
                                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                // The bitmap is stored as a JPEG at quality 100 and
                                                // set as the album image with the JPEG MIME
                                                // constant.
                                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                                byte[] image = stream.toByteArray();
                                                Mp3File song = new Mp3File(tempFile.getAbsolutePath());
                                                ID3v2 id3v2Tag;
                                                if (song.hasId3v2Tag()) {
                                                    id3v2Tag = song.getId3v2Tag();
                                                } else {
                                                    // mp3 does not have an ID3v2 tag, let's create one..
                                                    id3v2Tag = new ID3v24Tag();
                                                }
                                                String fileName = finalFile.getName();
                                                // The file name without its last four characters
                                                // becomes the album, the album artist and the title.
                                                fileName = fileName.substring(0, fileName.length() - 4);
                                                id3v2Tag.setAlbumImage(image, DownloadConstants.str_for_mimetype_Image_JPEG);
                                                id3v2Tag.setAlbum(fileName);
                                                id3v2Tag.setAlbumArtist(fileName);
                                                id3v2Tag.setDate(t.published);
                                                id3v2Tag.setPublisher(StringDecryptor.getInstance().decryptedstr(getString(R.string.yfjVvidnV)));
                                                id3v2Tag.setTitle(fileName);
                                                song.setId3v2Tag(id3v2Tag);
                                                song.save(finalFile.getAbsolutePath());
                                                if (!tempFile.delete()) {
                                                    Log.e(String.valueOf(65), tempFile.getAbsolutePath());
                                                }
                                                // Scanning runs after the save so the media library
                                                // indexes the tagged file; any error here is only
                                                // printed, and the untagged temp file may then
                                                // remain.
                                                new MediaScannerNotifier(getApplicationContext(), finalFile);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            } catch (Error e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onBitmapFailed(Drawable errorDrawable) {
                                            // Without a thumbnail the file is still scanned,
                                            // untagged.
                                            new MediaScannerNotifier(getApplicationContext(), finalFile);
                                        }

                                        @Override
                                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                                        }
                                    };
                                    // Picasso's into(Target) has to be called on the main thread,
                                    // so the load is posted to the main looper rather than run on
                                    // this worker.
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Picasso.with(mContext)
                                                    .load(t.thumbnailLink)
                                                    .into(target);
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else new MediaScannerNotifier(getApplicationContext(), file);
                        } else new MediaScannerNotifier(getApplicationContext(), file);
                        // The same reset runs on success, on error and in finally, so the key
                        // leaves the cancelled list and the handler reads as idle whichever way
                        // the try block ends.
                        cancelledOperations.remove(Integer.valueOf(msg.what));
                        handlerWorking = false;
                        handlerWorkingWhat = -1;
                    } catch (Exception e) {
                        errorException = e;
                        cancelledOperations.remove(Integer.valueOf(msg.what));
                        handlerWorking = false;
                        handlerWorkingWhat = -1;
                    } finally {
                        cancelledOperations.remove(Integer.valueOf(msg.what));
                        handlerWorking = false;
                        handlerWorkingWhat = -1;
                    }
                    if (errorException != null) {
                        errorException.printStackTrace();
                        // The reason shown to the user is the exception message, or the top stack
                        // frame when the message is null.
                        String error = null;
                        if (errorException.getCause() != null) {
                            error = errorException.getMessage();
                        }
                        if (error == null)
                            error = errorException.getMessage();
                        if (error == null)
                            error = errorException.getStackTrace()[0].toString();
                        // The failure notification also deletes the partial file and sends a
                        // FAILED broadcast with the reason.
                        notifyDownloadFailed(t, file, error, action);
                    }
                    // Stop the service using the startId, so that we don't stop
                    // the service in the middle of handling another job
                    stopSelf(msg.arg1);
                } else {
                    // A message with any other action only clears the working state and releases
                    // its start id.
                    handlerWorking = false;
                    handlerWorkingWhat = -1;
                    stopSelf(msg.arg1);
                }
            }
        }
    }
}
