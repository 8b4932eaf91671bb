package com.daldavel.module.activeuser;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.daldavel.module.activeuser.checkpermission.CheckPermission;
import com.daldavel.module.activeuser.checkpermission.CheckPermissionUILayoutV2;
import com.daldavel.module.activeuser.useragree.UserAgreeNotifier;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The notice popups of the notice server and the permissions the game asks the player for. Each
 * request keeps its callback in the matching field and answers through that field once the result
 * is known, which may be after a screen.
 */
public class ActiveUser {

    /** The answer of showNoticePopup; the numbers are read by the game's C# side. */
    public enum POPUP_STATE {
        NOT_SHOWN(0), CLOSED(1), FAILED(2);

        private final int value;

        POPUP_STATE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The answer of getNoticePopupInfo; the numbers are read by the game's C# side. */
    public enum SHOW_POPUP {
        NO(0), YES(1), FAILED(2);

        private final int value;

        SHOW_POPUP(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The answer of requestUserPermissions; the numbers are read by the game's C# side. */
    public enum REQUEST_PERMISSION_STATE {
        GRANTED(0), DENIED(1), FAILED(2);

        private final int value;

        REQUEST_PERMISSION_STATE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface NoticeShowPopupCBWithData {
        void noticeShowPopupCBWithData(POPUP_STATE state);
    }

    public interface NoticePopupInfoCBWithData {
        void noticePopupInfoCBWithData(SHOW_POPUP show, String info);
    }

    public interface PermissionViewDataCBWithData {
        void permissionViewDataCBWithData(String data);
    }

    public interface RequestPermissionCBWithData {
        void requestPermissionCBWithData(REQUEST_PERMISSION_STATE state, String nameTypeList, String functionList);
    }

    /** The request whose permission screen is open; CheckPermissionActivity hands it the answer. */
    private static ActiveUser permissionRequest = null;

    protected final Activity activity;

    protected NoticeShowPopupCBWithData nspCBWithData = null;
    protected NoticePopupInfoCBWithData npiCBWithData = null;
    protected PermissionViewDataCBWithData pvdCBWithData = null;
    protected RequestPermissionCBWithData rpCBWithData = null;

    // Told of an answered terms agreement and of an ended active-user check; nothing here
    // answers a terms agreement or ends such a check, so they stay silent.
    protected UserAgreeNotifier userAgreeNotifier = null;
    protected ActiveUserNotifier activeUserNotifier = null;

    private String requestedNames = null;
    private String[] requestedPermissions = null;

    public ActiveUser(Activity activity) {
        this.activity = activity;
        ActiveUserProperties.loadProperties(activity.getApplicationContext());
    }

    public void setUserAgreeNotifier(UserAgreeNotifier notifier) {
        userAgreeNotifier = notifier;
    }

    public void setActiveUserNotifier(ActiveUserNotifier notifier) {
        activeUserNotifier = notifier;
    }

    /**
     * Shows the notice popup due now. With none due it answers NOT_SHOWN; there is no screen to
     * show a due one on, so it answers FAILED.
     */
    public void showNoticePopup(NoticeShowPopupCBWithData cb) {
        nspCBWithData = cb;
        String popup = NoticeServer.duePopup(activity.getPackageName());
        nspCBWithData.noticeShowPopupCBWithData(popup.isEmpty() ? POPUP_STATE.NOT_SHOWN : POPUP_STATE.FAILED);
    }

    /** Tells whether a notice popup is due now, with its info ("" with none). */
    public void getNoticePopupInfo(NoticePopupInfoCBWithData cb) {
        npiCBWithData = cb;
        String popup = NoticeServer.duePopup(activity.getPackageName());
        npiCBWithData.noticePopupInfoCBWithData(popup.isEmpty() ? SHOW_POPUP.NO : SHOW_POPUP.YES, popup);
    }

    /** The permission notice as JSON for the game to draw itself; null when nothing needs a notice. */
    public void requestPermissionViewData(PermissionViewDataCBWithData cb) {
        pvdCBWithData = cb;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new CheckPermissionUILayoutV2(activity, true).permissionDataWithJson();
                pvdCBWithData.permissionViewDataCBWithData(json == null ? null : json.toString());
            }
        });
    }

    /**
     * Asks the player for the permissions of the named categories (names of
     * CheckPermissionUILayoutV2.PermissionCategory, separated by commas). What is granted already
     * answers GRANTED at once; otherwise CheckPermissionActivity shows the notice, the first time
     * only, then Android's request, and answers GRANTED or DENIED. An unknown name answers FAILED.
     * The answer carries the names and, as functionList, the Android permissions, by commas.
     */
    public void requestUserPermissions(String nameTypeList, RequestPermissionCBWithData cb) {
        rpCBWithData = cb;
        List<String> permissions = new ArrayList<String>();
        for (String name : nameTypeList.split(",")) {
            String[] ofName = permissionsOf(name);
            if (ofName == null) {
                rpCBWithData.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.FAILED, nameTypeList, "");
                return;
            }
            permissions.addAll(Arrays.asList(ofName));
        }
        requestedNames = nameTypeList;
        requestedPermissions = permissions.toArray(new String[0]);

        String[] notGranted = CheckPermission.getInstance().shouldShowRequestPermissions(activity, requestedPermissions);
        if (notGranted.length == 0) {
            answerPermissions(true);
            return;
        }
        permissionRequest = this;
        activity.startActivity(new Intent(activity, CheckPermissionActivity.class).putExtra(CheckPermissionActivity.PERMISSIONS, notGranted));
    }

    /** Android's answer to the request of CheckPermissionActivity. */
    static void onRequestPermissionsResult(int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        permissionRequest.answerPermissions(granted);
    }

    private void answerPermissions(boolean granted) {
        rpCBWithData.requestPermissionCBWithData(granted ? REQUEST_PERMISSION_STATE.GRANTED : REQUEST_PERMISSION_STATE.DENIED,
                requestedNames, TextUtils.join(",", requestedPermissions));
    }

    /** The Android permissions of a permission category; null for an unknown name. */
    private static String[] permissionsOf(String name) {
        switch (name) {
            case "Camera":
                return new String[] {Manifest.permission.CAMERA};
            case "Contacts":
                return new String[] {Manifest.permission.READ_CONTACTS};
            case "Location":
                return new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            case "Microphone":
                return new String[] {Manifest.permission.RECORD_AUDIO};
            case "Phone":
                return new String[] {Manifest.permission.READ_PHONE_STATE};
            case "Photo":
                return new String[] {Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE};
            case "Push":
                // Notifications need no permission before Android 13.
                return Build.VERSION.SDK_INT >= 33 ? new String[] {Manifest.permission.POST_NOTIFICATIONS} : new String[0];
            case "Storage":
                return new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            default:
                return null;
        }
    }
}
