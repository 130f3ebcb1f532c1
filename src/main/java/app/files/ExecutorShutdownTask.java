/*
 * Shuts down the download executor after the last file, but only in booster mode; otherwise the
 * executor is the shared NetworkThreadExecutor.
 */
package app.files;

public class ExecutorShutdownTask implements Runnable {
    final public FileDownloadListener fileDownloadListener;

    public ExecutorShutdownTask(final FileDownloadListener fileDownloadListener) {
        this.fileDownloadListener = fileDownloadListener;
    }

    @Override
    public void run() {
        if (fileDownloadListener.boosterMode) {
            fileDownloadListener.executor.shutdown();
        }
    }
}
