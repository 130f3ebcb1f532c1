/*
 * Runs SSUnityGamePatcher end to end against a LocalGameServer that serves files from a temporary
 * folder, recording every Unity callback as a "func:arg" string. Each test resets shared state and
 * gives SSGamePatcher a fresh application and activity. It then starts the patcher and redirects
 * the version and web-log URLs to the local server. Patching runs asynchronously, so tests poll
 * for callbacks with TestSupport.waitFor. The game's part is played by answering the update-check
 * callback with resumeCheckToBeUpdatedFile, and a separate test checks where ImagePopupView places
 * a tap area.
 */
package kr.co.sysavan.ssgamelib.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.files.CmsConfig;
import app.files.WebLog;
import app.ui.popup.ImagePopupView;
import kr.co.sysavan.SSGamePatcher;
import server.LocalGameServer;
import testutil.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SSUnityGamePatcherTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private LocalGameServer server;
    private SSUnityGamePatcher patcher;
    /**
     * A CopyOnWriteArrayList because callbacks can arrive from patcher threads while the test
     * thread polls it with contains.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = TestSupport.reset();
        // Started fresh for each test and stopped in tearDown, so no server outlives its temporary
        // root.
        server = new LocalGameServer(folder.newFolder("cdn")).start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SSGamePatcher.setApplication(app);
        SSGamePatcher.setActivity(activity);
        patcher = SSUnityGamePatcher.sharedInstance();
        // Only func and arg are recorded, joined by a colon; the listener argument is ignored.
        patcher.setUnityCBHandler((listener, func, arg) -> calls.add(func + ":" + arg));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Writes the text as UTF-8 under the server root, creating parent folders, so a path such as
     * /files/a.txt becomes downloadable.
     */
    private void serve(String path, String text) throws Exception {
        File file = new File(server.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds the version document the patcher fetches first: a list entry with URL, checksum and
     * local path, the app info, and the event array.
     */
    private void serveVersion(String listUrl, String listChecksum, JSONArray events) throws Exception {
        JSONObject version = new JSONObject()
                .put("listdata", new JSONObject().put("url", listUrl).put("checksum", listChecksum).put("localpath", "list.json"))
                .put("app_info", new JSONObject().put("version", 1.0).put("notice", "").put("force_update", 0))
                .put("event", events);
        serve("/version.json", version.toString());
    }

    private void startPatch() {
        // CmsConfig and WebLog are pointed at the local server after initPatcher, so version and
        // log requests go to the test server.
        patcher.initPatcher("{\"cmsId\":\"jellyking_android_googlemarket\",\"appId\":\"jellyking\"}");
        CmsConfig.inst().setVersionUrl(server.url("/version.json"));
        WebLog.inst().setServerUrl(server.url("/weblog"));
    }

    private boolean called(String call) {
        return calls.contains(call);
    }

    @Test
    public void patchDownloadsTheChosenFilesAndShowsAnEvent() throws Exception {
        String list = "{\"data\":\"a.txt,b.txt\"}";
        serve("/list.json", list);
        serve("/files/a.txt", "alpha");
        serve("/files/b.txt", "bravo");
        JSONObject event = new JSONObject()
                .put("event_id", "winter").put("start_date", "20000101000000").put("end_date", "20991231235959")
                .put("dialog", new JSONObject().put("type", "alert").put("title", "Winter").put("message", "Sale").put("close_btn", "Close"))
                .put("expose", new JSONObject().put("type", "times").put("value", 3));
        // The list checksum is the MD5 of the exact served text, so the list passes its check and
        // getListConfig later returns its data field.
        serveVersion(server.url("/list.json"), patcher.calcMD5(list), new JSONArray().put(event));

        // A config that is not JSON is refused.
        assertThrows(IllegalArgumentException.class, () -> patcher.initPatcher("cmsId=jellyking"));
        startPatch();
        // On a first run every listed name is reported as new and none as old, together with a
        // first-install callback.
        TestSupport.waitFor(() -> called("onSSPatcherCheckToBeUpdatedFileUnity:{\"new\":\"a.txt,b.txt\",\"old\":\"\"}"));
        assertTrue(called("onSSPatcherFirstTimeAppInstall:"));
        assertEquals("a.txt,b.txt", patcher.getListConfig());

        // The game picks both files; b.txt is listed with a checksum that does not match.
        JSONArray downloads = new JSONArray()
                .put(new JSONObject().put("url", server.url("/files/a.txt")).put("checksum", patcher.calcMD5("alpha")).put("localpath", "patch/a.txt"))
                .put(new JSONObject().put("url", server.url("/files/b.txt")).put("checksum", patcher.calcMD5("other")).put("localpath", "patch/b.txt"));
        // Checksums are compared with the downloaded bytes: a.txt carries the MD5 of "alpha" and
        // matches, while b.txt carries the MD5 of "other" and must be rejected.
        patcher.resumeCheckToBeUpdatedFile(new JSONObject().put("download", downloads).toString());
        TestSupport.waitFor(() -> called("onSSPatcherPatchComplete:"));

        // With two downloads, 50.0 is the progress reported at the halfway point.
        assertTrue(called("onSSPatcherDownloadStatus:50.0"));
        assertTrue(patcher.isPatchFileExist("patch/a.txt"));
        assertEquals("alpha", new String(Files.readAllBytes(new File(patcher.getPatchFilePath("patch/a.txt")).toPath()), StandardCharsets.UTF_8));
        // The file with the wrong checksum leaves nothing at its local path.
        assertFalse(patcher.isPatchFileExist("patch/b.txt"));
        assertEquals("{\"data\":\"a.txt,b.txt\"}", patcher.getTextDataFromUrl(server.url("/list.json")));

        // The event's date window covers the present, and its expose rule is "times" with value 3,
        // so it is eligible to show.
        patcher.showEvents();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sale", shadowOf(dialog).getMessage().toString());
        // Clicking the negative (close) button reports the popup closed with argument 0.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> called("onSSPatcherEventPopupClosed:0"));

        // The event was shown within the hour, so it is not shown again.
        patcher.showEvents();
        // On the repeat call the popup is skipped, and the callback carries 1 instead of the 0
        // seen after a real close.
        TestSupport.waitFor(() -> called("onSSPatcherEventPopupClosed:1"));
    }

    @Test
    public void aThreePartVersionNameStillCompletesThePatch() throws Exception {
        // A three-part version name is set on the package info before patching starts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.3";
        // An empty list URL and checksum with no events: the patcher must still reach the update
        // check, reporting empty new and old lists.
        serveVersion("", "", new JSONArray());

        startPatch();
        TestSupport.waitFor(() -> called("onSSPatcherCheckToBeUpdatedFileUnity:{\"new\":\"\",\"old\":\"\"}"));
        // An empty JSON object means no downloads, and that must still end in a patch-complete
        // callback.
        patcher.resumeCheckToBeUpdatedFile("{}");
        TestSupport.waitFor(() -> called("onSSPatcherPatchComplete:"));
    }

    @Test
    public void anImagePopupsTapAreaLiesOverTheDrawnImage() {
        // A 160x235 image on the 320x470 display is scaled by 2 and drawn at 2 x 0.95.
        ImagePopupView popup = new ImagePopupView(app, Bitmap.createBitmap(160, 235, Bitmap.Config.ARGB_8888));
        // In image pixels the rect is left 20, top 40, 40 wide and 40 tall.
        popup.addClickArea(new Rect(20, 40, 60, 80), view -> { });
        RelativeLayout.LayoutParams area = (RelativeLayout.LayoutParams) popup.getChildAt(1).getLayoutParams();
        // Each value is multiplied by 1.9 (2 x 0.95): left 20 x 1.9 = 38, top 40 x 1.9 = 76, and
        // width and height 40 x 1.9 = 76.
        assertEquals(List.of(38, 76, 76, 76), List.of(area.leftMargin, area.topMargin, area.width, area.height));
    }
}
