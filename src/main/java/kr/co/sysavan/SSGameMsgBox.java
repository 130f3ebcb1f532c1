/*
 * Static holder for the activity that message boxes appear over and the queue that carries their
 * results back. Both fields stay null until their setters run, and each setter replaces the
 * previous value.
 */
package kr.co.sysavan;

import android.app.Activity;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

/**
 * Message box bridge: it keeps the activity boxes are shown over and the queue their results go
 * back through.
 */
public class SSGameMsgBox {
    public interface SSGameMsgBoxQueueMessage extends CommonGLQueueMessage {}

    public static Activity mAct = null;
    public static CommonGLQueueMessage mQueueMessage = null;

    public static void setActivity(Activity act) {
        mAct = act;
    }

    public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
        mQueueMessage = queueMessage;
    }
}
