/*
 * Forwards offerwall events to a Unity game object by finding UnityPlayer.UnitySendMessage through
 * reflection in the constructor and calling it later. The initializeBridge methods store the
 * target Unity object name in a static field, then pass callback objects to the inherited
 * initialize calls. Those callbacks turn each event into a string and send it to a named bridge
 * method on that object. If the Unity class or method cannot be found, the lookup failure is only
 * logged and every later message is skipped.
 */
package com.daldavel.module.offerwall.unityplugin;

import android.app.Activity;

import com.daldavel.module.offerwall.Offerwall;
import com.galvivo.logger.LoggerImpl;

import java.lang.reflect.Method;

public class OfferwallUnityPlugin extends Offerwall {

    /**
     * Static, so a later constructor call replaces it for all instances; it stays null when the
     * reflective lookup fails, which turns sendMessageToUnity into a no-op.
     */
    private static Method method_unitySendMessage;
    /**
     * Shared by every instance and both callback classes; the most recent initializeBridge or
     * initializeBridgeEx call decides where all messages go.
     */
    static String unityObjName;
    public final String PluginVersion = "2022.08.12";
    
    public OfferwallUnityPlugin(Activity activity) {
        super(activity);
        LoggerImpl.INSTANCE.i("OfferwallUnityPlugin");

        try {
            Class<?> class_unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            method_unitySendMessage = class_unityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
        } catch (Exception e) {
            LoggerImpl.INSTANCE.i("OfferwallUnityPlugin exception : " + e.toString());
        }
    }

    /**
     * funcName is used only in log lines; the other three strings become UnitySendMessage's object
     * name, method name and argument, and any invocation failure is logged and swallowed.
     */
    private void sendMessageToUnity(String funcName, String targetName, String message, String param) {
        LoggerImpl.INSTANCE.i("OfferwallUnityPlugin, sendMessageToUnity (" + funcName + ")");
        if (method_unitySendMessage != null) {
            try {
                // The null receiver works because UnitySendMessage is a static method of
                // UnityPlayer.
                method_unitySendMessage.invoke(null, targetName, message, param);
            } catch (Exception ie) {
                LoggerImpl.INSTANCE.i("OfferwallUnityPlugin, sendMessageToUnity exception (" + funcName + ") : " + ie.toString());
            }
        }
    };
   
    public void initializeBridge(String userId, boolean isShowAck, String objName) {
        LoggerImpl.INSTANCE.i("OfferwallUnityPlugin, initializeBridge");
        unityObjName = objName;
        // unityObjName is set before initialize so that a callback fired during initialization
        // already has a target.
        initialize(userId, isShowAck, new OfferwallPluginCallback());
    }

    public void initializeBridgeEx(String userId, boolean isShowAck, String objName) {
        LoggerImpl.INSTANCE.i("OfferwallUnityPlugin, initializeBridgeEx");
        unityObjName = objName;
        initializeEx(userId, isShowAck, new OfferwallPluginCallback(), new OfferwallRewardPluginCallback());
    }

    class OfferwallPluginCallback implements OfferwallCB {
        public void offerwallCallBack(int styleNo) {
            LoggerImpl.INSTANCE.i("OfferwallUnityPlugin, offerwallCallBack");    
            sendMessageToUnity("offerwallCallBack", unityObjName, "offerwallCallbackBridge", String.valueOf(styleNo));
        }
    }

    class OfferwallRewardPluginCallback implements OfferwallRewardCB {
        public void offerwallRewardCallBack(int style_no, String reward_id, int count, String item_name, String item_logid, int reward_state ) {
            LoggerImpl.INSTANCE.i("OfferwallUnityPlugin, offerwallRewardCallBack");
       
            // Builds six tab-terminated fields, e.g. (1, "r1", 2, "gem", "log9", 0) gives
            // "1\tr1\t2\tgem\tlog9\t0\t"; a null string field appends "null", and a tab inside a
            // string field would shift the fields seen by the receiver.
            StringBuffer sb = new StringBuffer();
			sb.append(String.valueOf(style_no));
			sb.append("\t");

         	sb.append(reward_id);
			sb.append("\t");

			sb.append(String.valueOf(count));
			sb.append("\t");

			sb.append(item_name);
			sb.append("\t");

			sb.append(item_logid);
			sb.append("\t");

			sb.append(String.valueOf(reward_state));
			sb.append("\t");
            sendMessageToUnity("offerwallCallBack", unityObjName, "offerwallRewardCallbackBridge", sb.toString());
        }
    }
       
}
