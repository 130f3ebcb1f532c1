/*
 * Hosts the native Cocos2d-x game in a landscape activity and connects it to Facebook login,
 * sharing, ads, permissions and many helper libraries. Static bridge methods called from native
 * code post their work through `instance.mHandler`, and results return through the native
 * callbacks declared here (onLogin, onApi, onDidReceiveAd and others). Ad state is shared between
 * load and show paths: the loaded flags and `showOnLoad` let a show request on an unloaded ad
 * start a load that shows it when ready. The Facebook login, game request and share dialogs share
 * one CallbackManager, which only works because onActivityResult forwards to it. onCreate sets
 * `instance` before initSdks, and initSdks needs the view tree from init, since it reads the game
 * container's parent.
 */
package kr.co.sysavan.jellyking.base;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.tnkfactory.ad.cocos2dx.TnkAdCocos2dxPlugin;

import app.core.lib.board.BoardManager;
import app.coupon.ui.CouponManager;
import app.files.DebugLog;
import app.files.WebLog;
import app.permission.PermissionDialog;
import app.permission.PermissionManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kr.co.sysavan.SSGameAppLaunch;
import kr.co.sysavan.SSGameBoard;
import kr.co.sysavan.SSGameContentProxy;
import kr.co.sysavan.SSGameCoupon;
import kr.co.sysavan.SSGameIAP;
import kr.co.sysavan.SSGameIServiceAPI;
import kr.co.sysavan.SSGameKakaoLink;
import kr.co.sysavan.SSGameLocalPush;
import kr.co.sysavan.SSGameMediaPlayer;
import kr.co.sysavan.SSGameMsgBox;
import kr.co.sysavan.SSGamePatcher;
import kr.co.sysavan.SSGameProperty;
import kr.co.sysavan.SSGamePush;
import kr.co.sysavan.SSGameTNKAd;
import kr.co.sysavan.SSGameUtils;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends Cocos2dxActivity implements Cocos2dxHelper.Cocos2dxHelperListener {
    /**
     * Log tag used by every ad-related debug line.
     */
    public static final String ADMOB_LOG_TAG = "admob";


    /**
     * Holds the simple name of the Cocos2dxActivity base class, not of GameActivity.
     */
    public static final String activitySimpleName = Cocos2dxActivity.class.getSimpleName();
    /**
     * Set in onCreate. Every static bridge method dereferences it, so a bridge call made before
     * onCreate would throw NullPointerException.
     */
    public static GameActivity instance = null;
    /**
     * The activity itself, assigned in onCreate and returned by getContext.
     */
    public static Context appContext = null;

    /**
     * Start time in milliseconds of the current foreground session for useTimeLog; 0 means no
     * session is open.
     */
    public static long elapsedTime = 0;

    /**
     * Implemented in the native library; called each time the window regains focus.
     */
    public static native void nativeOnWindowFocus();


    /**
     * Native result callbacks. Each Java-side completion path (login, share, Graph API, game
     * request, age check, social warning, permissions) ends by calling one of them.
     */
    public static native void onLogin(boolean successful, String msg);
    public static native void onPostWall(boolean successful, String msg);
    public static native void onApi(String cmd, String resp);
    public static native void onAppReqResult(boolean successful, String msg);
    public static native void onEligibleAllContents(boolean eligible);
    public static native void onRequestSocialWarn();
    public static native void onConfirmPermissions(boolean flag);


    /**
     * RelativeLayout holding the GL view and the banner. Its parent, the root FrameLayout, is also
     * handed to the media player and receives the camera holder.
     */
    public RelativeLayout m_gameContainer;


    /**
     * Set by the interstitial load callback and cleared after the ad is dismissed or fails to
     * show.
     */
    public InterstitialAd interstitialAd;
    /**
     * Set only by the banner load callback; reset by createBannerAd.
     */
    public boolean bannerLoaded = false;
    public boolean interstitialLoaded = false;
    public boolean rewardedLoaded = false;
    /**
     * Set when a show request found no ready ad. The matching load callback then shows the ad as
     * soon as it arrives.
     */
    public boolean showOnLoad = false;
    /**
     * Read only by loadRewardedAd; the banner and interstitial take their unit IDs from string
     * resources.
     */
    private static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/5224354917";
    public AdView bannerAd;
    public RewardedAd rewardedAd;



    /**
     * Shared by the login, game request and share callbacks; fed by onActivityResult.
     */
    public CallbackManager callbackManager;
    public GameRequestDialog requestDialog;
    public ShareDialog shareDialog;
    public PermissionDialog permissionDialog;

    static {
        // Loads the native library once per class load, before any of the native methods here can
        // be bound.
        System.loadLibrary("game");
    }

    /**
     * Fixes the design orientation that the Cocos2dxActivity base uses to landscape.
     */
    @Override
    public DesignedOrientation getDesignedOrientation() {
        return DesignedOrientation.Landscape;
    }


    /**
     * Builds the environment JSON given to the renderer in init. On a JSONException the partly
     * filled object is still returned.
     */
    @Override
    public JSONObject getEnvJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("cmsid", Constants.mCmsId);
            json.put("marketid", Constants.mStore);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Builds the view tree: a root FrameLayout whose first child is the text-input field and whose
     * second child is the game container with the GL view. FrameLayout draws later children on
     * top, so the edit text lies under the game container.
     */
    @Override
    public void init() {
        // Root
        ViewGroup.LayoutParams frameLayoutParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setLayoutParams(frameLayoutParams);

        // EditText
        ViewGroup.LayoutParams edittextLayoutParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        Cocos2dxEditText edittext = new Cocos2dxEditText(this);
        edittext.setLayoutParams(edittextLayoutParams);
        frameLayout.addView(edittext);

        m_gameContainer = new RelativeLayout(this);

        // Cocos2dxGLSurfaceView
        mGLSurfaceView = this.onCreateView();
        m_gameContainer.addView(mGLSurfaceView);

        frameLayout.addView(m_gameContainer);

        // The renderer receives the environment JSON when it is created, so Constants must be
        // ready before init runs.
        mGLSurfaceView.setCocos2dxRenderer(new Cocos2dxRenderer(getEnvJson()));
        mGLSurfaceView.setCocos2dxEditText(edittext);

        setContentView(frameLayout);
    }


    /**
     * Returns the activity registered in onCreate, or null before that.
     */
    public static GameActivity getInstance() {
        return instance;
    }

    /**
     * Like the other bridge methods, this returns at once and runs the dialog code later, on
     * mHandler's thread; the answer reaches native code through onConfirmPermissions.
     */
    public static void confirmPermissions() {
        instance.mHandler.post(new Runnable() {
            public void run() {
                instance.checkPermissionDialog();
            }
        });
    }

    /**
     * Starts the date-of-birth check on mHandler's thread; the result comes back through
     * onEligibleAllContents.
     */
    public static void checkEligibleAllContents() {
        instance.mHandler.post(new Runnable() {
            public void run() {
                instance.internalCheckEligibleAllContents();
            }
        });
    }


    /**
     * Converts the day count from the date picker into 365-day years and passes eligibility at 13
     * or more. For example, 4745 days gives 13.0 and is eligible, while 4744 days gives about
     * 12.997 and is not. Leap days are not counted separately.
     */
    public void internalCheckEligibleAllContents(){
        DatePickerFragment datePickerFragment = new DatePickerFragment(new DatePickerFragment.DatePickerFragmentListener() {
            @Override
            public void onDatePickerDateSet(long days) {
                float timeYear = days / 365.0F;

                boolean eligibilityFlag = timeYear >= 13;

                GameActivity.onEligibleAllContents(eligibilityFlag);
            }
        });

        // Title and message come from string resources, so they follow the device locale.
        String title = getResources().getString(R.string.check_junior_title);
        String message = getResources().getString(R.string.check_junior_message);

        datePickerFragment.setTitle(title);
        datePickerFragment.setMessage(message);

        datePickerFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Fetches pending app requests through runGraphRequest; the JSON reaches onApi tagged
     * "apprequests", and nothing is sent if the user is not logged in.
     */
    public static void checkPendingRequest(){
        instance.mHandler.post(new Runnable() {
            public void run() {
                instance.requestAppRequests();
            }
        });
    }

    /**
     * Loads an ad of the given type. loadAdOfType also clears showOnLoad, so caching cancels any
     * auto-show still waiting.
     */
    public static void cacheAd(final String str){
        instance.mHandler.post(new Runnable(){
            public void run() {
                instance.loadAdOfType(str);
            }
        });
    }

    /**
     * Only "banner" has an effect; the view is set to GONE but kept for a later showAd.
     */
    public static void hideAd(final String str){
        instance.mHandler.post(new Runnable(){
            public void run() {
                instance.hideAdOfType(str);
            }
        });
    }

    /**
     * Posts noOp, whose body is empty, so this call has no effect. The login dialog is opened by
     * requestReadPermissions.
     */
    public static void login(){
        instance.mHandler.post(new Runnable(){
            public void run() {
                instance.noOp();
            }
        });
    }

    /**
     * Shows the ad if it is loaded; otherwise showAdOfType starts a load and marks it to be shown
     * when it arrives.
     */
    public static void showAd(final String str){
        instance.mHandler.post(new Runnable(){
            public void run() {
                instance.showAdOfType(str);
            }
        });
    }

    /**
     * Opens the Facebook login with the given read permissions; the outcome returns through
     * onLogin.
     */
    public static void requestReadPermissions(final String[] permissions){
        instance.mHandler.post(new Runnable(){
            public void run() {
                instance.loginWithReadPermissions(permissions);
            }
        });
    }

    /**
     * Opens the game request dialog. The outcome returns through the requestDialog callback as
     * onAppReqResult.
     */
    public static void appRequestGift(final String[] recipients, final String title, final String message, final String url){
        instance.mHandler.post(new Runnable(){
            public void run() {
                instance.showGameRequestDialog(recipients, title, message, url);
            }
        });
    }

    /**
     * Arguments map by position: name becomes the link title, caption the description, description
     * the content URL and url the image URL.
     */
    public static void postOnWall(final String name, final String caption, final String description, final String url){
        instance.mHandler.post(new Runnable(){
            public void run() {
                instance.showShareLinkDialog(name, caption, description, url);
            }
        });
    }

    /**
     * args is used as the single parameter key and inParam as its value. The request is always
     * sent as GET, and info is the tag that onApi receives with the response.
     */
    public static void reqApi(final String cmd, final String method, final String args, final String inParam, final String info){
        instance.mHandler.post(new Runnable(){
            public void run() {
                instance.requestFacebookApi(cmd, method, args, inParam, info);
            }
        });
    }

    /**
     * Creates and attaches the banner view and clears all three loaded flags. The unit IDs
     * actually used come from string resources and AD_UNIT_ID.
     */
    public static void initAdmob(String appid, String interId, String rewardInterId){
        instance.mHandler.post(new Runnable(){
            public void run() {
                instance.createBannerAd();
            }
        });
    }

    /**
     * Clears the Facebook login; no native callback follows.
     */
    public static void logout(){
        instance.mHandler.post(new Runnable(){
            public void run() {
                instance.logoutFacebook();
            }
        });
    }

    /**
     * Shows the one-time social warning, or confirms at once if the user opted out earlier.
     */
    public static void requestSocialWarn(){
        instance.mHandler.post(new Runnable(){
            public void run() {
                instance.showSocialWarning();
            }
        });
    }

    /////////////////////////////////////////////////////////////////////////

    public static Context getContext() {
        return appContext;
    }

    public static String getAppId(){
        return Constants.mAppId;
    }

    public static String getCmsId(){
        return Constants.mCmsId;
    }

    public static String getStore(){
        return Constants.mStore;
    }

    public static String getPkgName(){
        return instance.getPackageName();
    }

    /**
     * True only when a current token exists and has not expired.
     */
    public static boolean isLoggedIn(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && !accessToken.isExpired();
    }

    /**
     * Returns the token string while logged in, otherwise an empty string, never null.
     */
    public static String getAccessToken() {
        DebugLog.debug(  "FB>", "getAccessToken" );
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        String ret = "";

        if( isLoggedIn() )
        {
            ret = accessToken.getToken();
        }
        return ret;
    }

    /**
     * Same rule as getAccessToken: the user ID when logged in, otherwise an empty string.
     */
    public static String getUserId_2(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        String ret = "";

        if( isLoggedIn() )
        {
            ret = accessToken.getUserId();
        }
        return ret;
    }

    /**
     * Copies the granted permissions into an array in the set's iteration order. Callers must be
     * logged in: the current token is dereferenced without a check.
     */
    public static String[] getPermissionList() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Set<String> set = accessToken.getPermissions();
        String[] permissions = new String[set.size()];

        int i = 0;
        for(String p : set){
            permissions[i++] = p;
        }

        return permissions;
    }

    /**
     * Opens the SMS composer with the text prefilled in the "sms_body" extra. It is posted to
     * mHandler so startActivity runs there.
     */
    public static void sendInvitationWithSMS(final String text){
        instance.mHandler.post(new Runnable() {
            public void run() {

                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.putExtra("sms_body", text); // 문자의 글자..
                sendIntent.setType("vnd.android-dir/mms-sms");

                instance.startActivity(sendIntent);
            }
        });
    }

    /**
     * Unlike the other bridge methods, this reads the loaded flags right away on the calling
     * thread.
     */
    public static boolean isAdAvailable(final String str){
        return instance.isAdLoaded(str);
    }

    /**
     * Runs from onCreate. All three callbacks register on the same callbackManager, which must
     * exist before any dialog result arrives in onActivityResult.
     */
    public void initFacebook() {
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        DebugLog.debug(  "FB>", "Login Succ" );
                        GameActivity.onLogin(true, "");
                    }

                    @Override
                    public void onCancel() {
                        DebugLog.debug(  "FB>", "Login Cancel" );
                        GameActivity.onLogin(false, "Cancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        DebugLog.debug(  "FB>", exception.getMessage() );
                        GameActivity.onLogin(false, exception.getMessage());
                    }
                });
        // The request dialog is created once and reused by every showGameRequestDialog call.
        requestDialog  = new GameRequestDialog(this);
        requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                GameActivity.onAppReqResult(true, result.toString());
            }

            @Override
            public void onCancel() {
                GameActivity.onAppReqResult(false, "Cancel");
            }

            @Override
            public void onError(FacebookException e) {
                GameActivity.onAppReqResult(false, e.getMessage());
            }
        });

        // The share dialog is likewise created once; onPostWall receives the result as text or
        // "Cancel".
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                GameActivity.onPostWall(true, result.toString());
            }

            @Override
            public void onCancel() {
                GameActivity.onPostWall(false, "Cancel");
            }

            @Override
            public void onError(FacebookException e) {
                GameActivity.onPostWall(false, e.getMessage());
            }
        });
    }

    private void logoutFacebook() {
        LoginManager.getInstance().logOut();
    }

    /**
     * When the stored flag "HAS_CHECKED_SOCIALWARN" is true, no dialog is shown and native code is
     * told at once. Otherwise onRequestSocialWarn fires only from the positive button; closing the
     * dialog any other way sends nothing.
     */
    private void showSocialWarning(){
        boolean alreadyChecked = SSGameProperty.getBool("HAS_CHECKED_SOCIALWARN",false);


        if (alreadyChecked == false){
            LayoutInflater li = LayoutInflater.from(instance);
            // Inflated with no parent because the AlertDialog attaches the view itself.
            View view = li.inflate(R.layout.checkbox,null);


            CheckBox checkBox = view.findViewById(R.id.checkbox);

            // The preference is written as soon as the box changes, so unchecking before
            // confirming stores false again.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                     SSGameProperty.setBool("HAS_CHECKED_SOCIALWARN", isChecked);
                }
            });


            AlertDialog.Builder builder = new AlertDialog.Builder(instance);

            checkBox.setText(R.string.social_warning_checked);

            builder.setMessage(R.string.social_warning_message)
                    .setView(view)
                    .setPositiveButton(R.string.social_warning_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            GameActivity.onRequestSocialWarn();
                        }
                    });
            AlertDialog dialog = builder.create();

            dialog.show();
        }else {
            GameActivity.onRequestSocialWarn();
        }

    }


    /**
     * Unknown types load nothing. showOnLoad is cleared after every call, including calls made
     * from showAdOfType, which sets it again afterwards.
     */
    private void loadAdOfType(final String adType){

        if(adType.equals("banner")){
            loadBannerAd();
        } else if(adType.equals("interstitial")){
            loadInterstitialAd();
        } else if(adType.equals("rewarded")){
            loadRewardedAd();
         }
        showOnLoad = false;
    }


    /**
     * Only banners can be hidden; full-screen ads close themselves.
     */
    private void hideAdOfType(final String adType){

        if(adType.equals("banner")){

            DebugLog.debug(ADMOB_LOG_TAG, "HideAd");
            if(bannerAd != null){
                DebugLog.debug(ADMOB_LOG_TAG, "HideAd - hide");

                bannerAd.setVisibility(View.GONE);


            }
        }
    }


    /**
     * Chooses whether the ad counts as shown. If not, it starts a load and sets showOnLoad.
     * Example: showAd("rewarded") with no ad → rewardedAd is null → isShow false → loadRewardedAd,
     * showOnLoad true → onAdLoaded sees showOnLoad and calls this again → isShow true → showOnLoad
     * false.
     */
    private void showAdOfType(String adType){

        boolean isShow = false;

        if(adType.equals("banner")){
            DebugLog.debug(ADMOB_LOG_TAG, "ShowAd");
            if(bannerAd != null){
                // The banner view exists after createBannerAd, but it is made visible only once a
                // load has succeeded.
                if(bannerLoaded){
                    DebugLog.debug(ADMOB_LOG_TAG, "ShowAd - show");
                    bannerAd.setVisibility(View.VISIBLE);
                    isShow = true;
                }
            }
        } else if(adType.equals("interstitial")){
            if(interstitialAd != null){
                // isShow follows the loaded flag, while show() is called whenever an ad object is
                // held.
                isShow = interstitialLoaded;
                interstitialAd.show(instance); //인터스티셜 광고 보여주기. 광고가 로드된 경우에만 사용할 수 있습니다.
            }
        } else if(adType.equals("rewarded")){
            if(rewardedAd != null) {
                // The reward reaches native code through onDidRewardedAd with the item type and
                // amount. Closing is reported separately by the full-screen callback.
                isShow = rewardedLoaded;
                rewardedAd.show(instance, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                        onDidRewardedAd("rewarded", rewardItem.getType(), rewardItem.getAmount());
                    }
                });
            }
        }

        if(isShow){
            showOnLoad = false;
        } else{
            // The order matters: loadAdOfType clears showOnLoad, so the flag must be set after
            // this call or the auto-show would be lost.
            loadAdOfType(adType); //자동 보여주기 처리
            showOnLoad = true;
        }
    }

    /**
     * Banners always report available. Interstitial and rewarded ads report their loaded flags,
     * and unknown types report false.
     */
    private boolean isAdLoaded(String adType){
        if(adType.equals("banner")){
            return true;
        } else if(adType.equals("interstitial")){
            return interstitialLoaded;
        } else if(adType.equals("rewarded")){
            return rewardedLoaded;
        }
        return false;
    }

    /**
     * Maps AdRequest error codes to short text; any other code gives an empty string.
     */
    private String errorCodeToString(int errcode){
        switch (errcode){
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return "Internal error";
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return "Invalid request";
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return "Network Error";
            case AdRequest.ERROR_CODE_NO_FILL:
                return "No fill";
            default:
                return "";
        }
    }


    /**
     * Native ad callbacks, called by the ad load and full-screen callbacks with the ad type as
     * "banner", "interstitial" or "rewarded".
     */
    public native void onDidStartAd(String adType);
    public native void onDidCloseAd(String adType);
    public native void onDidFailToReceiveAdWithError(String adType, String error);
    public native void onDidReceiveAd(String adType);
    public native void onDidRewardedAd(String adType, String value, double amount);


    /**
     * The dialog appears only when both checkLanguage and showPermissionDialog are true. It cannot
     * be cancelled, so only its button closes it. That button clears the flag so later calls skip
     * the dialog. Both paths report true to native code.
     */
    private void checkPermissionDialog(){
        PermissionManager.inst().setActivity(this);
        PermissionManager.inst().initPermissionList();
        if(PermissionManager.inst().checkLanguage() && PermissionManager.inst().showPermissionDialog()){
            permissionDialog = new PermissionDialog(this, new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    PermissionManager.inst().setShowPermissionDialog(false);
                    permissionDialog.dismiss();
                    GameActivity.onConfirmPermissions(true);
                }

            });
            permissionDialog.setCancelable(false);
            permissionDialog.show();
        } else{
            GameActivity.onConfirmPermissions(true);
        }
    }





    /**
     * Places a full-width banner at the bottom of the game container. It is added after the GL
     * view and brought to front, so it draws over the game.
     */
    private void createBannerAd(){
        DebugLog.debug(ADMOB_LOG_TAG, "initadmob");

        bannerAd = new AdView(GameActivity.instance);

        if(bannerAd != null) {
            bannerAd.setAdSize(AdSize.BANNER);

            // This local shadows the static AD_UNIT_ID, so the banner uses the resource ID.
            String AD_UNIT_ID = getString(R.string.banner_ad_unit_id);
            bannerAd.setAdUnitId(AD_UNIT_ID);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.bottomMargin = 0;
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);


            bannerAd.setLayoutParams(lp);



            m_gameContainer.addView(bannerAd);
            m_gameContainer.bringChildToFront(bannerAd);
        }

        // All loaded flags are reset here, so any ads loaded before this call are reported as
        // unavailable until they load again.
        bannerLoaded = false;
        interstitialLoaded = false;
        rewardedLoaded = false;

    }

    /**
     * Does nothing until createBannerAd has made the view. The listener is replaced on every call,
     * so only the latest one reports.
     */
    private void loadBannerAd(){
        if(bannerAd != null){
            bannerAd.setAdListener(new AdListener(){
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    DebugLog.debug(ADMOB_LOG_TAG, "error code. " + loadAdError);
                    onDidFailToReceiveAdWithError("banner", "error code. " + loadAdError);
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdLoaded() {
                    // The flag is set before the auto-show check, because showAdOfType shows the
                    // banner only when bannerLoaded is true.
                    bannerLoaded = true;
                    if(showOnLoad){
                        showAdOfType("banner");
                    }
                    onDidReceiveAd("banner");
                }


                @Override
                public void onAdClosed() {
                }

                @Override
                 public void onAdClicked(){

                }

                @Override
                public void onAdImpression() {
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();

            bannerAd.loadAd(adRequest);
        }
    }



        /**
         * The flag is cleared before the asynchronous load, so isAdAvailable reports false until
         * onAdLoaded runs.
         */
        private void loadRewardedAd(){
            DebugLog.debug(ADMOB_LOG_TAG, "internalLoadRewardedAd");
            rewardedLoaded = false;


            RewardedAd.load(this, AD_UNIT_ID,
                    new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            String msg = String.format("rewarded - onAdFailedToLoad (%s)", loadAdError.toString());
                            DebugLog.debug(ADMOB_LOG_TAG, msg);
                            onDidFailToReceiveAdWithError("rewarded", msg);
                            // A failed load drops the old reference, so a later showAd finds
                            // nothing and starts a new load.
                            rewardedAd = null;
                        }

                        @Override
                        public void onAdLoaded(@NonNull RewardedAd mRewardedAd) {

                            rewardedAd = mRewardedAd;
                            rewardedLoaded = true;

                            // The full-screen callback is installed before any auto-show below, so
                            // onDidStartAd and onDidCloseAd fire for that first showing too.
                            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Called when fullscreen content is dismissed.
                                    // Make sure to set your reference to null so you don't
                                    // show it a second time.
                                    onDidCloseAd("rewarded");
                                    // A shown rewarded ad cannot be shown again, so the reference
                                    // and the loaded flag are dropped after it closes.
                                    rewardedAd = null;
                                    rewardedLoaded = false;
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    // Called when fullscreen content failed to show.
                                    // Make sure to set your reference to null so you don't
                                    // show it a second time.
                                    DebugLog.error(ADMOB_LOG_TAG, "Ad failed to show fullscreen content.");
                                    // A failure to show clears the state without telling native
                                    // code that the ad closed.
                                    rewardedAd = null;
                                    rewardedLoaded = false;
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Called when fullscreen content is shown.
                                    onDidStartAd("rewarded");
                                }
                            });

                            // Auto-show runs before onDidReceiveAd, so native code learns of the
                            // load after the ad may already be on screen.
                            if(showOnLoad){
                                showAdOfType("rewarded");
                            }
                            onDidReceiveAd("rewarded");
                        }
                    });
        }






    /**
     * Clears the loaded flag and requests a new interstitial with the unit ID from string
     * resources; the result arrives in one of the two callbacks.
     */
    private void loadInterstitialAd(){
        interstitialLoaded = false;
        AdRequest adRequest = new AdRequest.Builder().build();

        String INTERSTITIAL_ID = getString(R.string.interstitial_ad_unit_id);
        InterstitialAd.load(GameActivity.instance, INTERSTITIAL_ID, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        GameActivity.this.interstitialAd = interstitialAd;
                        GameActivity.this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                GameActivity.this.onDidCloseAd("interstitial");
                                // The new load finishes later through its callback, so nulling the
                                // field right after cannot erase the ad that load delivers.
                                // loadInterstitialAd also clears interstitialLoaded.
                                loadInterstitialAd();
                                GameActivity.this.interstitialAd = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                // Make sure to set your reference to null so you don't
                                // show it a second time. As after a close, the next load starts
                                // and clears the loaded flag.
                                loadInterstitialAd();
                                GameActivity.this.interstitialAd = null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                GameActivity.this.onDidStartAd("interstitial");
                            }
                        });

                        DebugLog.debug(ADMOB_LOG_TAG, "interstitial - onAdLoaded");
                        // The flag is set only after the full-screen callback is attached, so a
                        // show triggered from here reports start and close.
                        interstitialLoaded = true;
                        if(showOnLoad){
                            showAdOfType("interstitial");
                        }
                        onDidReceiveAd("interstitial");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        String msg = String.format("interstitial - onAdFailedToLoad (%s)", loadAdError.toString());
                        DebugLog.debug(ADMOB_LOG_TAG, msg);
                        onDidFailToReceiveAdWithError("interstitial", msg);
                        // The loaded flag stays false from the start of the load, so only the
                        // reference needs clearing.
                        GameActivity.this.interstitialAd = null;
                    }
                });
    }


    /**
     * Order: window flags, the superclass setup, key-hash logging, registering `instance`, then
     * initSdks, ads, the ad plugin and Facebook. Anything that uses the static bridge needs
     * `instance`, so it is set before the SDKs are initialised.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // Lets the window lay out over the whole screen, including areas outside the usual bounds.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        super.onCreate(savedInstanceState);

        // Print the signing key hash
        try {
            // Logs the Base64 SHA digest of each signing certificate under "KeyHash:", one line
            // per signature. Lookup and digest errors are ignored.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }

        appContext = this;
        GameActivity.instance = this;

        initSdks();

        // The completion listener is empty; ad loads do not wait for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // The ad plugin receives the activity here; its GL-thread queue is set in initSdks.
        TnkAdCocos2dxPlugin.setCurrentActivity(this);
        initFacebook();
    }

    /**
     * Only dialog id 1 produces a dialog: a spinner that cannot be cancelled. Every other id
     * returns null.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        if (id != 1) {
            return null;
        }
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("AD Loading...Please Wait...");
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    /**
     * Facebook results are forwarded before the superclass handles the result, so the login,
     * request and share callbacks fire. callbackManager is set in onCreate, so it is ready before
     * any result arrives.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Gives each helper library the application or activity it needs, plus a queue whose run hops
     * to the GL thread through runOnGLThread. Their callbacks therefore reach native code on the
     * renderer thread.
     */
    public void initSdks() {
        Application application = getApplication();

        /// PATCHER
        SSGamePatcher.setActivity(this);
        SSGamePatcher.setApplication( application );
        SSGamePatcher.setQueueMessage(new SSGamePatcher.SSGamePatcherQueueMessage() {
            @Override
            public void run(Runnable runnable) {
                GameActivity.this.runOnGLThread(runnable);
            }
        });

        ///// CONTENT
        SSGameContentProxy.setApplication( application );
        SSGameContentProxy.setQueueMessage(new SSGameContentProxy.SSGameContentProxyQueueMessage() {
            @Override
            public void run(Runnable runnable) {
                GameActivity.this.runOnGLThread(runnable);
            }
        });

        /// PROPERTY
        SSGameProperty.setApplication( application );
        // Stored properties, including the social-warning flag, are written in encrypted mode.
        SSGameProperty.setEncryptMode(true);

        /// APPLAUNCH
        SSGameAppLaunch.setApplication( application );
        SSGameAppLaunch.setQueueMessage(new SSGameAppLaunch.SSGameAppLaunchQueueMessage() {
            @Override
            public void run(Runnable runnable) {
                GameActivity.this.runOnGLThread(runnable);
            }
        });

        /// UTILS
        SSGameUtils.setApplication(application);
        SSGameUtils.setActivity(this);

        /// MEDIA PLAYER: movies play over the whole screen.
        SSGameMediaPlayer.setActivity(this);
        // The root FrameLayout is used here rather than the game container, so video is not
        // limited to the container.
        SSGameMediaPlayer.setLayoutParent((View) m_gameContainer.getParent());
        SSGameMediaPlayer.setQueueMessage(new CommonGLQueueMessage() {
            @Override
            public void run(Runnable runnable) {
                GameActivity.this.runOnGLThread(runnable);
            }
        });

        /// CAMERA: the preview goes in a holder behind the game, seen through the GL view.
        FrameLayout cameraPlaceHolder = new FrameLayout(this);
        ((ViewGroup) m_gameContainer.getParent()).addView(cameraPlaceHolder, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The holder was inserted at index 0 of the root, so it draws under both the edit text and
        // the game container.
        CameraProxy.setPlaceHolder(cameraPlaceHolder);
        CameraProxy.setQueueMessage(new CommonGLQueueMessage() {
            @Override
            public void run(Runnable runnable) {
                GameActivity.this.runOnGLThread(runnable);
            }
        });

        /// PUSH
        SSGameLocalPush.setApplication( application );
        SSGamePush.setApplication( application );
        // Resets the badge count to zero on each activity creation.
        SSGamePush.setBadgeCnt(0);

        /// IAP
        SSGameIAP.setApplication( application );
        SSGameIAP.setActivity(this);
        // Passes a fixed key string together with the publishing store from Constants.
        SSGameIAP.initIAP( "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgXp1lOFQIxZnwgIC0Yx/exnEQPPSKUKFf7kVhgtqHtVPQDFe/vPT6PjfSjUsY30NI0Np9HNjhIFQ04H4vxpsO2pPZdOnxqcrxj+sLnPjAjyCrqrgF9ta31UZl0RVSwiXtkIxKA+KgMKXcJnucKuc8sJpfLHW86igGZpD0jBi5AyNIEjlRVN6UnZYro7ewIscRI+oKy47UDe1GV7iC+kmdU96TkGUU+glTqC3yfSGkE8LvMx48eDz+PCKFn1Q9zh79II3k8hXs1thBMiiY1cxRSZpPIDaxcV3fPAu4ryntlb4zTq8d1b4ZoCEqT1z7ZUPCEqi12515roaH1ByF9VquQIDAQAB", Constants.mPublishingStore );
        SSGameIAP.setQueueMessage(new CommonGLQueueMessage() {
            @Override
            public void run(Runnable runnable) {
                GameActivity.this.runOnGLThread(runnable);
            }
         });




        // KAKAOLINK
        SSGameKakaoLink.setActivity( this );

        // MSGBOX
        SSGameMsgBox.setActivity(this);
        SSGameMsgBox.setQueueMessage(new SSGameMsgBox.SSGameMsgBoxQueueMessage() {
            @Override
            public void run(Runnable runnable) {
                GameActivity.this.runOnGLThread(runnable);
            }
        });

        // I-SERVICE
        SSGameIServiceAPI.setActivity( this );
        SSGameIServiceAPI.setQueueMessage(new SSGameIServiceAPI.SSGameIServiceAPIQueueMessage() {
            @Override
            public void run(Runnable runnable) {
                GameActivity.this.runOnGLThread(runnable);
            }
        });

        // COUPON
        CouponManager.initialize( this, Constants.mCmsId, Constants.mCouponExternalPath );

        // Both coupon classes receive the CMS ID and activity; results are queued to the GL thread
        // like the others.
        SSGameCoupon.setActivity( this );
        SSGameCoupon.setQueueMessage(new SSGameCoupon.SSGameCouponQueueMessage() {
            @Override
            public void run(Runnable runnable) {
                GameActivity.this.runOnGLThread(runnable);
            }
        });

        // Board API
        BoardManager.initialize(this, Constants.mCmsId);

        // BoardManager is initialised with the CMS ID before the board bridge gets its activity
        // and queue.
        SSGameBoard.setActivity(this);
        SSGameBoard.setQueueMessage(new SSGameBoard.SSGameBoardQueueMessage() {
            @Override
            public void run(Runnable runnable) {
                GameActivity.this.runOnGLThread(runnable);
            }
        });


        /// SHARE
        ShareHelper.setQueueMessage(new CommonGLQueueMessage() {
            @Override
            public void run(Runnable runnable) {
                GameActivity.this.runOnGLThread(runnable);
            }
        });
        // The share helper gets its queue before its activity.
        ShareHelper.setActivity(this);

        // The ad plugin gets only a queue here; its activity was set in onCreate.
        SSGameTNKAd.setQueueMessage(new CommonGLQueueMessage() {
            @Override
            public void run(Runnable runnable) {
                GameActivity.this.runOnGLThread(runnable);
            }
        });

    }

    /**
     * Target of the login bridge; its body is empty.
     */
    private void noOp(){
    }


    /**
     * Opens a usage-time session and passes the resume to the camera.
     */
    @Override
    public void onResume() {
        super.onResume();
        useTimeLog(true);
        CameraProxy.relayOnResume();
    }

    @Override
    public void onPause() {
        // Closes the usage-time session; a long enough session is logged.
        super.onPause();
        useTimeLog(false);
        CameraProxy.relayOnPause();
    }

    /**
     * Native code is told only when focus is gained, never when it is lost.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            nativeOnWindowFocus();
        }
    }

    /**
     * Measures foreground time between onResume and onPause. Example: resume at 1,000,000 ms and
     * pause at 1,125,400 ms → 125,400 ms → 125 s, logged as event "tts". Under a second rounds to
     * 0 and logs nothing, but the start time is still reset.
     */
    public static void useTimeLog(boolean start)
    {
        if( start )
        {
            elapsedTime = System.currentTimeMillis();
            return;
        }

        // A pause with no open session (elapsedTime 0) logs nothing.
        if( !start && elapsedTime > 0 )
        {
            long intervalMillisecond = System.currentTimeMillis() - elapsedTime;
            elapsedTime = 0;
            long intervalSecond = intervalMillisecond / 1000;

            if( intervalSecond > 0 )
            {
                try {
                    JSONObject data = new JSONObject();

                    data.put( "event", "tts" );
                    data.put( "time", WebLog.getStringTime() );
                    data.put( "stime", intervalSecond );

                    // The entry is queued with WebLog as a JSON string; a JSON error silently
                    // drops it.
                    WebLog.inst().addLog( data.toString() );

                }catch( JSONException e ) {

                }
            }
        }
    }

    /************************************ Facebook ************************************/
    /**
     * Logs in with the read permissions, with or without a current token; the result reaches
     * native `onLogin`.
     */
    private void loginWithReadPermissions(String[] p){
        // The permission array is wrapped as a fixed-size list for the login call.
        LoginManager.getInstance().logInWithReadPermissions(GameActivity.this, Arrays.asList(p) );
    }

    private void requestAppRequests(){
        runGraphRequest("me/apprequests", "apprequests", null, HttpMethod.GET);
    }

    /**
     * The content is built from the recipients and message. The dialog's callback reports the
     * outcome through onAppReqResult.
     */
    private void showGameRequestDialog(String[] p, String header,String message, String data){
        List<String> toList = Arrays.asList(p);
        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(message)
                .setRecipients(toList)
                .build();

        requestDialog.show(content);
    }

    /**
     * Both URLs are parsed with Uri.parse, and the result returns through the share callback as
     * onPostWall.
     */
    private void showShareLinkDialog(String header, String text, String url, String pictureUrl){
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse( url ))
                .setContentDescription(text)
                .setContentTitle(header)
                .setImageUrl(Uri.parse( pictureUrl ))
                .build();

        shareDialog.show(linkContent);
    }


    /**
     * Sends a single key-value parameter; with a null args, Bundle stores the value under a null
     * key.
     */
    private void requestFacebookApi(String cmd, String method,String args, String inParam, String info){
        Bundle params = new Bundle();
        params.putString( args, inParam );
        runGraphRequest(cmd,info,params, HttpMethod.GET);
    }

    /**
     * Runs only with a current, unexpired token; otherwise nothing is sent and native code gets no
     * reply. Responses without a JSON body are logged and dropped, and exceptions in the callback
     * are only logged. Each other response reaches onApi with the caller's info tag.
     */
    private void runGraphRequest( final String cmd, final String info, Bundle params, HttpMethod httpMethod){
        AccessToken token = AccessToken.getCurrentAccessToken();
        if(token != null && !token.isExpired()){
            GraphRequest request = new GraphRequest(token, cmd, params, httpMethod, new GraphRequest.Callback(){
                @Override
                public void onCompleted(GraphResponse graphResponse){
                    try{
                        JSONObject jsonRet = graphResponse.getJSONObject();
                        DebugLog.debug(  "FB>", "onComplete api" );
                        if( jsonRet != null ){
                            String stringJSONResponse = jsonRet.toString();
                            DebugLog.debug(  "FB>", stringJSONResponse );
                            GameActivity.onApi( info, stringJSONResponse );
                        } else {
                            DebugLog.debug(  "FB>", "there is no json" );
                        }

                    }catch(Exception e){
                        Log.e( "FB", "No key provided." );
                    }
                }
            });
            // The request runs asynchronously; onCompleted later delivers the result.
            request.executeAsync();
        }
    }
}
