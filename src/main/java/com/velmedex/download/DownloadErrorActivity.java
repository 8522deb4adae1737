/*
 * Shows a failed download's reason in a dialog and finishes when that dialog is dismissed.
 */
package com.velmedex.download;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

/** Opened by a failed download's notification: shows why it failed, then closes. */
public class DownloadErrorActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra's key is decoded at run time from a resource; when the extra is absent the
        // dialog shows only its title.
        String reason = getIntent().getStringExtra(StringDecryptor.getInstance().decryptedstr(getString(R.string.gCeKowcExvNrwlO)));
        new AlertDialog.Builder(this)
                .setTitle(DownloadConstants.str_download_failed)
                .setMessage(reason)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // OK and back both dismiss, so either one ends the activity.
                        finish();
                    }
                })
                .show();
    }
}
