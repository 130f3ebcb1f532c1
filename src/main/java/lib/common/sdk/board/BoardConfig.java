/*
 * Holds board settings as trimmed strings in a map, filled by put or by the named setters, each of
 * which writes one fixed key. buildUrl joins a copy of the settings, together with platform,
 * version and device fields, into the board's launch URL. registerListener is only stored here.
 */
package lib.common.sdk.board;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.core.lib.board.BoardManager;
import app.files.DeviceIdentifier;
import app.files.WebLog;
import app.sdk.core.board.BoardListener;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * What the board page is opened with: its URL and the settings sent to it as the query string.
 */
public class BoardConfig {
    public final BoardSettings settings = new BoardSettings();
    public BoardListener registerListener = null;

    public BoardConfig() {
    }

    /**
     * A null value removes the setting.
     */
    public void put(String key, String value) {
        // Keys and values are trimmed, so " title " and "title" are the same setting. A null value
        // removes the trimmed key, and the key itself must not be null.
        if (value == null) {
            settings.remove(key.trim());
        } else {
            settings.put(key.trim(), value.trim());
        }
    }

    public void put(JSONObject json) {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each value is read as a string, so numbers and booleans are stored in their text
            // form.
            put(key, json.optString(key, null));
        }
    }

    public String get(String key) {
        return settings.get(key);
    }

    public void setUrl(String url) {
        put("url", url);
    }

    public void setPlayerKey(String playerKey) {
        put("player_key", playerKey);
    }

    public void setBoardTitle(String title) {
        put("title", title);
    }

    public void setBoardsetUid(String boardsetUid) {
        put("boardset_uid", boardsetUid);
    }

    public void setBoardUid(String boardUid) {
        put("board_uid", boardUid);
    }

    public void setForWriting() {
        put("form", "write");
    }

    public void setUserName(String userName) {
        put("user_name", userName);
    }

    public void setUserTitle(String userTitle) {
        put("user_title", userTitle);
    }

    public void setUserProfileImageUrl(String url) {
        put("user_profile_image_url", url);
    }

    public void setBoardImageUrl(String url) {
        put("board_image_url", url);
    }

    public void setRegisterResultListener(BoardListener listener) {
        registerListener = listener;
    }

    /**
     * The board URL with every setting but the page options as its query, plus the app and device
     * the board is opened from.
     */
    public String buildUrl(Context context) {
        // Works on a copy, so the added device fields never stay in settings. Because they are put
        // after putAll, they override any setting of the same name.
        BoardSettings query = new BoardSettings();
        query.putAll(settings);
        query.put("os", "android");
        query.put("os_ver", String.valueOf(Build.VERSION.SDK_INT));
        query.put("app_ver", WebLog.getVersionName(context));
        query.put("device_id", DeviceIdentifier.getSSUDID(context));
        // app_id is added only when BoardManager.appId is set.
        if (BoardManager.appId != null) {
            query.put("app_id", BoardManager.appId);
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            String key = entry.getKey();
            // url, overview and overwriteuseragent are kept out of the query; url becomes the
            // prefix instead.
            if (!"url".equals(key) && !"overview".equals(key) && !"overwriteuseragent".equals(key)) {
                try {
                    // The first pair gets no separator. Keys and values are form-encoded, so a
                    // title of "Hi there" is sent as title=Hi+there. HashMap order is not fixed,
                    // so the order of pairs can vary.
                    builder.append(builder.length() == 0 ? "" : "&")
                            .append(URLEncoder.encode(key, "utf-8")).append("=").append(URLEncoder.encode(entry.getValue(), "utf-8"));
                } catch (Exception e) {
                    // An entry that fails to encode, such as one with a null value, is logged and
                    // left out, and the rest still go in.
                    Log.e("ssboard", "", e);
                }
            }
        }
        // With no pairs, the result still ends in "?".
        return get("url") + "?" + builder;
    }
}
