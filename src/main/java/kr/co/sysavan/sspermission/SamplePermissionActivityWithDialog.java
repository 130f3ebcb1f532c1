package kr.co.sysavan.sspermission;

import android.os.Bundle;

import app.permission.ResourceIds;

public class SamplePermissionActivityWithDialog extends PermissionActivity {
	@SuppressWarnings("EnumCompare")
	@Override
	public void endCheckPermission(CheckResult result) {
		// Base handling runs first, so dialogs are dismissed or the activity finished before
		// project code.
		super.endCheckPermission(result);

		// SUCCESS_ALL || SUCCESS_REQUIRED || FAIL 에 3가지 상황에서 이 프로젝트에 맞게 추가 코딩 해서 써야 함.
		if (CheckResult.SUCCESS_ALL == result || CheckResult.SUCCESS_REQUIRED == result || CheckResult.FAIL == result) { 
		} else if(CheckResult.FAIL_FINISH == result) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(ResourceIds.layout.sspermission_activity_permission);
		
		// Shows the intro dialog first. When checkLanguage is false it requests directly instead.
		showPermissionDialog();
	}
}
