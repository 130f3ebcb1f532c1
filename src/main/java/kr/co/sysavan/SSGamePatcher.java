/*
 * Drives one patch run of CmsConfig and relays each of its results to the game. The setters keep
 * the activity, application, queue and mode in static fields, and also pass the activity,
 * application and mode to CmsConfig, so they must run before initPatcher. initPatcher registers
 * listeners that all route through getHandler, then calls startPatch. At the check step the game
 * receives both list texts as one JSON string, and resumeCheckToBeUpdatedFile hands back its
 * choice and resumes the run. The remaining static helpers each answer a single question for the
 * game: a hash, the text at a URL, local file paths, or the list config.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;

import app.files.AppContext;
import app.files.CmsConfig;
import app.files.DebugLog;
import app.files.FileUtils;
import app.files.HttpClientHolder;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's bridge to the patcher in CmsConfig. initPatcher starts a patch run; its results go to
 * the Unity handler in Unity mode and to the native callbacks, through the queue, otherwise.
 * Which files to fetch is the game's choice: it gets the new and old list data as
 * {"new": ..., "old": ...} and answers through resumeCheckToBeUpdatedFile with
 * {"download": [{"url", "checksum", "localpath"}], "delete": [localpath]}.
 */
public class SSGamePatcher {
    public static final String TAG = "SSGamePatcher";

    public interface SSGamePatcherQueueMessage extends CommonGLQueueMessage {}

    public interface SSGamePatcherUnityHandler {
        void onUnityPatchComplete();
        void onUnityNotiDownloadStatus(int current_value, int total_value);
        void onUnityCheckToBeUpdatedFileUnity(String content);
        void onUnityEventPopupClosed(boolean isErrorOccur);
        void onUnityFirstTimeAppInstall();
    }

    public static Activity mActivity = null;
    public static Application mApp = null;
    public static CommonGLQueueMessage mQueueMessage = null;
    /**
     * getHandler reads this for every result, not once at the start, so changing it mid-run
     * changes where later results go.
     */
    public static boolean mUnityMode = false;
    /**
     * Must be set before any result arrives while mUnityMode is true, because getHandler returns
     * it as is, even when it is null.
     */
    public static SSGamePatcherUnityHandler mUnityHandler = null;

    public static native void onSSGamePatcherPatchComplete();
    public static native void onSSGamePatcherDownloadStatus(int current, int total);
    public static native void onSSGamePatcherCheckToBeUpdatedFile(String content);
    public static native void onSSGamePatcherEventPopupClosed(boolean isErrorOccur);
    public static native void onSSGamePatcherFirstTimeAppInstall();

    /**
     * Outside Unity mode every result is queued to the native game.
     */
    public static final SSGamePatcherUnityHandler sNativeHandler = new SSGamePatcherUnityHandler() {
        @Override
        public void onUnityPatchComplete() {
            // Each method wraps its native call in a Runnable and posts it, so the native side is
            // called wherever the queue runs it. mQueueMessage is dereferenced here, so
            // setQueueMessage must have run before the first result.
            mQueueMessage.run(new Runnable() {
                public void run() {
                    onSSGamePatcherPatchComplete();
                }
            });
        }

        @Override
        public void onUnityNotiDownloadStatus(final int current, final int total) {
            // The Runnable captures current and total as they were when the result arrived.
            mQueueMessage.run(new Runnable() {
                public void run() {
                    onSSGamePatcherDownloadStatus(current, total);
                }
            });
        }

        @Override
        public void onUnityCheckToBeUpdatedFileUnity(final String content) {
            mQueueMessage.run(new Runnable() {
                public void run() {
                    onSSGamePatcherCheckToBeUpdatedFile(content);
                }
            });
        }

        @Override
        public void onUnityEventPopupClosed(final boolean isErrorOccur) {
            mQueueMessage.run(new Runnable() {
                public void run() {
                    onSSGamePatcherEventPopupClosed(isErrorOccur);
                }
            });
        }

        @Override
        public void onUnityFirstTimeAppInstall() {
            mQueueMessage.run(new Runnable() {
                public void run() {
                    onSSGamePatcherFirstTimeAppInstall();
                }
            });
        }
    };

