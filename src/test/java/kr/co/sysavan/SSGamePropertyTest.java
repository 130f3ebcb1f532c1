/*
 * Checks the preference wrapper in encrypted and plain mode against the real SharedPreferences
 * file named SSPreferrence. In encrypted mode the stored keys and values do not contain the plain
 * ones, and reading back needs the same seed; plain mode writes ordinary typed entries. Mode and
 * seed are static, so setUp sets the seed before every test and each test sets the mode itself.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SSGamePropertyTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SSGameProperty.setApplication(app);
        // Seeds longer than 16 characters are cut to 16, as the second test shows; this one is
        // exactly 16.
        SSGameProperty.setEncryptSeed("changeme_seed_16");
    }

    @Test
    public void encryptedValuesComeBackAndAreStoredEncrypted() {
        SSGameProperty.setEncryptMode(true);
        SSGameProperty.setString("name", "jelly");
        SSGameProperty.setInt("level", 42);
        SSGameProperty.setBool("sound", true);
        SSGameProperty.setDouble("score", 1.5);

        assertEquals("jelly", SSGameProperty.getString("name", ""));
        assertEquals(42, SSGameProperty.getInt("level", 0));
        assertTrue(SSGameProperty.getBool("sound", false));
        assertEquals(1.5, SSGameProperty.getDouble("score", 0), 0);
        assertEquals("fallback", SSGameProperty.getString("missing", "fallback"));

        // Four setters give four stored pairs, none of them under the plain key or holding the
        // plain value.
        Map<String, ?> stored = app.getSharedPreferences("SSPreferrence", Context.MODE_PRIVATE).getAll();
        assertEquals(4, stored.size());
        assertFalse(stored.containsKey("name"));
        assertFalse(stored.containsValue("jelly"));
        assertFalse(stored.containsValue("42"));
    }

    @Test
    public void aNewSeedHidesValuesAndPlainModeReadsThePlainStore() {
        SSGameProperty.setEncryptMode(true);
        SSGameProperty.setString("name", "jelly");
        // A new seed makes the entry written under the old one unreadable, so the default none
        // comes back instead of jelly.
        SSGameProperty.setEncryptSeed("another_seed_that_is_long");
        // Only the first 16 characters of a longer seed are kept.
        assertEquals("another_seed_tha", SSGameProperty.mDefaultSeed);
        assertEquals("none", SSGameProperty.getString("name", "none"));

        SSGameProperty.setEncryptMode(false);
        SSGameProperty.setInt("level", 7);
        assertEquals(7, SSGameProperty.getInt("level", 0));
        // In plain mode an int is stored as a real int under its own key.
        assertEquals(7, app.getSharedPreferences("SSPreferrence", Context.MODE_PRIVATE).getInt("level", 0));
        // A value with a fractional part shows that doubles round-trip exactly in plain mode.
        SSGameProperty.setDouble("lastPlayed", 1734220800.125);
        assertEquals(1734220800.125, SSGameProperty.getDouble("lastPlayed", 0), 0);
    }
}
