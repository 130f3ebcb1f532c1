/*
 * Links native game code to the SSApi server service. Each call is passed on to SSApi with a
 * callback, and the callback wraps the result in a Runnable on mQueueMessage that calls the
 * matching native on* method. Metadata fetched from the server is encrypted with mDefaultSeed and
 * cached in one of two tables: mInfo for the player's own data, and mKakaoInfo for Kakao and
 * Facebook lookups. playerGetLocalMetaByKey decrypts from mInfo. Call setActivity and
 * setQueueMessage first: setActivity hands the Application to SSApi, and every result is delivered
 * through the queue.
 */
package kr.co.sysavan;

import android.app.Activity;

import app.files.SSApi;
import app.files.SsCrypto;
import app.launch.AppContext;

import java.util.Hashtable;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

import org.json.JSONObject;

public class SSGameIServiceAPI {
	/**
	 * The seed SsCrypto uses for both setEncryptVal and getDecryptVal. Changing it at runtime
	 * leaves earlier cache entries encrypted under the old value.
	 */
	public static String mDefaultSeed = "REPLACE_WITH_SEED";
	public static Hashtable<String, Object> mInfo = new Hashtable<String, Object>();	// 공유하고 있던 데이터
	public static Hashtable<String, Object> mKakaoInfo = new Hashtable<String, Object>();	// 카카오 전송을 위한 데이터
	
	public static Activity mAct;
	public static CommonGLQueueMessage			mQueueMessage;
	
	public static void setActivity(Activity act) {
		mAct = act;
		// mAct must be non-null here, since its Application is read at once.
		SSApi.inst().setApplication(mAct.getApplication());
	}
	public static void setQueueMessage(CommonGLQueueMessage queues) {
		mQueueMessage = queues;
	}
	
	public static boolean isLoggedIn() {
		// 서버에서 리턴해준 키가 있는지 확인해서 있으면 로그인 되있는 것.
		String privateKey = SSApi.inst().getPrivateKey();
		// Logged in means SSApi holds a non-empty private key, which is not checked against the
		// server.
		if (AppContext.isEmptyString(privateKey) == false) {
			return true;
		}
		return false;
	}
	
	public static String getPlayerName() {
		String name = SSApi.inst().getPlayerName();
		// A null name becomes "", so native code never receives null.
		return (name == null) ? "" : name;
	}
	
	// 디바이스에 저장된 내 정보 뽑기
	public static void clearLocalMeta() {
		// Only mInfo is cleared; entries in mKakaoInfo stay.
		mInfo.clear();
	}
	public static String playerGetLocalMetaByKey(String key) {
		// Gives "" when the key was never cached or when decryption fails.
		return getDecryptVal(key, mInfo);
	}
	
