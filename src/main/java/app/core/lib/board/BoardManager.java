/*
 * Passes the context to AppContext.initialize and stores the cms id in appId, which stays null
 * until initialize has run.
 */
package app.core.lib.board;

import android.content.Context;

import app.files.AppContext;

/**
 * Sets the board library up for this app, whose id every board request carries.
 */
public class BoardManager {
    public static String appId = null;

    public static void initialize(Context context, String cmsId) {
        AppContext.initialize(context);
        appId = cmsId;
    }
}
