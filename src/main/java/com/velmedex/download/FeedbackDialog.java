/*
 * Shows a feedback form whose labels, hints and messages come from string resources passed through
 * StringDecryptor's shared instance, and sends the entered text off through a SubmitTask. Submit
 * first checks the message length and then starts the task with the feedback type, the message and
 * the contact text. The fragment is also the task's DownloadListener: preExecute opens a blocking
 * wait dialog, and postExecute closes it, shows a success or failure alert and closes the form.
 * mContext is set in onCreateView and mDialog in preExecute, so the callbacks rely on that order.
 */
package com.velmedex.download;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

public class FeedbackDialog extends DialogFragment implements DownloadListener {

    /**
     * Wait dialog created in preExecute and dismissed in postExecute; it is null until preExecute
     * runs.
     */
    private AlertDialog mDialog;
    /**
     * Taken from the host activity in onCreateView and used later by the click handler and both
     * listener callbacks to build toasts and dialogs.
     */
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        View view = inflater.inflate(R.layout.vvmymghyyekcc, container, false);
        TextView submit_suggestion = view.findViewById(R.id.DEECwvXfSMRKCI);
        submit_suggestion.setText(StringDecryptor.getInstance().decryptedstr(getString(R.string.gpFOFQGFsrGoq)));

        final TextView contact = view.findViewById(R.id.xqNSyKyx);
        contact.setText(StringDecryptor.getInstance().decryptedstr(getString(R.string.VLfLOjlFSyPlF)));
        TextView message = view.findViewById(R.id.AAGQYvUDkyPFYtZ);
        message.setText(StringDecryptor.getInstance().decryptedstr(getString(R.string.lnOMpazwm)));
        RadioButton radioBug = view.findViewById(R.id.bpYcXMzNbKaBw);
        radioBug.setText(StringDecryptor.getInstance().decryptedstr(getString(R.string.sEANVVdcxhvPQrw)));
        final RadioButton radioSuggestion = view.findViewById(R.id.ilvruvQViIjDRN);
        radioSuggestion.setText(StringDecryptor.getInstance().decryptedstr(getString(R.string.LZWAezKDhWMFMj)));
        Button btn_cancel = view.findViewById(R.id.qvJrNWWNVu);
        btn_cancel.setText(StringDecryptor.getInstance().decryptedstr(getString(R.string.PyVMgMtHuAlmRwh)));
        Button btn_submit = view.findViewById(R.id.QyDHLyLgvnB);
        btn_submit.setText(StringDecryptor.getInstance().decryptedstr(getString(R.string.MteYJnvOmnUFEc)));
        final EditText textContact = view.findViewById(R.id.AyEAusnFSsXlie);
        textContact.setHint(StringDecryptor.getInstance().decryptedstr(getString(R.string.MOBdIaXcejDFlX)));
        // Focus starts in the contact field, not the message field below it.
        textContact.requestFocus();
        final EditText text = view.findViewById(R.id.hOteHDGianSMcm);
        text.setHint(StringDecryptor.getInstance().decryptedstr(getString(R.string.iBsBzWZTJifNgS)));

        // Done here in onCreateView, before the fragment places this view in its dialog, because a
        // window feature has to be requested before content is set.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // With the window made transparent, only the white background set on the view further
            // down shows.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackDialog.this.dismiss();
            }
        });
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = text.getText().toString();
                // A message of 0 to 2 characters, such as "ok", gets a toast and no request, while
                // "bug" (3) goes through; spaces are not trimmed, so "   " passes.
                if (str.length() <= 2) {
                    Toast.makeText(mContext, StringDecryptor.getInstance().decryptedstr(getString(R.string.VVlkoEPuzq)), Toast.LENGTH_SHORT).show();
                } else {
                    // feedback type: 2 for a suggestion, 1 for a bug report
                    SubmitTask t = new SubmitTask(mContext, FeedbackDialog.this);
                    // The order is type, message, contact. When neither radio button is checked,
                    // the type falls back to the bug value 1.
                    t.execute(radioSuggestion.isChecked() ? String.valueOf(2) : String.valueOf(1), text.getText().toString(), textContact.getText().toString());
                }
            }
        });
        view.setBackgroundColor(Color.WHITE);

        return view;
    }

    @Override
    public void preExecute() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setTitle(StringDecryptor.getInstance().decryptedstr(getString(R.string.jwFDqXIRwtWbBM)));
        // The back key and outside touches can't close it, so it stays up until postExecute
        // dismisses it.
        alertDialogBuilder.setCancelable(false);
        mDialog = alertDialogBuilder.create();
        mDialog.show();
    }

    @Override
    public void postExecute(Object object) {
        // No answer (null) counts as a failure. A result of another type leaves the wait dialog
        // showing and this form open.
        if (object == null || object instanceof String) {
            // A null result becomes "", which goes to the failure branch unless the expected
            // resource text trims to empty.
            String s = object == null ? "" : (String) object;
            // Success means the reply equals the expected resource text once surrounding
            // whitespace is trimmed from both and letter case is ignored.
            if (s.trim().equalsIgnoreCase(StringDecryptor.getInstance().decryptedstr(mContext.getString(R.string.aTLtQmVuHYsCv)).trim())) {
                mDialog.dismiss();
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);

                dialogBuilder.setTitle(StringDecryptor.getInstance().decryptedstr(getString(R.string.pnjJkEqaUS)));
                dialogBuilder.setMessage(StringDecryptor.getInstance().decryptedstr(getString(R.string.WxKpweuaRNl)));

                dialogBuilder.setPositiveButton(StringDecryptor.getInstance().decryptedstr(getString(R.string.ErgpPWXj)), null);
                AlertDialog alert = dialogBuilder.create();
                alert.show();
            } else {
                mDialog.dismiss();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                alertDialogBuilder.setTitle(StringDecryptor.getInstance().decryptedstr(getString(R.string.BULgTOLtTYg)));
                alertDialogBuilder.setMessage(StringDecryptor.getInstance().decryptedstr(getString(R.string.PzZcAcMsxLkB)));
                alertDialogBuilder.setPositiveButton(StringDecryptor.getInstance().decryptedstr(getString(R.string.ErgpPWXj)), null);
                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
            }
            // Closes the feedback form itself after either alert has been shown.
            dismiss();
        }

    }

}
