/*
 * Static bridge between an ad offerwall library and native game code, with every member static.
 * setActivity stores the activity and registers the listeners. Each reward delivered to the reward
 * listener is logged, acknowledged with didGiveRewardItem, and then passed to the native
 * onIGAWorksReward through the queue given to setQueueMessage. onPause, onResume and openOfferWall
 * forward to the library using the stored activity.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.igaworks.adpopcorn.a.c;
import com.igaworks.adpopcorn.a_2;
import com.igaworks.b_2;
import com.igaworks.e.e;
import com.igaworks.e.f;

import java.util.HashMap;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.PatcherUtil;

public class SSGameIGAWorksAd {
	private static String TAG = "ssgameigaworksad"; 

	private static Activity mAct = null;
	private static CommonGLQueueMessage mQueueMessage = null;
	static Handler mHandler = new Handler() {

		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	private static HashMap<String, e> mRewardMap = new HashMap<String, e>();
	
	/**
	 * Returns the telephony device id, or the Wi-Fi MAC address when there is no telephony
	 * service. It returns an empty string when neither service is available; here its result is
	 * only written to the log in setActivity.
	 */
	public static String getAdpopcornDeviceId(Context context) 
	{
		String deviceId = "";
	    TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    if ( tm != null )
	        deviceId = tm.getDeviceId();
	    else
	    {
	        // no telephony service: fall back to the Wi-Fi MAC address
	        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	        if ( wm != null )
	        	deviceId = wm.getConnectionInfo().getMacAddress();
	    }
	    
	    return deviceId;
	}
	
	static public void onPause() {
		b_2.endSession();
	}

	static public void onResume() {
		// Nothing is restarted until setActivity has stored an activity.
		if(mAct != null)
			b_2.startSession(mAct);
	}
	
	static public void setQueueMessage(CommonGLQueueMessage message) {
		mQueueMessage = message;
	}

	/**
	 * Has to run before openOfferWall and onResume, which use mAct. When landscape is true, sensor
	 * landscape is enabled once here and again after the listeners are registered.
	 */
	static public void setActivity(Activity act, boolean landscape) {
		mAct = act;
		
		b_2.startApplication(mAct);
		b_2.setUserId(PatcherUtil.getUDID(act));
		
		a_2.setSensorLandscapeEnable(act, landscape);
		a_2.setEventListener(act, new c() {
			
			@Override
			public void OnClosedOfferWallPage() {
			}
		});

		b_2.setClientRewardEventListener(new f() {
			
			@Override
			public void onGetRewardInfo(final boolean success, final String message, final e[] rewardArray) 
			{
				// Each reward is handled on its own, so three rewards in one callback give three
				// native calls, each on its own queued Runnable.
				for(final e reward : rewardArray)
				{
					Log.d("jellyking", String.format("message:%s, itemKey:%s, itemName:%s, quantity:%d", 
							message, reward.getItemKey(), reward.getItemName(), reward.getRewardQuantity()));

					reward.didGiveRewardItem();

					// The native call runs through mQueueMessage rather than on the calling
					// thread, so setQueueMessage must be called before any reward arrives; the
					// captured final values are read when the queue runs the Runnable.
					mQueueMessage.run(new Runnable() {
						
						@Override
						public void run() {
							onIGAWorksReward(success, message, reward.getItemName(), reward.getItemKey(), reward.getCampaignTitle(), reward.getCampaignKey(), reward.getRTID(), reward.getRewardQuantity());
						}
					});
				}
			}
			
			@Override
			public void onDidGiveRewardItemResult(boolean success, String message, int itemQuantity, String itemKey) 
			{
			}
		});
		
		if ( landscape )
			a_2.setSensorLandscapeEnable(mAct, true);
		
		Log.d(TAG, String.format("id:%s", getAdpopcornDeviceId( mAct ) ) );
	}
	
	static public void openOfferWall() {
		a_2.openOfferWall(mAct);
	}
	
	static public native void onSSGameIGAWorksAdReward(boolean success, String key, 
			String rewardName, String itemKey, String title, String key2,
			String rtid, int rewardQuantity);

	/**
	 * Implemented in native code; the reward listener passes every reward field, plus the
	 * callback's success flag and message, in this order.
	 */
	static public native void onIGAWorksReward(boolean success, String key, 
			String rewardName, String itemKey, String title, String key2,
			String rtid, int rewardQuantity);

}
