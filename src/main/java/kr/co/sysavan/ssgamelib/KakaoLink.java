/*
 * Builds one launch URL from the message, the app's id, version and name, and a list of metadata
 * entries. Each value is URL-encoded in the caller's encoding, and an ACTION_VIEW activity is
 * started for the result. isAvailableIntent lets a caller check first that some installed app
 * handles the scheme. The package-visible isAvailable and encode helpers are reused by StoryLink.
 */
package kr.co.sysavan.ssgamelib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

/**
 * Sends a message with an app link through KakaoTalk: a kakaolink:// URL that the KakaoTalk app
 * opens, carrying the message, the app and, per platform, where to install or run it.
 */
public class KakaoLink {
    public static final String SCHEME_URL = "kakaolink://sendurl";
    public static final String API_VERSION = "2.0";

    public final Context context;

    public KakaoLink(Context context) {
        this.context = context;
    }

    public static KakaoLink getLink(Context context) {
        return new KakaoLink(context);
    }

    /**
     * True only when an installed app opens kakaolink:// links.
     */
    public boolean isAvailableIntent() {
        return isAvailable(context, SCHEME_URL);
    }

    static boolean isAvailable(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // When no activity matches, the list is empty and the result is false.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public void openKakaoAppLink(Activity activity, String url, String message, String appId, String appVer,
                                 String appName, String encoding, ArrayList<Map<String, String>> metaInfoArray) {
        JSONArray metaInfo = new JSONArray();
        // Each map becomes one JSON object, in the order given. A null metaInfoArray throws
        // NullPointerException.
        for (Map<String, String> meta : metaInfoArray) {
            metaInfo.put(new JSONObject(meta));
        }
        // apiver and type are fixed, and every other value is encoded: message "hi there" in
        // "UTF-8" becomes msg=hi+there. metainfo carries the encoded text of {"metainfo":[...]}.
        String link = SCHEME_URL
                + "?msg=" + encode(message, encoding)
                + "&url=" + encode(url, encoding)
                + "&appid=" + encode(appId, encoding)
                + "&appver=" + encode(appVer, encoding)
                + "&appname=" + encode(appName, encoding)
                + "&apiver=" + API_VERSION
                + "&type=app"
                + "&metainfo=" + encode(metaInfoJson(metaInfo), encoding);
        // Throws ActivityNotFoundException when no app handles the link, which isAvailableIntent
        // can tell in advance.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    private static String metaInfoJson(JSONArray metaInfo) {
        try {
            // JSONException is checked, so it is rethrown unchecked and callers need not declare
            // it.
            return new JSONObject().put("metainfo", metaInfo).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null value is sent as an empty parameter, and an unknown encoding name becomes an
     * unchecked IllegalArgumentException.
     */
    static String encode(String value, String encoding) {
        try {
            return URLEncoder.encode(value == null ? "" : value, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
