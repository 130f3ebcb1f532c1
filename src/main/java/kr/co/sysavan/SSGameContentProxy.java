/*
 * Downloads content files into app storage and reports each download's state to native code.
 * download keys an SSDownloadTask by the URL's local path and skips the transfer when the file is
 * already complete. Otherwise it starts the task and stores it in mMapDownloadTasks for the cancel
 * methods. Task status updates are mapped to DownloadState, checked for result and checksum, and
 * filtered for stale progress. They then reach onSSGameContentProxyDownloadState as ordinals
 * through mQueueMessage. setApplication and setQueueMessage must be called first.
 */
package kr.co.sysavan;

import android.app.Application;
import android.os.Environment;

import app.files.CmsConfig;
import app.files.FileUtils;
import app.files.NetworkThreadExecutor;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.SSDownloadTask;
import kr.co.sysavan.ssgamelib.SSDownloadTask.DownloadResult;
import kr.co.sysavan.ssgamelib.SSDownloadTask.DownloadStatus;
import kr.co.sysavan.ssgamelib.SSDownloadTask.IOnDownloadTaskReceiver;

public class SSGameContentProxy {
    public interface SSGameContentProxyQueueMessage extends CommonGLQueueMessage {};
    
    public static Hashtable<String, SSDownloadTask> mMapDownloadTasks = new Hashtable<String, SSDownloadTask>();
    public static CommonGLQueueMessage mQueueMessage = null;
    public static Application mApp = null;
    
