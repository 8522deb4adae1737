/*
 * Checks a remote update server at most once per calendar day and acts on its answer on the UI
 * thread. doInBackground reuses the reply cached in shared preferences when the last check fell on
 * today's date. Otherwise it posts encrypted form fields and returns the raw reply. onPostExecute
 * caches the reply with the current time and decrypts it as JSON. The JSON sets the ad type and
 * tester flag, stores a decoded package list, and shows a dialog or puts MainActivity into a
 * banned state. A fresh network reply also calls MainActivity.pageRequests.
 */
package com.velmedex.download;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Base64;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

class UpdateCheckTask extends AsyncTask<Integer, Void, String> {
    /**
     * Held weakly so a pending task does not keep the activity alive; get() returns null once the
     * context has been collected.
     */
    private final WeakReference<Context> mContext;
    /**
     * Fixed at 1 and sent to the server under the strT field.
     */
    private final int type;
    private final SharedPreferences pref;
    /**
     * Cleared when the cached reply is used; it decides whether pageRequests runs after handling.
     */
    private boolean isFreshResult = true;

    UpdateCheckTask(Context c) {
        this.mContext = new WeakReference<>(c);

        this.type = 1;
        // pref is read in doInBackground and written in onPostExecute and in the dialog callbacks.
        this.pref = PreferenceManager.getDefaultSharedPreferences(mContext.get());
    }

