/*
 * Activity that shows the permission layout, points the shared PermissionManager at itself, loads
 * its permission list and shows a PermissionDialog whose button only dismisses it; no permission
 * is asked.
 */
package kr.co.sysavan.sspermission;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import app.permission.PermissionDialog;
import app.permission.PermissionManager;
import app.permission.ResourceIds;

public class SampleDialog extends Activity {
	public PermissionDialog dialog;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(ResourceIds.layout.sspermission_activity_permission);
		
		PermissionManager.inst().setActivity(this);
    	// 권한 어떤거 있는지 가져오기
    	PermissionManager.inst().initPermissionList();
		
		dialog = new PermissionDialog(this, new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
