package com.daldavel.module.activeuser.checkpermission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells which of the app's permissions still have to be asked for.
 */
public class CheckPermission {

    private static final CheckPermission instance = new CheckPermission();

    public static CheckPermission getInstance() {
        return instance;
    }

    /**
     * The given permissions that the app has not been granted yet; none before Android 6, where
     * they are granted at install, and none for a null array (a manifest that asks for none).
     */
    public String[] shouldShowRequestPermissions(Activity activity, String[] permissions) {
        List<String> notGranted = new ArrayList<String>();
        if (permissions != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    notGranted.add(permission);
                }
            }
        }
        return notGranted.toArray(new String[0]);
    }
}
