/*
 * Reads two string resources, found by name in the app package of the most recent activity, and
 * hands each non-empty one to IAPV4 as the payment app id and key. setWechatPay drives the flow:
 * each getter returns null when there is no activity or the lookup throws, and each setter only
 * logs, skipping IAPV4, when its value is null or empty. getSdkVersion reports the module version
 * from ConfigurationImpl.
 */
package com.daldavel.module.inappv4;

import android.app.Activity;
import android.text.TextUtils;

import com.galvivo.HiveActivity;
import com.galvivo.IAPV4;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.core.Logger;

class InAppV4Util {
	/**
	 * Created lazily by getInstance on its first call; the constructor is public, so other
	 * instances can also be made directly.
	 */
	private static InAppV4Util instance = null;

	public InAppV4Util() {
		Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp Constructor");
	}

	public static InAppV4Util getInstance() {
		if (instance == null)
			instance = new InAppV4Util();

		return instance;
	}

	public void setWechatPay() {
		Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPay");
		// getRecentActivity is called once for each lookup rather than once for both.
		setWechatAppId(getWechatAppId(HiveActivity.INSTANCE.getRecentActivity()));
		setWechatPaymentKey(getWechatPaymentKey(HiveActivity.INSTANCE.getRecentActivity()));
	}

	private void setWechatAppId(String appId) {
		Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatAppId");
		if (TextUtils.isEmpty(appId) == false) {
			Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatAppId, setWechatAppId : " + appId);
			IAPV4.INSTANCE.setWechatAppId(appId);
		} else {
			Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatAppId, setWechatAppId is empty ");
		}
	}

	private void setWechatPaymentKey(String paymentKey) {
		Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPaymentKey");
		if (TextUtils.isEmpty(paymentKey) == false) {
			// Only the fact that the key is set is logged, never its value, unlike the app id
			// above.
			Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPaymentKey, wechatPaymentKey is set");
			IAPV4.INSTANCE.setWechatPaymentKey(paymentKey);
		} else {
			Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPaymentKey, wechatPaymentKey is empty ");
		}
	}

	private String getWechatAppId(Activity activity) {
		if (activity != null) {
			try {
				String wechatAppidStr = "wechat_appid";
				// getIdentifier returns 0 when no string resource has that name, and getString(0)
				// then throws Resources.NotFoundException, which the catch turns into a null
				// result.
				return activity.getApplicationContext().getString(
						activity.getApplicationContext().getResources().getIdentifier(wechatAppidStr, "string", activity.getApplicationContext().getPackageName()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private String getWechatPaymentKey(Activity activity) {
		if (activity != null) {
			try {
				String paymentKeyStr = "wechat_key";
				return activity.getApplicationContext().getString(
						activity.getApplicationContext().getResources().getIdentifier(paymentKeyStr, "string", activity.getApplicationContext().getPackageName()));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String getSdkVersion() {
		return ConfigurationImpl.INSTANCE.getModuleVersion();
	}
	
}
