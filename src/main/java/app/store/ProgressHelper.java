/*
 * Keeps a non-cancelable spinner dialog alive across activity recreation: the message field
 * doubles as the shown flag, saveState writes it into the bundle, and handleOnCreate reads it back
 * and re-shows the dialog on the new activity.
 */
package app.store;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

// 화면 회전시 Progress dialog 를 유지시켜주는 유틸성 클래스.

public class ProgressHelper {
    /**
     * A non-null value is what marks the dialog as shown and what gets saved into the bundle.
     */
    public String message;
    public ProgressDialog progressDialog;

    public void saveState(Bundle outState) {
        outState.putString("mPbText", message);
    }

    public void handleHideProgressBar() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
            message = null;
        }
    }

    public boolean handleIsShownProgressBar() {
        return (message != null);
    }

    public void handleOnCreate(Activity activity, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            message = savedInstanceState.getString("mPbText");
            if (message != null) {
                handleShowProgressBar(activity, message);
            }
        }
    }

    public void handleShowProgressBar(Activity activity, String message) {
        // Dismisses any earlier dialog first so that repeated calls leave only one on screen.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        this.message = message;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }
}
