/*
 * Shows a board screen: the activity reads a JSON string from the "config" intent extra into a
 * BoardConfig, passes it to the layout's SSBoardWebView, and finishes itself when the view reports
 * a close command.
 */
package kr.co.sysavan.ssboard;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import lib.common.sdk.board.BoardConfig;
import lib.common.sdk.board.R;

import org.json.JSONObject;

public class SSBoardActivity extends Activity {
    public SSBoardWebView webView = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ssboard_dlg);
        BoardConfig config = new BoardConfig();

        // A missing or malformed "config" extra is only logged, and the web view is still
        // initialized with the BoardConfig as constructed.
        try {
            config.put(new JSONObject(this.getIntent().getStringExtra("config")));
        }
        catch (Exception ex) {
            Log.e("ssboard", "", ex);
        }

        webView = findViewById(R.id.board_webview);
        webView.initializeWebView(config, new SSBoardWebView.CommandListener() {
            @Override
            public void onCommandClose() {
                SSBoardActivity.this.finish();
            }

            // Requests to enable or disable the back button are ignored here.
            @Override
            public void onCommandEnableBackButton(boolean bEnable) {

            }
        });
    }
}
