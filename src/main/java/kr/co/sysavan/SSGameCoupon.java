/*
 * Opens the coupon registration web dialog and relays its result to native code. Both show methods
 * build a CouponRequestConfig that identifies the player by private key, or by device id when
 * there is none. They register mCouponListener, encode extra conditions as JSON, then post the
 * dialog start to mHandler over mAct. Success and failure reach onSSGameCouponRegister through
 * mQueueMessage, so setActivity and setQueueMessage must run first.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import app.coupon.ui.CouponManager;
import app.coupon.ui.CouponRequestConfig;
import app.coupon.ui.RegisterResultListener;
import app.files.SSApi;
import app.files.WebLog;

import kr.co.sysavan.sscoupon.SSCouponWebView;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class SSGameCoupon {
    public static native void onSSGameCouponRegister(boolean isSuccess, String coupon);
    
    public interface SSGameCouponQueueMessage extends CommonGLQueueMessage {};
    /**
     * Bound at class initialization to the looper of the thread that first loads this class.
     */
    public static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    public static CommonGLQueueMessage mQueueMessage = null;
    public static Activity mAct = null;
    
    public static void setActivity(Activity act) { mAct = act; }
    public static void setQueueMessage(CommonGLQueueMessage queueMessage) { mQueueMessage = queueMessage; }

    public static RegisterResultListener mCouponListener = new RegisterResultListener() {
        @Override
        public boolean onRegisterResultSuccess(SSCouponWebView v, CouponManager.Coupon coupon, String description) {
            // Success is reported with the coupon's itemID as the coupon string; both result
            // callbacks return false.
            final String code = coupon.itemID;
            mQueueMessage.run( new Runnable() {
                public void run() {
                    onSSGameCouponRegister(true, code);
                }
            });
            return false;
        }

        @Override
        public boolean onRegisterResultFailed(SSCouponWebView v, String code, final String desc) {
            // Failure sends an empty coupon string; the code and description passed in here are
            // not forwarded.
            mQueueMessage.run( new Runnable() {
                public void run() {
                    onSSGameCouponRegister(false, "");
                }
            });
            return false;
        }

        @Override
        public void onClose() {}
    };

    public static void showRegisterPage(String requestParams, String...couponConditionParam) {
        String playerKey = SSApi.inst().getPrivateKey();

        CouponRequestConfig config = new CouponRequestConfig();
        config.setUrl("https://coupon.example/webview/v1/").setPublisher("examplepublisher");
        if(playerKey == null)
            config.setDeviceId(WebLog.getUDID(mAct));
        else
            config.setPlayerKey(playerKey);
            
        config.put("auto", "auto");
        config.put("overview", "true");
        config.put("overwriteuseragent", "false");
        
        config.setRegisterResultListener(mCouponListener);
      
        JSONObject object = new JSONObject();
        // A JSONException ends the loop early and is ignored, so the condition keeps only the
        // pairs added before it.
        try { 
            // Varargs are read as alternating key and value: ("a", "1", "b") gives {"a":"1"}. An
            // unpaired last item is dropped, a repeated key keeps its last value, and no arguments
            // give "{}".
            for (int i = 0; i < couponConditionParam.length; i+=2) { 
               if(i + 1 >= couponConditionParam.length)
                   break;
               String key = couponConditionParam[i];
               String value = couponConditionParam[i+1];
               
               object.put(key, value); 
            } 
        }catch (JSONException e) {} 
        config.put("condition", object.toString());
        
        // The config is complete before posting; only the dialog start runs on mHandler's thread.
        mHandler.post( new Runnable() {
            public void run() {
                CouponManager.startSSCouponDialog(mAct, config);
            }
        });
    }
    
    /**
     * Works like showRegisterPage and also sends tzOffset as the tz_offset parameter.
     */
    public static void showRegisterPageWithTimeZone(String requestParams, String tzOffset, String...couponConditionParam) {
        String playerKey = SSApi.inst().getPrivateKey();

        final CouponRequestConfig config = new CouponRequestConfig();
        config.setUrl("https://coupon.example/webview/v1/").setPublisher("examplepublisher");
        if(playerKey == null)
            config.setDeviceId(WebLog.getUDID(mAct));
        else
            config.setPlayerKey(playerKey);
            
        config.put("auto", "auto");
        config.put("overview", "true");
        config.put("overwriteuseragent", "false");
        
        config.setRegisterResultListener(mCouponListener);
      
        JSONObject object = new JSONObject();
        try { 
            for (int i = 0; i < couponConditionParam.length; i+=2) { 
               if(i + 1 >= couponConditionParam.length)
                   break;
               String key = couponConditionParam[i];
               String value = couponConditionParam[i+1];
               
               object.put(key, value); 
            } 
        }catch (JSONException e) {} 
        config.put("condition", object.toString());
        config.put("tz_offset", tzOffset);
        
        mHandler.post( new Runnable() {
            public void run() {
                CouponManager.startSSCouponDialog(mAct, config);
            }
        });
    }
    
}
