/*
 * Checks the web log pipeline. Arguments are gathered by key, an event is saved as a row in the
 * weblog SQLite table, and rows are posted as one JSON batch to the local server and deleted only
 * once the post succeeds. Sending runs in the background, so the tests wait until the server has
 * seen the request and the sending flag is false.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.DisplayMetrics;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.files.WebLog;
import server.LocalGameServer;
import testutil.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SSGameWebLogTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LocalGameServer server;

    @Before
    public void setUp() throws Exception {
        Application app = TestSupport.reset();
        server = new LocalGameServer(folder.newFolder()).start();
        // Default info and the server URL go to the singleton, so they are set again for every
        // test.
        WebLog.inst().setDefaultInfo(app, "jellyking_android_googlemarket", "jellyking");
        WebLog.inst().setServerUrl(server.url("/weblog"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Counts the rows still queued in the weblog table.
     */
    private int rows() {
        SQLiteDatabase db = WebLog.inst().webLogDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT _data FROM weblog", null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * idle means no send is in progress; together with the request count it marks the end of one
     * send cycle. The flag is read under the WebLog instance's lock.
     */
    private boolean idle() {
        synchronized (WebLog.inst()) {
            return !WebLog.inst().sending;
        }
    }

    @Test
    public void eventsArePostedAndRemovedOnceSent() throws Exception {
        // A phone whose vertical density is twice its horizontal one: 5 x 4 inches.
        Application app = RuntimeEnvironment.getApplication();
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        dm.widthPixels = 1200;
        dm.heightPixels = 1920;
        dm.xdpi = 240;
        dm.ydpi = 480;
        // setDefaultInfo is called again so it picks up the changed metrics: 1200/240 is 5 and
        // 1920/480 is 4.
        WebLog.inst().setDefaultInfo(app, "jellyking_android_googlemarket", "jellyking");
        SSGameWebLog.addLogArgs("stage", "3");
        // A key with an apostrophe shows that the quote makes it through the stored row and back
        // out in the JSON.
        SSGameWebLog.addLogArgs("it's", "quoted");
        SSGameWebLog.sendLog("stage_clear");
        TestSupport.waitFor(() -> server.received("/weblog").size() == 1 && idle());

        JSONObject payload = new JSONObject(server.received("/weblog").get(0).form.get("data"));
        assertEquals("jellyking_android_googlemarket", payload.getString("cms_id"));
        assertEquals("jellyking", payload.getString("app_id"));
        assertEquals("gals", payload.getString("variant"));
        JSONObject log = payload.getJSONArray("log").getJSONObject(0);
        assertEquals("stage_clear", log.getString("event"));
        assertEquals("3", log.getString("stage"));
        assertEquals("quoted", log.getString("it's"));
        // After a successful post the table is empty and the argument map is cleared.
        assertEquals(0, rows());
        assertEquals(0, SSGameWebLog.mMapLogs.size());
    }

    @Test
    public void rowsStayQueuedWhileTheServerRefuses() throws Exception {
        // While the endpoint fails, the one row must stay in the table.
        server.setFailing("/weblog", true);
        SSGameWebLog.sendLog("stage_fail");
        TestSupport.waitFor(() -> server.received("/weblog").size() == 1 && idle() && rows() == 1);

        server.setFailing("/weblog", false);
        // The next send posts both the kept row and the new one, so the batch holds two logs.
        SSGameWebLog.sendLog("stage_retry");
        TestSupport.waitFor(() -> server.received("/weblog").size() == 2 && idle());
        assertEquals(2, new JSONObject(server.received("/weblog").get(1).form.get("data")).getJSONArray("log").length());
        assertEquals(0, rows());
    }
}
