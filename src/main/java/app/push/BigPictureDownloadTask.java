/*
 * Background step of the big-picture push. Once a download finishes, it decodes the fetched bytes
 * into a bitmap and stores them in the listener's cache file. It then hands the bitmap, or null,
 * to BigPictureNotifyTask through PushConfig.handler.
 */
package app.push;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.files.DebugLog;
import app.files.FileUtils;
import app.files.SsAsyncTask;

import java.net.HttpURLConnection;

public class BigPictureDownloadTask extends SsAsyncTask.SimpleTask {
    public final ImageDownloadListener listener;
    public final Boolean success;
    public final int statusCode;

    public BigPictureDownloadTask(ImageDownloadListener listener, Boolean success, int statusCode) {
        this.listener = listener;
        this.success = success;
        this.statusCode = statusCode;
    }

    @Override
    public void runInBackground() {
        Bitmap bitmap = null;
        // Only a successful HTTP 200 response is decoded. Any other result posts a null bitmap, so
        // the plain notification still appears.
        if( success && statusCode == HttpURLConnection.HTTP_OK ) {
            byte[] image = listener.downloader.getHttpByte();
            try {
                bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                // The bytes are written even if decoding returned null; handleMessage later
                // deletes a cached file that fails to decode. If the write throws after a good
                // decode, the bitmap is still used.
                FileUtils.writeBytesToFile(listener.file, image);
            }
            catch ( Throwable e ) {
                DebugLog.e(PushNotifier.TAG, "", e);
            }
        }
        PushConfig.handler.post(new BigPictureNotifyTask(this, bitmap));
    }
};