    @Override
    protected String doInBackground(Integer... params) {
        Calendar cNow = Calendar.getInstance();
        Calendar cLastUpdated = Calendar.getInstance();

        // With no stored value, the time falls back to the epoch, whose year never matches now, so
        // the first run always goes to the network.
        long lastCheckedAt = pref.getLong(DownloadConstants.strPref_last_update_check, 0);
        cLastUpdated.setTimeInMillis(lastCheckedAt);

        String response;
        // Already checked today: reuse the cached response instead of asking the server again
        if (cNow.get(Calendar.YEAR) == cLastUpdated.get(Calendar.YEAR)
                && cNow.get(Calendar.DAY_OF_YEAR) == cLastUpdated.get(Calendar.DAY_OF_YEAR)) {
            isFreshResult = false;
            // Returns null if no reply was ever stored, and onPostExecute then does nothing.
            response = pref.getString(DownloadConstants.strPref_last_update_response, null);
        } else {
            Map<String, String> data = new HashMap<>();
            String typeStr = String.valueOf(type);
            // The package name and version 65 are fixed values, sent regardless of the installed
            // app's own package or version.
            String pn = "com.example.byt";
            String ver = String.valueOf(65);
            String lan = Locale.getDefault().getLanguage();

            // This entry's key is strS followed by the digit 2, and it is sent without running
            // through encryptedstr like the entries below.
            data.put(DownloadConstants.strS + 2, StringDecryptor.getInstance().getSecretKey());
            // Each key and each value is encrypted separately before being added to the form.
            data.put(StringDecryptor.getInstance().encryptedstr(DownloadConstants.strT), StringDecryptor.getInstance().encryptedstr(typeStr));
            data.put(StringDecryptor.getInstance().encryptedstr(DownloadConstants.strPn), StringDecryptor.getInstance().encryptedstr(pn));
            data.put(StringDecryptor.getInstance().encryptedstr(DownloadConstants.strVer), StringDecryptor.getInstance().encryptedstr(ver));
            data.put(StringDecryptor.getInstance().encryptedstr(DownloadConstants.strLan), StringDecryptor.getInstance().encryptedstr(lan));


            // A null reply skips all of onPostExecute.
            response = HttpUtil.post(DownloadConstants.str_link_to_updater, data);
        }
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        if(result != null) {

            try {
                // The reply is cached and the timestamp refreshed before parsing, so a reply that
                // fails to decrypt is still reused for the rest of the day; a cached reply also
                // renews the timestamp.
                pref.edit().putString(DownloadConstants.strPref_last_update_response, result).apply();
                pref.edit().putLong(DownloadConstants.strPref_last_update_check, System.currentTimeMillis()).apply();

                JSONObject json = new JSONObject(StringDecryptor.getInstance().decryptedstr(result));
                // A missing strT field throws here, and the outer catch skips all the handling
                // below.
                int type = json.getInt(DownloadConstants.strT);

                if (json.has(DownloadConstants.strAd)) {
                    int receivedAdType = json.getInt(DownloadConstants.strAd);
                    // An ad type of -1 marks a tester and turns the MP4 button off; any other
                    // value turns it back on.
                    if (receivedAdType == -1) {
                        AppConfig.getInstance(mContext.get()).isTester = true;
                        DownloadConstants.isMp4ButtonEnabled = false;
                    } else {
                        AppConfig.getInstance(mContext.get()).isTester = false;
                        DownloadConstants.isMp4ButtonEnabled = true;

                        // The ad type is saved only when it differs from the current one, which
                        // avoids a redundant preferences write.
                        if (receivedAdType != DownloadConstants.iAd) {
                            DownloadConstants.iAd = receivedAdType;
                            pref.edit().putInt(DownloadConstants.strPref_ad_type, DownloadConstants.iAd).apply();
                        }
                    }
                }

                // Kept in its own try so a bad package list does not stop the dialog or
                // banned-state handling.
                try {
                    if (json.has((StringDecryptor.getInstance().decryptedstr(mContext.get().getString(R.string.uninstall_packages_key))))) {
                        String uninstallPackages = json.getString(StringDecryptor.getInstance().decryptedstr(mContext.get().getString(R.string.uninstall_packages_key)));
                        // Base64 decoding uses NO_WRAP, and the bytes become a String in the
                        // platform's default charset.
                        String uninstallPackagesDecoded = new String(Base64.decode(uninstallPackages.getBytes(DownloadConstants.strUTF8), Base64.NO_WRAP));
                        pref.edit().putString(StringDecryptor.getInstance().decryptedstr(mContext.get().getString(R.string.uninstall_packages_pref)), uninstallPackagesDecoded).apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Type 1 shows a dialog, type 2 applies a banned state, and every other type is
                // ignored.
                switch (type) {
                    case 1:
                        int adID = json.getInt(DownloadConstants.strI);

                        // Skips the dialog when the negative button was pressed earlier for this
                        // same ad id.
                        if (pref.getBoolean(DownloadConstants.strPref_dont_show_ad_id + adID, false)) break;

                        new AlertDialog.Builder(mContext.get())
                                .setTitle(json.getString(DownloadConstants.strTi))
                                .setMessage(json.getString(DownloadConstants.strTx))
                                .setCancelable(false)
                                .setPositiveButton(json.getString((StringDecryptor.getInstance().decryptedstr(mContext.get().getString(R.string.positive_button_key)))), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try{
                                            dialog.dismiss();
                                            // The link is read from the JSON only when the button
                                            // is tapped; the listener closes over json.
                                            String link = json.getString(DownloadConstants.strP);
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.setData(Uri.parse(link));
                                            mContext.get().startActivity(i);
                                        }catch (Exception e){ e.printStackTrace();}
                                    }
                                })
                                .setNeutralButton(json.getString((StringDecryptor.getInstance().decryptedstr(mContext.get().getString(R.string.neutral_button_key)))), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(json.getString((StringDecryptor.getInstance().decryptedstr(mContext.get().getString(R.string.negative_button_key)))), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        pref.edit().putBoolean(DownloadConstants.strPref_dont_show_ad_id + adID, true).apply();
                                        dialog.dismiss();
                                    }
                                })
                                .create().show();
                        break;
                    case 2:
                        try {
                            // A reply naming this app's own package skips the banned state; if
                            // strPn is missing, the exception is caught and the banned state is
                            // still applied.
                            String packageName = json.getString(DownloadConstants.strPn);
                            if (packageName.equals(mContext.get().getPackageName())) break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        ((MainActivity) mContext.get()).setBannedState(json);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs even when parsing failed above, as long as the reply was non-null and came from
            // the network and the context is a MainActivity.
            if(isFreshResult){
                if(mContext.get() instanceof MainActivity)
                    ((MainActivity)mContext.get()).pageRequests();
            }
        }
    }
}
