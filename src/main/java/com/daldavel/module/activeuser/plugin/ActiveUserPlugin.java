/*
 * Forwards ActiveUser results to a Unity scene as string messages sent to a named object and
 * function. The constructor looks up UnityPlayer.UnitySendMessage by reflection and stores it in a
 * static Method. It then registers this instance as both the user-agree notifier and the
 * active-user notifier. Each showUnity/getUnity request wraps the caller's target object and
 * function names in a callback that turns its result into text, with enum states sent as integers
 * and multiple fields separated by tabs, and forwards it through sendMessageToUnity. Notifier
 * results go only to targets stored earlier with setUnityUserAgreeCallback or
 * setUnityActiveUserCallback.
 */
package com.daldavel.module.activeuser.plugin;

import android.app.Activity;

import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.activeuser.ActiveUserNotifier;
import com.daldavel.module.activeuser.useragree.UserAgreeNotifier;
import com.galvivo.logger.LoggerImpl;

import java.lang.reflect.Method;

public class ActiveUserPlugin extends ActiveUser implements UserAgreeNotifier, ActiveUserNotifier {

    public static final String VERSION = "2022.08.12";

    private String unityUserAgreeCallbackObjName = null;
    private String unityUserAgreeCallbackFuncName = null;

    private String unityActiveUserCallbackObjName = null;
    private String unityActiveUserCallbackFuncName = null;

    /**
     * Static, so the value from the most recent constructor is shared by every instance; it stays
     * null if the lookup fails, and every send is then skipped without error.
     */
    private static Method method_unitySendMessage = null;

    public ActiveUserPlugin(Activity activity) {
        super(activity);

        LoggerImpl.INSTANCE.i("ActiveUserPlugin");

        // If UnityPlayer is not on the classpath, the exception is only logged and construction
        // continues normally.
        try {
            // Java reflection is used instead of importing UnityPlayer directly
            final Class unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            method_unitySendMessage = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
        } catch (Exception e) {
            LoggerImpl.INSTANCE.w("ActiveUserPlugin exception : " + e.toString());
        }

        // From here on, onUserAgreeResult and onActiveUserResult arrive on this instance, but they
        // are forwarded only once the matching target names have been set.
        super.setUserAgreeNotifier(this);
        super.setActiveUserNotifier(this);
    }

    void setUnityUserAgreeCallback(String unityObjName, String unityFuncName) {
        unityUserAgreeCallbackObjName = unityObjName;
        unityUserAgreeCallbackFuncName = unityFuncName;
    }

    void setUnityActiveUserCallback(String unityObjName, String unityFuncName) {
        unityActiveUserCallbackObjName = unityObjName;
        unityActiveUserCallbackFuncName = unityFuncName;
    }

    /**
     * methodName only labels log lines; the message goes to unityObjName and unityFuncName, and
     * invoke gets a null receiver because UnitySendMessage is static.
     */
    private void sendMessageToUnity(String methodName, String unityObjName, String unityFuncName, String message) {
        LoggerImpl.INSTANCE.i("ActiveUserPlugin, sendMessageToUnity (" + methodName + ")");

        if (method_unitySendMessage != null) {
            try {
                method_unitySendMessage.invoke(null, unityObjName, unityFuncName, message);
            } catch (Exception e) {
                // Invocation failures are logged and swallowed, so a bad target never reaches the
                // caller.
                LoggerImpl.INSTANCE.w("ActiveUserPlugin, sendMessageToUnity exception (" + methodName + ") : " + e.toString());
            }
        }
    }

