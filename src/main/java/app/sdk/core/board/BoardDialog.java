/*
 * Shows the board web view in a translucent full-screen dialog set up from the config. The web
 * view's commands close the dialog or switch the back key on and off, and every close is posted to
 * the main thread. However the dialog is dismissed, onDismiss tells the config's register
 * listener.
 */
package app.sdk.core.board;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import kr.co.sysavan.ssboard.SSBoardWebView;
import lib.common.sdk.board.BoardConfig;
import lib.common.sdk.board.R;

/**
 * Full-screen dialog showing the board page; closing it tells the config's listener.
 */
public class BoardDialog extends Dialog implements DialogInterface.OnDismissListener {
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    public SSBoardWebView webView = null;
    public BoardConfig config = null;
    public boolean backEnabled = true;

    public BoardDialog(Context context, BoardConfig config) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Registered on itself in the constructor, so every path to dismissal, including
        // postDismiss, reaches onDismiss.
        setOnDismissListener(this);
        this.config = config;
    }

    public static BoardDialog startSSBoardDialog(Activity activity, BoardConfig config) {
        BoardDialog dialog = new BoardDialog(activity, config);
        dialog.show();
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The web view can be found only once the content view is set, so initializeWebView waits
        // for onCreate, which a Dialog runs on its first show.
        setContentView(R.layout.ssboard_dlg);

        webView = findViewById(R.id.board_webview);
        webView.initializeWebView(config, new SSBoardWebView.CommandListener() {
            @Override
            public void onCommandClose() {
                postDismiss();
            }

            @Override
            public void onCommandEnableBackButton(boolean enable) {
                // onKeyDown reads this flag; it starts true, so back closes the dialog until the
                // page turns it off.
                backEnabled = enable;
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (config != null && config.registerListener != null) {
            config.registerListener.onClose();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backEnabled) {
                postDismiss();
            }
            // Back is always consumed, so when the page has turned it off, pressing back does
            // nothing instead of reaching the default handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void postDismiss() {
        // Runs dismiss on the main thread later, whatever thread calls postDismiss, so a close
        // command from the web view does not dismiss while its own callback is still running.
        mainHandler.post(new Runnable() {
            public void run() {
                dismiss();
            }
        });
    }
}
