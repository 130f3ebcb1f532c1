/*
 * Bridges patcher events from SSGamePatcher to a Unity game object, and exposes SSGamePatcher
 * calls as instance methods. sharedInstance lazily builds the single instance and registers an
 * anonymous SSGamePatcherUnityHandler. That handler forwards each event as a (listener name,
 * function name, string argument) triple through the SSUnityCBHandler given to setUnityCBHandler.
 * mUnityListener and mUnityCBHandler are read when an event fires, so they can be set after
 * sharedInstance but must be set before events arrive; an event with no handler is dropped.
 */
package kr.co.sysavan.ssgamelib.unity;

import kr.co.sysavan.SSGamePatcher;

import org.json.JSONException;
import org.json.JSONObject;

public class SSUnityGamePatcher {

    /**
     * Created on the first sharedInstance call and returned by every later call, so initHandler
     * runs only through that first call.
     */
    public static SSUnityGamePatcher mInst = null;

    public SSUnityCBHandler mUnityCBHandler = null;
    /**
     * Passed unchanged as the first CallFunc argument; stays null until setUnityListener is
     * called.
     */
    public String mUnityListener = null;

    public static SSUnityGamePatcher sharedInstance() {
        if (mInst == null) {
            mInst = new SSUnityGamePatcher();
            mInst.initHandler();
        }
        return mInst;
    }

    public void initHandler() {
        SSGamePatcher.setUnityMode(true);
        SSGamePatcher.setUnityHandler(new SSGamePatcher.SSGamePatcherUnityHandler() {
            @Override
            public void onUnityPatchComplete() {
                // A final status of "100" goes out before the completion event, so the receiver
                // sees full progress even if the last status report was lower.
                if (mUnityCBHandler != null){
                    mUnityCBHandler.CallFunc(mUnityListener, "onSSPatcherDownloadStatus", "100");
                }

                if (mUnityCBHandler != null){
                    mUnityCBHandler.CallFunc(mUnityListener, "onSSPatcherPatchComplete", "");
                }
            }

            @Override
            public void onUnityNotiDownloadStatus(int curent_value, int total_value) {

                // Percentage as a float: 30 of 120 gives 25.0, sent as "25.0". A total of zero or
                // less is replaced by 1, so 5 of 0 gives 500.0.
                float valf = ((float)curent_value / (float)(total_value <= 0 ? 1 : total_value)) * 100;

                String val = String.valueOf(valf);

                if (mUnityCBHandler != null){
                    mUnityCBHandler.CallFunc(mUnityListener, "onSSPatcherDownloadStatus", val);
                }
            }

            @Override
            public void onUnityCheckToBeUpdatedFileUnity(String content) {
                if (mUnityCBHandler != null){
                    mUnityCBHandler.CallFunc(mUnityListener, "onSSPatcherCheckToBeUpdatedFileUnity", content);
                }
            }

            @Override
            public void onUnityEventPopupClosed(boolean isErrorOccur) {
                // The flag reaches Unity as the string "1" when an error occurred and "0"
                // otherwise.
                String arg = isErrorOccur == true ? "1" : "0";

                if (mUnityCBHandler != null){
                    mUnityCBHandler.CallFunc(mUnityListener, "onSSPatcherEventPopupClosed", arg);
                }
            }

            @Override
            public void onUnityFirstTimeAppInstall() {
                if (mUnityCBHandler != null){
                    mUnityCBHandler.CallFunc(mUnityListener, "onSSPatcherFirstTimeAppInstall", "");
                }
            }
        });
    }

    public void setUnityListener(String gameObjName){
        mUnityListener = gameObjName;
    }

    /**
     * Unity mode can be switched off here, but initHandler and initPatcher both set it back to
     * true.
     */
    public void setUnityMode(boolean enable){
        SSGamePatcher.setUnityMode(enable);
    }

    public void setUnityCBHandler(SSUnityCBHandler handler){
        mUnityCBHandler = handler;
    }

    public void initPatcher(String patchJsonString){
        try {
            // A missing cmsId or appId becomes an empty string through optString instead of
            // failing; only text that is not a JSON object throws.
            JSONObject jobj = new JSONObject(patchJsonString);

            SSGamePatcher.initPatcher(jobj.optString("cmsId", ""), jobj.optString("appId", ""));

            // Unity mode is forced on after initialization, so an earlier setUnityMode(false) does
            // not survive initPatcher.
            SSGamePatcher.setUnityMode(true);

        }catch (JSONException e){
            // Unity gets the failure as an exception from its call.
            throw new IllegalArgumentException("patch config is not a JSON object", e);
        }
    }

    public String getListConfig(){
        return SSGamePatcher.getListConfig();
    }

    public String calcMD5(String input){
        return SSGamePatcher.calcMD5(input);
    }

    public void showEvents(){
        SSGamePatcher.showEvents();
    }

    public String getTextDataFromUrl(String url_text){
        return SSGamePatcher.getTextDataFromUrl(url_text);
    }

    public String getPatchFilePath(String name){
        return SSGamePatcher.getPatchFilePath(name);
    }

    public boolean isPatchFileExist(String name){
        return SSGamePatcher.isPatchFileExist(name);
    }

    public void resumeCheckToBeUpdatedFile(String content){
        SSGamePatcher.resumeCheckToBeUpdatedFile(content);
    }

    /**
     * Implemented on the Unity side; it receives the listener object name, a callback name such as
     * onSSPatcherPatchComplete, and one string argument, which is empty when the event carries
     * none.
     */
    public interface SSUnityCBHandler {
        public void CallFunc(String gameObjName, String funcName, String argument);
    }
}
