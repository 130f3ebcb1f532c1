/*
 * Pairs a JSON text with its parsed form, which may be an object, an array or a bare value such as
 * a number, string, boolean or null. Text constructors parse eagerly and throw
 * IllegalArgumentException on bad input. The JSONObject and JSONArray constructors derive the text
 * from toString(). The valueOf factories first turn Java values into JSON text, so text and value
 * always describe the same data.
 */
package app.api;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonWrapper {
	public static final String TAG = "sssapi";
	public enum JsonType
	{
		JsonObject,
		JsonArray,
		Value
	}
	public String jsonText;
	public Object value;
	
	public static Object parseJsonValue (String json)
	{
		try {
			// Wrapping the text as the value of key k lets JSONObject parse bare values too: "42"
			// becomes { "k" : 42} and get returns 42.
			String text = String.format("{ \"k\" : %s}", json);
			JSONObject object = new JSONObject(text);
			return object.get("k");
		} catch (JSONException e) {
			Log.e(TAG, "", e);
			throw new IllegalArgumentException(e);
		}
	}

	public static JsonWrapper parse (String jsonText)
	{
		return new JsonWrapper(jsonText);
	}
	
	public JsonWrapper (String jsonText)
	{
		this.jsonText = jsonText;
		this.value = parseJsonValue(jsonText);
	}
	
	public String getJsonString ()
	{
		return jsonText;
	}

	public JsonType getObjType ()
	{
		if (value instanceof JSONObject)
			return JsonType.JsonObject;
		else if (value instanceof JSONArray)
			return JsonType.JsonArray;
		else
			return JsonType.Value;
	}
	
	public Object getValueObject ()
	{
		return value;
	}

	public JSONArray getJSONArray ()
	{
		// Casts without checking, so call isArray first; any other value type throws
		// ClassCastException.
		return (JSONArray)value;
	}

	public JSONObject getJSONObject ()
	{
		// Casts without checking, so call isObject first; any other value type throws
		// ClassCastException.
		return (JSONObject)value;
	}
	
	public boolean isArray ()
	{
		return value instanceof JSONArray;
	}
	
	public boolean isObject ()
	{
		return value instanceof JSONObject;
	}

	public JsonWrapper (JSONArray array)
	{
		jsonText = array.toString();
		this.value = array;
	}

	public JsonWrapper (JSONObject object)
	{
		jsonText = object.toString();
		this.value = object;
	}

	public static JsonWrapper valueOf (boolean booleanValue)
	{
		return new JsonWrapper(booleanValue ? "true" : "false");
	}
	
	public static JsonWrapper valueOf (Number numberValue)
	{
		try {
			// Returns null instead of throwing when numberToString rejects the number, such as NaN
			// or an infinity.
			return new JsonWrapper(JSONObject.numberToString(numberValue));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static  JsonWrapper valueOf (String textValue)
	{
		// quote escapes the text into a JSON string literal, so the parsed value equals textValue.
		return new JsonWrapper(JSONObject.quote(textValue));
	}
	
	public static JsonWrapper valueOf (JSONArray arrayValue)
	{
		return new JsonWrapper(arrayValue);
	}

	public static JsonWrapper valueOf (JSONObject objectValue)
	{
		return new JsonWrapper(objectValue);
	}
	
	@Override
	public String toString() {
		return getJsonString();
	}

	
}
