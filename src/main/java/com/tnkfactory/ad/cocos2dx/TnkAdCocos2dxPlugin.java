/*
 * Bridges a Cocos2d-x game's native code to the TnkSession ad SDK on Android. Nearly every static
 * entry point queues its SDK call on the UI thread of the activity stored by setCurrentActivity,
 * so that method must run first. Calls that take a handleId attach a listener or ServiceCallback
 * that reports back through the native sendMessage with a message code, the same handleId and a
 * string argument, so the game can match each reply to its request. Listener events use codes 1 to
 * 5 and query results use 11 to 13, so the native side can dispatch on the code alone.
 */
package com.tnkfactory.ad.cocos2dx;

import android.app.Activity;
import android.content.Context;

import com.tnkfactory.ad.Logger;
import com.tnkfactory.ad.ServiceCallback;
import com.tnkfactory.ad.TnkAdListener;
import com.tnkfactory.ad.TnkSession;
import com.tnkfactory.ad.VideoAdListener;

public class TnkAdCocos2dxPlugin {

	/**
	 * Shared by every method and set only by setCurrentActivity. Until then it is null, so any
	 * method that calls runOnUiThread on it throws NullPointerException. Queued runnables read
	 * this field when they run, not when they are queued, so replacing the activity in between
	 * redirects calls that are already pending.
	 */
	public static Activity currentActivity;
	
	/**
	 * Message codes for ServiceCallback results; they start at 11 so they stay apart from the
	 * listener codes 1 to 5 defined in the nested classes.
	 */
	public static final int ON_RETURN_QUERY_POINT = 11; 
	public static final int ON_RETURN_PURCHASE_ITEM = 12;
	public static final int ON_RETURN_QUERY_PUBSTATE = 13;
	
	/**
	 * Runs on the caller's thread rather than the UI thread and returns the SDK's answer directly.
	 */
	public static boolean isInterstitialAdVisible() {
		return TnkSession.isInterstitalAdVisible(currentActivity);
	}
	
	/**
	 * Also synchronous; it does not trigger loading, and prepareVideoAd is the call that does.
	 */
	public static boolean hasVideoAd(String logic) {
		return TnkSession.hasVideoAd(currentActivity, logic);
	}
	
	public static void buyCompleted(String actionName) {
		currentActivity.runOnUiThread(new Runnable() {
	        // Copies the argument into a field of the anonymous Runnable; init returns this so the
	        // configured object can be passed straight to runOnUiThread in one expression.
	        private Runnable init(String actionName) {
	        	this.name = actionName;
	        	return this;
	        }
	        private String  name;
			
			public void run() {
				Logger.d("plugin actionCompleted() with actionName = " + name);
				TnkSession.buyCompleted(currentActivity, name);
			}
		}.init(actionName));
	}
	
	/**
	 * Variant with no action name; only the activity is passed to the SDK.
	 */
	public static void actionCompleted() {
		currentActivity.runOnUiThread(new Runnable() {
			
			public void run() {
				Logger.d("plugin actionCompleted()");
				TnkSession.actionCompleted(currentActivity);
			}
		});
	}
	
	public static void actionCompleted(String actionName) {
		currentActivity.runOnUiThread(new Runnable() {
	        private Runnable init(String actionName) {
	        	this.name = actionName;
	        	return this;
	        }
	        private String  name;
			
			public void run() {
				Logger.d("plugin actionCompleted() with actionName = " + name);
				TnkSession.actionCompleted(currentActivity, name);
			}
		}.init(actionName));
	}

	/**
	 * Only forwards to the SDK on the UI thread; nothing is reported back to the game.
	 */
	public static void applicationStarted() {
		currentActivity.runOnUiThread(new Runnable() {
			
			public void run() {
				Logger.d("plugin applicationStarted()");
				TnkSession.applicationStarted(currentActivity);
			}
		});
	}
	
