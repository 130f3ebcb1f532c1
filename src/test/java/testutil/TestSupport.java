/*
 * reset must run at the start of each test, before the program touches its singletons. The other
 * helpers read the same Application through RuntimeEnvironment. waitFor drives the paused main
 * looper in simulated steps while the program's own threads keep real time.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.files.ActivationState;
import app.files.ActivityUtils;
import app.files.AppContext;
import app.files.DeviceIdentifier;
import app.files.FileUtils;
import app.files.WebLog;

/**
 * Robolectric gives every test a new Application but keeps the program's static singletons, so
 * each test starts by pointing them at its own Application.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static Application reset() {
        Application app = RuntimeEnvironment.getApplication();
        // These are cleared first, so the sharedInstance() call below runs with no instance left
        // from the previous test.
        AppContext.appContext = null;
        AppContext.instance = null;
        AppContext.pendingWrappers.clear();
        FileUtils.contextHolder = AppContext.sharedInstance();
        FileUtils.localFilesDir = null;
        FileUtils.externalFilesDirCache = null;
        AppContext.initialize(app);
        WebLog.instance = null;
        // Without this, logs queued in one test would be carried into the next.
        WebLog.pendingLogs.clear();
        DeviceIdentifier.cachedUdid = null;
        ActivationState.clearCache();
        ActivityUtils.resumedActivities = 0;
        return app;
    }

    /**
     * Gives the app a signing certificate, as an installed app has and Robolectric's does not.
     */
    public static void signPackage() {
        Application app = RuntimeEnvironment.getApplication();
        // Edits Robolectric's package record in place, so later package lookups report this one
        // signature.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("3082010a0282010100")};
    }

    /**
     * Every value of a preferences file, as text.
     */
    public static String allPreferences(String name) {
        // Mode 0 is MODE_PRIVATE. An empty or missing file gives {}, and keys come in the map's
        // own order.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0).getAll().toString();
    }

    /**
     * Runs the main looper, its clock 100 ms further each round, until the condition holds,
     * while the program's worker threads go on.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is real time. Each round sleeps at least 10 ms, so there are at most about
        // 1000 rounds, and the looper clock can move up to about 100 s before the wait fails.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