    public void showUnityNoticePopup(final String unityObjName, final String unityFuncName) {
        LoggerImpl.INSTANCE.i("ActiveUserPlugin, showUnityNoticePopup");

        // Replaces whatever callback is in the inherited nspCBWithData field and passes the same
        // object to showNoticePopup.
        nspCBWithData = new NoticeShowPopupCBWithData() {
            @Override
            public void noticeShowPopupCBWithData(POPUP_STATE popupState) {
                // A state whose getValue() returns 2 is sent as the message "2".
                int nPopupState = popupState.getValue();
                String result = String.valueOf(nPopupState);

                sendMessageToUnity("showUnityNoticePopup", unityObjName, unityFuncName, "" + result);
            }
        };

        super.showNoticePopup(nspCBWithData);
    }

    public void getUnityNoticePopupInfo(final String unityObjName, final String unityFuncName) {
        LoggerImpl.INSTANCE.i("ActiveUserPlugin, getUnityNoticePopupInfo");

        npiCBWithData = new NoticePopupInfoCBWithData() {
            @Override
            public void noticePopupInfoCBWithData(SHOW_POPUP popupInfo, String strShowInfo) {
                int nPopupInfo = popupInfo.getValue();

                StringBuilder builder = new StringBuilder();
                // The value and the info text are joined by a tab, so a value of 1 with the text
                // abc becomes "1\tabc".
                builder.append(String.valueOf(nPopupInfo)).append('\t').append(strShowInfo);

                sendMessageToUnity("getUnityNoticePopupInfo", unityObjName, unityFuncName, builder.toString());
            }
        };

        super.getNoticePopupInfo(npiCBWithData);
    }

    public void getUnityPermissionViewData(final String unityObjName, final String unityFuncName) {
        LoggerImpl.INSTANCE.i("ActiveUserPlugin, getUnityPermissionViewData");

        pvdCBWithData = new PermissionViewDataCBWithData() {
            @Override
            public void permissionViewDataCBWithData(String permissionViewData) {
                // String.valueOf turns a null permissionViewData into the text "null" rather than
                // passing null on.
                String result = String.valueOf(permissionViewData);

                sendMessageToUnity("getUnityPermissionViewData", unityObjName, unityFuncName, "" + result);
            }
        };

        super.requestPermissionViewData(pvdCBWithData);
    }

    public void getUnityRequestUserPermissions(String nameTypeList, final String unityObjName, final String unityFuncName) {
        LoggerImpl.INSTANCE.i("ActiveUserPlugin, getUnityRequestUserPermissions");

        rpCBWithData = new RequestPermissionCBWithData() {
            @Override
            public void requestPermissionCBWithData(REQUEST_PERMISSION_STATE reqPermissionState, String nameTypeList, String functionList) {
                int nReqPermissionState = reqPermissionState.getValue();

                StringBuilder builder = new StringBuilder();
                builder.append(String.valueOf(nReqPermissionState)).append('\t').append(nameTypeList).append('\t').append(functionList);

                sendMessageToUnity("getUnityRequestUserPermissions", unityObjName, unityFuncName, builder.toString());
            }
        };

        super.requestUserPermissions(nameTypeList, rpCBWithData);
    }

    @Override
    public void onUserAgreeResult(int result) {
        LoggerImpl.INSTANCE.i("ActiveUserPlugin, onUserAgreeResult");

        // Both names must be set; otherwise the result is dropped and only the log line remains.
        if (unityUserAgreeCallbackObjName != null && unityUserAgreeCallbackFuncName != null) {
            sendMessageToUnity("onUserAgreeResult", unityUserAgreeCallbackObjName, unityUserAgreeCallbackFuncName, String.valueOf(result));
        }
    }

    @Override
    public void onActiveUserResult(int result) {
        LoggerImpl.INSTANCE.i("ActiveUserPlugin, onActiveUserResult");

        // Same rule as the user-agree result, but it uses the separately stored active-user
        // target.
        if (unityActiveUserCallbackObjName != null && unityActiveUserCallbackFuncName != null) {
            sendMessageToUnity("onActiveUserResult", unityActiveUserCallbackObjName, unityActiveUserCallbackFuncName, String.valueOf(result));
        }
    }
}