	public static void popupMoreApps() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Logger.d("plugin popupMoreApps()");
				TnkSession.showMoreApps(currentActivity);
			}
		});
	}
	
	public static void popupMoreApps(String title) {
		// The value is copied first into a final local and then into the Runnable's field via
		// init; both hold the same reference.
		final String tt = title;
		currentActivity.runOnUiThread(new Runnable() {
	        private Runnable init(String title) {
	        	this.title = title;
	        	return this;
	        }
	        private String title;
	        
			public void run() {
				Logger.d("plugin popupMoreApps() with title = " + title);
				TnkSession.showMoreApps(currentActivity, title);
			}
		}.init(tt));
	}
	
	/**
	 * Each call creates a new listener bound to handleId, so close, failure, load and show events
	 * for this popup reach the game under the caller's id.
	 */
	public static void popupMoreApps(String title, final int handleId) {
		final String t = title;
		currentActivity.runOnUiThread(new Runnable() {
	        private Runnable init(String title, int handleId) {
	        	this.title = title;
	        	this.handleId = handleId;
	        	return this;
	        }
			private int handleId;
	        private String title;

			public void run() {
				Logger.d("plugin popupMoreApps() with title = " + title);
				TnkSession.showMoreApps(currentActivity, title, new Cocos2dxTnkAdListener(handleId));
			}
		}.init(t, handleId));
	}
	
	public static void popupAdList() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Logger.d("plugin popupAdList()");
				TnkSession.popupAdList(currentActivity);
			}
		});
	}
	
	public static void popupAdList(String title) {
		final String tt = title;
		currentActivity.runOnUiThread(new Runnable() {
	        private Runnable init(String title) {
	        	this.title = title;
	        	return this;
	        }
	        private String title;
			public void run() {
				Logger.d("plugin popupAdList() with title = " + title);
				TnkSession.popupAdList(currentActivity, title);
			}
		}.init(tt));
	}
	
	/**
	 * Same pattern as the popupMoreApps overload with a handleId: a new listener per call carries
	 * the caller's id into the events it sends.
	 */
	public static void popupAdList(String title, final int handleId) {
		final String t = title;
		currentActivity.runOnUiThread(new Runnable() {
	        private Runnable init(String title, int handleId) {
	        	this.title = title;
	        	this.handleId = handleId;
	        	return this;
	        }
			private int handleId;
	        private String title;

			public void run() {
				Logger.d("plugin popupAdList() with title = " + title);
				TnkSession.popupAdList(currentActivity, title, new Cocos2dxTnkAdListener(handleId));
			}
		}.init(t, handleId));
	}
	
	public static void showAdList() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Logger.d("plugin showAdList()");
				TnkSession.showAdList(currentActivity);
			}
		});
	}
	
	public static void showAdList(String title) {
		final String tt = title;
		currentActivity.runOnUiThread(new Runnable() {
	        private Runnable init(String title) {
	        	this.title = title;
	        	return this;
	        }
	        private String title;
			public void run() {
				Logger.d("plugin showAdList() with title = " + title);
				TnkSession.showAdList(currentActivity, title);
			}
		}.init(tt));
	}
	
	public static void showInterstitialAd() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Logger.d("plugin showInterstitialAd()");
				TnkSession.showInterstitialAd(currentActivity);
			}
		});
	}
	
	public static void showInterstitialAd(String logic) {
		final String ll = logic;
		currentActivity.runOnUiThread(new Runnable() {
	        private Runnable init(String logic) {
	        	this.logic = logic;
	        	return this;
	        }
	        private String logic;
			public void run() {
				Logger.d("plugin showInterstitialAd()");
				TnkSession.showInterstitialAd(currentActivity, logic);
			}
		}.init(ll));
	}
	
	public static void showVideoAd(String logic) {
		final String ll = logic;
		currentActivity.runOnUiThread(new Runnable() {
	        private Runnable init(String logic) {
	        	this.logic = logic;
	        	return this;
	        }
	        private String logic;
			public void run() {
				TnkSession.showVideoAd(currentActivity, logic);
			}
		}.init(ll));
	}
	
	/**
	 * Same as showVideoAd(String) with the fixed logic string shown passed in place of a
	 * caller-supplied one.
	 */
	public static void showVideoAd() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				TnkSession.showVideoAd(currentActivity, "__tnk_cpc__");
			}
		});
	}
	
	/**
	 * Passes no listener, so no load, failure or completion messages reach the game for this
	 * preparation.
	 */
	public static void prepareVideoAd() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				TnkSession.prepareVideoAd(currentActivity, "__tnk_cpc__", null, true);
			}
		});
	}
	
	public static void prepareVideoAd(String logic) {
		final String ll = logic;
		currentActivity.runOnUiThread(new Runnable() {
	        private Runnable init(String logic) {
	        	this.logic = logic;
	        	return this;
	        }
	        private String logic;
			public void run() {
				TnkSession.prepareVideoAd(currentActivity, logic, null, true);
			}
		}.init(ll));
	}
	
	/**
	 * Uses Cocos2dxVideoAdListener, so on top of codes 1 to 4 the game may also receive code 5
	 * with the completion flag.
	 */
	public static void prepareVideoAd(String logic, final int handleId) {
		final String ll = logic;
		currentActivity.runOnUiThread(new Runnable() {
	        private Runnable init(String logic, int handleId) {
	        	this.logic = logic;
	        	this.handleId = handleId;
	        	return this;
	        }
			private int handleId;
	        private String logic;

			public void run() {
				TnkSession.prepareVideoAd(currentActivity, logic, new Cocos2dxVideoAdListener(handleId), true);
			}
		}.init(ll, handleId));
	}
	
	public static void prepareInterstitialAd(String logic) {
		// Logged on the caller's thread before queueing; the second log inside run shows when the
		// UI thread actually picked the call up.
		Logger.d("plugin call prepareInterstitalAd() : " + logic);
		final String ll = logic;
		currentActivity.runOnUiThread(new Runnable() {
	        private Runnable init(String logic) {
	        	this.logic = logic;
	        	return this;
	        }
	        private String logic;
			public void run() {
				Logger.d("plugin prepareInterstitalAd() : " + logic);
				TnkSession.prepareInterstitialAd(currentActivity, logic);
			}
		}.init(ll));
	}
	
	/**
	 * Each call builds its own listener, so overlapping prepares with different ids report
	 * independently.
	 */
	public static void prepareInterstitialAd(String logic, final int handleId) {
		final String ll = logic;
		currentActivity.runOnUiThread(new Runnable() {
	        private Runnable init(String logic, int handleId) {
	        	this.logic = logic;
	        	this.handleId = handleId;
	        	return this;
	        }
			private int handleId;
	        private String logic;

			public void run() {
				Logger.d("plugin prepareInterstitialAd() : " + logic + ", " + handleId);
				TnkSession.prepareInterstitialAd(currentActivity, logic, new Cocos2dxTnkAdListener(handleId));
			}
		}.init(ll, handleId));
	}
	
	/**
	 * The result arrives asynchronously through ServiceCallback and is forwarded as code 12 with
	 * the caller's handleId.
	 */
	public static void purchaseItem(int price, String itemName, final int handleId) {
		final int pp = price;
		final String is = itemName;
		currentActivity.runOnUiThread(new Runnable() {
	        private Runnable init(int price, String itemName, int handleId) {
	        	this.cost = price;
	        	this.item = itemName;
	        	this.handleId = handleId;
	        	return this;
	        }
			private int handleId;
	        private int cost;
	        private String item;
	        
			public void run() {
				Logger.d("plugin purchaseItem() with callback id = " + handleId);
				TnkSession.purchaseItem(currentActivity, cost, item, false, new ServiceCallback() {

					public void onReturn(Context ctx, Object data) {
						// Expects data to be a long array with at least two elements; anything
						// else throws ClassCastException or ArrayIndexOutOfBoundsException inside
						// the callback.
						long[] arr = (long[])data;
						String c = String.valueOf(arr[0]);
						String t = String.valueOf(arr[1]);
						Logger.d("plugin purchaseItem() on return = " + c + "," + t); 
						// The two numbers are joined with a comma, e.g. {120, 5} is sent as
						// "120,5", which the native side must split.
						sendMessage(ON_RETURN_PURCHASE_ITEM, handleId, c + "," + t);
					}
					
				});
			}
		}.init(pp, is, handleId));
	}
	
	/**
	 * Result is forwarded as code 11 under the caller's handleId once the SDK answers.
	 */
	public static void queryPoint(final int handleId) {
		currentActivity.runOnUiThread(new Runnable() {
	        private Runnable init(int handleId) {
	        	this.handleId = handleId;
	        	return this;
	        }
			private int handleId;
	        
			public void run() {
				Logger.d("plugin queryPoint() with handleId = " + handleId);
				TnkSession.queryPoint(currentActivity, false, new ServiceCallback() {

					public void onReturn(Context ctx, Object data) {
						// Expects an Integer and sends it as a decimal string, e.g. 350 becomes
						// "350"; a null data value would throw when unboxed.
						String point = String.valueOf((Integer)data);
						Logger.d("plugin queryPoint() on return = " + point); 
						sendMessage(ON_RETURN_QUERY_POINT, handleId, point);
					}
					
				});
			}
		}.init(handleId));
	}
	
	public static void queryPublishState(final int handleId) {
		currentActivity.runOnUiThread(new Runnable() {
	        private Runnable init(int handleId) {
	        	this.handleId = handleId;
	        	return this;
	        }
			private int handleId;
	        
			public void run() {
				Logger.d("plugin queryPublishState() with handleId = " + handleId);
				TnkSession.queryPublishState(currentActivity, false, new ServiceCallback() {

					public void onReturn(Context ctx, Object data) {
						// Same conversion as queryPoint: the Integer result becomes a decimal
						// string and is sent with code 13.
						String pubstate = String.valueOf((Integer)data);
						Logger.d("plugin queryPublishState() on return = " + pubstate); 
						sendMessage(ON_RETURN_QUERY_PUBSTATE, handleId, pubstate);
					}
					
				});
			}
		}.init(handleId));
	}
	
	/**
	 * Unlike most methods this calls the SDK directly on the caller's thread, without going
	 * through runOnUiThread.
	 */
	public static void setUserName(String userName) {
		Logger.d("plugin setUserName() name = " + userName);
		TnkSession.setUserName(currentActivity, userName);
	}
	
	
	/**
	 * Must be called before any other method; it stores the activity every later call uses and
	 * initializes the SDK with it.
	 */
	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
		TnkSession.initInstance(currentActivity);
	}
	
	
	// Implemented on the native side; delivers callback results to the game.
	public static native void sendMessage(int msg, int handleId, String arg);
	
	/**
	 * Forwards each SDK ad event to the game as a sendMessage code (1 close, 2 failure, 3 load, 4
	 * show) tagged with the id given at construction.
	 */
	public static class Cocos2dxTnkAdListener implements TnkAdListener {
		/**
		 * Read by the video subclass when it sends its completion message.
		 */
		public int handleId = 0;
		public static final int ON_CLOSE = 1;
		public static final int ON_FAILURE = 2;
		public static final int ON_LOAD = 3;
		public static final int ON_SHOW = 4;

		public Cocos2dxTnkAdListener(int id) {
			this.handleId = id;
		}
		
		public void onClose(int adType) {
			// The ad type is sent as its decimal string, e.g. 2 becomes "2", since sendMessage
			// only carries a string argument.
			String type = String.valueOf(adType);
			Logger.d("plugin TnkAdListener.onClose() : " + type);
			sendMessage(ON_CLOSE, handleId, type);
		}

		public void onFailure(int adType) {
			String type = String.valueOf(adType);
			Logger.d("plugin TnkAdListener.onFailure() : " + type);
			sendMessage(ON_FAILURE, handleId, type);
		}

		public void onLoad() {
			Logger.d("plugin TnkAdListener.onLoad() ");
			// Load and show carry no data, so the argument is an empty string.
			sendMessage(ON_LOAD, handleId, "");
		}

		public void onShow() {
			Logger.d("plugin TnkAdListener.onShow() ");
			sendMessage(ON_SHOW, handleId, "");
		}

			
	}
	
	/**
	 * Adds video completion on top of the four inherited events, using the same handleId field.
	 */
	public static class Cocos2dxVideoAdListener extends Cocos2dxTnkAdListener implements VideoAdListener {
		public Cocos2dxVideoAdListener(int id) {
			super(id);
		}
		public static final int ON_VIDEO_COMPLETED = 5;
		
		@Override
		public void onVideoCompleted(boolean isCompleted) {
			Logger.d("plugin TnkAdListener.onVideoCompleted() ");
			// The boolean is encoded as "1" for true and "0" for false, because the native side
			// receives only a string.
			sendMessage(ON_VIDEO_COMPLETED, handleId, isCompleted ? "1" : "0");
		}
		
	}
	
}
