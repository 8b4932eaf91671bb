package com.daldavel.module.activeuser;

import android.app.Activity;
import android.os.Bundle;

import com.daldavel.module.activeuser.checkpermission.CheckPermissionUILayoutV2;

/**
 * ActiveUser's own screen for a permission request: the notice, the first time only, then
 * Android's request. It runs apart from the game's activity, whose view the notice would replace.
 */
public class CheckPermissionActivity extends Activity implements CheckPermissionUILayoutV2.OnFinishedListener {

    /** The permissions to ask for (a String array). */
    static final String PERMISSIONS = "permissions";

    private static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CheckPermissionUILayoutV2.PERMISSION_CHECK_SHOWN.equals(ActiveUserProperties.getProperty(CheckPermissionUILayoutV2.PERMISSION_CHECK))) {
            onFinished();
        } else {
            // It becomes this screen's content, or with nothing to explain calls onFinished at once.
            new CheckPermissionUILayoutV2(this, this);
        }
    }

    @Override
    public void onFinished() {
        requestPermissions(getIntent().getStringArrayExtra(PERMISSIONS), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ActiveUser.onRequestPermissionsResult(grantResults);
        finish();
    }
}
