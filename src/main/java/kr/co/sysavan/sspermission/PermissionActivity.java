/*
 * Runs the app's runtime-permission check and reports the outcome through endCheckPermission,
 * which the sample subclasses override. onCreate points the shared PermissionManager at this
 * activity and loads the required and optional lists, keeping only ungranted entries. Either
 * showPermissionDialog (intro dialog first) or requestPermission then starts a round.
 * checkPermissions queues ungranted permissions in pendingPermissions and asks them one at a time,
 * using each one's index as the request code. After up to MAX_RETRY_COUNT rounds, finishCheck
 * turns what is left into a CheckResult; permissions denied for good go to showDeniedDialog and
 * the settings page.
 */
package kr.co.sysavan.sspermission;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.permission.PermissionDialog;
import app.permission.PermissionManager;
import app.permission.ResourceIds;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends Activity {

	/**
	 * finishCheck yields only the first three values; FAIL_FINISH comes only from the denied
	 * dialog's finish button when the manager's forceFinishFailRequest is true.
	 */
	public enum CheckResult {
		SUCCESS_ALL,					// ALL Permission OK
		SUCCESS_REQUIRED,				// Required Permission OK
		FAIL,							// no good
		FAIL_FINISH,					// no good - forced finish
	}
	
	// 권한 요청은 최대 N번까지만 반복한다
	public static final int MAX_RETRY_COUNT = 3;
	/**
	 * Counts finished request rounds; finishCheck resets it to 0, as does closing the intro dialog
	 * once no required permission is left.
	 */
	public int requestAttempts = 0;
	/**
	 * Both lists hold only ungranted permissions; removeGranted prunes them in place, so what
	 * finishCheck sees is what is still missing.
	 */
	public List<String> requiredPermissions;
	public List<String> optionalPermissions;
	
	/**
	 * Queue for the current round, null until the first one; a request code is an index into it.
	 */
	public List<String> pendingPermissions;

	public PermissionDialog permissionDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceIds.layout.sspermission_activity_permission);
		initPermissionLists();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The screen stays on only while this activity is in the foreground; onPause clears the
		// flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}


	@Override
	public void onPause() {
		this.overridePendingTransition(ResourceIds.anim.sspermission_activity_fade_in, ResourceIds.anim.sspermission_activity_fade_out);
		super.onPause();
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}


    private void initPermissionLists() {
		PermissionManager.inst().setActivity(this);
    	
    	// 권한 어떤거 있는지 가져오기
    	PermissionManager.inst().initPermissionList();

    	// The lists are created before the OS check, so on an unsupported version they stay empty
    	// rather than null, and finishCheck reports SUCCESS_ALL.
    	requiredPermissions = new ArrayList<String>();
    	optionalPermissions = new ArrayList<String>();

    	if (!PermissionManager.inst().availableOSVersion()) {
    		// 지원 OS 버전이 아니면 권한 검사는 통과 한다
    		return;
    	}

    	requiredPermissions.addAll(PermissionManager.inst().getRequestedPermissions());
    	optionalPermissions.addAll(PermissionManager.inst().getOptionalPermissions());

    	removeGranted(requiredPermissions);
    	removeGranted(optionalPermissions);
    }

	public void showPermissionDialog() {
		
		// When checkLanguage is false, the intro dialog is skipped and requests start at once.
		if(PermissionManager.inst().checkLanguage()) {
			
			if (PermissionManager.inst().showPermissionDialog()) {
				permissionDialog = new PermissionDialog(this, new View.OnClickListener() {
					public void onClick(View v) {
						// Asks only on a supported OS when the manager lists required permissions,
						// or optional ones it wants asked once after this dialog; otherwise the
						// result comes from the current lists.
						if (PermissionManager.inst().availableOSVersion() && (PermissionManager.inst().getRequestedPermissions().size() > 0 || (PermissionManager.inst().shouldRequestOptionalPermissionsOnceAfterPermissionDialog() && PermissionManager.inst().getOptionalPermissions().size() > 0))) {
							checkPermissions(true);
						} else {
							finishCheck();
						}
					}
				});
				// Back and outside taps cannot close the dialog, so its button is the only way on.
				permissionDialog.setCancelable(false);
				permissionDialog.show();
			} else {
				finishCheck();
			}
		} else
			requestPermission();
	}

	public void requestPermission() {
        checkPermissions(false);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// requestCode is the index just answered, so the next index is asked until the list ends.
		// For a list of 3, answers for 0 and 1 ask 1 and 2. The answer for 2 counts a round and
		// rebuilds the list, as does an answer reaching a rebuilt screen with no list yet.
		if (pendingPermissions != null && requestCode + 1 < pendingPermissions.size()) {
			requestPermissionAt(pendingPermissions, requestCode + 1);
		} else {
			requestAttempts++;
			requestPermission();
		}
	}

	/**
	 * When the system would show no rationale, a stored per-permission flag tells a first ask from
	 * a repeat. The first time, the flag is set and the request goes out. Later, the denied dialog
	 * replaces the request. Example: for [CAMERA, LOCATION] with at 1, LOCATION is asked with
	 * request code 1.
	 */
	private void requestPermissionAt(List<String> pendingPermissions, int at) {
		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, pendingPermissions.get(at))) {
			if (PermissionManager.inst().getPrefBoolean(pendingPermissions.get(at), false)) {
				showDeniedDialog(at);
				return;
			}

			PermissionManager.inst().setPrefBoolean(pendingPermissions.get(at), true);
		}

		ActivityCompat.requestPermissions(this, new String[] { pendingPermissions.get(at) }, at);
	}

	/**
	 * Example: required [A], optional [B], called from the dialog with optional-once on gives [A,
	 * B]. With required empty, B is queued unless skipOptionalRequest is set and optional-once is
	 * off. An empty queue ends in finishCheck.
	 */
	private void checkPermissions(boolean isFromDialog) {
		if (PermissionManager.inst().availableOSVersion()) {
			if (requestAttempts < MAX_RETRY_COUNT) {
				pendingPermissions = new ArrayList<>();
				removeGranted(requiredPermissions);
				removeGranted(optionalPermissions);

				boolean requestOptionalOnce = isFromDialog && PermissionManager.inst().shouldRequestOptionalPermissionsOnceAfterPermissionDialog();

				if (requiredPermissions.size() > 0) {
					pendingPermissions.addAll(requiredPermissions);
					if (requestOptionalOnce)
						pendingPermissions.addAll(optionalPermissions);
				} else {
					if (permissionDialog != null && permissionDialog.isShowing()) {
						permissionDialog.dismiss();
						requestAttempts = 0;
					}
					if (!PermissionManager.inst().skipOptionalRequest() || requestOptionalOnce)
						pendingPermissions.addAll(optionalPermissions);
				}
				if (pendingPermissions.size() > 0) {
					requestPermissionAt(pendingPermissions, 0);
					return;
				}
			} else {
				// Past the retry limit nothing more is asked; the lists are only refreshed so the
				// result reflects the final grants.
				removeGranted(requiredPermissions);
				removeGranted(optionalPermissions);
			}
		}
		finishCheck();
	}

	/**
	 * Keeps the ungranted entries in their order, duplicates included. Example: [A granted, B
	 * denied] becomes [B].
	 */
	private void removeGranted(List<String> checkPermissions) {
		List<String> removed = new ArrayList<>();

		for (String permission : checkPermissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				removed.add(permission);
			}
		}

		checkPermissions.clear();
		checkPermissions.addAll(removed);
	}

	/**
	 * Empty required and optional gives SUCCESS_ALL, empty required alone gives SUCCESS_REQUIRED,
	 * anything else gives FAIL.
	 */
	private void finishCheck() {
		CheckResult finalResult;

		requestAttempts = 0;

		if (requiredPermissions.size() == 0 && optionalPermissions.size() == 0) {
			finalResult = CheckResult.SUCCESS_ALL;
		} else if (requiredPermissions.size() == 0) {
			finalResult = CheckResult.SUCCESS_REQUIRED;
		} else {
			finalResult = CheckResult.FAIL;
		}

		endCheckPermission(finalResult);
	}

	 public void showAllowPermissionDialog() {
		    String message = getString(ResourceIds.string.sspermission_allow_message);

		  AlertDialog.Builder builder = new AlertDialog.Builder(this, ResourceIds.style.Theme_AppCompat_Light_Dialog_Alert);

		    builder
			      .setMessage(message)
			      .setPositiveButton(ResourceIds.string.sspermission_allow_confirm, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
				})
			      .create()
			      .show()			;
	}
	 
	/**
	 * Coming back from the settings page, or dismissing the dialog, goes on with the chain as an
	 * answer for index at would.
	 */
	 private void showDeniedDialog(final int at) {
		    String message = getString(ResourceIds.string.sspermission_denied_message);

		  AlertDialog.Builder builder = new AlertDialog.Builder(this, ResourceIds.style.Theme_AppCompat_Light_Dialog_Alert);

		    builder
			      .setMessage(message)
			      .setPositiveButton(ResourceIds.string.sspermission_denied_go_setting, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						
						try {
							// Opens this app's details page. If no activity handles that, it opens
							// the app list instead. Either way the request code at lets
							// onActivityResult resume the chain.
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName()));
							startActivityForResult(intent, at);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();

							Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
							startActivityForResult(intent, at);
						}

					}
				})
		      ;
		    // The finish button appears only while required permissions remain after the last
		    // pruning.
		    if(requiredPermissions.size() > 0) {
			    builder.setNegativeButton(ResourceIds.string.sspermission_denied_finish, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
						CheckResult result;
						// FAIL_FINISH closes this activity in endCheckPermission; FAIL leaves it
						// open.
						if (PermissionManager.inst().forceFinishFailRequest()) {
							result = CheckResult.FAIL_FINISH;
						} else {
							result = CheckResult.FAIL;
						}
			            endCheckPermission(result);
			        }
			    });
			}

		    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        @Override
		        public void onCancel(DialogInterface dialog) {
		            onRequestPermissionsResult(at, new String[0], new int[0]);
		        }
		    });
		    builder.create().show();			;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back from the settings page that showDeniedDialog opened.
		onRequestPermissionsResult(requestCode, new String[0], new int[0]);
	}


	@SuppressWarnings("EnumCompare")
	public void endCheckPermission(CheckResult result) {
		// Both success kinds clear the manager's show-dialog flag and dismiss the intro dialog.
		// FAIL_FINISH also finishes the activity. FAIL changes nothing here and is left to
		// overriding subclasses.
		if (CheckResult.SUCCESS_ALL == result) {
			PermissionManager.inst().setShowPermissionDialog(false);
			if(permissionDialog != null && permissionDialog.isShowing())
				permissionDialog.dismiss();
		}else if(CheckResult.SUCCESS_REQUIRED == result) {
			PermissionManager.inst().setShowPermissionDialog(false);
			if(permissionDialog != null && permissionDialog.isShowing())
				permissionDialog.dismiss();
		} else if(CheckResult.FAIL_FINISH == result){
			if(permissionDialog != null && permissionDialog.isShowing())
				permissionDialog.dismiss();
			finish();
		} else {
			
		}	
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back ends the whole process, not just this screen, and returning true consumes the key.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			finish();
			Process.killProcess(Process.myPid());
			
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