	// 내 정보 다 날리기
	public static native void onPlayerClearMetaByKey(boolean result, String key);
	public static void playerClearMetaByKey(final String key, String clearData) {
		// The mInfo cache is not touched here, so an earlier cached value for this key stays until
		// clearLocalMeta.
		SSApi.inst().playerClearMeta(key, clearData, new SSApi.ClearMetaCallback() {
			@Override
			public void onSSApiPlayerClearMeta(final boolean result, final String key) {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						onPlayerClearMetaByKey(result, key);
					}
				};
				mQueueMessage.run(task);
			}
		});
	}
	// 이벤트 리스트 가져오기
	public static native void onEventList(boolean result, String encodeTxt);
	public static void eventList(final boolean isShowAlert) {
		SSApi.inst().eventList(isShowAlert, new SSApi.EventListCallback() {
			@Override
			public void onSSApiEventList(final boolean result, Object encodeTxt) {
				// 타입은 무시하고 전달한다
				String jsonStr = "{}";
				// A null payload becomes "{}"; any other object goes through as its toString text.
				if (encodeTxt != null) {
					jsonStr = encodeTxt.toString();
				}
				final String final_data = jsonStr;
				Runnable task = new Runnable() {
					@Override
					public void run() {
						onEventList(result, final_data);
					}
				};
				mQueueMessage.run(task);
			}
		});
	}
	// 이벤트 적용 요청
	public static native void onEventApply(boolean result, int eventid, int result_code);
	public static void eventApply(final int eventId) {
		SSApi.inst().eventApplyByEventId(eventId, new SSApi.EventAppliedCallback() {
			@Override
			public void onSSApiEventApplied(final boolean result, final int code) {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						// eventId comes from the request, because the callback reports only result
						// and code.
						onEventApply(result, eventId, code);
					}
				};
				mQueueMessage.run(task);
			}
		});
	}
	// 카운터 요청
	public static native void onCounter(boolean result, String key, int count);
	/**
	 * The incoming result is shadowed inside the task. Success sent to native depends only on
	 * whether the payload parses as a JSON object. For example, {"value":5} gives (true, 5), {}
	 * gives (true, 0), and text that is not JSON gives (false, 0).
	 */
	public static void processCounter(boolean result, final String key, Object encodeTxt) {
		String jsonStr = "{}";
		if (encodeTxt != null) {
			jsonStr = encodeTxt.toString();
		}
		final String data = jsonStr;
		Runnable task = new Runnable() {
			@Override
			public void run() {
				JSONObject jobj;
				int count = 0;
				boolean result = false;
				try {
					jobj = new JSONObject(data.toString());
					count = jobj.optInt("value", 0);
					result = true;
				} catch (Exception e) {}
				 
				onCounter(result, key, count);
			}
		};
		mQueueMessage.run(task);
	}
	public static void counter(final String key, boolean needUp) {
		if (needUp) {
			// needUp sends 1 through counterDetailSet; otherwise the counter is only read. Both
			// paths end in processCounter.
			SSApi.inst().counterDetailSet(key, 1, null, null, new SSApi.CounterSetCallback() {
				@Override
				public void onSSApiCounterDetailSet(final boolean result, final String key, Object encodeTxt) {
					processCounter(result, key, encodeTxt);
				}
			});
		}
		else {
			SSApi.inst().counterDetailGet(key, new SSApi.CounterGetCallback() {
				@Override
				public void onSSApiCounterDetailGet(final boolean result, final String key, Object encodeTxt) {
					processCounter(result, key, encodeTxt);
				}
			});
		}
	}
	// 계정 등록
	public static native void onPlayerRegisterToRealm(boolean result, boolean realm);
	public static void playerRegisterToRealm(final String realm) {
		SSApi.inst().playerRegister(realm, new SSApi.RegisterCallback() {
			@Override
			public void onSSApiPlayerRegistered(final boolean result, final boolean realm) {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						onPlayerRegisterToRealm(result, realm);
					}
				};
				mQueueMessage.run(task);
			}
		});
	}
	// 메타 내 정보 셋팅
	public static native void onPlayerSetMetaByKey(boolean result);
	public static void playerSetMetaByKey(final String key, String data) {
		// Unlike the extension and get calls, a successful set does not update the mInfo cache.
		SSApi.inst().playerSetMeta(key, data, new SSApi.SetMetaCallback() {
			@Override
			public void onSSApiPlayerSetMeta(final boolean result) {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						onPlayerSetMetaByKey(result);
					}
				};
				mQueueMessage.run(task);
				
			}
		});
	}
	// 메타 내 정보 확장 셋팅
	public static native void onPlayerSetMetaExtensionByKey(boolean result, String data, String inputTxt);
	public static void playerSetMetaExtensionByKey(final String plugin, final String plugin_player_id, final String access_key, final String key, final String data) {
		SSApi.inst().playerSetMetaExtension(plugin, plugin_player_id, access_key, key, data, new SSApi.SetMetaExtensionCallback() {
			@Override
			public void onSSApiPlayerSetMetaExtension(final boolean result, Object encodeTxt, final String InputTxt) {
				// 타입은 무시하고 전달한다
				String jsonStr = "{}";
				if (encodeTxt != null) {
					jsonStr = encodeTxt.toString();
				}
				// This local shadows the data argument, so the value cached and sent to native is
				// the server's reply, not the input.
				final String data = jsonStr;
				Runnable task = new Runnable() {
					@Override
					public void run() {
						if (result) {
							// Caching happens on the queue's thread, before native code is told,
							// so a read from inside the native callback already sees the new
							// value.
							setEncryptVal(key, data, mInfo);
						}
						onPlayerSetMetaExtensionByKey(result, data, InputTxt);
					}
				};
				mQueueMessage.run(task);
			}
		});
	}
	
	public static native void onPlayerGetMetaByKey(boolean result, String jInfo);
	public static void playerGetMetaByKey(final String key) {
		SSApi.inst().playerGetMeta(key, new SSApi.GetMetaCallback() {
			@Override
			public void onSSApiPlayerGetMeta(final boolean result, Object encodeTxt) {
				// 타입은 무시하고 전달한다
				String jsonStr = "{}";
				if (encodeTxt != null) {
					jsonStr = encodeTxt.toString();
				}
				final String data = jsonStr;
				Runnable task = new Runnable() {
					@Override
					public void run() {
						if (result) {
							setEncryptVal(key, data, mInfo);
						}
						onPlayerGetMetaByKey(result, data);
					}
				};
				mQueueMessage.run(task);
			}
		});
	}
	

	// 카톡관련
	public static native void onPlayerRegisterToKakao(boolean result, boolean realm);
	public static void playerRegisterToKakao(final String kakao_id, final String access_key, final String refresh_key, final String kakao_id_type, final String forwardable_type) {
		// Registers into the realm SSApi currently holds, not one passed by the caller.
		SSApi.inst().playerRegisterToKakao(SSApi.inst().getRealm(), kakao_id, access_key, refresh_key, kakao_id_type, new SSApi.RegisterCallback() {
			@Override
			public void onSSApiPlayerRegistered(final boolean result, final boolean realm) {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						onPlayerRegisterToKakao(result, realm);
					}
				};
				mQueueMessage.run(task);
			}
		});
	}
	
	public static native void onPlayerRegisterToFacebook(boolean result, boolean realm);
	public static void playerRegisterToFacebook(final String id, final String access_token, final String store, final String country) {
		SSApi.inst().playerRegisterToFacebook(SSApi.inst().getRealm(), id, access_token, store, new SSApi.RegisterCallback() {
			@Override
			public void onSSApiPlayerRegistered(final boolean result, final boolean realm) {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						onPlayerRegisterToFacebook(result, realm);
					}
				};
				mQueueMessage.run(task);
			}
		});
	}
	
	
	public static native void onSendPaymentToKakao(boolean result);
	public static void sendPaymentToKakao(final String kakao_id, final String access_key, final String order_id, final String kakao_item_id, final String price, final String country_code, final String currency) {
		SSApi.inst().connectKakaoSendPayment(kakao_id, access_key, order_id, kakao_item_id, price, currency, country_code, new SSApi.KakaoPaymentCallback() {
			@Override
			public void onSSApiConnectkakaoSendPayment(final boolean result) {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						onSendPaymentToKakao(result);
					}
				};
				mQueueMessage.run(task);
			}
		});
	}

	public static native void onPlayerGetMetaByKakaoId(boolean result, String jInfo, String profileUrl);
	public static void playerGetMetaByKakaoId(final String plugin, final String plugin_player_id, final String key, final String data) {
		SSApi.inst().playerGetMetaByKakaoId(plugin, plugin_player_id, key, data, new SSApi.ConnectIdCallback() {
			@Override
			public void onSSApiPlayerGetMetaByConnectId(final boolean result, Object encodeTxt, final String profileUrl) {
				String jsonStr = "{}";
				if (encodeTxt != null) {
					jsonStr = encodeTxt.toString();
				}
				final String data = jsonStr;
				Runnable task = new Runnable() {
					@Override
					public void run() {
						if (result) {
							// Kakao and Facebook lookups share mKakaoInfo, so a later lookup with
							// the same key replaces the earlier entry.
							setEncryptVal(key, data, mKakaoInfo);
						}
						onPlayerGetMetaByKakaoId(result, data, profileUrl);
					}
				};
				mQueueMessage.run(task);
			}
		});
	}

	public static native void onPlayerGetMetaByFacebookId(boolean result, String jInfo, String profileUrl);
	public static void playerGetMetaByFacebookId(final String plugin, final String plugin_player_id, final String key, final String data) {
		SSApi.inst().playerGetMetaByFacebookId(plugin, plugin_player_id, key, data, new SSApi.ConnectIdCallback() {
			@Override
			public void onSSApiPlayerGetMetaByConnectId(final boolean result, Object encodeTxt, final String profileUrl) {
				String jsonStr = "{}";
				if (encodeTxt != null) {
					jsonStr = encodeTxt.toString();
				}
				final String data = jsonStr;
				Runnable task = new Runnable() {
					@Override
					public void run() {
						if (result) {
							setEncryptVal(key, data, mKakaoInfo);
						}
						onPlayerGetMetaByFacebookId(result, data, profileUrl);
					}
				};
				mQueueMessage.run(task);
			}
		});
	}
	
	// 로그아웃
	public static void playerLogout() {
		SSApi.inst().playerLogout();
	}
	
	// 암호화
	public static void setEncryptVal(String key, String val, Hashtable<String, Object> info) {
		// If encryption throws, "" is stored under the key, so a later read decrypts "" rather
		// than finding no entry.
		String sVal;
		String result = "";
		
		try {
			result = SsCrypto.CryptoHelper.encrypt(mDefaultSeed, val);
		} catch (Exception e) {
			e.printStackTrace();
		}
		sVal = result;
		// Hashtable rejects a null key with a NullPointerException, so callers must pass a
		// non-null key.
		info.put(key, sVal);
	}
	// 복호화
	public static String getDecryptVal(String key, Hashtable<String, Object> info) {
		String sVal = "";
		// A missing key returns "" at once, without calling decrypt.
		Object obj = info.get(key);
		if (obj != null)
			sVal = obj.toString();
		else {
			return "";
		}
		String result = "";
		try {
			// A decrypt exception is printed and "" is returned, so callers cannot tell a failure
			// from an empty value.
			result = SsCrypto.CryptoHelper.decrypt(mDefaultSeed, sVal);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Adds no members to CommonGLQueueMessage, so any implementation of it can be passed to
	 * setQueueMessage.
	 */
	public interface SSGameIServiceAPIQueueMessage extends CommonGLQueueMessage {}
}
