/*
 * Client for a player, event and counter web service. Each public operation checks connectivity,
 * builds a URL from baseUrl and an optional list of form fields, and hands both to an HttpTask run
 * on NetworkThreadExecutor; the result comes back through a one-method listener interface. The
 * fields publicKey, privateKey, realm and playerName hold the current player and are mirrored in
 * SharedPreferences, so the getters can fall back to stored values after a restart. setApplication
 * must come first: while application is null, every preference read returns its default and every
 * write is dropped. Registration or login fills the keys that the later meta, info and event calls
 * send.
 */
package app.files;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mostly used through inst(). The public constructor also allows separate instances, which share
 * the same preference file but not the in-memory fields.
 */
public class SSApi
{
    /**
     * Created lazily by inst() and then reused. No shown code sets it back to null.
     */
    public static SSApi instance;
    public static Handler mainHandler = new Handler();
    public static String LOG_TAG = "ssapi";
    /**
     * Name of the private SharedPreferences file that holds every SSAPI_* key, including the
     * device id and the stored player keys.
     */
    public static String PREFS_NAME = "SSApiPreference";
    
    /**
     * Returns the shared instance, creating it on the first call and returning the same object
     * afterwards.
     */
    public static SSApi inst()
    {
        if (instance == null)
        {
            instance = new SSApi();
        }
        return instance;
    }

    //클라이언트에서 사용할 key
    public String publicKey = null;
    /**
     * Sent as private_key by the write requests (unregister, set_meta, clear_meta, set_info, event
     * apply). When it is null, getPrivateKey falls back to the stored value.
     */
    public String privateKey = null;
    public String playerName = null;
    public String email = null;
    /**
     * Realm of the current player. Besides registration and login, only eventList sends it, as a
     * query parameter.
     */
    public String realm = null;

    /**
     * Supplies the SharedPreferences and the context used to generate the device id. It stays null
     * until setApplication is called.
     */
    public Application application = null;
    /**
     * Prefix of every request URL. URLs are formatted when each call is made, so switching the
     * host with setTestUrl only affects later calls.
     */
    public String baseUrl = "https://api.studio.example";

    public SSApi()
    {
    }

    public void setApplication(Application app)
    {
        application = app;
    }

    /**
     * Sets the in-memory identity only and writes nothing to preferences, so after a restart the
     * getters return whatever registration or login last stored. email is reset to an empty
     * string.
     */
    public void setPlayer(String realm, String privateKey, String publicKey, String playerName)
    {
        this.realm = realm;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.playerName = playerName;
        this.email = "";
    }

    /**
     * true selects the alternate host; false restores the host that baseUrl starts with.
     */
    public void setTestUrl(boolean isTest)
    {
        if (isTest == true)
        {
            baseUrl = "https://api-beta.studio.example";
        }
        else
        {
            baseUrl = "https://api.studio.example";
        }
    }

