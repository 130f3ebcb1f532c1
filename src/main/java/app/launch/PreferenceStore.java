/*
 * Wraps one private SharedPreferences file, named by the static prefsName, with typed getters and
 * setters and a debug dump to the log. Getters return defVal, and setters do nothing, while
 * AppContext has no application. Setters use commit, which blocks until the value is written to
 * disk. Assigning prefsName sends all later calls to another file.
 */
package app.launch;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

public class PreferenceStore {
	public static String prefsName = "SSPreferrence";
	@SuppressWarnings("unchecked")
	public static void dump(){
	    SharedPreferences prefs = AppContext.getApp().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	    Map<String,?> keys = prefs.getAll();
	    StringBuilder str_builder = new StringBuilder();
	    str_builder.append("Dumping shared preferences...\n");
	    for(Map.Entry<String,?> entry : keys.entrySet()){
	    	Object value = entry.getValue();
	    	if(value==null){
	    		// A null value logs without a type, because getClass cannot be called on it.
	    		str_builder.append(String.format("(%s)=(null)%n", entry.getKey()));
	    	}
	    	else{
	    		str_builder.append(String.format("(%s)=(%s)(%s)%n",
	    				entry.getKey(),
	    				String.valueOf(value),
	    				value.getClass().getSimpleName()));
	    	}
	    }
	    str_builder.append("Dump complete\n");
	    
	    Log.d("SSPreference", str_builder.toString());
	}
	/**
	 * defVal must be non-null because it is unboxed for getBoolean; a key stored with another type
	 * throws ClassCastException.
	 */
	public static Boolean getPrefBoolean(String key, Boolean defVal) {
		if(AppContext.getApp()==null)
			return defVal;
		SharedPreferences prefs = AppContext.getApp().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if(prefs==null)
			return defVal;
		return prefs.getBoolean(key, defVal);
	}

	/**
	 * defVal must be non-null, since it is unboxed for getFloat; the result is returned as a
	 * primitive float.
	 */
	public static float getPrefFloat(String key, Float defVal) {
		if(AppContext.getApp()==null)
			return defVal;
		SharedPreferences prefs = AppContext.getApp().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if(prefs==null)
			return defVal;
		return prefs.getFloat(key, defVal);
	}

	public static int getPrefInt(String key, int defVal) {
		if(AppContext.getApp()==null)
			return defVal;
		SharedPreferences prefs = AppContext.getApp().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if(prefs==null)
			return defVal;
		return prefs.getInt(key, defVal);
	}

	public static String getPrefString(String key, String defVal) {
		if(AppContext.getApp()==null)
			return defVal;
		SharedPreferences prefs = AppContext.getApp().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if(prefs==null)
			return defVal;
		// Returns null when the key is missing and defVal is null.
		return prefs.getString(key, defVal);
	}

	/**
	 * value must be non-null because putBoolean unboxes it.
	 */
	public static void setPrefBoolean(String key, Boolean value) {
		if(AppContext.getApp()==null)
			return;
		SharedPreferences prefs = AppContext.getApp().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if(prefs==null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
    	if(editor==null)
    		return;
    	editor.putBoolean(key, value);
    	// commit runs on the calling thread and returns whether the write succeeded; the result is
    	// discarded.
    	editor.commit();
	}

	/**
	 * value must be non-null because putFloat unboxes it.
	 */
	public static void setPrefFloat(String key, Float value) {
		if(AppContext.getApp()==null)
			return ;
		SharedPreferences prefs = AppContext.getApp().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if(prefs==null)
			return ;
		SharedPreferences.Editor editor = prefs.edit();
    	if(editor==null)
    		return ;
    	editor.putFloat(key, value);
    	editor.commit();
	}

	public static void setPrefInt(String key, int value) {
		if(AppContext.getApp()==null)
			return ;
		SharedPreferences prefs = AppContext.getApp().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if(prefs==null)
			return ;
		SharedPreferences.Editor editor = prefs.edit();
    	if(editor==null)
    		return ;
    	editor.putInt(key, value);
    	editor.commit();
	}

	public static void setPrefString(String key, String value) {
		if(AppContext.getApp()==null)
			return ;
		SharedPreferences prefs = AppContext.getApp().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if(prefs==null)
			return ;
		SharedPreferences.Editor editor = prefs.edit();
    	if(editor==null)
    		return ;
    	editor.putString(key, value);
    	editor.commit();
	}
}
