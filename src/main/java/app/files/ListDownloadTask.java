/*
 * Runs the file download step on the main thread. It deletes the queued removals and reports zero
 * progress. It then starts a download for every list entry whose cached file has a missing or
 * wrong MD5. Each download reports back through its own FileDownloadListener, which shares the
 * DownloadList counter and ends the flow after the last file.
 */
package app.files;

import android.text.TextUtils;

import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

public class ListDownloadTask implements Runnable {

    final public CmsConfig cmsConfig;

    public ListDownloadTask(CmsConfig cmsConfig) {
        this.cmsConfig = cmsConfig;
    }

    @Override
    public void run() {
        DebugLog.d(CmsConfig.TAG, String.format(Locale.US, "download list cnt(%d)", cmsConfig.getDownloadList().list.size()));
        for (String file : cmsConfig.getDownloadList().listDelete) {
            DebugLog.d(CmsConfig.TAG, String.format("remove file(%s)", file));
            FileUtils.getPrivateLocalFile(file).delete();
        }

        // Resets the bar to 0 of the total before any file is counted.
        CmsConfig.updateProgress(cmsConfig, 0, cmsConfig.getDownloadList().list.size());

        if (CmsConfig.getDownloadStatusListener(cmsConfig) != null) {
            CmsConfig.getDownloadStatusListener(cmsConfig).onDownloadStatus(0, cmsConfig.getDownloadList().list.size());
        }

        boolean boosterMode = CmsConfig.isBoostDownloadMode(cmsConfig);

        // boost mode downloads on a dedicated worker pool
        ThreadPoolExecutor executor;
        // Booster mode creates a new WorkerThreadExecutor for this pass, which is shut down after
        // the last file. Otherwise the shared network executor is used and left running.
        if (boosterMode) {
            executor = new WorkerThreadExecutor();
        } else {
            executor = NetworkThreadExecutor.inst();
        }

        HttpDownloader downloader;
        FileDownloadListener downloadListener;
        for (CmsConfig.DownloadElement element : cmsConfig.getDownloadList().list) {

            String chksum = FileUtils.getMD5(FileUtils.getPrivateLocalFile(element.localPath));

            boolean needDownload = true;
            // A matching cached file counts as done at once. A mismatched one is deleted only when
            // deleteLocalFileIfInvalid is set. When no checksum comes back, the entry is
            // downloaded.
            if (!TextUtils.isEmpty(chksum)) {
                chksum = chksum.toLowerCase(Locale.US);
                if (chksum.equals(element.hash.toLowerCase(Locale.US))) {
                    DebugLog.d(CmsConfig.TAG, String.format("already downloaded(%s,%s,%s)", element.url, element.localPath, element.hash));
                    cmsConfig.getDownloadList().downloadCnt++;
                    CmsConfig.updateProgress(cmsConfig, cmsConfig.getDownloadList().downloadCnt, cmsConfig.getDownloadList().list.size());
                    if (CmsConfig.getDownloadStatusListener(cmsConfig) != null) {
                        CmsConfig.getDownloadStatusListener(cmsConfig).onDownloadStatus(cmsConfig.getDownloadList().downloadCnt, cmsConfig.getDownloadList().list.size());
                    }
                    needDownload = false;
                } else if (element.deleteLocalFileIfInvalid) {
                    DebugLog.d(CmsConfig.TAG, String.format("old file. delete(%s,%s,%s)", element.url, element.localPath, element.hash));
                    FileUtils.getPrivateLocalFile(element.localPath).delete();
                }
            }

            if (needDownload) {
                downloader = new HttpDownloader(element.url);
                downloadListener = new FileDownloadListener(this, element, downloader, boosterMode, executor);
                downloader.setOnDownloadCompleteListener(downloadListener);
                downloader.execute(executor);
            }
        }

        // Covers the case where every entry was already cached or the list is empty; no download
        // callback would fire then, so the flow ends here.
        if (cmsConfig.getDownloadList().downloadCnt >= cmsConfig.getDownloadList().list.size()) {
            DebugLog.d(CmsConfig.TAG, "download finish");
            cmsConfig.commandDispatcher(CmsConfig.State.StateEnd);
        }
    }


}
