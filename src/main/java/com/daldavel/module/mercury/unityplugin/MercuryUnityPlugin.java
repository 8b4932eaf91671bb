/*
 * Bridges Mercury results to Unity. The constructor looks up UnityPlayer.UnitySendMessage by
 * reflection, and each Unity-facing method starts a Mercury operation with a callback that turns
 * the result into a string for a named game object. setUnityCallBack and
 * mercuryGetCustomViewInfoUnity store the target in the static unityObjectName, read only when a
 * callback fires, so a later call changes where pending callbacks deliver; the UA-info and banner
 * methods capture their own object and method names. Payloads are the integer code, a tab, then
 * the data. If the Unity class is absent, the method stays null and each send only logs.
 */
package com.daldavel.module.mercury.unityplugin;

import android.app.Activity;

import com.daldavel.module.mercury.Mercury;
import com.galvivo.logger.LoggerImpl;

import java.lang.reflect.Method;

public class MercuryUnityPlugin extends Mercury {
    public static String VERSION = "2022.08.12";

    protected static String unityObjectName;
    /**
     * Static, so shared by all instances and re-resolved by each constructor.
     */
    private static Method method_unitySendMessage;

    public MercuryUnityPlugin(Activity instance) {
        super(instance);
        LoggerImpl.INSTANCE.i("MercuryUnityPlugin");

        try {
            // On failure, such as ClassNotFoundException when Unity is not in the app, the
            // exception is only logged and the field keeps its earlier value.
            method_unitySendMessage = Class.forName("com.unity3d.player.UnityPlayer").getMethod("UnitySendMessage", String.class, String.class, String.class);
        } catch (Exception exception) {
            LoggerImpl.INSTANCE.i("MercuryUnityPlugin exception : " + exception.toString());
        }
    }

    public void setUnityCallBack(String name) {
        unityObjectName = name;
        setCallBack(new MercuryUnityCallback());
    }

    class MercuryUnityCallback implements MercuryCB {
        public void mercuryCallBack(int ret) {
            LoggerImpl.INSTANCE.i("MercuryUnityPlugin, mercuryCallBack");
            sendMessageToUnity("mercuryCallBack", unityObjectName, "setMercuryCallback", String.valueOf(ret));
        }
    }
    
    public void mercuryGetCustomViewInfoUnity(String type, int count, String name) {
		unityObjectName = name;
        mercuryGetCustomViewInfo(type, count, new MercuryUnityCallBackWithData());
    }
    
    class MercuryUnityCallBackWithData implements MercuryCBWithData {
        public void mercuryCallBackWithData(int status, String data) {
            LoggerImpl.INSTANCE.i("MercuryUnityPlugin, mercuryCallBackWithData");
            StringBuilder builder = new StringBuilder();
            // Status 0 with data "abc" gives "0\tabc"; data is appended unchecked, so a null shows
            // up as the text null.
            builder.append(String.valueOf(status)).append('\t').append(data);            
            sendMessageToUnity("mercuryCallBackWithData", unityObjectName, "setMercuryCallbackWithData", builder.toString());
        }
    }

    private void sendMessageToUnity(String caller, String gameObjectName, String methodName, String message) {
        LoggerImpl.INSTANCE.i("MercuryUnityPlugin, sendMessageToUnity (" + caller + ")");
        if (method_unitySendMessage != null) {
            try {
                // The receiver is null because UnitySendMessage is static; exceptions from the
                // call are logged, not rethrown.
                method_unitySendMessage.invoke(null, gameObjectName, methodName, message);
            } catch (Exception exception) {
                LoggerImpl.INSTANCE.i("MercuryUnityPlugin, sendMessageToUnity exception (" + caller + ") : " + exception.toString());
            }
        }
    }

    public void mercuryRequestUAInfoUnity(final String type, String country, final String gameObjectName,final String methodName) {
        LoggerImpl.INSTANCE.i("MercuryUnityPlugin, mercuryRequestUAInfoUnity");
        mercuryRequestUAInfo(type, country, new MercuryCBWithData() {
            @Override
            public void mercuryCallBackWithData(int agreed, String info) {
                StringBuilder sb = new StringBuilder();
                sb.append(agreed);
                sb.append('\t');
                // A null info becomes empty text, so agreed 1 with no info sends "1\t".
                sb.append(info == null ? "" : info);
                sendMessageToUnity("mercuryRequestUAInfoUnity", gameObjectName, methodName, sb.toString());
            }
        });
    }
	
	public void mercuryGetBannerInfoUnity(final String type, String country, final String gameObjectName,final String methodName) {
        LoggerImpl.INSTANCE.i("MercuryUnityPlugin, mercuryGetBannerInfoUnity");
        getBannerInfo(type, country, new MercuryCBWithData() {
            @Override
            public void mercuryCallBackWithData(int retCode, String bannerInfo) {
                StringBuilder sb = new StringBuilder();
                sb.append(retCode);
                sb.append('\t');
                // As above, a null banner text still yields the code and tab, such as "0\t".
                sb.append(bannerInfo == null ? "" : bannerInfo);
                sendMessageToUnity("mercuryGetBannerInfoUnity", gameObjectName, methodName, sb.toString());
            }
        });
    }
}
