/*
 * Delivers point-query results to native code: queryPoint wraps the native callback in a Runnable
 * and hands it to the queue set by setQueueMessage, which must be called first.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

public class SSGameTNKAd {

    public static String TAG = "ssgametnkad";

    public static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };


    public static Activity mAct = null;
    // C++ callback
    public static CommonGLQueueMessage mQueueMessage = null;
    public static void setQueueMessage(CommonGLQueueMessage message)
    {
        mQueueMessage = message;
    }

    /**
     * Implemented in native code; queryPoint runs it through the queue rather than calling it
     * directly.
     */
    public static native void onSSReturnQueryPoint(int nPoint, int nAtuOfferPoint);
    public static void queryPoint(final int nPoint, final int nAtuOfferPoint) {
        mQueueMessage.run(new Runnable() {
            @Override
            public void run() {
                onSSReturnQueryPoint(nPoint, nAtuOfferPoint);
            }
        });
    }
}
