/*
 * Carries everything handleMessage prepared for an image push (downloader, cache file,
 * notification builder, message, id, context and intent class) until the download ends. onComplete
 * then starts a BigPictureDownloadTask, which reads these fields to decode, cache and show the
 * picture.
 */
package app.push;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import app.files.HttpDownloader;

import java.io.File;

public class ImageDownloadListener implements HttpDownloader.DownloadCompleteListener {
    public final HttpDownloader downloader;
    public final File file;
    public final NotificationCompat.Builder builder;
    public final PushMessage message;
    public final int id;
    public final Context context;
    public final String intentClass;

    public ImageDownloadListener(HttpDownloader downloader, File file, NotificationCompat.Builder builder, PushMessage message, int id, Context context, String intentClass) {
        this.downloader = downloader;
        this.file = file;
        this.builder = builder;
        this.message = message;
        this.id = id;
        this.context = context;
        this.intentClass = intentClass;
    }

    @Override
    public void onComplete(int statusCode, Boolean success, Boolean complete)
    {
        // The callback only hands off the result: decoding and file writing happen inside the
        // task, which runs on PushConfig.executor.
        BigPictureDownloadTask task = new BigPictureDownloadTask(this, success, statusCode);
        task.execute(PushConfig.executor);
    }
};
