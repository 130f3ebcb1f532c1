/*
 * Checks how SSGameAppLaunch finds, starts and offers to install other games in Robolectric, using
 * the shadow package manager. setUp gives the launcher a freshly reset application and a queue
 * that runs each task at once, so queued work has finished before the asserts run. installGame
 * registers a package that has a launcher activity, which gives the lookup something to find. Each
 * test then reads the activity intents that the shadow application recorded.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import testutil.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SSGameAppLaunchTest {
    /**
     * The application comes from TestSupport.reset, so each test starts on a cleared application.
     */
    private Application app;
    private ShadowApplication shadowApp;
    private ShadowPackageManager packageManager;

    @Before
    public void setUp() {
        app = TestSupport.reset();
        shadowApp = shadowOf(app);
        packageManager = shadowOf(app.getPackageManager());
        SSGameAppLaunch.setApplication(app);
        // Queued tasks run right away on the test thread, so the started intent can be read on the
        // next line.
        SSGameAppLaunch.setQueueMessage(Runnable::run);
    }

    /**
     * Registers the package and also an activity named pkg + ".Main" with a MAIN/LAUNCHER filter.
     * Without that filter the package would exist but would have no launch activity to start.
     */
    private void installGame(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        packageManager.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        packageManager.addActivityIfNotPresent(main);
        // The anonymous subclass's initializer adds CATEGORY_LAUNCHER to the MAIN filter, so a
        // launcher-intent query matches this activity.
        packageManager.addIntentFilterForActivity(main, new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
    }

    @Test
    public void runAppStartsTheInstalledGameAndIsInstalledTellsItApart() {
        installGame("com.Example.Other");

        // The lookup ignores surrounding spaces and letter case: " Com.Example.Other " matches the
        // installed "com.Example.Other".
        assertTrue(SSGameAppLaunch.isInstalled(" Com.Example.Other ", null));
        assertFalse(SSGameAppLaunch.isInstalled("com.example.missing", null));
        // getProperPkgName maps a lower-cased name back to the spelling as installed, and that
        // spelling is what runApp receives below.
        assertEquals("com.Example.Other", SSGameAppLaunch.getProperPkgName("com.example.other", null));

        assertTrue(SSGameAppLaunch.runApp(SSGameAppLaunch.getProperPkgName("com.example.other", null), null));
        Intent started = shadowApp.getNextStartedActivity();
        assertEquals("com.Example.Other", started.getComponent().getPackageName());
        // The start is made from the application context, not an activity, so Android requires
        // FLAG_ACTIVITY_NEW_TASK to be set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void runAppOfAMissingGameStartsNothing() {
        // Neither the missing package nor the unhandled URL scheme may lead to a started activity.
        SSGameAppLaunch.runApp("com.example.missing", "missingscheme://open");
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void installAppOpensTheStoreWithTheReferrer() {
        SSGameAppLaunch.installApp("jellyking_android_googlemarket", "com.example.other", "banner", "winter");
        // Idles the main looper so that any work installApp posted there runs before the intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent market = shadowApp.getNextStartedActivity();
        Uri uri = market.getData();
        assertEquals("market", uri.getScheme());
        assertEquals("com.example.other", uri.getQueryParameter("id"));
        // The app id "jellyking_android_googlemarket" becomes "app_jellyking.googlemarket": "app_"
        // is put before it, the first and last parts are joined by a dot, and the middle part is
        // dropped. The medium and campaign arguments follow as given.
        assertEquals("utm_source=app_jellyking.googlemarket&utm_medium=banner&utm_campaign=winter", uri.getQueryParameter("referrer"));
    }
}
