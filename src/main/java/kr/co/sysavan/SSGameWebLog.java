/*
 * Builds one JSON log entry from an event name, a time and any arguments queued by addLogArgs,
 * passes it to WebLog, then empties the shared argument table.
 */
package kr.co.sysavan;

import app.files.WebLog;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SSGameWebLog {

    public static Hashtable<String, String> mMapLogs = new Hashtable<String, String>();

    public static void addLogArgs(String argName, String argValue) {
        // Hashtable rejects null names or values by throwing.
        mMapLogs.put(argName, argValue);
    }

    public static void sendLog(String logEvent)
    {
        try {
            JSONObject jsonLog = new JSONObject();
            jsonLog.put("event", logEvent);
            jsonLog.put("time", WebLog.getStringTime());

            if(!mMapLogs.isEmpty()) {
                for(Map.Entry<String, String> entry : mMapLogs.entrySet()) {
                    String argName = entry.getKey();
                    String argValue = entry.getValue();
                    // Arguments are put after event and time, so an argument with either name
                    // replaces it; the order of the arguments isn't fixed.
                    jsonLog.put(argName, argValue);
                }
            }

            WebLog.inst().addLog(jsonLog.toString());
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        // Runs even after a caught JSONException, so queued arguments don't carry into the next
        // event.
        mMapLogs.clear();
    }

}
