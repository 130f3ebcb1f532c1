/*
 * Opens the board page through SSGameBoard and SSBoardActivity and checks the URL that gets built
 * and how the close command is handled. ShadowBoard swaps the native close callback for a counter.
 * Setup order matters: reset, cookie manager, player keys in a new SSApi, BoardManager.initialize
 * with the app id, and then the activity and an inline queue for SSGameBoard. The second half
 * starts SSBoardActivity from a JSON config extra instead of the dialog.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import app.core.lib.board.BoardManager;
import app.files.SSApi;
import app.sdk.core.board.BoardDialog;
import kr.co.sysavan.ssboard.SSBoardActivity;
import testutil.TestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SSGameBoardTest.ShadowBoard.class)
public class SSGameBoardTest {
    /** Counts what the native game would be told. */
    @Implements(SSGameBoard.class)
    public static class ShadowBoard {
        /**
         * The counter is static and outlives a single test, so the test sets it to zero before
         * using it.
         */
        static int closes = 0;

        @Implementation
        public static void onSSGameBoardViewClose() {
            closes++;
        }
    }

    @Test
    public void theBoardOpensWithThePlayerKeyAndReportsItsClose() {
        TestSupport.reset();
        // A real WebView allows the cookie manager as it starts; Robolectric's does not.
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
        ShadowBoard.closes = 0;
        // Dropping the SSApi singleton makes inst() build a new one, so the keys set on the next
        // line are the ones put into the page URL.
        SSApi.instance = null;
        SSApi.inst().setPlayer("jelly", "private-key-1", "public-key-1", "player1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The app id given here is expected back as the page's app_id query parameter.
        BoardManager.initialize(activity, "jellyking_android_googlemarket");
        SSGameBoard.setActivity(activity);
        SSGameBoard.setQueueMessage(Runnable::run);

        // The asserts below trace these arguments: board uid "free", user name "Jelly", and form
        // "write".
        SSGameBoard.showBoardPage("space1", "free", "Free board", "", true, "Jelly", "", null);
        // Runs the posted work that shows the dialog before the test reads the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        BoardDialog dialog = (BoardDialog) ShadowDialog.getLatestDialog();
        WebView webView = dialog.webView.webView;

        Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("board.example", page.getHost());
        // player_key carries the private key, not the public key or the player name.
        assertEquals("private-key-1", page.getQueryParameter("player_key"));
        assertEquals("free", page.getQueryParameter("board_uid"));
        assertEquals("write", page.getQueryParameter("form"));
        assertEquals("Jelly", page.getQueryParameter("user_name"));
        assertEquals("jellyking_android_googlemarket", page.getQueryParameter("app_id"));

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "ssboard://?action=close");
        // A double tap closes once and loads nothing.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "ssboard://?action=close");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, ShadowBoard.closes);
        assertEquals(page.toString(), shadowOf(webView).getLastLoadedUrl());

        // The board activity opens on the config it is started with.
        Intent intent = new Intent(activity, SSBoardActivity.class).putExtra("config",
                "{\"url\":\"https://board.example\",\"board_uid\":\"notice\"}");
        // The "config" extra is JSON with the page URL and board uid. The uid "notice" is expected
        // in the loaded URL.
        SSBoardActivity board = Robolectric.buildActivity(SSBoardActivity.class, intent).setup().get();
        WebView boardPage = board.webView.webView;
        assertEquals("notice", Uri.parse(shadowOf(boardPage).getLastLoadedUrl()).getQueryParameter("board_uid"));
        shadowOf(boardPage).getWebViewClient().shouldOverrideUrlLoading(boardPage, "ssboard://?action=close");
        // In the activity, the close command finishes the activity instead of dismissing a dialog.
        assertTrue(board.isFinishing());
    }
}