    /**
     * Native code receives ordinal(), so reordering or inserting constants changes the numbers it
     * sees.
     */
    public enum DownloadState {
        DownloadStateNone,
        DownloadStateDownloading,
        DownloadStateFinished,
        DownloadStateAlreadyFinished,
        DownloadStateCanceled,
        DownloadStateError,
        DownloadStateFinishedButInvalidChecksum,
        
    }
    /**
     * A status missing from this table maps to DownloadStateNone in the receiver. Error,
     * AlreadyFinished and FinishedButInvalidChecksum never come from here; download sets them
     * directly.
     */
    public final static Hashtable<SSDownloadTask.DownloadStatus, DownloadState> sDownloadStatus2DownloadState = new Hashtable<SSDownloadTask.DownloadStatus, DownloadState>();
    static {
        sDownloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.None, DownloadState.DownloadStateNone);
        sDownloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.Pending, DownloadState.DownloadStateDownloading);
        sDownloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.Done_GetfileSize, DownloadState.DownloadStateDownloading);
        sDownloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.DownloadingNow, DownloadState.DownloadStateDownloading);
        sDownloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.Done, DownloadState.DownloadStateFinished);
        sDownloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.Canceled, DownloadState.DownloadStateCanceled);
    }
    
    /**
     * Calls cancel(false) on each stored task that is not yet cancelled. The entries stay in the
     * map, and the return value is always false.
     */
    public static boolean cancelAllDownloads() {
        Iterator<SSDownloadTask> iter = mMapDownloadTasks.values().iterator();
        while(iter.hasNext()) {
            SSDownloadTask task = iter.next();
            if(task != null && task.isCancelled() == false)
                task.cancel(false);
        }
        return false;
    }
    
    public static boolean cancelDownload(String url) {
        String key = makeKeyFromUrl(url);
        if(mMapDownloadTasks.containsKey(key) == true) {
            SSDownloadTask task  = mMapDownloadTasks.get(key);
            if(task != null && task.isCancelled() == false)
                task.cancel(false);
        }
        return false;
    }
    
    /**
     * True only when free space strictly exceeds the request: 500 free bytes and a 500-byte
     * request give 500 - 500 = 0, which is false.
     */
    public static boolean checkFreeSpace(long freeSpaceInByte) {
        return getFreeSpace() - freeSpaceInByte > 0;
    }
    
    public static boolean deleteFile(String url) {
        // Same path as getFilePathFromUrl. replace collapses the doubled slash where the root
        // meets a local path starting with '/', e.g. "/root" + "/" + "/a.png" becomes
        // "/root/a.png".
        String filePath = (makeRootPath() + "/" + SSGamePatcher.convertUrlToLocalPath(url)).replace("//", "/");
        File f = new File(filePath);
        if(f.exists() == true)
            return f.delete();
        return false;
    }
    
    public static native void onSSGameContentProxyDownloadState(String url, long currentSize, long totalSize, int state);
    
    
    /**
     * Holds the latest DownloadingNow size per URL. It is written in the task callback and read in
     * the queued runnable, so both sides lock on the map itself.
     */
    public final static HashMap<String, Long> sUrl2LastReceivedSize = new HashMap<String, Long>(); 
    
    public static boolean download(final String url, String checkSumValue, final boolean verifyChecksum) {
        String localPath = SSGamePatcher.convertUrlToLocalPath(url);
        String key = makeKeyFromUrl(url);
        String rootPath = makeRootPath();

        // Without a network no task is created. Native code gets DownloadStateError with sizes 1
        // and 1, and the method still returns true.
        if(CmsConfig.inst().isNetworkAvailable() == false) {
            mQueueMessage.run( new Runnable() {
                public void run() {
                    onSSGameContentProxyDownloadState(url, 1, 1, DownloadState.DownloadStateError.ordinal());
                }
            });
            return true;
        }
        
        SSDownloadTask downLoadTask = new SSDownloadTask(mApp, key, url, localPath, checkSumValue);
        downLoadTask.setRootPath(rootPath);
        // The frequency is read once here, so setHandlerCallbackFrequency only affects downloads
        // started afterwards.
        downLoadTask.setProgressMax(sHandlerCallbackFrequency);
        
        // With verifyChecksum the existing file must pass checkValidFile; otherwise a complete
        // file is enough. Either way native code gets DownloadStateAlreadyFinished with sizes 1
        // and 1.
        boolean isDownloadFinished = verifyChecksum ? downLoadTask.checkValidFile() : downLoadTask.isFileDownloadComplete();
        if(isDownloadFinished == true) {
            mQueueMessage.run( new Runnable() {
                public void run() {
                    onSSGameContentProxyDownloadState(url, 1, 1, DownloadState.DownloadStateAlreadyFinished.ordinal());
                }
            });
            return true;
        }
        
        downLoadTask.setDownloadTaskReceiver(new IOnDownloadTaskReceiver() {
            @Override
            public void OnDownloadTaskStatus(SSDownloadTask downloadTask, String key, final DownloadStatus status, final long currentSize, final long totalSize) {
                DownloadState dlState = DownloadState.DownloadStateNone;
                if(sDownloadStatus2DownloadState.containsKey(status))
                    dlState = sDownloadStatus2DownloadState.get(status);
                
                // Done with any result other than Ok is reported as an error, not as finished.
                if(status == DownloadStatus.Done && downloadTask.getDownloadResult() != DownloadResult.Ok)
                    dlState = DownloadState.DownloadStateError;
                
                // A failed checksum still reports the sizes, but with
                // DownloadStateFinishedButInvalidChecksum.
                if(dlState == DownloadState.DownloadStateFinished && verifyChecksum == true) {
                    boolean validFile = downloadTask.validateCheckSum(verifyChecksum);
                    if(validFile == false)
                        dlState = DownloadState.DownloadStateFinishedButInvalidChecksum;
                }
                
                final int finalDownloadState = dlState.ordinal();
                synchronized (sUrl2LastReceivedSize) {
                    // The size is recorded before queueing, so the newest size is known by the
                    // time older runnables run. Done_GetfileSize clears the entry, so a fresh
                    // transfer for the URL starts with no floor.
                    if(status == DownloadStatus.Done_GetfileSize) {
                        sUrl2LastReceivedSize.remove(url);
                    } else if(status == DownloadStatus.DownloadingNow) {
                        sUrl2LastReceivedSize.put(url, currentSize);
                    }
                }
                mQueueMessage.run( new Runnable() {
                    public void run() {
                        boolean skip = false;
                        if(status == DownloadStatus.DownloadingNow) {
                            // drop progress reports older than the latest one received
                            synchronized (sUrl2LastReceivedSize) {
                                Long lastReceivedSize = sUrl2LastReceivedSize.get(url);
                                // Example: callbacks for 30 and then 60 bytes both record before
                                // the 30-byte runnable runs. Since 30 < 60, that report is skipped
                                // and only 60 reaches native code.
                                if(lastReceivedSize != null && currentSize < lastReceivedSize)
                                    skip = true; 
                            }
                        } else if(status == DownloadStatus.Done || status == DownloadStatus.Canceled) {
                            // Done and Canceled remove the entry when their report runs, so a
                            // later download of the same URL is not compared with old sizes.
                            synchronized (sUrl2LastReceivedSize) {
                                sUrl2LastReceivedSize.remove(url);
                            }
                        }
                        if(skip == false)
                            onSSGameContentProxyDownloadState(url, currentSize, totalSize, finalDownloadState);
                    }
                });
            }
        });
        // The task is stored after it starts and replaces any earlier task under the same key.
        downLoadTask.execute(NetworkThreadExecutor.inst(), new Long[0]);
        mMapDownloadTasks.put(key, downLoadTask);
        
        return true;
    }

    /**
     * Returns the local file's length, or 0 when no regular file is there. The int cast wraps
     * lengths above Integer.MAX_VALUE, e.g. 3,000,000,000 bytes becomes -1,294,967,296.
     */
    public static int getContentSize(String url) {
        String filePath = getFilePathFromUrl(url);
        File f = new File(filePath);
        if(f.isFile() == true && f.exists() == true) {
            long length = f.length();
            return (int) length;
        }

        return 0;
    }
    

    /**
     * Reads the same file length as getContentSize, with the same 0 and int-cast behaviour.
     */
    public static int getDonwloadedSize(String url) {
        String filePath = getFilePathFromUrl(url);
        File f = new File(filePath);
        if(f.isFile() == true && f.exists() == true) {
            long length = f.length();
            return (int) length;
        }
        
        return 0;
    }
    
    public static String getFilePathFromUrl(String url) {
        return (makeRootPath() + "/" + SSGamePatcher.convertUrlToLocalPath(url)).replace("//", "/");
    }
    
    public static long getFreeSpace() {
        return FileUtils.getFreeUsableSpaceSize(new File(makeRootPath()));
    }
    
    public static int sHandlerCallbackFrequency = 100;
    
    public static void setHandlerCallbackFrequency(int frequency) {
        SSGameContentProxy.sHandlerCallbackFrequency = frequency;
    }
    
    public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
        mQueueMessage = queueMessage;
    }
    
    public static void setApplication(Application app) {
        mApp = app;
    }
    
    /**
     * Keys equal the local path, so two URLs that convert to the same path share one map entry and
     * one file.
     */
    public static String makeKeyFromUrl(String url) {
        String key = SSGamePatcher.convertUrlToLocalPath(url);
        return key;
    }
    

    /**
     * Uses the app's external Downloads directory. It falls back to internal files when
     * getExternalFilesDir returns null, as happens when shared storage is unavailable.
     */
    public static String makeRootPath() {
        File rootFile = mApp.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if(rootFile == null)
            rootFile = mApp.getFilesDir();
        return rootFile.getAbsolutePath();
    }

}
