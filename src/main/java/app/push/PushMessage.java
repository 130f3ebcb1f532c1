/*
 * Fills the fields of a notification either from a remote push's extras through parse or from
 * given values through create. Both paths end in apply, which reads the optional fields from a
 * JSON object, puts the stored app name in place of an empty title, and reads the icon ids and
 * circle colour from push preferences.
 */
package app.push;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push to show. Remote pushes carry it as the JSON object "sspush_json" ({"title", "msg"} and
 * the optional fields below); local pushes build it with create. Without a title the app name is
 * used; the icons default to the app's icon.
 */
public class PushMessage {
    public String msg_id = "";
    public String title = "";
    public String msg = "";
    public String img_url = "";
    public boolean is_html = false;
    public int badge_cnt = 0;
    public String campaign_id = "";
    public int max_show_cnt = 0;
    public String linkedPopupEventIdPrefix = "";
    public int largeIconResId = 0;
    public int smallIconResId = 0;
    public int smallIconCircleColor = 0;

    public static PushMessage create(Context context, String msgId, String title, String msg, String clientJson) {
        PushMessage message = new PushMessage();
        // A null msg id becomes empty; title and msg are kept as given, and apply replaces a null
        // or empty title.
        message.msg_id = msgId == null ? "" : msgId;
        message.title = title;
        message.msg = msg;
        try {
            // Null or empty client JSON is read as an empty object, and invalid JSON falls back to
            // one too, so create always returns a message with the optional fields at their
            // defaults.
            message.apply(context, TextUtils.isEmpty(clientJson) ? new JSONObject() : new JSONObject(clientJson));
        } catch (JSONException e) {
            message.apply(context, new JSONObject());
        }
        return message;
    }

    /**
     * Reads a remote push from its extras; false when they hold no valid "sspush_json".
     */
    public boolean parse(Context context, Bundle bundle) {
        String json = bundle.getString("sspush_json");
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        try {
            JSONObject object = new JSONObject(json);
            // A msg_id extra in the bundle takes precedence over the one inside the JSON; if
            // neither is present it is empty.
            msg_id = bundle.getString("msg_id", object.optString("msg_id", ""));
            title = object.optString("title", "");
            // msg is required: getString throws when it is missing, and parse then returns false.
            msg = object.getString("msg");
            apply(context, object);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private void apply(Context context, JSONObject object) {
        img_url = object.optString("img_url", "");
        is_html = object.optBoolean("is_html", false);
        badge_cnt = object.optInt("badge_cnt", 0);
        campaign_id = object.optString("campaign_id", "");
        max_show_cnt = object.optInt("max_show_cnt", 0);
        linkedPopupEventIdPrefix = object.optString("linked_popup_event_id_prefix", "");
        // Runs after the caller has set the title, so only a null or empty title is replaced.
        if (TextUtils.isEmpty(title)) {
            title = PushPreferences.getStringPref(context, PushPreferences.PREF_NOTICENTER_APPNAME);
        }
        // The app's icon is the fallback for both icons when no icon id has been stored.
        int appIcon = context.getApplicationInfo().icon;
        largeIconResId = PushPreferences.getIntPref(context, PushPreferences.PREF_NOTICENTER_ICON, appIcon);
        smallIconResId = PushPreferences.getIntPref(context, PushPreferences.PREF_NOTICENTER_SMALL_ICON, appIcon);
        smallIconCircleColor = PushPreferences.getIntPref(context, PushPreferences.PREF_NOTICENTER_ICON_CIRCLE_COLOR, 0);
    }
}
