/*
 * Drives the static link helper against a Robolectric activity whose package manager is faked. It
 * checks that share links are started only when some activity can handle their URI scheme, and
 * that launch data is read out of an incoming link. setUp resets shared state, points the property
 * store and link helper at fresh objects and clears stored meta entries, so each test starts with
 * no registered apps and no meta data. install() then makes a scheme resolvable on demand, which
 * is why the first test tries the same calls both before and after installing.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import testutil.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SSGameKakaoLinkTest {
    private Activity activity;

    @Before
    public void setUp() {
        // The static helpers keep their application and activity between tests, so both are set
        // again on fresh objects before every test.
        Application app = TestSupport.reset();
        SSGameProperty.setApplication(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SSGameKakaoLink.setActivity(activity);
        // Meta entries are added through a static call, so they are cleared here to keep one
        // test's entries out of the next link.
        SSGameKakaoLink.clearMetaDatas();
    }

    /**
     * Registers a fake activity in package pkg that answers ACTION_VIEW with the DEFAULT category
     * for the given scheme; this is what turns the installed checks true and lets started intents
     * resolve.
     */
    private void install(String pkg, String scheme) {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        ComponentName component = new ComponentName(pkg, pkg + ".LinkActivity");
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Intents passed to startActivity carry CATEGORY_DEFAULT implicitly, so a filter without
        // it would not match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void linksOpenOnlyWhereKakaoIsInstalled() throws Exception {
        // With nothing registered the check is false and opening a link starts no activity at all.
        assertFalse(SSGameKakaoLink.getIsInstalled());
        SSGameKakaoLink.openAppLink("JellyKing", "Play with me", "invite", "u1");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Only the talk package and its scheme are added, so the story check stays false.
        install("com.kakao.talk", "kakaolink");
        assertTrue(SSGameKakaoLink.getIsInstalled());
        assertFalse(SSGameKakaoLink.getIsStoryInstalled());
        SSGameKakaoLink.addMetaData("android", "phone", "market://details?id=game", "jellyking://start");
        SSGameKakaoLink.openAppLink("JellyKing", "Play with me", "invite", "u1");

        Uri link = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("kakaolink", link.getScheme());
        assertEquals("Play with me", link.getQueryParameter("msg"));
        assertEquals("JellyKing", link.getQueryParameter("appname"));
        // metainfo is a JSON string whose own metainfo array holds one object per added meta
        // entry; index 0 is the single entry added above.
        JSONObject meta = new JSONObject(link.getQueryParameter("metainfo")).getJSONArray("metainfo").getJSONObject(0);
        assertEquals("jellyking://start?invite=u1", meta.getString("executeurl"));

        install("com.kakao.story", "storylink");
        // The image URL set here travels as the first element of the imageurl array inside the
        // urlinfo JSON parameter.
        SSGameKakaoLink.setStoryUrlInfo("Jelly", "New stage", "https://img.example/a.png", "website");
        SSGameKakaoLink.openStoryLink("Cleared stage 3", "https://game.example");
        Uri story = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("storylink", story.getScheme());
        assertEquals("Cleared stage 3", story.getQueryParameter("post"));
        assertEquals("https://img.example/a.png", new JSONObject(story.getQueryParameter("urlinfo")).getJSONArray("imageurl").getString(0));
    }

    @Test
    public void appLaunchDataIsReadFromTheLinkAndCleared() {
        // The key passed here, invite, is the query parameter the later check reads: the result is
        // u7 from ?invite=u7, not the u1 given as the value.
        SSGameKakaoLink.getMetaDataWithAppData("invite", "u1");
        SSGameKakaoLink.checkAppLaunchData("jellyking://start?invite=u7");
        assertEquals("u7", SSGameKakaoLink.getAppLaunchData());

        // After clearing, a later link is not read and the stored data stays the empty string
        // rather than u8.
        SSGameKakaoLink.clearAppLaunchData();
        SSGameKakaoLink.checkAppLaunchData("jellyking://start?invite=u8");
        assertEquals("", SSGameKakaoLink.getAppLaunchData());
    }
}