    /**
     * Registers this device as a player, or reuses stored credentials. When all three stored keys
     * exist, the listener is answered at once with success and isNew false, and no request is
     * made. Otherwise a POST with realm and device_id is sent, and the returned keys are kept both
     * in memory and in preferences. The realm argument only matters for the request; on the cached
     * branch the stored realm is used.
     */
    public void playerRegister(String realm, final RegisterCallback listener)
    {
        String local_public_key = getPrefString("SSAPI_PUBLIC_KEY", null);
        String local_private_key = getPrefString("SSAPI_PRIVATE_KEY", null);
        String local_realm = getPrefString("SSAPI_REALM", null);

        // 이미 로컬에 정보가 있으면 기존 정보를 바로 돌려줌.
        if ((local_public_key != null) && (local_private_key != null) && (local_realm != null))
        {
            this.publicKey = local_public_key;
            this.privateKey = local_private_key;
            this.realm = local_realm;
            this.playerName = getPrefString("SSAPI_PLAYER_INFO_NAME", null);
            DebugLog.debug(LOG_TAG, "Already registered. Call listener with local data, user_id=" + this.playerName);
            listener.onSSApiPlayerRegistered(true, false);
            return;
        }

        if (CmsConfig.isNetworkAvailable(this.application) == false)
        {
            // network is not available.
            listener.onSSApiPlayerRegistered(false, false);
            return;
        }

        // The device id is generated once and persisted, so every later register, login and
        // unregister call sends the same value.
        String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
        if (deviceId == null)
        {
            Context context = application.getApplicationContext();
            deviceId = DeviceIdentifier.getSSUDID(context);
            setPrefString("SSAPI_DEVICE_ID", deviceId);
        }

        String url = "";
        List<NameValue> paramList = null;

        // The try only guards list building. NameValueParam throws only for an empty name, and
        // these names are literals.
        try
        {
            url = String.format("%s/player/register/", baseUrl);
            paramList = new ArrayList<SSApi.NameValue>();

            paramList.add(new NameValueParam("realm", realm));
            paramList.add(new NameValueParam("device_id", deviceId));
        }
        catch (Exception ex)
        {
        }

        // The callback is invoked from HttpTask.doInBackground. It updates the fields and then the
        // preferences before answering the listener.
        HttpTask task = new HttpTask();
        task.setParam(url, paramList, new ResponseCallback()
        {
            public void handleResponse(boolean success, String result)
            {
                if ((success == true) && (result != null))
                {
                    JSONObject json = null;
                    boolean isNew = false;
                    try
                    {
                        // A JSON object with both keys counts as success. getString throws for
                        // a missing key, so an error reply stores nothing; optString yields an
                        // empty string, not null, for the other missing fields.
                        json = new JSONObject(result);
                        setPublicKey(json.getString("public_key"));
                        setPrivateKey(json.getString("private_key"));
                        setPlayerName(json.optString("name"));
                        setRealm(json.optString("realm"));
                        isNew = json.optBoolean("new");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        json = null;
                    }

                    // The catch resets json to null, so a non-null value here means both required
                    // keys were read.
                    if (json != null)
                    {
                        // Persisting these four values is what lets the next playerRegister take
                        // the cached branch without a request.
                        setPrefString("SSAPI_PUBLIC_KEY", getPublicKey());
                        setPrefString("SSAPI_PRIVATE_KEY", getPrivateKey());
                        setPrefString("SSAPI_REALM", getRealm());
                        setPrefString("SSAPI_PLAYER_INFO_NAME", getPlayerName());

                        listener.onSSApiPlayerRegistered(true, isNew);
                        return;
                    }
                }
                listener.onSSApiPlayerRegistered(false, false);
            }
        });

        task.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Same flow as playerRegister, but for a connected account. The cached branch also requires
     * the stored connected-account id. The request sends realm, user_id, access_token and
     * client_id in place of device_id.
     */
    public void playerRegisterToFacebook(String realm, String facebook_id, String access_token, String client_id, final RegisterCallback listener)
    {
        String local_public_key = getPrefString("SSAPI_PUBLIC_KEY", null);
        String local_private_key = getPrefString("SSAPI_PRIVATE_KEY", null);
        String local_realm = getPrefString("SSAPI_REALM", null);
        String local_facebook_id = getPrefString("SSAPI_FACEBOOK_USERID", null);

        // 이미 로컬에 정보가 있으면 기존 정보를 바로 돌려줌.
        if ((local_public_key != null) && (local_private_key != null) && (local_realm != null) && (local_facebook_id != null))
        {
            this.publicKey = local_public_key;
            this.privateKey = local_private_key;
            this.realm = local_realm;
            this.playerName = getPrefString("SSAPI_PLAYER_INFO_NAME", null);
            DebugLog.debug(LOG_TAG, "Already registered. Call listener with local data, user_id=" + this.playerName);
            listener.onSSApiPlayerRegistered(true, false);
            return;
        }

        if (CmsConfig.isNetworkAvailable(this.application) == false)
        {
            // network is not available.
            DebugLog.debug(LOG_TAG, "network is not activated.");
            listener.onSSApiPlayerRegistered(false, false);
            return;
        }

        String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
        if (deviceId == null)
        {
            Context context = application.getApplicationContext();
            deviceId = DeviceIdentifier.getSSUDID(context);
            setPrefString("SSAPI_DEVICE_ID", deviceId);
        }
        DebugLog.debug(LOG_TAG, String.format("device id = %s", deviceId));

        String url = "";
        List<NameValue> paramList = null;

        try
        {
            url = String.format("%s/player/connect/facebook/register/", baseUrl);
            paramList = new ArrayList<SSApi.NameValue>();

            paramList.add(new NameValueParam("realm", realm));
            paramList.add(new NameValueParam("user_id", facebook_id));
            paramList.add(new NameValueParam("access_token", access_token));
            paramList.add(new NameValueParam("client_id", client_id));
        }
        catch (Exception ex)
        {
        }

        // Copied into a final local so the anonymous callback can capture it. It is saved only
        // after a reply that carries both keys.
        final String paramFacebookId = facebook_id;
        HttpTask task = new HttpTask();
        task.setParam(url, paramList, new ResponseCallback()
        {
            public void handleResponse(boolean success, String result)
            {
                if ((success == true) && (result != null))
                {
                    JSONObject json = null;
                    boolean isNew = false;
                    try
                    {
                        json = new JSONObject(result);
                        setPublicKey(json.getString("public_key"));
                        setPrivateKey(json.getString("private_key"));
                        setPlayerName(json.optString("name"));
                        setRealm(json.optString("realm"));
                        isNew = json.optBoolean("new");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        json = null;
                    }

                    if (json != null)
                    {
                        setPrefString("SSAPI_PUBLIC_KEY", getPublicKey());
                        setPrefString("SSAPI_PRIVATE_KEY", getPrivateKey());
                        setPrefString("SSAPI_REALM", getRealm());
                        setPrefString("SSAPI_PLAYER_INFO_NAME", getPlayerName());
                        setPrefString("SSAPI_FACEBOOK_USERID", paramFacebookId);

                        listener.onSSApiPlayerRegistered(true, isNew);
                        return;
                    }
                }
                listener.onSSApiPlayerRegistered(false, false);
            }
        });

        task.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Same flow as the other connected-account register. It adds sdkver as an extra form field and
     * uses its own stored id key to decide the cached branch.
     */
    public void playerRegisterToKakao(String realm, String kakao_id, String access_token, String client_id, String sdk_version, final RegisterCallback listener)
    {
        String local_public_key = getPrefString("SSAPI_PUBLIC_KEY", null);
        String local_private_key = getPrefString("SSAPI_PRIVATE_KEY", null);
        String local_realm = getPrefString("SSAPI_REALM", null);
        String local_kakao_id = getPrefString("SSAPI_KAKAO_USERID", null);

        // 이미 로컬에 정보가 있으면 기존 정보를 바로 돌려줌.
        if ((local_public_key != null) && (local_private_key != null) && (local_realm != null) && (local_kakao_id != null))
        {
            this.publicKey = local_public_key;
            this.privateKey = local_private_key;
            this.realm = local_realm;
            this.playerName = getPrefString("SSAPI_PLAYER_INFO_NAME", null);
            DebugLog.debug(LOG_TAG, "Already registered. Call listener with local data, user_id=" + this.playerName);
            listener.onSSApiPlayerRegistered(true, false);
            return;
        }

        if (CmsConfig.isNetworkAvailable(this.application) == false)
        {
            // network is not available.
            listener.onSSApiPlayerRegistered(false, false);
            return;
        }

        String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
        if (deviceId == null)
        {
            Context context = application.getApplicationContext();
            deviceId = DeviceIdentifier.getSSUDID(context);
            setPrefString("SSAPI_DEVICE_ID", deviceId);
        }

        String url = "";
        List<NameValue> paramList = null;

        try
        {
            url = String.format("%s/player/connect/kakao/register/", baseUrl);
            paramList = new ArrayList<SSApi.NameValue>();

            paramList.add(new NameValueParam("realm", realm));
            paramList.add(new NameValueParam("user_id", kakao_id));
            paramList.add(new NameValueParam("access_token", access_token));
            paramList.add(new NameValueParam("client_id", client_id));
            paramList.add(new NameValueParam("sdkver", sdk_version));
        }
        catch (Exception ex)
        {
        }

        final String paramKakaoId = kakao_id;
        HttpTask task = new HttpTask();
        task.setParam(url, paramList, new ResponseCallback()
        {
            public void handleResponse(boolean success, String result)
            {
                if ((success == true) && (result != null))
                {
                    JSONObject json = null;
                    boolean isNew = false;
                    try
                    {
                        json = new JSONObject(result);
                        setPublicKey(json.getString("public_key"));
                        setPrivateKey(json.getString("private_key"));
                        setPlayerName(json.optString("name"));
                        setRealm(json.optString("realm"));
                        isNew = json.optBoolean("new");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        json = null;
                    }

                    if (json != null)
                    {
                        setPrefString("SSAPI_PUBLIC_KEY", getPublicKey());
                        setPrefString("SSAPI_PRIVATE_KEY", getPrivateKey());
                        setPrefString("SSAPI_REALM", getRealm());
                        setPrefString("SSAPI_PLAYER_INFO_NAME", getPlayerName());
                        setPrefString("SSAPI_KAKAO_USERID", paramKakaoId);

                        listener.onSSApiPlayerRegistered(true, isNew);
                        return;
                    }
                }
                listener.onSSApiPlayerRegistered(false, false);
            }
        });

        task.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Sends the private key together with the device id.
     */
    public void playerUnRegister(String privateKey, final UnRegisterCallback listener)
    {
        // Unlike the register methods, there is no cached shortcut. Offline means an immediate
        // false.
        if (CmsConfig.isNetworkAvailable(this.application) == false)
        {
            // network is not available.
            listener.onSSApiPlayerUnRegistered(false);
            return;
        }

        String url = "";
        List<NameValue> paramList = null;

        try
        {
            url = String.format("%s/player/unregister/", baseUrl);
            // The device id may be created here if no earlier call stored one.
            String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
            if (deviceId == null)
            {
                Context context = application.getApplicationContext();
                deviceId = DeviceIdentifier.getSSUDID(context);
                setPrefString("SSAPI_DEVICE_ID", deviceId);
            }
            paramList = new ArrayList<SSApi.NameValue>();
            // The key is read through getPrivateKey, so the stored key is used when the field is
            // null.
            paramList.add(new NameValueParam("private_key", getPrivateKey()));
            paramList.add(new NameValueParam("device_id", deviceId));

        }
        catch (Exception ex)
        {
            // A failure while building the request is reported to the listener, and no task is
            // started.
            listener.onSSApiPlayerUnRegistered(false);
            return;
        }

        HttpTask task = new HttpTask();
        task.setParam(url, paramList, new ResponseCallback()
        {
            public void handleResponse(boolean success, String result)
            {
                // Only transport success is checked. The body is not parsed, so any 2xx reply
                // counts.
                if (success == true)
                {
                    // In SharedPreferences, putString with null removes the key. The in-memory
                    // fields and both connected-account ids are left as they are.
                    setPrefString("SSAPI_PUBLIC_KEY", null);
                    setPrefString("SSAPI_PRIVATE_KEY", null);
                    setPrefString("SSAPI_REALM", null);
                    setPrefString("SSAPI_PLAYER_INFO_NAME", null);
                    listener.onSSApiPlayerUnRegistered(true);
                }
                else{
                    listener.onSSApiPlayerUnRegistered(false);
                }
            }
        });

        task.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }


    /**
     * Logs in with email and password; the id argument is sent as the email field. Stored keys
     * never short-circuit this call. A reply whose success flag is true replaces the keys, realm
     * and name in memory and in preferences.
     */
    public void playerLogin(String realm, String id, String password, final LoginCallback listener)
    {
        if (CmsConfig.isNetworkAvailable(this.application) == false)
        {
            listener.onSSApiPlayerLoggedin(false);
            return;
        }

        String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
        if (deviceId == null)
        {
            Context context = application.getApplicationContext();
            deviceId = DeviceIdentifier.getSSUDID(context);
            setPrefString("SSAPI_DEVICE_ID", deviceId);
        }

        String url = "";
        List<NameValue> paramList = null;

        try
        {
            url = String.format("%s/player/login/", baseUrl);
            paramList = new ArrayList<SSApi.NameValue>();
            paramList.add(new NameValueParam("realm", realm));
            paramList.add(new NameValueParam("email", id));
            paramList.add(new NameValueParam("password", password));
            paramList.add(new NameValueParam("device_id", deviceId));
        }
        catch (Exception ex)
        {
            listener.onSSApiPlayerLoggedin(false);
            return;
        }

        HttpTask task = new HttpTask();
        task.setParam(url, paramList, new ResponseCallback()
        {
            public void handleResponse(boolean success, String result)
            {
                if ((success == true) && (result != null))
                {
                    JSONObject json = null;
                    try
                    {
                        json = new JSONObject(result);
                        // optString means a successful reply that lacks a key stores an empty
                        // string. The getters then return that empty string, because only null
                        // falls back to preferences.
                        if (json.optBoolean("success") == true)
                        {
                            setPublicKey(json.optString("public_key"));
                            setPrivateKey(json.optString("private_key"));
                            setRealm(json.optString("realm"));
                            setPlayerName(json.optString("name"));

                            setPrefString("SSAPI_PUBLIC_KEY", getPublicKey());
                            setPrefString("SSAPI_PRIVATE_KEY", getPrivateKey());
                            setPrefString("SSAPI_REALM", getRealm());
                            setPrefString("SSAPI_PLAYER_INFO_NAME", getPlayerName());

                            listener.onSSApiPlayerLoggedin(true);
                            return;
                        }
                        else{
                            // The server message is only logged; the listener just gets false.
                            String message = json.optString("message");
                            DebugLog.error("SSAPI", message);
                        }
                    }
                    catch (JSONException ex)
                    {
                    }
                }
                // Reached on a transport failure, a false success flag or unparsable JSON.
                listener.onSSApiPlayerLoggedin(false);
            }
        });

        task.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Returns the field first and the stored value second. Only a null field falls back; an empty
     * string is returned as is. Example: after setPlayer with a null name, the stored name is
     * returned.
     */
    public String getPlayerName()
    {
        if (playerName == null)
        {
            return getPrefString("SSAPI_PLAYER_INFO_NAME", null);
        }
        return playerName;
    }

    /**
     * Used by the response callbacks. It changes memory only; the callers persist values
     * separately.
     */
    private void setPlayerName(String playerName)
    {
        this.playerName = playerName;
    }

    public String getPrivateKey()
    {
        if (privateKey == null)
        {
            return getPrefString("SSAPI_PRIVATE_KEY", null);
        }
        return privateKey;
    }

    private void setPrivateKey(String privateKey)
    {
        this.privateKey = privateKey;
    }

    /**
     * Same fallback as getPlayerName. The value goes into the query strings of get_meta, get_info,
     * the event list and event check.
     */
    public String getPublicKey()
    {
        if (publicKey == null)
        {
            return getPrefString("SSAPI_PUBLIC_KEY", null);
        }
        return publicKey;
    }

    private void setPublicKey(String publicKey)
    {
        this.publicKey = publicKey;
    }

    /**
     * Same fallback as the other getters.
     */
    public String getRealm()
    {
        if (realm == null)
        {
            return getPrefString("SSAPI_REALM", null);
        }
        return realm;
    }

    private void setRealm(String realm)
    {
        this.realm = realm;
    }

    /**
     * Only playerGetInfo and playerSetInfo update email, and nothing persists it.
     */
    private void setEmail(String email)
    {
        this.email = email;
    }

    /**
     * Clears the identity from memory and removes the six stored keys. The device id key is kept,
     * so a later register goes to the network and sends the same device id.
     */
    public void playerLogout()
    {
        this.publicKey = null;
        this.privateKey = null;
        this.playerName = null;
        this.email = null;
        this.realm = null;

        // 로컬에 저장된 모든 값을 삭제
        this.clearPref("SSAPI_PUBLIC_KEY");
        this.clearPref("SSAPI_PRIVATE_KEY");
        this.clearPref("SSAPI_REALM");
        this.clearPref("SSAPI_PLAYER_INFO_NAME");
        this.clearPref("SSAPI_KAKAO_USERID");
        this.clearPref("SSAPI_FACEBOOK_USERID");
    }

    /**
     * apply() updates the in-memory preference map at once and writes to disk in the background,
     * so an immediate getPrefString already sees the value.
     */
    public void setPrefString(String key, String value)
    {
        if (this.application == null)
        {
            return;
        }

        SharedPreferences pref = this.application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref == null)
        {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        if (editor == null)
        {
            return;
        }
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns defaultValue when no application is set or the key is absent.
     */
    public String getPrefString(String key, String defaultValue)
    {
        if (this.application == null)
        {
            return defaultValue;
        }

        SharedPreferences pref = this.application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref == null)
        {
            return defaultValue;
        }

        return pref.getString(key, defaultValue);
    }

    /**
     * The contains check avoids opening an editor for a key that is not stored.
     */
    public void clearPref(String key)
    {
        if (this.application == null)
        {
            return;
        }

        SharedPreferences pref = this.application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref == null)
        {
            return;
        }

        if (!pref.contains(key))
        {
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        if (editor == null)
        {
            return;
        }
        editor.remove(key);
        editor.apply();
    }

    public interface UnRegisterCallback{
        public void onSSApiPlayerUnRegistered(boolean success);
    }

    public interface RegisterCallback
    {
        /**
         * isNew is true only when a registration reply had new set to true. Cached answers always
         * pass false.
         */
        public void onSSApiPlayerRegistered(boolean success, boolean isNew);
    }

    public interface LoginCallback
    {
        public void onSSApiPlayerLoggedin(boolean success);
    }

    public interface GetMetaCallback
    {
        /**
         * On success, result is the raw response body as a String; on failure it is null.
         */
        public void onSSApiPlayerGetMeta(boolean success, Object result);
    }

    /**
     * GET with public_key and key in the query string. The values are inserted without URL
     * encoding, so key must not contain characters such as & or #. The listener gets the raw
     * body, unparsed.
     */
    public void playerGetMeta(String key, final GetMetaCallback listener)
    {
        if (CmsConfig.isNetworkAvailable(this.application) == false)
        {
            listener.onSSApiPlayerGetMeta(false, null);
            return;
        }
        // getPublicKey may return null before registration, and %s then writes the text null into
        // the query.
        String url = String.format("%s/player/get_meta?public_key=%s&key=%s", baseUrl, getPublicKey(), key);

        HttpTask task = new HttpTask();
        // A null parameter list makes HttpTask send a GET.
        task.setParam(url, null, new ResponseCallback()
        {
            @Override
            public void handleResponse(boolean success, String result)
            {
                if ((success == true) && (result != null))
                {
                    // Any 2xx body counts as success; its content is not checked.
                    listener.onSSApiPlayerGetMeta(true, result);
                }
                else
                {
                    listener.onSSApiPlayerGetMeta(false, null);
                }
            }
        });

        task.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    public interface GetInfoCallback
    {
        public void onSSApiPlayerGetInfo(boolean success, Object result);
    }

    /**
     * Fetches the player profile and copies name and email into memory, not into preferences. The
     * listener gets the raw body String, not the parsed object.
     */
    public void playerGetInfo(final GetInfoCallback listener)
    {
        if (CmsConfig.isNetworkAvailable(this.application) == false)
        {
            listener.onSSApiPlayerGetInfo(false, null);
            return;
        }

        String url = String.format("%s/player/get_info?public_key=%s", baseUrl, getPublicKey());

        HttpTask task = new HttpTask();
        task.setParam(url, null, new ResponseCallback()
        {
            @Override
            public void handleResponse(boolean success, String result)
            {
                if ((success == true) && (result != null))
                {
                    JSONObject json = null;
                    try
                    {
                        json = new JSONObject(result);
                        // A missing field becomes an empty string, which then takes precedence
                        // over the stored name in getPlayerName.
                        setPlayerName(json.optString("name"));
                        setEmail(json.optString("email"));

                        listener.onSSApiPlayerGetInfo(true, result);
                        return;
                    }
                    catch (JSONException ex)
                    {
                    }
                }

                listener.onSSApiPlayerGetInfo(false, null);
            }
        });

        task.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    public interface SetMetaCallback
    {
        public void onSSApiPlayerSetMeta(boolean success);
    }

    /**
     * Stores value under key for the current player with a POST. Success requires success set to
     * true in the reply, so a 2xx body without it, or a non-JSON body, reports false.
     */
    public void playerSetMeta(String key, String value, final SetMetaCallback listener)
    {
        if (CmsConfig.isNetworkAvailable(this.application) == false)
        {
            listener.onSSApiPlayerSetMeta(false);
            return;
        }

        String url = "";
        List<NameValue> paramList = null;

        try
        {
            url = String.format("%s/player/set_meta/", baseUrl);
            paramList = new ArrayList<SSApi.NameValue>();

            paramList.add(new NameValueParam("value", value));
            paramList.add(new NameValueParam("private_key", getPrivateKey()));
            paramList.add(new NameValueParam("key", key));
        }
        catch (Exception ex)
        {
            listener.onSSApiPlayerSetMeta(false);
            return;
        }

        HttpTask task = new HttpTask();
        task.setParam(url, paramList, new ResponseCallback()
        {
            public void handleResponse(boolean success, String result)
            {
                // The try covers parsing only; any JSONException falls through to the false
                // answer.
                try
                {
                    if ((success == true) && (result != null))
                    {
                        JSONObject json = new JSONObject(result);
                        if (json.optBoolean("success", false) == true)
                        {
                            listener.onSSApiPlayerSetMeta(true);
                            return;
                        }
                    }
                }
                catch (JSONException ex)
                {
                }
                listener.onSSApiPlayerSetMeta(false);
            }
        });

        task.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    public interface ClearMetaCallback
    {
        public void onSSApiPlayerClearMeta(boolean success, String tag);
    }

    /**
     * Removes key from the player meta. tag is sent as _tag only when it has non-blank text. The
     * listener always gets the caller's own tag back, never one from the reply.
     */
    public void playerClearMeta(String key, final String tag, final ClearMetaCallback listener)
    {
        if (CmsConfig.isNetworkAvailable(this.application) == false)
        {
            listener.onSSApiPlayerClearMeta(false, tag);
            return;
        }

        List<NameValue> paramList = new ArrayList<SSApi.NameValue>();

        paramList.add(new NameValueParam("private_key", getPrivateKey()));
        paramList.add(new NameValueParam("key", key));
        // Example: a tag of two spaces trims to length 0 and is not sent, yet it is still passed
        // back to the listener.
        if (tag != null && tag.trim().length() > 0)
        {
            paramList.add(new NameValueParam("_tag", tag));
        }

        String url = String.format("%s/player/clear_meta/", baseUrl);

        HttpTask task = new HttpTask();
        task.setParam(url, paramList, new ResponseCallback()
        {
            public void handleResponse(boolean success, String result)
            {
                try
                {
                    // The && order ensures the body is parsed only after success and a non-null
                    // result are confirmed.
                    if ((success == true) && (result != null) && new JSONObject(result).optBoolean("success", false) == true)
                    {
                        listener.onSSApiPlayerClearMeta(true, tag);
                        return;
                    }
                }
                catch (JSONException ex)
                {
                }
                listener.onSSApiPlayerClearMeta(false, tag);
            }
        });

        task.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    public interface SetInfoCallback
    {
        public void onSSApiPlayerSetInfo(boolean success, String message);
    }

    /**
     * Updates any of name, email and password; each null argument is left out of the form.
     * old_password is sent whenever it is non-null, independent of password. On success, name and
     * email are copied into memory, never into preferences.
     */
    public void playerSetInfo(final String name, final String email, String password, String old_password, final SetInfoCallback listener)
    {
        if (CmsConfig.isNetworkAvailable(this.application) == false)
        {
            listener.onSSApiPlayerSetInfo(false, "network error");
            return;
        }

        String url = String.format("%s/player/set_info/", baseUrl);

        List<NameValue> paramList = new ArrayList<NameValue>();
        paramList.add(new NameValueParam("private_key", getPrivateKey()));
        if (name != null)
        {
            paramList.add(new NameValueParam("name", name));
        }
        if (email != null)
        {
            paramList.add(new NameValueParam("email", email));
        }
        if (password != null)
        {
            paramList.add(new NameValueParam("password", password));
        }
        if (old_password != null)
        {
            paramList.add(new NameValueParam("old_password", old_password));
        }

        HttpTask task = new HttpTask();
        task.setParam(url, paramList, new ResponseCallback()
        {
            @Override
            public void handleResponse(boolean success, String result)
            {
                if ((success == true) && (result != null))
                {
                    JSONObject json = null;
                    try
                    {
                        json = new JSONObject(result);
                        if (json.optBoolean("success", false) == true)
                        {
                            if (name != null)
                            {
                                setPlayerName(name);
                            }
                            if (email != null)
                            {
                                setEmail(email);
                            }

                            listener.onSSApiPlayerSetInfo(true, null);
                            return;
                        }
                        else if (json.isNull("message") == false)
                        {
                            String message = json.getString("message");
                            listener.onSSApiPlayerSetInfo(false, message);
                            return;
                        }
                    }
                    catch (JSONException ex)
                    {
                    }
                }

                // Covers transport errors, unparsable JSON and a failure reply without a message.
                listener.onSSApiPlayerSetInfo(false, String.format("error"));
            }
        });

        task.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    public interface SetMetaExtensionCallback
    {
        public void onSSApiPlayerSetMetaExtension(boolean success, Object result, String tag);
    }

    /**
     * Variant of set_meta that adds an optional operator and a getkey, and expects the reply to
     * contain an object under getkey. Example: key "score" with a null getkey sends getkey=score,
     * and on success the listener gets the JSON text found at reply["score"].
     */
    public void playerSetMetaExtension(String key, String value, final String tag, String getkey, String operator, final SetMetaExtensionCallback listener)
    {
        if (CmsConfig.isNetworkAvailable(this.application) == false)
        {
            listener.onSSApiPlayerSetMetaExtension(false, null, tag);
            return;
        }

        String url = "";
        List<NameValue> paramList = null;
        // Declared final so the callback can read it. Both branches in the try assign it and the
        // catch returns, which keeps it definitely assigned for the compiler.
        final String getkey_final;

        try
        {
            url = String.format("%s/player/set_meta/", baseUrl);
            paramList = new ArrayList<SSApi.NameValue>();
            paramList.add(new NameValueParam("value", value));
            paramList.add(new NameValueParam("private_key", getPrivateKey()));
            paramList.add(new NameValueParam("key", key));
            if (tag != null && tag.trim().length() > 0)
            {
                paramList.add(new NameValueParam("_tag", tag));
            }
            if (getkey != null && getkey.trim().length() > 0)
            {
                getkey_final = getkey;
            }
            else
            {
                getkey_final = key;
            }
            // operator is omitted from the form when null or blank.
            if (operator != null && operator.trim().length() > 0)
            {
                paramList.add(new NameValueParam("operator", operator));
            }
            paramList.add(new NameValueParam("getkey", getkey_final));
        }
        catch (Exception ex)
        {
            listener.onSSApiPlayerSetMetaExtension(false, null, tag);
            return;
        }

        HttpTask task = new HttpTask();
        task.setParam(url, paramList, new ResponseCallback()
        {
            public void handleResponse(boolean success, String result)
            {
                if ((success == true) && (result != null))
                {
                    JSONObject json = null;
                    try
                    {
                        json = new JSONObject(result);
                        if (json.optBoolean("success", false) == true)
                        {
                            // getJSONObject throws when the value is missing or not an object,
                            // which turns even a success reply into a false answer.
                            JSONObject final_result = json.getJSONObject(getkey_final);
                            // This local shadows the tag parameter. Success passes the reply's
                            // _tag, or an empty string, while the failure path below passes the
                            // caller's tag.
                            String tag = json.optString("_tag", "");
                            listener.onSSApiPlayerSetMetaExtension(true, final_result.toString(), tag);
                            return;
                        }
                    }
                    catch (JSONException ex)
                    {
                    }
                }
                listener.onSSApiPlayerSetMetaExtension(false, null, tag);
            }
        });

        task.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    public interface KakaoPaymentCallback
    {
        public void onSSApiConnectkakaoSendPayment(boolean success);
    }

    /**
     * Reports a payment for a connected account. All values, price included, are sent as form
     * strings. Success needs success set to true in the reply, and nothing is stored locally.
     */
    public void connectKakaoSendPayment(String kakao_id, String client_id, String platform, String os, String price, String currency, String country_iso, final KakaoPaymentCallback listener)
    {
        if (CmsConfig.isNetworkAvailable(this.application) == false)
        {
            listener.onSSApiConnectkakaoSendPayment(false);
            return;
        }

        String url = "";
        List<NameValue> paramList = null;

        try
        {
            url = String.format("%s/player/connect/kakao/payment/", baseUrl);
            paramList = new ArrayList<NameValue>();
            paramList.add(new NameValueParam("user_id", kakao_id));
            paramList.add(new NameValueParam("client_id", client_id));
            paramList.add(new NameValueParam("platform", platform));
            paramList.add(new NameValueParam("os", os));
            paramList.add(new NameValueParam("price", price));
            paramList.add(new NameValueParam("currency", currency));
            paramList.add(new NameValueParam("country_iso", country_iso));
        }
        catch (Exception ex)
        {
            listener.onSSApiConnectkakaoSendPayment(false);
            return;
        }

        HttpTask task = new HttpTask();
        task.setParam(url, paramList, new ResponseCallback()
        {
            public void handleResponse(boolean success, String result)
            {
                try
                {
                    if ((success == true) && (result != null))
                    {
                        JSONObject json = new JSONObject(result);
                        if (json.optBoolean("success", false) == true)
                        {
                            listener.onSSApiConnectkakaoSendPayment(true);
                            return;
                        }
                    }
                }
                catch (JSONException ex)
                {

                }
                listener.onSSApiConnectkakaoSendPayment(false);
            }
        });

        task.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    public interface ConnectIdCallback
    {
        public void onSSApiPlayerGetMetaByConnectId(boolean success, Object result, String tag);
    }

    /**
     * Reads another player's meta by connected-account user id. A reply counts as success as soon
     * as it parses as a JSON object; no success flag is checked. The listener gets the object's
     * toString output and the reply's _tag, which defaults to an empty string.
     */
    public void playerGetMetaByFacebookId(String user_id, String client_id, String key, String tag, final ConnectIdCallback listener)
    {
        if (CmsConfig.isNetworkAvailable(this.application) == false)
        {
            listener.onSSApiPlayerGetMetaByConnectId(false, null, tag);
            return;
        }

        String url = "";
        List<NameValue> paramList = null;

        try
        {
            url = String.format("%s/player/connect/facebook/meta/", baseUrl);
            paramList = new ArrayList<SSApi.NameValue>();
            paramList.add(new NameValueParam("key", key));
            paramList.add(new NameValueParam("user_id", user_id));
            paramList.add(new NameValueParam("client_id", client_id));
            if (tag != null && tag.trim().length() > 0)
            {
                paramList.add(new NameValueParam("_tag", tag));
            }
        }
        catch (Exception ex)
        {
            listener.onSSApiPlayerGetMetaByConnectId(false, null, tag);
            return;
        }

        HttpTask task = new HttpTask();
        task.setParam(url, paramList, new ResponseCallback()
        {
            public void handleResponse(boolean success, String result)
            {
                try
                {
                    if ((success == true) && (result != null))
                    {
                        JSONObject json = new JSONObject(result);
                        String tag = json.optString("_tag", "");
                        listener.onSSApiPlayerGetMetaByConnectId(true, json.toString(), tag);
                        return;
                    }
                }
                catch (JSONException ex)
                {

                }
                listener.onSSApiPlayerGetMetaByConnectId(false, null, tag);
            }
        });

        task.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Same request and reply handling as the previous method, sent to the other connected-account
     * meta path.
     */
    public void playerGetMetaByKakaoId(String user_id, String client_id, String key, String tag, final ConnectIdCallback listener)
    {
        if (CmsConfig.isNetworkAvailable(this.application) == false)
        {
            listener.onSSApiPlayerGetMetaByConnectId(false, null, tag);
            return;
        }

        String url = "";
        List<NameValue> paramList = null;

        try
        {
            url = String.format("%s/player/connect/kakao/meta/", baseUrl);
            paramList = new ArrayList<SSApi.NameValue>();
            paramList.add(new NameValueParam("key", key));
            paramList.add(new NameValueParam("user_id", user_id));
            paramList.add(new NameValueParam("client_id", client_id));
            if (tag != null && tag.trim().length() > 0)
            {
                paramList.add(new NameValueParam("_tag", tag));
            }
        }
        catch (Exception ex)
        {
            listener.onSSApiPlayerGetMetaByConnectId(false, null, tag);
            return;
        }

        HttpTask task = new HttpTask();
        task.setParam(url, paramList, new ResponseCallback()
        {
            public void handleResponse(boolean success, String result)
            {
                try
                {
                    if ((success == true) && (result != null))
                    {
                        JSONObject json = new JSONObject(result);
                        String tag = json.optString("_tag", "");
                        listener.onSSApiPlayerGetMetaByConnectId(true, json.toString(), tag);
                        return;
                    }
                }
                catch (JSONException ex)
                {

                }
                listener.onSSApiPlayerGetMetaByConnectId(false, null, tag);
            }
        });

        task.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    //
    // 이벤트 관련

    public interface EventListCallback
    {
        public void onSSApiEventList(boolean success, Object result);
    }

    /**
     * Fetches events by GET and filters them before answering. all is passed straight through, and
     * tz_offset is the device's standard offset from UTC in seconds. On success the listener
     * receives a JSONArray, not a String.
     */
    public void eventList(boolean all, final EventListCallback listener)
    {
        if (CmsConfig.isNetworkAvailable(this.application) == false)
        {
            listener.onSSApiEventList(false, null);
            return;
        }

        // getRawOffset is in milliseconds and ignores daylight saving. Example: UTC+9 gives
        // 32400000 / 1000 = 32400, formatted as "+32400"; UTC-5 gives "-18000"; UTC gives "+0".
        int tzoffset = TimeZone.getDefault().getRawOffset() / 1000;
        String tz_offset_str = String.format(Locale.US, "%+d", tzoffset);
        // public_key and realm are not URL encoded. all
        // is sent as "true" or "false".
        String url = String.format("%s/event/?public_key=%s&realm=%s&tz_offset=%s&all=%s", baseUrl, getPublicKey(), getRealm(), tz_offset_str, String.valueOf(all));

        HttpTask task = new HttpTask();
        task.setParam(url, null, new ResponseCallback()
        {
            public void handleResponse(boolean success, String result)
            {
                if ((success == true) && (result != null))
                {
                    try
                    {
                        // The reply must be a top-level JSON array; an object reply throws here
                        // and the listener gets false.
                        JSONArray array = new JSONArray(result);
                        JSONArray jarray = new JSONArray();
                        for (int i = 0; i < array.length(); i++)
                        {
                            JSONObject obj = array.optJSONObject(i);
                            // Entries that are not objects are skipped instead of failing the
                            // whole list.
                            if (obj == null) continue;
                            // 반복 가능 퀘스트이거나 신청하기 가능 퀘스트만 리스트에 할당.
                            if (obj.optBoolean("allow_multiple", false) == true || obj.optInt("applied_count", 0) == 0)
                            {
                                // Example: allow_multiple false with applied_count 2 is dropped,
                                // and allow_multiple true with applied_count 2 is kept. An entry
                                // with neither field is kept, because the defaults false and 0
                                // pass the second test.
                                jarray.put(obj);
                            }
                        }
                        // An array that is empty after filtering still counts as success.
                        listener.onSSApiEventList(true, jarray);
                        return;
                    }
                    catch (JSONException ex)
                    {
                    }
                }
                listener.onSSApiEventList(false, null);
            }
        });

        task.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    public interface EventCheckCallback
    {
        public void onSSApiEventCheck(boolean success, int count);
    }

    /**
     * Reads a count for eventId with a GET keyed by the public key. The count defaults to 0 when
     * absent. A false success flag reports false with 0.
     */
    public void eventCheck(int eventId, final EventCheckCallback listener)
    {
        if (CmsConfig.isNetworkAvailable(this.application) == false)
        {
            listener.onSSApiEventCheck(false, 0);
            return;
        }

        // Locale.US keeps %d in ASCII digits whatever the device locale is.
        String url = String.format(Locale.US, "%s/event/check/%d/?public_key=%s", baseUrl, eventId, getPublicKey());
        HttpTask task = new HttpTask();
        task.setParam(url, null, new ResponseCallback()
        {
            public void handleResponse(boolean success, String result)
            {
                if ((success == true) && (result != null))
                {
                    try
                    {
                        JSONObject json = new JSONObject(result);
                        if (json.optBoolean("success", false) == true)
                        {
                            int count = json.optInt("count");
                            listener.onSSApiEventCheck(true, count);
                            return;
                        }
                    }
                    catch (JSONException ex)
                    {
                    }
                }
                listener.onSSApiEventCheck(false, 0);
            }
        });

        task.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    public interface EventAppliedCallback
    {
        public void onSSApiEventApplied(boolean success, int count);
    }

    /**
     * Applies to eventId with a POST signed by the private key. for_public_key and for_name_key
     * are sent only when non-null. tz_offset is built the same way as in eventList.
     */
    public void recommendEventApply(int eventId, String for_public_key, String for_name_key, final EventAppliedCallback listener)
    {
        if (CmsConfig.isNetworkAvailable(this.application) == false)
        {
            listener.onSSApiEventApplied(false, 0);
            return;
        }

        String url = String.format("%s/event/apply/", baseUrl);

        List<NameValue> paramList = new ArrayList<SSApi.NameValue>();
        int tzoffset = TimeZone.getDefault().getRawOffset() / 1000;
        String tz_offset_str = String.format(Locale.US, "%+d", tzoffset);
        paramList.add(new NameValueParam("tz_offset", tz_offset_str));
        paramList.add(new NameValueParam("private_key", getPrivateKey()));
        paramList.add(new NameValueParam("event_id", String.format(Locale.US, "%d", eventId)));
        if (for_public_key != null)
        {
            paramList.add(new NameValueParam("for_public_key", for_public_key));
        }
        if (for_name_key != null)
        {
            paramList.add(new NameValueParam("for_name_key", for_name_key));
        }

        HttpTask task = new HttpTask();
        task.setParam(url, paramList, new ResponseCallback()
        {
            public void handleResponse(boolean success, String result)
            {
                if ((success == true) && (result != null))
                {
                    try
                    {
                        JSONObject json = new JSONObject(result);
                        if (json.optBoolean("success", false) == true)
                        {
                            int count = json.optInt("count");
                            listener.onSSApiEventApplied(true, count);
                            return;
                        }
                    }
                    catch (JSONException ex)
                    {
                    }
                }
                listener.onSSApiEventApplied(false, 0);
            }
        });

        task.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Same endpoint as recommendEventApply, but as a GET with private_key, event_id and tz_offset
     * in the query string and no optional targets. The reply handling is identical.
     */
    public void eventApplyByEventId(int eventId, final EventAppliedCallback listener)
    {
        if (CmsConfig.isNetworkAvailable(this.application) == false)
        {
            listener.onSSApiEventApplied(false, 0);
            return;
        }

        int tzoffset = TimeZone.getDefault().getRawOffset() / 1000;
        String tz_offset_str = String.format(Locale.US, "%+d", tzoffset);
        String url = String.format(Locale.US, "%s/event/apply/?private_key=%s&event_id=%d&tz_offset=%s", baseUrl, getPrivateKey(), eventId, tz_offset_str);

        HttpTask task = new HttpTask();
        task.setParam(url, null, new ResponseCallback()
        {
            public void handleResponse(boolean success, String result)
            {
                if ((success == true) && (result != null))
                {
                    try
                    {
                        JSONObject json = new JSONObject(result);
                        if (json.optBoolean("success", false) == true)
                        {
                            int count = json.optInt("count");
                            listener.onSSApiEventApplied(true, count);
                            return;
                        }
                    }
                    catch (JSONException ex)
                    {
                    }
                }
                listener.onSSApiEventApplied(false, 0);
            }
        });

        task.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    //
    // 카운터 관련

    public interface CounterGetCallback
    {
        public void onSSApiCounterDetailGet(boolean success, String key, Object result);
    }

    /**
     * Reads counter key with a GET at baseUrl/counter/key. key goes into the path without encoding
     * and with no trailing slash. The listener gets the key back with the raw body.
     */
    public void counterDetailGet(final String key, final CounterGetCallback listener)
    {
        if (CmsConfig.isNetworkAvailable(this.application) == false)
        {
            listener.onSSApiCounterDetailGet(false, key, null);
            return;
        }

        String url = String.format("%s/counter/%s", baseUrl, key);
        HttpTask task = new HttpTask();
        task.setParam(url, null, new ResponseCallback()
        {
            public void handleResponse(boolean success, String result)
            {
                if ((success == true) && (result != null))
                {
                    listener.onSSApiCounterDetailGet(true, key, result);
                }
                else
                {
                    listener.onSSApiCounterDetailGet(false, key, null);
                }
            }
        });

        task.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    public interface CounterSetCallback
    {
        public void onSSApiCounterDetailSet(boolean success, String key, Object result);
    }

    /**
     * Writes to the same path as counterDetailGet; the form fields turn it into a POST. title and
     * password are sent only when non-null. Any 2xx reply is success, and its body is passed on
     * unparsed.
     */
    public void counterDetailSet(final String key, int value, String title, String password, final CounterSetCallback listener)
    {
        if (CmsConfig.isNetworkAvailable(this.application) == false)
        {
            listener.onSSApiCounterDetailSet(false, key, null);
            return;
        }

        String url = String.format("%s/counter/%s", baseUrl, key);
        List<NameValue> paramList = new ArrayList<>();
        // Example: value -3 is sent as "-3".
        paramList.add(new NameValueParam("value", String.format(Locale.US, "%d", value)));
        if (title != null)
        {
            paramList.add(new NameValueParam("title", title));
        }
        if (password != null)
        {
            paramList.add(new NameValueParam("password", password));
        }
        HttpTask task = new HttpTask();
        task.setParam(url, paramList, new ResponseCallback()
        {
            public void handleResponse(boolean success, String result)
            {
                if ((success == true) && (result != null))
                {
                    listener.onSSApiCounterDetailSet(true, key, result);
                }
                else
                {
                    listener.onSSApiCounterDetailSet(false, key, null);
                }
            }
        });

        task.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    // HTTP 쓰레드 코드

    public interface ResponseCallback
    {
        /**
         * Invoked from doInBackground with (false, null) for any exception or non-2xx status, and
         * with (true, body) otherwise.
         */
        void handleResponse(boolean success, String result);
    }

    public interface NameValue
    {
        String getName();

        String getValue();
    }
    
    /**
     * The only NameValue implementation here; every form is built from these.
     */
    public static class NameValueParam implements NameValue
    {
        public String name;

        public String value;

        public NameValueParam(String name, String value)
        {
            super();
            // TextUtils.isEmpty rejects both null and the empty string. value has no check and may
            // be null.
            if (TextUtils.isEmpty(name))
            {
                throw new IllegalArgumentException("Name must not be null");
            }
            this.name = name;
            this.value = value;
        }

        public String getName()
        {
            return this.name;
        }

        public String getValue()
        {
            return this.value;
        }
    }

    /**
     * Non-static, so each task holds a reference to its SSApi. One instance serves one request,
     * and setParam must run before execute, because doInBackground reads url, params and callback
     * and ignores its Long arguments.
     */
    public class HttpTask extends SsAsyncTask<Long, Long, Long>
    {
        /**
         * null selects GET; any list, even an empty one, selects POST with a form body.
         */
        public List<NameValue> params = null;
        public String url = "";
        public ResponseCallback callback = null;

        @Override
        public Long doInBackground(Long... params)
        {
            String body;
            try
            {
                // Request.Builder.url throws for a URL it cannot parse, such as an empty string,
                // and that lands in the catch below.
                Request.Builder reqBuilder = new Request.Builder().url(url);
                // 파라미터가 있으면 POST 폼으로 전송, 없으면 GET
                if (this.params != null)
                {
                    FormBody.Builder rp = new FormBody.Builder();

                    for (NameValue param : this.params)
                    {
                        rp.add(param.getName(), param.getValue());
                    }
                    reqBuilder.post(rp.build());
                }
                // try-with-resources closes the response even when the status check throws.
                try (Response response = HttpClientHolder.getSharedHttpClient().newCall(reqBuilder.build()).execute())
                {
                    // Turning non-2xx statuses into an exception sends them down the same failure
                    // path as network errors.
                    if (!response.isSuccessful()) throw new IOException("Unexpected HTTP response: " + response.code() + " " + response.message());

                    body = response.body().string();
                }
            }
            catch (Exception ex)
            {
                // 에러...
                DebugLog.debug("ssapi", String.format("httpRequest exception : %s", ex.getMessage()));
                // An exception thrown by the listener on the failure path is swallowed, so
                // doInBackground still returns normally.
                try
                {
                    callback.handleResponse(false, null);
                }
                catch (Exception e)
                {
                    // 콜백하다가 에러... ㅡㅡ^
                }
                // The return value is always null; results travel only through the callback.
                return null;
            }
            // The success callback runs outside the catch, so one request gets one answer.
            callback.handleResponse(true, body);

            return null;
        }

        /**
         * Stores the request description. The list is kept by reference, so changing it before the
         * task runs changes what is sent.
         */
        public void setParam(String url, List<NameValue> params, ResponseCallback callback)
        {
            this.params = params;
            this.url = url;
            this.callback = callback;
        }
    }
}
