/*
 * Handles the result of one file download started by ListDownloadTask. It saves the bytes,
 * verifies the MD5, advances the shared counter and the progress display, and ends the flow after
 * the last file.
 */
package app.files;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

public class FileDownloadListener implements HttpDownloader.DownloadCompleteListener {
    final public ListDownloadTask task;
    final public CmsConfig.DownloadElement element;
    final public HttpDownloader downloader;
    final public boolean boosterMode;
    final public ThreadPoolExecutor executor;

    public FileDownloadListener(final ListDownloadTask task,
                                CmsConfig.DownloadElement element,
                                final HttpDownloader downloader,
                                final boolean boosterMode,
                                final ThreadPoolExecutor executor) {
        this.task = task;
        this.element = element;
        this.downloader = downloader;
        this.boosterMode = boosterMode;
        this.executor = executor;
    }

    @Override
    public void onComplete(int resultCode, Boolean success, Boolean ignore) {
        DebugLog.d(CmsConfig.TAG, "Result: " + resultCode + " " + String.valueOf(success) + " " + String.valueOf(ignore) + " " + String.format("download file (%s,%s,%s)",
                element.url, element.localPath, element.hash));
        // A failed or non-200 result writes nothing. A saved file whose MD5 differs from the
        // expected hash is deleted, so a later pass downloads it again.
        if (success && resultCode == 200) {
            File tmp = FileUtils.getPrivateLocalFile(element.localPath);
            FileUtils.writeBytesToFile(tmp, downloader.getHttpByte());

            String chksum = FileUtils.getMD5(tmp);
            if (chksum == null || !chksum.equalsIgnoreCase(element.hash)) {
                DebugLog.d(CmsConfig.TAG, String.format("download file but old. delete it (%s,%s,%s)",
                        element.url, element.localPath, element.hash));
                tmp.delete();
            }
        }

        // The counter advances on every outcome, failures included, so a failed file still counts
        // toward the total and does not stall the flow.
        task.cmsConfig.getDownloadList().downloadCnt++;
        CmsConfig.updateProgress(task.cmsConfig, task.cmsConfig.getDownloadList().downloadCnt, task.cmsConfig.getDownloadList().list.size());
        if (CmsConfig.getDownloadStatusListener(task.cmsConfig) != null) {
            CmsConfig.getDownloadStatusListener(task.cmsConfig).onDownloadStatus(task.cmsConfig.getDownloadList().downloadCnt, task.cmsConfig.getDownloadList().list.size());
        }

        // Only the callback that brings the count to list.size() ends the flow. The executor
        // shutdown is posted to the main Handler rather than called here.
        if (task.cmsConfig.getDownloadList().downloadCnt >= task.cmsConfig.getDownloadList().list.size()) {
            // shutdown executor
            CmsConfig.getHandler(task.cmsConfig).post(new ExecutorShutdownTask(this));

            DebugLog.d(CmsConfig.TAG, "download finish");
            task.cmsConfig.commandDispatcher(CmsConfig.State.StateEnd);
        }
    }
}
