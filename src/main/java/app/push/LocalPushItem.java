/*
 * Stores one local push as final fields: request code, fire time, texts, action, callback, picture
 * URI and a repeat flag. It converts to and from a JSONObject with matching keys, so an item
 * written by toJsonObject reads back the same field by field; the notification id always equals
 * the request code.
 */
package app.push;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * A scheduled local push, stored as JSON until its alarm fires.
 */
public class LocalPushItem {
    public final int reqcode;
    public final int noti_id;
    public final Calendar firetime;
    public final String title;
    public final String msg;
    public final String action;
    public final String callback;
    public final String pictureUri;
    public final boolean isRepeated;

    public LocalPushItem(int reqcode, Calendar firetime, String title, String msg, boolean isRepeated) {
        // Plain push: title and message are set, and action, callback and picture are left empty.
        this(reqcode, firetime, title, msg, "", "", "", isRepeated);
    }

    /**
     * A push from the game: its text is the message, and the title is left to the app name.
     */
    public LocalPushItem(int reqcode, Calendar firetime, String msg, String action, String callback, boolean isRepeated) {
        this(reqcode, firetime, "", msg, action, callback, "", isRepeated);
    }

    private LocalPushItem(int reqcode, Calendar firetime, String title, String msg, String action, String callback,
                          String pictureUri, boolean isRepeated) {
        this.reqcode = reqcode;
        // noti_id is not written to JSON; it is rebuilt from reqcode, so the two stay equal after
        // a round trip.
        this.noti_id = reqcode;
        this.firetime = firetime;
        this.title = title;
        this.msg = msg;
        this.action = action;
        this.callback = callback;
        this.pictureUri = pictureUri;
        this.isRepeated = isRepeated;
    }

    public LocalPushItem(JSONObject json) throws JSONException {
        // reqcode and firetime are required, and JSONException is thrown when either is missing;
        // the text fields fall back to empty and repeated to false.
        this(json.getInt("reqcode"), calendarAt(json.getLong("firetime")), json.optString("title", ""),
                json.optString("msg", ""), json.optString("action", ""), json.optString("callback", ""),
                json.optString("picture_uri", ""), json.optBoolean("repeated", false));
    }

    private static Calendar calendarAt(long millis) {
        // Uses the default time zone; only the instant in milliseconds is stored, so a reloaded
        // item may carry a different zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    public JSONObject toJsonObject() {
        try {
            return new JSONObject()
                    .put("reqcode", reqcode)
                    .put("firetime", firetime.getTimeInMillis())
                    .put("title", title)
                    .put("msg", msg)
                    .put("action", action)
                    .put("callback", callback)
                    .put("picture_uri", pictureUri)
                    .put("repeated", isRepeated);
        } catch (JSONException e) {
            // The keys are non-null literals, so this branch is not expected; the checked
            // exception is rethrown unchecked to keep the signature simple.
            throw new IllegalStateException(e);
        }
    }
}
