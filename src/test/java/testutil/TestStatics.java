package testutil;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import app.files.AppContext;
import app.files.FileUtils;

/**
 * Robolectric gives every test a new Application but keeps the program's static singletons, so
 * each test starts by pointing them at its own Application.
 */
public final class TestStatics {
    private TestStatics() {
    }

    public static Application reset() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.appContext = null;
        AppContext.instance = null;
        AppContext.pendingWrappers.clear();
        FileUtils.contextHolder = AppContext.sharedInstance();
        FileUtils.localFilesDir = null;
        FileUtils.externalFilesDirCache = null;
        AppContext.initialize(app);
        return app;
    }
}
