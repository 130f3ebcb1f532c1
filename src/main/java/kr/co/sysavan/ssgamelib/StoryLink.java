/*
 * Collects the link preview from urlInfo into one JSON object, then builds a launch URL whose
 * parameters are each encoded with KakaoLink.encode in the caller's encoding. An ACTION_VIEW
 * activity is started for that URL. isAvailableIntent reuses KakaoLink.isAvailable for this
 * scheme.
 */
package kr.co.sysavan.ssgamelib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Posts to KakaoStory: a storylink:// URL that the KakaoStory app opens, carrying the post, the
 * app, the link and the link's preview (title, description, images, type).
 */
public class StoryLink {
    public static final String SCHEME_URL = "storylink://posting";
    public static final String API_VERSION = "1.0";

    public final Context context;

    public StoryLink(Context context) {
        this.context = context;
    }

    public static StoryLink getLink(Context context) {
        return new StoryLink(context);
    }

    /**
     * True only when an installed app opens storylink:// links.
     */
    public boolean isAvailableIntent() {
        return KakaoLink.isAvailable(context, SCHEME_URL);
    }

    public void openKakaoLink(Activity activity, String post, String appId, String appVer, String url,
                              String encoding, Map<String, Object> urlInfo) {
        JSONObject info = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : urlInfo.entrySet()) {
                Object value = entry.getValue();
                // String arrays become JSON arrays and every other value goes in unchanged: a
                // String[] {"a","b"} under "images" serializes as "images":["a","b"].
                info.put(entry.getKey(), value instanceof String[] ? new JSONArray(value) : value);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        // A null post, appId, appVer or url is sent as an empty parameter, because encode turns
        // null into "".
        String link = SCHEME_URL
                + "?post=" + KakaoLink.encode(post, encoding)
                + "&appid=" + KakaoLink.encode(appId, encoding)
                + "&appver=" + KakaoLink.encode(appVer, encoding)
                + "&apiver=" + API_VERSION
                + "&url=" + KakaoLink.encode(url, encoding)
                + "&urlinfo=" + KakaoLink.encode(info.toString(), encoding);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
}
