/*
 * Keeps at most one progress dialog that the user cannot cancel: showing a new one dismisses the
 * old one, and progress rewrites the message as the base text plus a percent. An error toast
 * appears only if a dialog was showing.
 */
package com.dormerio.custom;

import android.app.*;
import android.widget.*;

/** A loading dialog; while files download, it shows a percentage. */
public class CustomLoading {
    private ProgressDialog dialog;
    private String message;

    public void showLoading(Activity activity, String message) {
        hideLoading();
        this.message = message;
        dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Does nothing once the dialog is hidden, so late progress updates are dropped.
     */
    public void updateProgress(int percent) {
        if (dialog != null)
            dialog.setMessage(message + " " + percent + "%");
    }

    public void hideLoading() {
        if (dialog != null)
            dialog.dismiss();
        dialog = null;
    }

    public void hideLoading(String error) {
        if (dialog != null)
            Toast.makeText(dialog.getContext(), error, Toast.LENGTH_LONG).show();
        hideLoading();
    }
}
