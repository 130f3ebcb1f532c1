/*
 * Checks the permission flow of the sample activities under Robolectric. ShadowActivity reads the
 * permission requests they make, and answers are fed back through onRequestPermissionsResult.
 * setUp resets shared state and drops the PermissionManager singleton, so each test starts with no
 * remembered answers. The tests cover the intro dialog built from the manifest's permissions, a
 * grant, and a denial that leads to the app settings screen and a recheck on return. They also
 * cover a denial delivered to a newly built activity, and two of them use the ko qualifier so
 * localized resources load.
 */
package kr.co.sysavan.sspermission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.permission.PermissionManager;
import app.permission.R;
import testutil.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Before
    public void setUp() {
        TestSupport.reset();
        // instance is static, so clearing it keeps one test's recorded state from reaching the
        // next.
        PermissionManager.instance = null;
    }

    @Test
    @Config(qualifiers = "ko")
    public void theDialogListsTheManifestPermissionsAndItsButtonStartsTheRequests() {
        SamplePermissionActivityWithDialog activity = Robolectric.buildActivity(SamplePermissionActivityWithDialog.class).setup().get();
        assertTrue(activity.permissionDialog.isShowing());

        ViewGroup rows = (ViewGroup) activity.permissionDialog.recyclerView.getChildAt(0);
        // Each row under the list's first child is an image, identified here by the drawable
        // resource it was created from.
        int[] images = new int[rows.getChildCount()];
        for (int i = 0; i < images.length; i++) {
            images[i] = shadowOf(((ImageView) rows.getChildAt(i)).getDrawable()).getCreatedFromResId();
        }
        // Expected order: required title, storage, optional title, notification, camera, contacts,
        // option description, then notice.
        assertArrayEquals(new int[] {
                R.drawable.sspermission_required_title, R.drawable.sspermission_storage,
                R.drawable.sspermission_optional_title, R.drawable.sspermission_notification,
                R.drawable.sspermission_camera, R.drawable.sspermission_contacts,
                R.drawable.sspermission_option_desc, R.drawable.sspermission_notice}, images);

        // Confirming requests only the required storage permission; the optional ones are not in
        // the request.
        activity.permissionDialog.confirmButton.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
    }

    @Test
    public void aGrantedPermissionIsReported() {
        SamplePermissionActivity activity = Robolectric.buildActivity(SamplePermissionActivity.class).setup().get();
        // Without the dialog variant, the storage request is already made during setup.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        // Before any answer arrives, the intro dialog is still flagged to show.
        assertTrue(PermissionManager.inst().showPermissionDialog());

        // The grant is made in the shadow application before the result is delivered, so the
        // platform state matches the granted answer passed in.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Required permissions granted, optional ones left: the intro dialog is not shown again.
        assertFalse(PermissionManager.inst().showPermissionDialog());
        // Once the storage grant is processed, no required permissions remain.
        assertEquals(0, activity.requiredPermissions.size());
    }

    @Test
    public void aPermissionDeniedAgainLeadsToTheSettings() {
        SamplePermissionActivity activity = Robolectric.buildActivity(SamplePermissionActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

        AlertDialog denied = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A denial shows the settings dialog, whose message and negative label are compared as
        // exact localized text.
        assertEquals("권한이 거부되었습니다. 설정에서 권한을 허용해 주세요.", shadowOf(denied).getMessage().toString());
        assertEquals("종료", denied.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Earlier started activities are cleared, so the next one read must be the settings
        // intent.
        shadowOf(activity).clearNextStartedActivities();
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The package: URI names this app, so the details screen opens for it.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        // Granted in the settings: back on the screen it is checked again.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // Even with RESULT_CANCELED, returning from settings triggers a recheck that finds storage
        // granted and empties requiredPermissions.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(0, activity.requiredPermissions.size());
    }

    @Test
    @Config(qualifiers = "ko")
    public void anAnswerReachingARebuiltScreenAsksAgain() {
        SamplePermissionActivityWithDialog activity = Robolectric.buildActivity(SamplePermissionActivityWithDialog.class).setup().get();
        // A denial with request code 0 is delivered straight to the dialog variant, which answers
        // it with a new request for storage.
        activity.onRequestPermissionsResult(0, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertArrayEquals(new String[] {STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
