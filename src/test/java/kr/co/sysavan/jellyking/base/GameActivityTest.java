/*
 * Launches the real GameActivity under Robolectric and checks that it wires up the static bridges
 * the native game uses, and that each Java-to-native callback fires with the right values. The
 * native entry points on GameActivity, CameraProxy and SSGameMediaPlayer are replaced by shadows
 * that append a short text to the shared calls list, so each test asserts the sequence of
 * callbacks rather than native behaviour. setUp starts a local server, resets shared and singleton
 * state and builds the activity through setup(). Work posted to the main looper runs only when
 * idle() drains it.
 */
package kr.co.sysavan.jellyking.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.MobileAds;

import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import app.coupon.ui.CouponManager;
import app.core.lib.board.BoardManager;
import app.files.WebLog;
import app.permission.PermissionDialog;
import app.permission.PermissionManager;
import app.push.SsPushSubscribeTask;
import app.store.PurchaseManager;
import com.tnkfactory.ad.cocos2dx.TnkAdCocos2dxPlugin;
import kr.co.sysavan.SSGameCoupon;
import kr.co.sysavan.SSGameIAP;
import kr.co.sysavan.SSGameIServiceAPI;
import kr.co.sysavan.SSGameKakaoLink;
import kr.co.sysavan.SSGameMediaPlayer;
import kr.co.sysavan.SSGameMsgBox;
import kr.co.sysavan.SSGamePatcher;
import kr.co.sysavan.SSGameProperty;
import kr.co.sysavan.jellyking.googlemarket.JellyKingApplication;
import server.LocalGameServer;
import testutil.TestSupport;

