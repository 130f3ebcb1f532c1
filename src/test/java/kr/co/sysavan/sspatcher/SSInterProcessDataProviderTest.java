/*
 * Tests SSInterProcessDataProvider through a content provider registered with Robolectric under
 * the authority derived from the app's package name. setUp clears the cached UDID and the
 * activation cache, so each test reads values fresh. One test checks that the device identifier
 * stays the same after its cache is cleared and can be read as a key-value row through the
 * provider. The other checks that a file is served only after it has been registered with
 * setSharedFile.
 */
package kr.co.sysavan.sspatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.files.ActivationState;
import app.files.DeviceIdentifier;
import testutil.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SSInterProcessDataProviderTest {
    private Application app;

    @Before
    public void setUp() {
        app = TestSupport.reset();
        // The static cache is cleared here and again during the test, so an equal second result
        // shows the UDID does not depend on the in-memory copy.
        DeviceIdentifier.cachedUdid = null;
        ActivationState.clearCache();
        Robolectric.setupContentProvider(SSInterProcessDataProvider.SSContentProviderImpl.class,
                SSInterProcessDataProvider.getAuthority(app.getPackageName()));
    }

    @Test
    public void udidIsStableAndTheProviderAnswersAQuery() {
        String udid = DeviceIdentifier.getSSUDID(app);
        assertTrue(DeviceIdentifier.isValidUdid(udid));
        DeviceIdentifier.cachedUdid = null;
        assertEquals(udid, DeviceIdentifier.getSSUDID(app));

        // The query path is KEY_VALUE_PATH/SHARED_KEY_UDID, and the returned row holds the key in
        // column 0 and the value in column 1.
        Cursor cursor = SSInterProcessDataProvider.queryProvider(app, app.getPackageName(),
                SSInterProcessDataProvider.KEY_VALUE_PATH + "/" + DeviceIdentifier.SHARED_KEY_UDID, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(DeviceIdentifier.SHARED_KEY_UDID, cursor.getString(0));
        assertEquals(udid, cursor.getString(1));
        cursor.close();

        // A freshly reset app reports that it is not activated.
        assertFalse(ActivationState.isActivated(app));
    }

    @Test
    public void sharedFilesAreServedOnlyWhenRegistered() throws Exception {
        java.io.File file = new java.io.File(app.getFilesDir(), "save.json");
        assertTrue(file.createNewFile());
        Uri uri = SSInterProcessDataProvider.setSharedFile(app, file);
        // The reported MIME type follows the .json extension of the registered file.
        assertEquals("application/json", app.getContentResolver().getType(uri));
        assertTrue(app.getContentResolver().openFileDescriptor(uri, "r").getStatSize() >= 0);

        // A path under SHARED_FILE_PATH that was never registered must fail with
        // FileNotFoundException; if any descriptor opens, the test fails.
        Uri unknown = Uri.parse("content://" + SSInterProcessDataProvider.getAuthority(app.getPackageName())
                + "/" + SSInterProcessDataProvider.SHARED_FILE_PATH + "/etc/passwd");
        try {
            app.getContentResolver().openFileDescriptor(unknown, "r");
            throw new AssertionError("unregistered file served");
        } catch (java.io.FileNotFoundException expected) {
        }
    }
}
