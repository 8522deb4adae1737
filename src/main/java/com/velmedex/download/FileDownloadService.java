/*
 * Downloads one file to a fixed local path from a URL read from a string resource through
 * StringDecryptor. It reports each step as a local broadcast that carries an action code and a
 * percentage. onHandleIntent makes up to three attempts at download, stopping at the first
 * success. download sends STARTED, then UPDATE_PROGRESS for each new percentage, then FINISHED
 * with 100. The incoming intent's contents are never read.
 */
package com.velmedex.download;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadService extends IntentService {
  /**
   * These codes go into the action extra of each broadcast, so receivers compare against them.
   */
  public static final int STARTED = 7366;
  public static final int UPDATE_PROGRESS = 7344;
  public static final int FINISHED = 7361;
  public static final int FAILED = 7333;
  private static final int FAILED_WILL_RETRY = 7322;
  private int numberOfRetry = 0;

  public FileDownloadService() {
    super(DownloadConstants.strBanned_service_constructor);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    int NUM_MAX_RETRIES = 3;
    // Reset for each intent; IntentService handles intents one at a time, so no other run shares
    // the counter while this one runs.
    numberOfRetry = 0;
    while (numberOfRetry < NUM_MAX_RETRIES) {
      try {
        download();
        break;
      } catch (Exception e) {
        numberOfRetry++;
        Intent in = new Intent(DownloadConstants.strProgressBanned);
        // For example, attempts one and two fail and send FAILED_WILL_RETRY. Attempt three fails
        // and sends FAILED, and the loop ends because the counter has reached 3.
        in.putExtra(DownloadConstants.strAction, numberOfRetry < NUM_MAX_RETRIES ? FAILED_WILL_RETRY : FAILED);
        in.putExtra(DownloadConstants.strProgress, 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(in);
        e.printStackTrace();
      }
    }
  }

  private void download() throws IOException {
    Intent in = new Intent(DownloadConstants.strProgressBanned);
    in.putExtra(DownloadConstants.strAction, STARTED);
    in.putExtra(DownloadConstants.strProgress, 0);
    LocalBroadcastManager.getInstance(this).sendBroadcast(in);

    URL url = new URL(StringDecryptor.getInstance().decryptedstr(getString(R.string.download_url)));
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(20000);
    boolean redirect = false;

    // HttpURLConnection does not follow redirects that switch protocol, so one 301, 302 or 303 hop
    // is followed here by hand. The new connection's status is not checked.
    int responseCode = connection.getResponseCode();
    if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER)
      redirect = true;

    if (redirect) {
      url = new URL(connection.getHeaderField(DownloadConstants.strLocation));
      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(20000);
    }

    connection.connect();

    // This is -1 when the server sends no length.
    int fileLength = connection.getContentLength();

    InputStream input = new BufferedInputStream(connection.getInputStream());
    // Each attempt opens the file anew, so it overwrites whatever an earlier attempt wrote.
    OutputStream output = new FileOutputStream(new File(DownloadConstants.str_PathForDownloadYT3));

    byte data[] = new byte[1024];
    long total = 0;
    // progressBroadcastTmp stays at -50, so the test below passes for every percentage from 0 up,
    // and each change of whole percent sends one broadcast.
    int count, progressTmp = -1, progressBroadcastTmp = -50;
    while ((count = input.read(data)) != -1) {
      total += count;
      // without a length (-1, as with a chunked answer) the progress stays 0 until FINISHED
      int progressNew = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
      if (progressTmp != progressNew) {
        if (progressBroadcastTmp <= (progressNew - 1)) {
          Intent i = new Intent(DownloadConstants.strProgressBanned);
          i.putExtra(DownloadConstants.strAction, UPDATE_PROGRESS);
          i.putExtra(DownloadConstants.strProgress, progressNew);
          LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
        progressTmp = progressNew;
      }
      output.write(data, 0, count);
    }

    output.flush();
    output.close();
    input.close();

    Intent i = new Intent(DownloadConstants.strProgressBanned);
    i.putExtra(DownloadConstants.strAction, FINISHED);
    i.putExtra(DownloadConstants.strProgress, 100);
    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
  }

}