/**
 * These shadows take effect for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = JellyKingApplication.class,
        shadows = {GameActivityTest.ShadowGameActivity.class, GameActivityTest.ShadowNatives.class, GameActivityTest.ShadowMovie.class})
public class GameActivityTest {
    // Callbacks such as camera capture can arrive off the test thread, so a list that allows
    // concurrent adds and reads is used, and it is cleared in setUp.
    static final List<String> calls = new CopyOnWriteArrayList<>();

    /** Records what the native game would be told. */
    @Implements(GameActivity.class)
    public static class ShadowGameActivity extends ShadowActivity {
        @Implementation
        public static void nativeOnWindowFocus() {
            calls.add("windowFocus");
        }

        @Implementation
        public static void onLogin(boolean successful, String msg) {
            calls.add("login " + successful + " " + msg);
        }

        @Implementation
        public static void onPostWall(boolean successful, String msg) {
            calls.add("postWall " + successful + " " + msg);
        }

        @Implementation
        public static void onApi(String cmd, String resp) {
            // Only the command is recorded; the response is ignored.
            calls.add("api " + cmd);
        }

        @Implementation
        public static void onAppReqResult(boolean successful, String msg) {
            calls.add("appRequest " + successful + " " + msg);
        }

        @Implementation
        public static void onEligibleAllContents(boolean eligible) {
            calls.add("eligible " + eligible);
        }

        @Implementation
        public static void onRequestSocialWarn() {
            calls.add("socialWarn");
        }

        @Implementation
        public static void onConfirmPermissions(boolean flag) {
            calls.add("permissions " + flag);
        }

        /**
         * The ad callbacks are instance methods on the activity, so their shadows are instance
         * methods too.
         */
        @Implementation
        public void onDidStartAd(String adType) {
            calls.add("adStart " + adType);
        }

        @Implementation
        public void onDidCloseAd(String adType) {
            calls.add("adClose " + adType);
        }

        @Implementation
        public void onDidFailToReceiveAdWithError(String adType, String error) {
            calls.add("adFail " + adType);
        }

        @Implementation
        public void onDidReceiveAd(String adType) {
            calls.add("adReceive " + adType);
        }

        /**
         * The reward value and amount are not recorded.
         */
        @Implementation
        public void onDidRewardedAd(String adType, String value, double amount) {
            calls.add("adReward " + adType);
        }
    }

    @Implements(CameraProxy.class)
    public static class ShadowNatives {
        @Implementation
        public static void nativeNotifyOnCameraProxyCaptureComplete(String fileName, boolean succeeded, String path) {
            // The path is not recorded, only the file name and the success flag.
            calls.add("capture " + fileName + " " + succeeded);
        }

        @Implementation
        public static void nativeNotifyOnCameraProxyState(int state) {
            // The state numbers recorded here are the ones the camera test asserts.
            calls.add("camera " + state);
        }
    }

    @Implements(SSGameMediaPlayer.class)
    public static class ShadowMovie {
        @Implementation
        public static void onSSGameMediaPlayerPlayState(int state) {
            // The play state is recorded as the raw int the player passes.
            calls.add("movie " + state);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LocalGameServer server;
    private GameActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server and PUSH_SERVER_URL are set before the activity is built, so any push request
        // made while it starts goes to the local server.
        server = new LocalGameServer(folder.newFolder()).start();
        SsPushSubscribeTask.PUSH_SERVER_URL = server.url("/push");
        TestSupport.reset();
        calls.clear();
        // Singletons and static SDK state left by an earlier test are dropped, so this test's
        // activity creates fresh ones.
        PurchaseManager.instance = null;
        PurchaseManager.storeHost = null;
        PermissionManager.instance = null;
        AccessToken.setCurrentAccessToken(null);
        MobileAds.setLoadFails(false);
        TestSupport.signPackage();
        // setup() runs create, start, postCreate, resume and visible, so the layout and bridges
        // exist before any test looks at them.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // Runs every task waiting on the main looper; dialogs and other UI work posted by the static
    // calls appear only after this.
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLaunchBuildsTheScreenAndWiresEveryBridge() {
        assertSame(activity, GameActivity.instance);
        assertEquals(activity.getPackageName(), Constants.mAppId);
        // The content root holds one FrameLayout: child 0 is the camera placeholder, child 1 the
        // edit text and child 2 the game container holding the GL view.
        ViewGroup root = activity.findViewById(android.R.id.content);
        FrameLayout frame = (FrameLayout) root.getChildAt(0);
        assertEquals(3, frame.getChildCount());
        assertTrue(frame.getChildAt(1) instanceof Cocos2dxEditText);
        RelativeLayout container = (RelativeLayout) frame.getChildAt(2);
        assertSame(activity.m_gameContainer, container);
        Cocos2dxGLSurfaceView glView = (Cocos2dxGLSurfaceView) container.getChildAt(0);
        // The renderer's env JSON carries the cms id.
        assertEquals("YOUR_CMS_ID", glView.renderer.envJson.optString("cmsid"));

        assertSame(activity, SSGamePatcher.mActivity);
        assertTrue(SSGameProperty.mEncryptMode);
        assertEquals(PurchaseManager.StoreType.GoogleStoreV3, SSGameIAP.mPublishingStore);
        assertNotNull(PurchaseManager.inst());
        assertSame(activity, SSGameKakaoLink.mAct);
        assertSame(activity, SSGameMsgBox.mAct);
        assertSame(activity, SSGameIServiceAPI.mAct);
        assertSame(activity, SSGameCoupon.mAct);
        assertEquals("YOUR_CMS_ID", CouponManager.appId);
        assertEquals("YOUR_CMS_ID", BoardManager.appId);
        assertSame(activity, ShareHelper.activityRef.get());
        assertSame(activity, TnkAdCocos2dxPlugin.currentActivity);
        assertSame(frame, SSGameMediaPlayer.mLayoutParent);
        assertSame(frame.getChildAt(0), CameraProxy.placeHolder.get());
        assertNotNull(activity.callbackManager);
        // Losing focus sends nothing to native; only gaining focus reports windowFocus.
        activity.onWindowFocusChanged(false);
        assertTrue(calls.isEmpty());
        activity.onWindowFocusChanged(true);
        assertEquals(List.of("windowFocus"), calls);
    }

    @Test
    public void usageTimeIsLoggedInWholeSecondsOnPause() {
        // pendingLogs is static, so it is emptied before measuring.
        WebLog.pendingLogs.clear();
        // 2.5 s of looper time is logged as stime 2, so the usage time is cut to whole seconds,
        // not rounded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        activity.onPause();
        assertEquals(1, WebLog.pendingLogs.size());
        assertTrue(WebLog.pendingLogs.get(0), WebLog.pendingLogs.get(0).contains("\"event\":\"tts\""));
        assertTrue(WebLog.pendingLogs.get(0), WebLog.pendingLogs.get(0).contains("\"stime\":2"));

        // A resume and pause with no time between them adds no second entry.
        activity.onResume();
        activity.onPause();
        assertEquals(1, WebLog.pendingLogs.size());
    }

    @Test
    @Config(qualifiers = "ko-w320dp-h800dp-mdpi")
    public void permissionsAreConfirmedThroughTheDialogOnce() {
        GameActivity.confirmPermissions();
        idle();
        PermissionDialog dialog = activity.permissionDialog;
        assertTrue(dialog.isShowing());
        // 1 required and 3 optional with their description and the notice: 529 - 138 px.
        assertEquals(391, dialog.mainLayout.getLayoutParams().height);
        assertTrue(calls.isEmpty());
        // Native hears nothing until confirm is clicked, and the click hides the dialog.
        dialog.confirmButton.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("permissions true"), calls);

        // A second request reports true without another click and keeps the same dialog object.
        GameActivity.confirmPermissions();
        idle();
        assertSame(dialog, activity.permissionDialog);
        assertEquals(List.of("permissions true", "permissions true"), calls);
    }

    @Test
    public void permissionsAreConfirmedWithoutADialogOutsideKorean() {
        // The default test locale is not Korean, so no dialog is built and true is reported at
        // once.
        GameActivity.confirmPermissions();
        idle();
        assertEquals(null, activity.permissionDialog);
        assertEquals(List.of("permissions true"), calls);
    }

    // Opens the age check, finds the date picker by its tag, sets a birth date daysAgo days before
    // today as if the user picked it, and closes the picker. Calendar.MONTH is 0-based, as
    // onDateSet expects.
    private void pickBirthDate(int daysAgo) {
        GameActivity.checkEligibleAllContents();
        idle();
        DatePickerFragment picker = (DatePickerFragment) activity.getFragmentManager().findFragmentByTag("datePicker");
        assertEquals("생년월일 확인", picker.title);
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.DAY_OF_YEAR, -daysAgo);
        picker.onDateSet(null, birth.get(Calendar.YEAR), birth.get(Calendar.MONTH), birth.get(Calendar.DAY_OF_MONTH));
        picker.dismiss();
    }

    @Test
    public void theAgeGateCountsThirteenYearsOf365Days() {
        // In a zone without daylight saving a day is always 24 hours.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // Exactly 13 * 365 = 4745 days back passes and one day fewer fails, so the gate counts
            // 365-day years and ignores leap days.
            pickBirthDate(13 * 365);
            pickBirthDate(13 * 365 - 1);
        } finally {
            // Restored in finally so later tests keep the original default zone even if a call
            // throws.
            TimeZone.setDefault(zone);
        }
        assertEquals(List.of("eligible true", "eligible false"), calls);
    }

    @Test
    public void theSocialWarningIsShownUntilChecked() {
        GameActivity.requestSocialWarn();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        CheckBox checkBox = dialog.findViewById(R.id.checkbox);
        // Ticking the box stores HAS_CHECKED_SOCIALWARN at once, before the button is pressed.
        checkBox.setChecked(true);
        assertTrue(SSGameProperty.getBool("HAS_CHECKED_SOCIALWARN", false));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("socialWarn"), calls);

        // reset clears the latest dialog so that a new one would be detected; none appears on the
        // second request, yet the callback still fires.
        ShadowAlertDialog.reset();
        GameActivity.requestSocialWarn();
        idle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of("socialWarn", "socialWarn"), calls);
    }

    @Test
    public void adsLoadShowAndFail() {
        // initAdmob and each cache, show and hide call post their work to the main thread, so idle
        // follows every call.
        GameActivity.initAdmob("app", "inter", "reward");
        idle();
        GameActivity.cacheAd("banner");
        idle();
        GameActivity.showAd("banner");
        idle();
        assertEquals(View.VISIBLE, activity.bannerAd.getVisibility());
        GameActivity.hideAd("banner");
        idle();
        assertEquals(View.GONE, activity.bannerAd.getVisibility());
        assertTrue(GameActivity.isAdAvailable("banner"));

        GameActivity.cacheAd("interstitial");
        idle();
        assertTrue(GameActivity.isAdAvailable("interstitial"));
        GameActivity.showAd("interstitial");
        idle();

        GameActivity.cacheAd("rewarded");
        idle();
        assertTrue(GameActivity.isAdAvailable("rewarded"));
        GameActivity.showAd("rewarded");
        idle();
        // After the interstitial closes it is received again, so it is reloaded once shown; the
        // rewarded ad is not, so it is unavailable afterwards.
        assertEquals(Arrays.asList("adReceive banner", "adReceive interstitial", "adStart interstitial", "adClose interstitial",
                "adReceive interstitial", "adReceive rewarded", "adStart rewarded", "adReward rewarded", "adClose rewarded"), calls);
        assertFalse(GameActivity.isAdAvailable("rewarded"));

        calls.clear();
        // With loads made to fail, caching reports adFail and leaves the ad unavailable.
        MobileAds.setLoadFails(true);
        GameActivity.cacheAd("interstitial");
        idle();
        assertFalse(GameActivity.isAdAvailable("interstitial"));
        assertEquals(List.of("adFail interstitial"), calls);
    }

    @Test
    public void facebookCallsWithoutAndWithAToken() {
        assertFalse(GameActivity.isLoggedIn());
        // Without a token the getters return empty strings rather than null.
        assertEquals("", GameActivity.getAccessToken());
        assertEquals("", GameActivity.getUserId_2());
        GameActivity.requestReadPermissions(new String[] {"user_friends"});
        idle();
        // The login request reports failure with FacebookSdk.NOT_AVAILABLE as its message.
        assertEquals(List.of("login false " + FacebookSdk.NOT_AVAILABLE), calls);
        calls.clear();

        // A token valid for one more hour makes the user count as logged in.
        AccessToken.setCurrentAccessToken(new AccessToken("token-1", "app", "user-1",
                Arrays.asList("public_profile"), new Date(System.currentTimeMillis() + 3600000)));
        assertTrue(GameActivity.isLoggedIn());
        assertEquals("token-1", GameActivity.getAccessToken());
        assertEquals("user-1", GameActivity.getUserId_2());
        assertEquals(List.of("public_profile"), Arrays.asList(GameActivity.getPermissionList()));

        GameActivity.requestReadPermissions(new String[] {"user_friends"});
        GameActivity.appRequestGift(new String[] {"friend-1"}, "Gift", "A heart for you", "");
        GameActivity.postOnWall("JellyKing", "caption", "Stage 3 cleared", "https://game.example");
        GameActivity.reqApi("me/friends", "GET", "fields", "id", "friends");
        idle();
        // A second idle runs anything the first pass posted.
        idle();
        // reqApi records nothing here, while the other three calls each fail with NOT_AVAILABLE.
        assertEquals(List.of("login false " + FacebookSdk.NOT_AVAILABLE, "appRequest false " + FacebookSdk.NOT_AVAILABLE,
                "postWall false " + FacebookSdk.NOT_AVAILABLE), calls);

        // Logout clears the token, so isLoggedIn turns false.
        GameActivity.logout();
        idle();
        assertFalse(GameActivity.isLoggedIn());
    }

    @Test
    public void anSmsInvitationCarriesTheText() {
        // The invitation is an ACTION_VIEW intent of the SMS MIME type with the text in sms_body.
        GameActivity.sendInvitationWithSMS("Play JellyKing with me");
        idle();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("Play JellyKing with me", sms.getStringExtra("sms_body"));
    }

    @Test
    public void aMoviePlaysFromAFile() throws Exception {
        File movie = folder.newFile("intro.mp4");
        // Every data source reports a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        SSGameMediaPlayer.initPlayer(true);
        idle();
        SurfaceView surface = SSGameMediaPlayer.mSvMovie;
        // initPlayer adds the movie surface to the same parent frame the activity set up.
        assertSame(SSGameMediaPlayer.mLayoutParent, surface.getParent());

        SSGameMediaPlayer.playMovie(movie.getPath(), false);
        idle();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The fake holder creates no surface by itself, so surfaceCreated is called on each
        // callback by hand, and the player is prepared after this.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // 100 ms of looper time lets the prepare step complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowMediaPlayer player = shadowOf(SSGameMediaPlayer.mMoviePlayer.getMediaPlayer());
        assertEquals(ShadowMediaPlayer.State.PREPARED, player.getState());
        player.invokeCompletionListener();
        idle();
        // The recorded state is the Stop ordinal plus one, the value passed to native when a movie
        // ends.
        assertEquals(List.of("movie " + (SSGameMediaPlayer.EventState.EventStateStop.ordinal() + 1)), calls);

        SSGameMediaPlayer.releasePlayer();
        idle();
        // releasePlayer detaches the surface from its parent.
        assertEquals(null, surface.getParent());

        // A movie that is not among the assets stops at once.
        SSGameMediaPlayer.playMovie("missing.mp4", true);
        idle();
        // The missing file sends the same stop value a second time.
        assertEquals(Collections.nCopies(2, "movie " + (SSGameMediaPlayer.EventState.EventStateStop.ordinal() + 1)), calls);
    }

    @Test
    public void theCameraPreviewsCapturesAndEnds() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 faces back and camera 1 faces front.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);

        // The test expects camera 1, the front one, to open, and a preview half as wide as the
        // holder, which matches the 0.5 argument.
        CameraProxy.initCamera(0.25f, 0f, 0.5f, 1f, true);
        idle();
        ViewGroup holder = CameraProxy.placeHolder.get();
        assertTrue(holder.getChildAt(0) instanceof CameraPreviewView);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(holder.getWidth() / 2f, CameraProxy.previewRect.width(), 0.5f);
        // States 2 and then 3 are reported while the camera starts.
        assertEquals(List.of("camera 2", "camera 3"), calls);

        CameraProxy.capture("shot.jpg");
        // Capture completes on another thread, so the test waits for its callback; by then states
        // 4, 5 and 1 must also have been reported.
        TestSupport.waitFor(() -> calls.stream().anyMatch(call -> call.startsWith("capture shot.jpg ")));
        assertTrue(calls.toString(), calls.containsAll(List.of("camera 4", "camera 5", "camera 1")));

        CameraProxy.endCamera();
        // A capture asked for while the end is queued does nothing.
        CameraProxy.capture("late.jpg");
        idle();
        // Once the queued end has run, the helper is gone and the placeholder holds no views.
        assertEquals(null, CameraProxy.getCameraHelper());
        assertEquals(0, holder.getChildCount());
    }
}
