/*
 * Keeps one account object per normalized realm and talks to a player web service for register,
 * login, profile and key/value metadata calls. Each request method builds a URL and form
 * parameters, wraps an anonymous ResponseHandler, and runs a PrivateHttpRequestTask on the
 * instance's executor; the handler parses the JSON body, updates the key, name and email fields,
 * writes them to a realm-specific SharedPreferences file and then reports to a listener. The
 * static initialize must set appContext before any read of preferences, because getPreference
 * dereferences it without a check. The getters fall back to stored values when the in-memory
 * fields are null, and the register methods skip the network when matching keys are already
 * stored.
 */
package app.api;

import static java.lang.String.format;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import app.files.DebugLog;
import app.files.DeviceIdentifier;
import app.files.OneThreadExecutor;

import common.strings.LogMessageBuilder;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import http.form.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class Player {
    public static final String LOG_TAG = "sssapi_player";
    /**
     * Shared by every instance and set once by initialize; while it is null, putPreference and
     * removePreference silently do nothing, but getPreference throws a NullPointerException from
     * getPreferences.
     */
    public static Context appContext = null;
    /**
     * Compared with the stored "player" preference version in initialize; the stored version is
     * only ever raised to this value, never lowered.
     */
    public static final int VERSION = 1;
	public static final String SSSAPI_PLAYER_TEST_URL = "https://player-test.gameservice.example";
	public static final String SSSAPI_PLAYER_URL = "https://player.gameservice.example";
	/**
	 * Registry filled by inst, keyed by the trimmed lower-case realm, so differently spelled
	 * realms share one instance.
	 */
	public static ConcurrentHashMap<String, Player> instances = new ConcurrentHashMap<String, Player>();
	/**
	 * Static, so one value is shared across all realms and is lost when the process restarts; a
	 * non-empty value is one of the conditions for the early return in playerRegisterToXiaomi.
	 */
	public static String xiaomiSessionId = null;
	/**
	 * Every request task in this class is executed on this pool; the constructor always assigns
	 * it, and setExecutor can replace it for later calls.
	 */
	public ThreadPoolExecutor executor = null;
  	/**
  	 * Sent in the query string of the GET-style calls; request methods read this field directly
  	 * rather than through getPublicKey, so a value that exists only in preferences is not used
  	 * until a register call reloads it.
  	 */
  	public String publicKey = null;
  	/**
  	 * Sent as the "private_key" form field by the write calls; like publicKey, it is read straight
  	 * from the field.
  	 */
  	public String privateKey = null;
  	public String playerName = null;
    public String email = null;
    public String baseUrl = null;
    /**
     * Fixed for the life of the object; inst passes a normalized value, but the public constructor
     * stores whatever it is given.
     */
    public final String realm;

    /**
     * Synchronized on the class so that the get-then-put below is atomic; the concurrent map alone
     * would let two threads each create an instance for the same realm. For example, " Main " and
     * "main" both resolve to the entry "main".
     */
    synchronized public static Player inst(String realm) {
        realm = normalizeKey(realm);
        // A null or all-whitespace realm becomes null or empty after normalizing and yields no
        // instance.
        if(TextUtils.isEmpty(realm))
            return null;
        Player p = instances.get(realm);
        if(p != null)
            return p;
        p = new Player(realm);
        instances.put(realm, p);
        return p;
    }

	/**
	 * Only the first call with appContext still null does any work; later calls are ignored, even
	 * when they pass a different context.
	 */
	synchronized public static void initialize(Context ctx) {
		if (appContext == null) {
			// The application context is kept rather than the caller's context, so a short-lived
			// component is not held by this static field.
			appContext = ctx.getApplicationContext();
            ServiceApi.initialize(appContext);
			// Version bookkeeping: a stored version below VERSION, such as 0, is raised to 1, and
			// nothing else is migrated here.
			int preVersion = ServiceApi.getPreferenceVersion("player");
			if (preVersion < VERSION) {
				ServiceApi.setPreferenceVersion("player", VERSION);
			}
		}
	}

	/**
	 * Can run before initialize, so it touches only fields and the executor, not preferences.
	 */
	public Player(String realm) {
        this.realm = realm;

        // Production endpoint by default; setUrl can point the instance elsewhere, for example at
        // the test URL constant.
        baseUrl = SSSAPI_PLAYER_URL;

        // Create ThreadPool for Player.
        // instance can be created without initialize() method
        setExecutor(ServiceApi.config_UseSeperateThreadPool ? new OneThreadExecutor(LogMessageBuilder.newBuilder("sssapi_player_").append(realm).toString()) : ServiceApi.threadPool);
	}

	/**
	 * Returns null for null input; otherwise trims and lowercases, so "  EU-West " becomes
	 * "eu-west".
	 */
	public static String normalizeKey(String text) {
		if(text == null)
			return null;
		// Locale.US keeps the result independent of the device language, where lowercasing rules
		// differ, such as the Turkish dotted and dotless i.
		return text.trim().toLowerCase(Locale.US);
	}

    /**
     * Each realm gets its own preferences file named "SSApiPlayerPref_" plus the realm, so stored
     * keys and the device id are never shared between realms.
     */
    private SharedPreferences getPreferences() {
        if(TextUtils.isEmpty(realm))
            throw new IllegalStateException("Developer bug");
        String name = LogMessageBuilder.newBuilder("SSApiPlayerPref_").append(realm).toString();
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Unlike putPreference and removePreference, this has no appContext check, so reading before
     * initialize fails instead of returning the default.
     */
    private String getPreference(String key, String defaultvalue) {
        SharedPreferences pref = getPreferences();
		if (pref == null)
			return defaultvalue;
		return pref.getString(key, defaultvalue);
    }

    /**
     * Writes through apply, which updates the in-memory preferences at once and persists to disk
     * in the background; a null value removes the key, which playerUnRegister relies on.
     */
    private void putPreference(String key, String value) {
		if (appContext == null)
			return;
		SharedPreferences pref = getPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, value);
				editor.apply();
			}
		}
    }

    private void removePreference(String key) {
        if(appContext == null)
            return;
        SharedPreferences pref = getPreferences();
        if(pref == null)
            return;
        // Missing keys are skipped, so logging out when nothing is stored opens no editor.
        if(!pref.contains(key))
            return;
        SharedPreferences.Editor ed = pref.edit();
        if(ed == null)
            return;
        ed.remove(key);
        ed.apply();
    }

	public interface GetInfoListener {
		void onSSSApiPlayerGetInfo(boolean success, JsonWrapper jsonWrapper);
	}

	/**
	 * Reports success only when the transport succeeds and the body parses; the parsed name and
	 * email are then copied into the fields, with optString giving "" for absent keys.
	 */
	public void playerGetInfo(final GetInfoListener listener) {
		// The identity is sent in the query string, so this call passes no form parameters to the
		// task.
		String url = String.format("%s/get_info?public_key=%s", baseUrl, this.publicKey);

        PrivateHttpRequestTask.ResponseHandler taskHandler = new PrivateHttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success,
                    String responseBody) {
                try {
                    if (success && responseBody != null) {
						JsonWrapper jw = JsonWrapper.parse(responseBody);
						JSONObject jobj = jw.getJSONObject();
						Player.this.playerName = jobj.optString("name");
						Player.this.email = jobj.optString("email");
						listener.onSSSApiPlayerGetInfo(true, jw);
						return;
                    }
                } catch(Exception exc) {
                	DebugLog.error(LOG_TAG, "", exc);
                }
				// Reached on transport failure, a null body, or any exception while parsing or in
				// the success callback.
				listener.onSSSApiPlayerGetInfo(false, null);
            }
        };
        
        // Passing null as the parameters leaves the request without a form body.
        PrivateHttpRequestTask task = ServiceApi.createHttpRequestTask(appContext, url, null, taskHandler);
        task.execute(executor);
	}

	public interface GetMetaListener {
		void onSSSApiPlayerGetMeta(boolean success, JsonWrapper jsonWrapper);
	}

	/**
	 * Passes the whole parsed body to the listener without checking a "success" field, unlike
	 * playerClearMeta and playerSetMeta.
	 */
	public void playerGetMeta(String key, final GetMetaListener listener) {
		String url = String.format("%s/get_meta?public_key=%s&key=%s", baseUrl, this.publicKey, key);
		
		PrivateHttpRequestTask.ResponseHandler taskHandler = new PrivateHttpRequestTask.ResponseHandler() {
			@Override
			public void handleResponse(boolean success,
					String responseBody) {
				try {
					// Only a failed transport, a null body or a parse exception leads to the false
					// callback below.
					if (success && responseBody != null) {
						JsonWrapper jw = JsonWrapper.parse(responseBody);
						listener.onSSSApiPlayerGetMeta(true, jw);
						return;
					}
				} catch(Exception exc) {
                	DebugLog.error(LOG_TAG, "", exc);
				}
				listener.onSSSApiPlayerGetMeta(false, null);
			}
		};
		
		PrivateHttpRequestTask task = ServiceApi.createHttpRequestTask(appContext, url, null, taskHandler);
		task.execute(executor);
	}

    public interface ClearMetaListener {
        void onSSSApiPlayerClearMeta(boolean success, String _tag);
    }

    /**
     * The tag is sent only when it has visible characters, but the listener always gets back the
     * caller's original tag, including null or blank.
     */
    public void playerClearMeta(String key, final String _tag, final ClearMetaListener listener) {
        String url = String.format("%s/clear_meta/", baseUrl);

        RequestParams params = new RequestParams();
        params.add("private_key", this.privateKey);
        params.add("key", key);
        // A tag of "  " is trimmed to length zero and left out of the request.
        if ((null != _tag) && (0 < _tag.trim().length())) {
            params.add("_tag", _tag);
        }

        PrivateHttpRequestTask.ResponseHandler taskHandler = new PrivateHttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success,
                    String responseBody) {
            	try {
            		// The body is parsed only after the transport flag and null check pass;
            		// success also needs the JSON field "success" to be true, and a missing field
            		// counts as false.
            		if (success && responseBody != null && new JSONObject(responseBody).optBoolean("success", false)) {
            			listener.onSSSApiPlayerClearMeta(true, _tag);
            			return;
            		}
            	} catch (JSONException e) {}
                listener.onSSSApiPlayerClearMeta(false, _tag);
            }
        };
        
        PrivateHttpRequestTask task = ServiceApi.createHttpRequestTask(appContext, url, params.build(), taskHandler);
        task.execute(executor);
    }

	public interface LoginListener {
		void onSSSApiPlayerLoggedin(boolean success);
	}

	/**
	 * Logs in with a password and, on success, replaces the stored keys, realm and name; the email
	 * argument is sent but not kept in the email field.
	 */
	public void playerLogin(String email, String password, final LoginListener listener) {
		String url = String.format("%s/login/", baseUrl);
		
		// The device id is created once per realm and then reused from preferences; every
		// register, login and unregister call shares this lazy pattern.
		String deviceId = getPreference("SSAPI_DEVICE_ID", null);
		if (deviceId == null) {
			deviceId = DeviceIdentifier.getSSUDID(appContext);
			putPreference("SSAPI_DEVICE_ID", deviceId);
		}
		
        RequestParams params = new RequestParams();
        params.add("realm", this.realm);
        params.add("email", email);
        params.add("password", password);
        params.add("device_id", deviceId);
        
        PrivateHttpRequestTask.ResponseHandler taskHandler = new PrivateHttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success,
                    String responseBody) {
                try {
                    if(success && responseBody != null) {
                        JSONObject json = new JSONObject(responseBody);
						// optBoolean with no default treats a missing "success" field as false, so
						// such a body goes to the error log branch.
						if (json.optBoolean("success")) {
							Player.this.publicKey = json.optString("public_key");
							Player.this.privateKey = json.optString("private_key");
                            String realm = json.optString("realm");
                            // A realm in the response that differs is only logged; the local realm
                            // stays and is the one written to preferences.
                            if(Player.this.realm.equals(realm) == false)
                                Log.e(LOG_TAG, "Realm is different ["+Player.this.realm+"] != ["+realm+"]");
							Player.this.playerName = json.optString("name");
							// Persisting here lets the getters and the register early returns
							// recover the account after a restart.
							putPreference("SSAPI_PUBLIC_KEY", Player.this.publicKey);
							putPreference("SSAPI_PRIVATE_KEY", Player.this.privateKey);
							putPreference("SSAPI_REALM", Player.this.realm);
							putPreference("SSAPI_PLAYER_INFO_NAME", Player.this.playerName);
							listener.onSSSApiPlayerLoggedin(true);
							return;
                        } else {
                        	DebugLog.error("SSAPI", json.optString("message"));
                        }
                    }
                } catch(Exception exc) {}
				// Also reached when parsing throws, because that exception is swallowed without
				// logging.
				listener.onSSSApiPlayerLoggedin(false);
            }
        };
        
        PrivateHttpRequestTask task = ServiceApi.createHttpRequestTask(appContext, url, params.build(), taskHandler);
        task.execute(executor);
	}

	/**
	 * Clears local state only; no request is sent. The stored connect user ids are removed as
	 * well, so the next connect-register call contacts the server. The device id is kept, so the
	 * same id is reused afterwards.
	 */
	public synchronized void playerLogout() {
		removePreference("SSAPI_PUBLIC_KEY");
		removePreference("SSAPI_PRIVATE_KEY");
		removePreference("SSAPI_REALM");
		removePreference("SSAPI_PLAYER_INFO_NAME");
		removePreference("SSAPI_KAKAO_USERID");
		removePreference("SSAPI_FACEBOOK_USERID");
		publicKey = null;
		privateKey = null;
		playerName = null;
		email = null;
	}
	
	public interface RegisterListener {
		void onSSSApiPlayerRegistered(boolean success, boolean newAccount);
	}

	public interface UnRegisterListener {
		void onSSSApiPlayerUnRegistered(boolean success);
	}
	
	public interface SetMetaListener {
		void onSSSApiPlayerSetMeta(boolean success);
	}

	public interface KakaoPaymentListener{
		void onSSSApiConnectkakaoSendPayment(boolean success);
	}

	public interface SetInfoListener {
		void onSSSApiPlayerSetInfo(boolean success, String message);
	}

    /**
     * Sets the shared static session id and returns the same value; the register handler calls it
     * once a connect registration succeeds.
     */
    public static String xiaomiSessionId(String sessid) {
        xiaomiSessionId = sessid;
        return sessid;
    }

	/**
	 * Affects only tasks started after the call; tasks already handed to the old executor stay
	 * there.
	 */
	public synchronized void setExecutor(ThreadPoolExecutor executor) {
		this.executor = executor;
	}

    public interface MetaByConnectIdListener {
        void onSSSApiPlayerGetMetaByConnectId(boolean success, JsonWrapper jsonWrapper, String _tag);
    }

    /**
     * Returns the field when set, otherwise the stored name; the stored value is not copied back
     * into the field, so each call reads preferences again until a field is set.
     */
    synchronized public String getPlayerName() {
        if(playerName == null)
            return getPreference("SSAPI_PLAYER_INFO_NAME", null);
        return playerName;
    }

    synchronized public String getPublicKey() {
        if(publicKey == null)
            return getPreference("SSAPI_PUBLIC_KEY", null);
        return publicKey;
    }

    synchronized public String getPrivateKey() {
        if(privateKey == null)
            return getPreference("SSAPI_PRIVATE_KEY", null);
        return privateKey;
    }

    synchronized public String getRealm() {
        return realm;
    }

    /**
     * If both keys are stored, the listener is called synchronously on the caller's thread with
     * newAccount false and no request is made; otherwise it registers by device id.
     */
    public void playerRegister(final RegisterListener listener) {
        String _publicKey = getPreference("SSAPI_PUBLIC_KEY", null);
		String _privateKey = getPreference("SSAPI_PRIVATE_KEY", null);
		// Both keys must be present; a stored public key alone still leads to a network
		// registration.
		if ((_publicKey != null) && (_privateKey != null)) {
			this.publicKey = _publicKey;
			this.privateKey = _privateKey;
			this.playerName = getPreference("SSAPI_PLAYER_INFO_NAME", null);
			DebugLog.debug(LOG_TAG, "Already registered. Call listener with local data, user_id="+this.playerName);
			listener.onSSSApiPlayerRegistered(true, false);
			return;
		}
		
		String deviceId = getPreference("SSAPI_DEVICE_ID", null);
		if (deviceId == null) {
			deviceId = DeviceIdentifier.getSSUDID(appContext);
			putPreference("SSAPI_DEVICE_ID", deviceId);
		}
		
		String url = String.format("%s/register/", baseUrl);

        RequestParams params = new RequestParams();
		params.add("realm", this.realm);
		params.add("device_id", deviceId);
		
        PrivateHttpRequestTask.ResponseHandler taskHandler = new PrivateHttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success,
                    String body) {
        		
            	// A null jobj marks failure. Only the JSONObject constructor can throw below, and
            	// it runs first, so a malformed body leaves the fields untouched.
            	JSONObject jobj = null;
            	boolean newAccount = false;
            	if (success && body != null) {
		        	try {
						jobj = new JSONObject(body);

						// Set Public Key
						Player.this.publicKey = jobj.optString("public_key");

						// Set Private Key
						Player.this.privateKey = jobj.optString("private_key");
                        String realm = jobj.optString("realm");
                        if(Player.this.realm.equals(realm) == false)
                            Log.e(LOG_TAG, "Realm is different ["+Player.this.realm+"] != ["+realm+"]");
						Player.this.playerName = jobj.optString("name");
						// A missing "new" field reads as false, so the listener reports an
						// existing account.
						newAccount = jobj.optBoolean("new");
		        	} catch (JSONException e) {
		        		e.printStackTrace();
		        		jobj = null;
					}
				}

				// Any well-formed JSON body counts as success here; unlike playerLogin, no
				// "success" field is checked, so empty optString results can be stored as keys.
				if (jobj != null) {
						putPreference("SSAPI_PUBLIC_KEY", Player.this.publicKey);
						putPreference("SSAPI_PRIVATE_KEY", Player.this.privateKey);
						putPreference("SSAPI_REALM", Player.this.realm);
						putPreference("SSAPI_PLAYER_INFO_NAME", Player.this.playerName);
					listener.onSSSApiPlayerRegistered(true, newAccount);
        		} else {
					listener.onSSSApiPlayerRegistered(false, false);
				}
			}
		};
			
		PrivateHttpRequestTask task = ServiceApi.createHttpRequestTask(appContext, url, params.build(), taskHandler);
		task.execute(executor);
	}

    /**
     * Synchronized and guarded against an empty realm, unlike playerRegister. The early return
     * also requires the static session id, which is null after a process restart, so a restarted
     * app registers again even when keys are stored.
     */
    synchronized public void playerRegisterToXiaomi(String appId, String userUid, String sessionId, final RegisterListener listener) {
        if(TextUtils.isEmpty(realm))
            throw new IllegalStateException("Realm is empty");

        String _publicKey = getPreference("SSAPI_PUBLIC_KEY", null);
        String _privateKey = getPreference("SSAPI_PRIVATE_KEY", null);
        // All three conditions must hold; keys stored by a plain playerRegister plus a session id
        // from an earlier call in the same process are enough to skip the request.
        if((_publicKey != null) && (_privateKey != null) && TextUtils.isEmpty(xiaomiSessionId) == false) {
            this.publicKey = _publicKey;
            this.privateKey = _privateKey;
            this.playerName = getPreference("SSAPI_PLAYER_INFO_NAME", null);
            DebugLog.debug(LOG_TAG, "Already registered. Call listener with local data, user_id="+this.playerName);
            listener.onSSSApiPlayerRegistered(true, false);
            return;
        }

        // The device id is created and stored as in the other register calls, even though this
        // request's parameters carry the connect account fields instead.
        String deviceId = getPreference("SSAPI_DEVICE_ID", null);
        if(deviceId == null) {
            deviceId = DeviceIdentifier.getSSUDID(appContext);
            putPreference("SSAPI_DEVICE_ID", deviceId);
        }

        DebugLog.debug(LOG_TAG, format("device id = %s", deviceId));

        String url = format("%s/connect/xiaomi/register/", baseUrl);
        RequestParams params = new RequestParams();
        params.add("realm", realm);
        params.add("user_uid", userUid);
        params.add("session_string", sessionId);
        params.add("app_id", appId);

        PrivateHttpRequestTask.ResponseHandler taskHandler = new PrivateHttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String body) {

                JSONObject jobj = null;
                boolean newAccount = false;
                if(success && body != null) {
                    try {
						jobj = new JSONObject(body);
						// Set Public Key
						Player.this.publicKey = jobj.optString("public_key");

						// Set Private Key
						Player.this.privateKey = jobj.optString("private_key");
                        Player.this.playerName = jobj.optString("name");
                        String realm = jobj.optString("realm");
                        if(Player.this.realm.equals(realm) == false)
                            Log.e(LOG_TAG, "Realm is different ["+Player.this.realm+"] != ["+realm+"]");


                        newAccount = jobj.optBoolean("new");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        jobj = null;
                    }
                }

                if(jobj != null) {
                    putPreference("SSAPI_PUBLIC_KEY", Player.this.publicKey);
                    putPreference("SSAPI_PRIVATE_KEY", Player.this.privateKey);
                    putPreference("SSAPI_REALM", Player.this.realm);
                    putPreference("SSAPI_PLAYER_INFO_NAME", Player.this.playerName);

                    // The connect credentials are stored alongside the keys, and the static
                    // session id is updated so later calls in this process can take the early
                    // return.
                    putPreference("SSAPI_XIAOMI_USERUID", userUid);
                    putPreference("SSAPI_XIAOMI_APPID", appId);
                    putPreference("SSAPI_XIAOMI_SESSIONID", sessionId);
                    xiaomiSessionId(sessionId);
                    listener.onSSSApiPlayerRegistered(true, newAccount);
                } else {
                    listener.onSSSApiPlayerRegistered(false, false);
                }
            }
        };

        PrivateHttpRequestTask task = ServiceApi.createHttpRequestTask(appContext, url, params.build(), taskHandler);
        task.execute(executor);
    }

	/**
	 * The early return needs a stored connect user id, which only a successful call to this method
	 * writes, so keys from playerRegister alone still trigger a request.
	 */
	synchronized public void playerRegisterToFacebook(final String facebookUserId, String facebookAccessToken, String ad_id, final RegisterListener listener) {
		if(TextUtils.isEmpty(realm))
            throw new IllegalStateException("Realm is empty");
		String _publicKey = getPreference("SSAPI_PUBLIC_KEY", null);
		String _privateKey = getPreference("SSAPI_PRIVATE_KEY", null);
		String _facebookId = getPreference("SSAPI_FACEBOOK_USERID", null);
		// For example, stored keys with no stored connect user id take the network path and, on
		// success, overwrite the stored keys.
		if ((_publicKey != null) && (_privateKey != null) && (_facebookId != null)) {
			this.publicKey = _publicKey;
			this.privateKey = _privateKey;
			this.playerName = getPreference("SSAPI_PLAYER_INFO_NAME", null);
			DebugLog.debug(LOG_TAG, "Already registered. Call listener with local data, user_id="+this.playerName);
			listener.onSSSApiPlayerRegistered(true, false);
			return;
		}
		
		String deviceId = getPreference("SSAPI_DEVICE_ID", null);
		if (deviceId == null) {
			deviceId = DeviceIdentifier.getSSUDID(appContext);
			putPreference("SSAPI_DEVICE_ID", deviceId);
		}
		
		DebugLog.debug(LOG_TAG, format("device id = %s", deviceId));
		
		String url = format("%s/connect/facebook/register/", baseUrl);

        RequestParams params = new RequestParams();
		params.add("realm", this.realm);
		params.add("user_id", facebookUserId);
		params.add("access_token", facebookAccessToken);
		params.add("client_id", ad_id);
		
        PrivateHttpRequestTask.ResponseHandler taskHandler = new PrivateHttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success,
                    String body) {
        		
            	JSONObject jobj = null;
            	boolean newAccount = false;
            	if (success && body != null) {
		        	try {
						jobj = new JSONObject(body);

						// Set Public Key
						Player.this.publicKey = jobj.optString("public_key");

						// Set Private Key
						Player.this.privateKey = jobj.optString("private_key");
                        Player.this.playerName = jobj.optString("name");
                        String realm = jobj.optString("realm");
                        if(Player.this.realm.equals(realm) == false)
                            Log.e(LOG_TAG, "Realm is different ["+Player.this.realm+"] != ["+realm+"]");

						newAccount = jobj.optBoolean("new");
		        	} catch (JSONException e) {
		        		e.printStackTrace();
		        		jobj = null;
					}
				}

				if (jobj != null) {
					putPreference("SSAPI_PUBLIC_KEY", Player.this.publicKey);
					putPreference("SSAPI_PRIVATE_KEY", Player.this.privateKey);
					putPreference("SSAPI_REALM", Player.this.realm);
					putPreference("SSAPI_PLAYER_INFO_NAME", Player.this.playerName);

					// Stores the caller's user id argument, not a value from the response.
					putPreference("SSAPI_FACEBOOK_USERID", facebookUserId);
					listener.onSSSApiPlayerRegistered(true, newAccount);
        		} else {
					listener.onSSSApiPlayerRegistered(false, false);
				}
			}
		};

		PrivateHttpRequestTask task = ServiceApi.createHttpRequestTask(appContext, url, params.build(), taskHandler);
		task.execute(executor);
	}

	/**
	 * Has the same early return and storage pattern as playerRegisterToFacebook, but is neither
	 * synchronized nor guarded by an explicit realm check; an empty realm still throws inside
	 * getPreferences.
	 */
	public void playerRegisterToKakao(String userId, String accessToken, String ad_id, String sdkver, final RegisterListener listener) {
		String _publicKey = getPreference("SSAPI_PUBLIC_KEY", null);
		String _privateKey = getPreference("SSAPI_PRIVATE_KEY", null);
		String _kakaoId = getPreference("SSAPI_KAKAO_USERID", null);
		// Requires both keys and a stored connect user id, which only the success path of this
		// method writes.
		if ((_publicKey != null) && (_privateKey != null) && (_kakaoId != null)) {
			this.publicKey = _publicKey;
			this.privateKey = _privateKey;
			this.playerName = getPreference("SSAPI_PLAYER_INFO_NAME", null);
			DebugLog.debug(LOG_TAG, "Already registered. Call listener with local data, user_id="+this.playerName);
			listener.onSSSApiPlayerRegistered(true, false);
			return;
		}

		String deviceId = getPreference("SSAPI_DEVICE_ID", null);
		if (deviceId == null) {
			deviceId = DeviceIdentifier.getSSUDID(appContext);
			putPreference("SSAPI_DEVICE_ID", deviceId);
		}

		String url = format("%s/connect/kakao/register/", baseUrl);

		RequestParams params = new RequestParams();
        params.add("realm", this.realm);
		params.add("user_id", userId);
		params.add("access_token", accessToken);
		params.add("client_id", ad_id);
		params.add("sdkver", sdkver);

		PrivateHttpRequestTask.ResponseHandler taskHandler = new PrivateHttpRequestTask.ResponseHandler() {
			@Override
			public void handleResponse(boolean success,
									   String body) {

				JSONObject jobj = null;
				boolean newAccount = false;
				if (success && body != null) {
					try {
						jobj = new JSONObject(body);

						// Set Public Key
						Player.this.publicKey = jobj.optString("public_key");

						// Set Private Key
						Player.this.privateKey = jobj.optString("private_key");
                        Player.this.playerName = jobj.optString("name");
                        String realm = jobj.optString("realm");
                        if(Player.this.realm.equals(realm) == false)
                            Log.e(LOG_TAG, "Realm is different ["+Player.this.realm+"] != ["+realm+"]");

						newAccount = jobj.optBoolean("new");
					} catch (JSONException e) {
						e.printStackTrace();
						jobj = null;
					}
				}

				if (jobj != null) {
					putPreference("SSAPI_PUBLIC_KEY", Player.this.publicKey);
					putPreference("SSAPI_PRIVATE_KEY", Player.this.privateKey);
					putPreference("SSAPI_REALM", Player.this.realm);
					putPreference("SSAPI_PLAYER_INFO_NAME", Player.this.playerName);

					putPreference("SSAPI_KAKAO_USERID", userId);
					listener.onSSSApiPlayerRegistered(true, newAccount);
				} else {
					listener.onSSSApiPlayerRegistered(false, false);
				}
			}
		};

		PrivateHttpRequestTask task = ServiceApi.createHttpRequestTask(appContext, url, params.build(), taskHandler);
		task.execute(executor);
	}

    /**
     * Sends purchase details with no player keys; all values, including the price, are passed as
     * strings exactly as given.
     */
    public void connectKakaoSendPayment(String userId, String clientId, String platform, String os, String price, String currency, String countryIso, final KakaoPaymentListener listener) {
        String url = format("%s/connect/kakao/payment/", baseUrl);

        RequestParams params = new RequestParams();
        params.add("user_id", userId);
        params.add("client_id", clientId);
        params.add("platform", platform);
        params.add("os", os);
        params.add("price", price);
        params.add("currency", currency);
        params.add("country_iso", countryIso);

        PrivateHttpRequestTask.ResponseHandler taskHandler = new PrivateHttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String responseBody) {
                     try {
						 if(success && responseBody != null) {
							 JSONObject json = new JSONObject(responseBody);
							 // True only when the body parses and "success" is true; a missing
							 // field defaults to false.
							 if (json.optBoolean("success", false)) {
								 listener.onSSSApiConnectkakaoSendPayment(true);
								 return;
							 }
						 }
					 } catch(Exception exc) {}
				listener.onSSSApiConnectkakaoSendPayment(false);
            }
        };

        PrivateHttpRequestTask task = ServiceApi.createHttpRequestTask(appContext, url, params.build(), taskHandler);
        task.execute(executor);
    }

	/**
	 * Identifies the account by privateKey and device id; on transport success the body is not
	 * read at all.
	 */
	public void playerUnRegister(final UnRegisterListener listener) {
		String url = format("%s/unregister/", baseUrl);
		
		String deviceId = getPreference("SSAPI_DEVICE_ID", null);
		if (deviceId == null) {
			deviceId = DeviceIdentifier.getSSUDID(appContext);
			putPreference("SSAPI_DEVICE_ID", deviceId);
		}
		
        RequestParams params = new RequestParams();
		params.add("private_key", this.privateKey);
		params.add("device_id", deviceId);
		
        PrivateHttpRequestTask.ResponseHandler taskHandler = new PrivateHttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success,
                    String responseBody) {
        		
            	if (success) {
            		// Writing null removes each key, so the getters then return null once the
            		// fields are cleared; only stored values change here, and the in-memory key
            		// and name fields keep their values.
            		putPreference("SSAPI_PUBLIC_KEY", null);
		        	putPreference("SSAPI_PRIVATE_KEY", null);
		        	putPreference("SSAPI_REALM", null);
		        	putPreference("SSAPI_PLAYER_INFO_NAME", null);
					listener.onSSSApiPlayerUnRegistered(true);
        		} else {
					listener.onSSSApiPlayerUnRegistered(false);
				}
        	}
        };
        
        PrivateHttpRequestTask task = ServiceApi.createHttpRequestTask(appContext, url, params.build(), taskHandler);
        task.execute(executor);
	}

	/**
	 * Each argument left null is omitted from the request and leaves its local field unchanged;
	 * the password values are only sent, never kept.
	 */
	public void playerSetInfo(final String name, final String email, String password, String old_password, final SetInfoListener listener) {
		String url = format("%s/set_info/", baseUrl);
		RequestParams params = new RequestParams();
		params.add("private_key", this.privateKey);
		if (name != null)
			params.add("name", name);
		if (email != null)
			params.add("email", email);
		if (password != null)
			params.add("password", password);
		if (old_password != null)
			params.add("old_password", old_password);
		
        PrivateHttpRequestTask.ResponseHandler taskHandler = new PrivateHttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success,
                    String responseBody) {
            	try {
            		if (success && responseBody != null) {
	            		JSONObject jobj = new JSONObject(responseBody);
	            		// On success only the in-memory name and email are updated; the stored
	            		// name is not rewritten, so getPlayerName after a restart returns the
	            		// earlier stored value.
	            		if (jobj.optBoolean("success", false)) {
							if (name != null)
								Player.this.playerName = name;
							if (email != null)
								Player.this.email = email;
							listener.onSSSApiPlayerSetInfo(true, null);
							return;
	            		} else {
							// A server "message" is forwarded when present and not JSON null;
							// otherwise control falls through to the generic "error" result.
							if (!jobj.isNull("message")) {
								listener.onSSSApiPlayerSetInfo(false, jobj.getString("message"));
								return;
							}
	            		}
            		}
            	} catch (Exception e) {}
				// Covers transport failure, a null body, a parse exception and a false "success"
				// without a usable message.
				listener.onSSSApiPlayerSetInfo(false, format("error"));
            }
        };
        
        PrivateHttpRequestTask task = ServiceApi.createHttpRequestTask(appContext, url, params.build(), taskHandler);
        task.execute(executor);
	}

	/**
	 * Serializing the value inside the try means a null value or a serialization failure reports
	 * false synchronously on the caller's thread, before any request is made.
	 */
	public void playerSetMeta(String key, JsonWrapper value, final SetMetaListener listener) {
		String url = format("%s/set_meta/", baseUrl);
		
        RequestParams params = new RequestParams();
		try {
			params.add("value", value.getJsonString());
			params.add("private_key", this.privateKey);
			params.add("key", key);
		} catch (Exception e) {
			listener.onSSSApiPlayerSetMeta(false);
			return;
		}
        
        PrivateHttpRequestTask.ResponseHandler taskHandler = new PrivateHttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success,
                    String responseBody) {
            	try {
            		if (success && responseBody != null) {
	            		JSONObject jobj = new JSONObject(responseBody);
	            		if (jobj.optBoolean("success", false)) {
							listener.onSSSApiPlayerSetMeta(true);
							return;
	            		}
            		}
            	} catch (Exception e) {}
				listener.onSSSApiPlayerSetMeta(false);
            }
        };
        
        PrivateHttpRequestTask task = ServiceApi.createHttpRequestTask(appContext, url, params.build(), taskHandler);
        task.execute(executor);
	}

	public interface SetMetaExtensionListener {
		void onSSSApiPlayerSetMetaExtension(boolean success, JsonWrapper jsonWrapper, String _tag);
	}

	/**
	 * Same endpoint as playerSetMeta, with an optional tag, an optional "operator" and a "getkey"
	 * that names which object in the response is returned to the listener.
	 */
	public void playerSetMetaExtension(String key, JsonWrapper value, final String _tag, String getkey, String operation, final SetMetaExtensionListener listener) {
		String url = format("%s/set_meta/", baseUrl);

		RequestParams params = new RequestParams();
		try {
			params.add("value", value.getJsonString());
			params.add("private_key", this.privateKey);
			params.add("key", key);

			// Blank tags are not sent; the failure callbacks still return the caller's original
			// tag.
			if ((null != _tag) && (0 < _tag.trim().length())) {
				params.add("_tag", _tag);
			}

			// Only the "getkey" parameter changes; "key" was already added with the original name.
			// For example, key "score" with getkey "best" sends key=score and getkey=best, while a
			// blank getkey sends getkey=score.
			if ((null != getkey) && (0 < getkey.trim().length())) {
				key = getkey;
			}

			if ((null != operation) && (0 < operation.trim().length())) {
				params.add("operator", operation);
			}
			// Always sent, defaulting to the metadata key itself when getkey is null or blank.
			params.add("getkey", key);
		} catch (Exception e) {
			listener.onSSSApiPlayerSetMetaExtension(false, null, _tag);
			return;
		}

		// The final copy is needed because key is reassigned above, and the anonymous handler can
		// capture only effectively final locals.
		final String key_tmp = key;

		PrivateHttpRequestTask.ResponseHandler taskHandler = new PrivateHttpRequestTask.ResponseHandler() {
			@Override
			public void handleResponse(boolean success,
									   String responseBody) {
				try {
					if(success && responseBody != null) {
						JSONObject jobj = new JSONObject(responseBody);
						if (jobj.optBoolean("success", false)) {
							// This local tag comes from the response, defaulting to "", and hides
							// the method's tag parameter inside this block.
							String _tag = jobj.optString("_tag", "");
							// getJSONObject throws when the named entry is missing or is not an
							// object; the catch below then turns that into a failure with the
							// caller's tag.
							JsonWrapper jw = JsonWrapper.parse(jobj.getJSONObject(key_tmp).toString());
							listener.onSSSApiPlayerSetMetaExtension(true, jw, _tag);
							return;
						}
					}
				} catch(Exception exc) {
                	DebugLog.error(LOG_TAG, "", exc);
				}
				listener.onSSSApiPlayerSetMetaExtension(false, null, _tag);
			}
		};

		PrivateHttpRequestTask task = ServiceApi.createHttpRequestTask(appContext, url, params.build(), taskHandler);
		task.execute(executor);
	}

	/**
	 * Looks up metadata by connect user id and client id without sending this player's keys; as in
	 * playerGetMeta, any parseable body counts as success.
	 */
	public void playerGetMetaByFacebookId(String user_id, String client_id, String key, final String _tag, final MetaByConnectIdListener listener) {
		String url = format("%s/connect/facebook/meta/", baseUrl);

		RequestParams params = new RequestParams();
		params.add("key", key);
		params.add("user_id", user_id);
		params.add("client_id", client_id);

		if ((null != _tag) && (0 < _tag.trim().length())) {
			params.add("_tag", _tag);
		}

		PrivateHttpRequestTask.ResponseHandler taskHandler = new PrivateHttpRequestTask.ResponseHandler() {
			@Override
			public void handleResponse(boolean success,
									   String responseBody) {
				try {
					if (success && responseBody != null) {
						JSONObject jobj = new JSONObject(responseBody);
						// The tag passed on success is read from the response and shadows the
						// parameter; failure reports the parameter instead.
						String _tag = jobj.optString("_tag", "");
						JsonWrapper jw = JsonWrapper.parse(responseBody);
						listener.onSSSApiPlayerGetMetaByConnectId(true, jw, _tag);
						return;
					}
				} catch (Exception e) {
                	DebugLog.error(LOG_TAG, "", e);
				}
				// For example, a transport failure with tag "t1" reports false, null and "t1".
				listener.onSSSApiPlayerGetMetaByConnectId(false, null, _tag);
			}
		};

		PrivateHttpRequestTask task = ServiceApi.createHttpRequestTask(appContext, url, params.build(), taskHandler);
		task.execute(executor);
	}

	/**
	 * Same request and result handling as playerGetMetaByFacebookId, against the other connect
	 * endpoint.
	 */
	public void playerGetMetaByKakaoId(String user_id, String client_id, String key, final String _tag, final MetaByConnectIdListener listener) {
		String url = format("%s/connect/kakao/meta/", baseUrl);

		RequestParams params = new RequestParams();
		params.add("key", key);
		params.add("user_id", user_id);
		params.add("client_id", client_id);

		if ((null != _tag) && (0 < _tag.trim().length())) {
			params.add("_tag", _tag);
		}

		PrivateHttpRequestTask.ResponseHandler taskHandler = new PrivateHttpRequestTask.ResponseHandler() {
			@Override
			public void handleResponse(boolean success,
									   String responseBody) {
				try {
					if (success && responseBody != null) {
						JSONObject jobj = new JSONObject(responseBody);
						// The response tag defaults to "" when absent, so a successful callback
						// can report "" even though the caller passed a tag.
						String _tag = jobj.optString("_tag", "");
						JsonWrapper jw = JsonWrapper.parse(responseBody);
						listener.onSSSApiPlayerGetMetaByConnectId(true, jw, _tag);
						return;
					}
				} catch (Exception e) {
                	DebugLog.error(LOG_TAG, "", e);
				}
				listener.onSSSApiPlayerGetMetaByConnectId(false, null, _tag);
			}
		};

		PrivateHttpRequestTask task = ServiceApi.createHttpRequestTask(appContext, url, params.build(), taskHandler);
		task.execute(executor);
	}

    /**
     * Replaces the base URL for requests started afterwards; this method is not synchronized,
     * unlike setExecutor.
     */
    public void setUrl(String url) {
    	baseUrl = url;
    }
}
