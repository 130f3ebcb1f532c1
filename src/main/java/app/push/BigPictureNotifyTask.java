/*
 * Finishes a push notification whose picture was downloaded. With a bitmap, it wraps the builder
 * prepared by handleMessage in a BigPictureStyle carrying the title, message text and picture;
 * otherwise it builds the plain notification. In both cases it posts the result through
 * PushNotifier.notify, using the id, context and intent class kept in the listener.
 */
package app.push;

import android.app.Notification;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.files.DebugLog;

public class BigPictureNotifyTask implements Runnable {
    public final BigPictureDownloadTask downloadTask;
    public final Bitmap bitmap;

    public BigPictureNotifyTask(BigPictureDownloadTask downloadTask, Bitmap bitmap) {
        this.downloadTask = downloadTask;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        Notification notification;
        if( bitmap != null ) {
            DebugLog.i(PushNotifier.TAG, "BigPicturePush Bitmap success");
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(downloadTask.listener.builder);
            if (!TextUtils.isEmpty(downloadTask.listener.message.title))
                bigPictureStyle.setBigContentTitle(downloadTask.listener.message.title);
            PushNotifier.applyStyle(bigPictureStyle, downloadTask.listener.message);
            bigPictureStyle.bigPicture(bitmap);
            notification = bigPictureStyle.build();
        }
        else {
            DebugLog.i(PushNotifier.TAG, "BigPicturePush Bitmap failed");
            // The builder already holds the icons, content text and tap intent, so a failed
            // download still shows the text notification.
            notification = downloadTask.listener.builder.build();
        }
        PushNotifier.notify(notification, downloadTask.listener.id, downloadTask.listener.context, downloadTask.listener.intentClass, downloadTask.listener.message);
    }
};