    public static SSGamePatcherUnityHandler getHandler() {
        // Chosen on every call: the game's own handler when mUnityMode is set, and otherwise
        // sNativeHandler, which queues the result to the native methods above.
        return mUnityMode ? mUnityHandler : sNativeHandler;
    }

    public static void setActivity(Activity activity) {
        mActivity = activity;
        // The same activity is also passed to CmsConfig as its parent activity.
        CmsConfig.inst().setParentActivity(activity);
    }

    public static void setApplication(Application app) {
        mApp = app;
        CmsConfig.inst().setApplication(app);
    }

    public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
        // Unlike the other setters, this value stays local, and only sNativeHandler reads it.
        mQueueMessage = queueMessage;
    }

    public static void setUnityMode(boolean unityMode) {
        mUnityMode = unityMode;
        // CmsConfig is told the mode as well, so both sides hold the same value.
        CmsConfig.inst().setUnityMode(unityMode);
    }

    public static void setUnityHandler(SSGamePatcherUnityHandler handler) {
        mUnityHandler = handler;
    }

    /**
     * Configures CmsConfig for this app and starts a patch run. The run itself goes on in steps on
     * the main looper.
     */
    public static void initPatcher(String cmsId, String appId) {
        CmsConfig cmsConfig = CmsConfig.inst();
        // The config is applied before any listener is registered or the run is started.
        cmsConfig.setConfig(cmsId, appId);

        // Each listener calls getHandler when it fires, not when it is registered, so the mode in
        // force at each result decides who receives it.
        cmsConfig.setOnFirstTimeAppInstallListener(new CmsConfig.FirstTimeListener() {
            @Override
            public void onFirstTime() {
                getHandler().onUnityFirstTimeAppInstall();
            }
        });
        cmsConfig.setOnCheckToBeUpdatedFileUnityListener(new CmsConfig.UnityCheckListener() {
            @Override
            public boolean onCheck(String newListData, String oldListData) {
                getHandler().onUnityCheckToBeUpdatedFileUnity(makeCheckContent(newListData, oldListData));
                return true;
            }
        });
        cmsConfig.setOnCheckToBeUpdatedFileByGLThreadListener(new CmsConfig.CheckToBeUpdatedFileByGLThreadListener() {
            // Sends the same {"new","old"} JSON as the listener above and ignores the DownloadList
            // passed in. resumeCheckToBeUpdatedFile later fills the list returned by
            // getDownloadList instead.
            @Override
            public boolean onCheck(String newListData, String oldListData, CmsConfig.DownloadList downloadList) {
                getHandler().onUnityCheckToBeUpdatedFileUnity(makeCheckContent(newListData, oldListData));
                return true;
            }
        });
        cmsConfig.setOnDownloadStatusListener(new CmsConfig.DownloadStatusListener() {
            @Override
            public void onDownloadStatus(int current, int total) {
                getHandler().onUnityNotiDownloadStatus(current, total);
            }
        });
        cmsConfig.setOnPatchCompleteListener(new CmsConfig.PatchCompleteListener() {
            @Override
            public void onComplete() {
                getHandler().onUnityPatchComplete();
            }
        });
        cmsConfig.setOnEventPopupClosedListener(new CmsConfig.EventPopupClosedListener() {
            @Override
            public void onClosed(boolean positive) {
                getHandler().onUnityEventPopupClosed(false);
            }
        });

        // Every listener is registered before this call, so no result of the run can reach an
        // unset listener.
        cmsConfig.startPatch();
    }

    public static String makeCheckContent(String newListData, String oldListData) {
        // Both texts go in as escaped JSON strings and are not parsed: new "a" and old "b" give
        // {"new":"a","old":"b"}. A null text leaves its key out, because JSONObject.put with a
        // null value removes the mapping. On a JSONException the error is logged and whatever was
        // already added is returned.
        JSONObject content = new JSONObject();
        try {
            content.put("new", newListData);
            content.put("old", oldListData);
        } catch (JSONException e) {
            DebugLog.e(TAG, "", e);
        }
        return content.toString();
    }

    /**
     * Queues the files the game chose and goes on with the download step.
     */
    public static void resumeCheckToBeUpdatedFile(final String content) {
        // The parsing and the resume run on the main thread, whatever thread the game calls from.
        AppContext.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                CmsConfig.DownloadList downloadList = CmsConfig.inst().getDownloadList();
                try {
                    JSONObject json = new JSONObject(content);
                    // optJSONArray gives null for a missing or non-array key, and the loop
                    // condition then skips it, so either list may be left out.
                    JSONArray downloads = json.optJSONArray("download");
                    for (int i = 0; downloads != null && i < downloads.length(); i++) {
                        JSONObject file = downloads.getJSONObject(i);
                        // url is required: a missing url, or an entry that is not an object,
                        // throws and ends both loops, keeping the entries added so far. A missing
                        // checksum becomes "", and a missing localpath becomes null.
                        downloadList.addDownloadElement(file.getString("url"), file.optString("checksum", ""), file.optString("localpath", null), true);
                    }
                    JSONArray deletes = json.optJSONArray("delete");
                    for (int i = 0; deletes != null && i < deletes.length(); i++) {
                        downloadList.addRemoveElement(deletes.getString(i));
                    }
                } catch (JSONException e) {
                    DebugLog.e(TAG, "", e);
                }
                // This runs after the catch, so malformed content still resumes the run, possibly
                // with an empty list.
                CmsConfig.inst().resumeOnCheckToBeUpdatedFileByGLThread();
            }
        });
    }

    public static String getListConfig() {
        CmsConfig.ListConfig listConfig = CmsConfig.inst().getListConfig();
        // The game gets an empty string when CmsConfig has no list config.
        return listConfig == null ? "" : listConfig.data;
    }

    /**
     * Shows the first event popup that is due. When none is shown, the game is told at once that
     * the popup step is over, with the error flag set.
     */
    public static void showEvents() {
        AppContext.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!CmsConfig.inst().checkEvents()) {
                    getHandler().onUnityEventPopupClosed(true);
                }
            }
        });
    }

    public static String calcMD5(String input) {
        try {
            // Hashes the UTF-8 bytes. Signum 1 keeps the BigInteger positive, and %032x restores
            // the leading zeros it drops, so a digest starting 0x0a prints as "0a…" and the result
            // is always 32 hex digits.
            byte[] hash = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (Exception e) {
            DebugLog.e(TAG, "", e);
            // Any failure, including a null input, gives "".
            return "";
        }
    }

    /**
     * Fetches the text at url on the caller's thread; "" when it cannot be read.
     */
    public static String getTextDataFromUrl(String url) {
        // A blocking call, so it must run off the main thread, where Android refuses network
        // access. The try-with-resources closes the response on every path.
        try (Response response = HttpClientHolder.getSharedHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // A non-2xx status gives "" just as a failed connection does, so an empty body cannot
            // be told apart from an error.
            return response.isSuccessful() ? response.body().string() : "";
        } catch (Exception e) {
            DebugLog.e(TAG, "", e);
            return "";
        }
    }

    public static String getPatchFilePath(String name) {
        // Both this method and isPatchFileExist resolve name through
        // FileUtils.getPrivateLocalFile, so a path returned here is the same file isPatchFileExist
        // checks.
        return FileUtils.getPrivateLocalFile(name).getAbsolutePath();
    }

    public static boolean isPatchFileExist(String name) {
        return FileUtils.getPrivateLocalFile(name).exists();
    }

    /**
     * The local path of a content URL is its file name under the content root:
     * "http://host/a/b.zip" gives "/b.zip".
     */
    public static String convertUrlToLocalPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // The query and the fragment are not part of the last segment, so "a/b.zip?v=2" gives
        // "/b.zip". A URL with no path gives just "/".
        return "/" + (name == null ? "" : name);
    }
}
